/*
 * Holds the preference key name for the complete purchase date.
 */
package com.getkeepsafe.unlisted.domain.prefs.repository

object UserPrefs {
    const val COMPLETE_PURCHASE_DATE = "COMPLETE_PURCHASE_DATE"
}
