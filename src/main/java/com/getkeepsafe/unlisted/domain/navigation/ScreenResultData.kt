package com.getkeepsafe.unlisted.domain.navigation

/*
 * Represents the data of a screen result.
 */
interface ScreenResultData {
    /**
     * The getters with defaults still return nullable values, so callers must handle null.
     */
    fun getString(key: String): String?

    fun getBoolean(key: String, defaultValue: Boolean): Boolean?

    fun getInt(key: String, defaultValue: Int): Int?

    fun getLong(key: String, defaultValue: Long): Long?
}
