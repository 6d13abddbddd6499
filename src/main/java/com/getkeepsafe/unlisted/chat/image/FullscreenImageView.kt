/*
 * Lets the presenter read the image URL the full-screen screen was opened with, which is null when
 * absent.
 */
package com.getkeepsafe.unlisted.chat.image

import com.getkeepsafe.unlisted.base.BaseView

interface FullscreenImageView : BaseView {
    val imageUrl: String?
}
