@file:JvmName("AnalyticsSessionKt")

package com.getkeepsafe.unlisted.analytics

import android.content.Context

import com.getkeepsafe.unlisted.util.prefs
import com.pixplicity.easyprefs.library.Prefs

private const val SESSION_LAST_ACTIVITY_TIME = "session-last-activity-time"
val systemTimeProvider: AnalyticsSession.TimeProvider = object : AnalyticsSession.TimeProvider {
  override fun now() = System.currentTimeMillis()
}
/**
 * The write goes through Prefs while the read uses context.prefs(), so both must point at the same
 * preferences for sessions to resume.
 */
val sharedPreferencesPersistenceSource: AnalyticsSession.PersistenceSource = object : AnalyticsSession.PersistenceSource {
  override fun setSessionLastActivityTime(context: Context, timeProvider: AnalyticsSession.TimeProvider) {
    val editor = context.prefs().edit()
    // The value is stored through Prefs, not through this editor
    Prefs.putLong(SESSION_LAST_ACTIVITY_TIME, timeProvider.now())
    // Applying this editor commits nothing of its own.
    editor.apply()
  }

  override fun getSessionLastActivityTime(context: Context) =
      context.prefs().getLong(SESSION_LAST_ACTIVITY_TIME, 0L)
}
