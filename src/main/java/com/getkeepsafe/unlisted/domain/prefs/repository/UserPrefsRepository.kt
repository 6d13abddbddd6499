/*
 * Declares keyed int and string preference reads, with and without defaults, plus writes.
 */
package com.getkeepsafe.unlisted.domain.prefs.repository

interface UserPrefsRepository {
    fun getInt(name: String): Int?
    fun getInt(name: String, default: Int): Int
    fun putInt(name: String, value: Int)

    /**
     * Unlike the defaulted getInt, this defaulted overload is still declared to return a nullable
     * String.
     */
    fun getString(name: String, default: String): String?
    fun getString(name: String): String?
    fun putString(name: String, value: String)
}
