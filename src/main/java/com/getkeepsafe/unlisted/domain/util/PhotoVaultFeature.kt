/*
 * Lists the photo vault app capabilities that Environment.doesPhotoVaultAppSupportFeature can be
 * asked about.
 */
package com.getkeepsafe.unlisted.domain.util

enum class PhotoVaultFeature {
    IMPORT_BROWSER_PHOTOS,
    IMPORT_UNLISTED_PHOTOS,
}
