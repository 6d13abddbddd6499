/*
 * Names the two share actions: a single image or multiple images.
 */
package com.getkeepsafe.unlisted.domain.share

enum class ShareAction {
    SHARE_IMAGE,
    SHARE_MULTIPLE_IMAGES
}
