/*
 * Parses timestamps in one fixed pattern with a zone offset, and falls back to the current time
 * when parsing fails.
 */
package com.getkeepsafe.unlisted.domain.util.time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateTimeParser {
    private val formatFull = SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ", Locale.getDefault())

    fun parse(time: String): Date {
        return try {
            formatFull.parse(time)
        } catch (error: Throwable) {
            Date()
        }
    }
}
