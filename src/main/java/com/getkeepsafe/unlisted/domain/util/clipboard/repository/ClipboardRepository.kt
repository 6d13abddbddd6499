/*
 * Declares a single operation for placing plain text on a clipboard.
 */
package com.getkeepsafe.unlisted.domain.util.clipboard.repository

interface ClipboardRepository {
    fun copyToClipboard(text: String)
}
