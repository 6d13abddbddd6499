/*
 * Decides when a new analytics session begins by comparing the last recorded activity time with
 * the current time. As activity lifecycle callbacks, it stamps the time on every pause. On every
 * resume, it tracks START_ANALYTICS_SESSION if at least five minutes have passed, then stamps the
 * time again. The clock and storage are injected interfaces that default to the system clock and a
 * preferences-backed source, and either can be replaced.
 */
package com.getkeepsafe.unlisted.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import com.getkeepsafe.unlisted.data.analytics.Analytics
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEvents

import java.util.concurrent.TimeUnit
import com.getkeepsafe.unlisted.util.prefs
import com.pixplicity.easyprefs.library.Prefs

/**
 * JvmOverloads generates constructors that let Java callers leave out the two defaulted
 * parameters.
 */
open class AnalyticsSession @JvmOverloads constructor(
    val analytics: Analytics,
    val timeProvider: TimeProvider = systemTimeProvider,
    val persistenceSource: PersistenceSource = sharedPreferencesPersistenceSource) :
    Application.ActivityLifecycleCallbacks {

  interface TimeProvider {
    fun now(): Long
  }

  interface PersistenceSource {
    fun setSessionLastActivityTime(context: Context, timeProvider: TimeProvider)
    fun getSessionLastActivityTime(context: Context): Long
  }

  /**
   * Returns true when this call began a new session. The time is stamped whether or not the
   * session expired, so each call extends the current session.
   */
  fun startSession(context: Context): Boolean {
    val sessionExpired = sessionExpired(context)
    if (sessionExpired) {
      analytics.track(AnalyticsEvents.START_ANALYTICS_SESSION)
    }

    setSessionLastActivityTime(context)
    return sessionExpired
  }

  /**
   * Example: a last activity time of 1,000,000 ms plus the 300,000 ms timeout gives 1,300,000, so
   * a now of 1,300,000 or later counts as expired. With no stored time, the default of 0 makes the
   * first call expire.
   */
  fun sessionExpired(context: Context) =
      (getSessionLastActivityTime(context) + SESSION_TIME_OUT) <= timeProvider.now()

  fun getSessionLastActivityTime(context: Context) =
      persistenceSource.getSessionLastActivityTime(context)

  fun setSessionLastActivityTime(context: Context) {
    persistenceSource.setSessionLastActivityTime(context, timeProvider)
  }

  /** ActivityLifecycleCallbacks methods **/
  override fun onActivityPaused(activity: Activity) {
    // Stamping on pause measures the timeout from when the user left, so a resume within five
    // minutes continues the same session.
    setSessionLastActivityTime(activity)
  }

  override fun onActivityResumed(activity: Activity) {
    startSession(activity.applicationContext)
  }

  override fun onActivityStarted(activity: Activity) { }
  override fun onActivityDestroyed(activity: Activity) { }
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }
  override fun onActivityStopped(activity: Activity) { }
  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }

  companion object {
    /**
     * Five minutes, which is 300,000 ms.
     */
    private val SESSION_TIME_OUT = TimeUnit.MINUTES.toMillis(5L)
  }
}

private const val SESSION_LAST_ACTIVITY_TIME = "session-last-activity-time"
val systemTimeProvider: AnalyticsSession.TimeProvider = object : AnalyticsSession.TimeProvider {
  // Wall-clock milliseconds, so moving the device clock back can delay expiry.
  override fun now() = System.currentTimeMillis()
}
val sharedPreferencesPersistenceSource: AnalyticsSession.PersistenceSource = object : AnalyticsSession.PersistenceSource {
  override fun setSessionLastActivityTime(context: Context, timeProvider: AnalyticsSession.TimeProvider) {
    val editor = context.prefs().edit()
    // The value is stored through Prefs, not through this editor
    Prefs.putLong(SESSION_LAST_ACTIVITY_TIME, timeProvider.now())
    editor.apply()
  }

  // Returns 0 when nothing is stored, which sessionExpired treats as expired.
  override fun getSessionLastActivityTime(context: Context) =
      context.prefs().getLong(SESSION_LAST_ACTIVITY_TIME, 0L)
}
