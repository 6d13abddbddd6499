/*
 * Passes text straight to the injected ClipboardRepository's copyToClipboard, with no logic of its
 * own.
 */
package com.getkeepsafe.unlisted.domain.util.clipboard.provider

import com.getkeepsafe.unlisted.domain.util.clipboard.repository.ClipboardRepository

class ClipboardProvider(
    private val clipboardRepository: ClipboardRepository
) {

    fun copyToClipboard(text: String) {
        clipboardRepository.copyToClipboard(text)
    }
}
