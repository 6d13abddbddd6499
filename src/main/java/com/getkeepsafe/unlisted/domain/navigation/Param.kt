/*
 * String keys for NavigationTarget parameters; each value equals its own constant name.
 */
package com.getkeepsafe.unlisted.domain.navigation

object Param {
    const val LINE_ID = "LINE_ID"
    const val CONTACT_ID = "CONTACT_ID"
    const val PHONE_NUMBER = "PHONE_NUMBER"

    const val IMAGE_URIS = "IMAGE_URIS"
}
