/*
 * Holds shared link constants as compile-time strings for navigation.
 */
package com.getkeepsafe.unlisted.navigation

object Links {
    const val SUBSCRIPTION_TERMS = "https://www.vendor-site.example/privacy.html"
}
