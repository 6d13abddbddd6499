/*
 * Lists the apps a PlayStoreTarget can name; it has a single entry.
 */
package com.getkeepsafe.unlisted.domain.navigation

enum class PlayStoreApp {
    PHOTO_VAULT
}
