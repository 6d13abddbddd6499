/*
 * Bundles an attached image's decoded bitmap with its file string and MIME type.
 */
package com.getkeepsafe.unlisted.chat

import android.graphics.Bitmap

data class AttachedImage(
    val image: Bitmap,
    val file: String,
    val mimeType: String
) {
}
