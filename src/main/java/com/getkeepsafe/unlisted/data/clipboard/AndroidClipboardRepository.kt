package com.getkeepsafe.unlisted.data.clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import com.getkeepsafe.unlisted.domain.util.clipboard.repository.ClipboardRepository

/**
 * Puts text on the system clipboard as plain text, replacing what was there.
 */
class AndroidClipboardRepository(context: Context) : ClipboardRepository {
    /**
     * Looked up once at construction and reused for every copy.
     */
    private val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    override fun copyToClipboard(text: String) {
        // The clip has a null label; only the text is set.
        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text))
    }
}
