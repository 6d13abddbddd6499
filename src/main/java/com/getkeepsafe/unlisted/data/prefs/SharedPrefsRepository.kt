/*
 * Backs UserPrefsRepository with the default SharedPreferences: writes go through apply, and each
 * type has two reads, one that takes a caller default and one that returns null when the key is
 * absent.
 */
package com.getkeepsafe.unlisted.data.prefs

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.getkeepsafe.unlisted.domain.prefs.repository.UserPrefsRepository

class SharedPrefsRepository(context: Context) : UserPrefsRepository {
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override fun putString(name: String, value: String) = prefs.edit().putString(name, value).apply()

    override fun getString(name: String, defValue: String): String = prefs.getString(name, defValue).orEmpty()

    /**
     * Checking contains first lets a missing key give null instead of the empty-string fallback,
     * so callers can tell an unset value from an empty one.
     */
    override fun getString(name: String): String? = if (prefs.contains(name)) prefs.getString(name, "") else null

    override fun putInt(name: String, value: Int) = prefs.edit().putInt(name, value).apply()

    override fun getInt(name: String, defValue: Int): Int = prefs.getInt(name, defValue)

    override fun getInt(name: String): Int? = if (prefs.contains(name)) prefs.getInt(name, 0) else null

}
