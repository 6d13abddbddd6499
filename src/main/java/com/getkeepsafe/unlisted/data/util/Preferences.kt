/*
 * Wraps the app's private SharedPreferences file. The generic getters and setters store values
 * under keys the caller supplies. setInitialInstallData records the install timestamp, signup date
 * and first version code, and dedicated getters read these back. Writes use apply(), so they reach
 * disk asynchronously but are visible in memory at once. Missing values read as -1, false or null.
 */
package com.getkeepsafe.unlisted.data.util

import android.content.Context
import android.content.SharedPreferences

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Static class for interacting with shared preferences
 * Handles stuff like knowing the first install version of the
 * app and reading/writing arbitrary ints, longs & booleans
 */
object Preferences {
  /**
   * The pattern writes year, month and day as digits with no separators.
   */
  private val ANALYTICS_DATE_FORMAT = "yyyyMMdd"
  private val K_SIGNUP_DATE = "signup-date"
  private val K_INSTALL_TIMESTAMP = "install-timestamp"
  private val K_INITIAL_INSTALL_VERSION = "initial-install-version"
  private val K_HINT_PREFERENCE_KEY = "com.kii.keepsafe.preferences.hints"
  private val K_PREFERENCE_KEY = "com.kii.keepsafe.preferences"
  private val K_FAQ_PREFERENCE_KEY = "com.kii.keepsafe.faq"

  private fun prefs(ctx: Context): SharedPreferences {
    return ctx.getSharedPreferences(K_PREFERENCE_KEY, Context.MODE_PRIVATE)
  }

  private fun faqPrefs(ctx: Context): SharedPreferences {
    return ctx.getSharedPreferences(K_FAQ_PREFERENCE_KEY, Context.MODE_PRIVATE)
  }

  private fun hintPrefs(ctx: Context): SharedPreferences {
    return ctx.getSharedPreferences(K_HINT_PREFERENCE_KEY, Context.MODE_PRIVATE)
  }

  fun setInt(context: Context, key: String, value: Int) {
    prefs(context).edit().putInt(key, value).apply()
  }

  fun setLong(context: Context, key: String, value: Long) {
    prefs(context).edit().putLong(key, value).apply()
  }

  fun setBool(context: Context, key: String, value: Boolean) {
    prefs(context).edit().putBoolean(key, value).apply()
  }

  fun getBool(context: Context, key: String): Boolean {
    return prefs(context).getBoolean(key, false)
  }

  /**
   * Returns -1 when the key is absent, so a stored -1 reads the same as a missing value.
   */
  fun getInt(context: Context, key: String): Int {
    return prefs(context).getInt(key, -1)
  }

  fun getLong(context: Context, key: String): Long {
    return prefs(context).getLong(key, -1)
  }

  fun setInitialInstallData(ctx: Context, overwrite: Boolean) {
    val prefs = prefs(ctx)
    val editor = prefs.edit()
    // Only update these values if they haven't been set yet
    // or if we are asked to overwrite the existing values
    if (overwrite || prefs.getLong(K_INSTALL_TIMESTAMP, -1) == -1L) {
      // Stored in seconds, not milliseconds; for example, 1,700,000,000,123 ms becomes
      // 1,700,000,000.
      editor.putLong(K_INSTALL_TIMESTAMP, System.currentTimeMillis() / 1000)
      editor.putString(K_SIGNUP_DATE, analyticsDateFormat().format(Calendar.getInstance().time))
      // getPackageInfo can throw NameNotFoundException, and nothing here catches it.
      editor.putInt(K_INITIAL_INSTALL_VERSION, ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode)
      editor.apply()
    }
  }

  /**
   * Returns null until setInitialInstallData has written the date.
   */
  fun getSignupDate(ctx: Context): String? {
    return prefs(ctx).getString(K_SIGNUP_DATE, null)
  }

  fun getInstallTimestamp(ctx: Context): Long {
    return prefs(ctx).getLong(K_INSTALL_TIMESTAMP, -1)
  }

  fun getInitialInstallVersion(ctx: Context): Int {
    return prefs(ctx).getInt(K_INITIAL_INSTALL_VERSION, -1)
  }

  private fun analyticsDateFormat(): DateFormat {
    // A new formatter is built on each call, so no SimpleDateFormat instance is shared across
    // threads. Locale.US keeps the output digits ASCII whatever the device locale.
    return SimpleDateFormat(ANALYTICS_DATE_FORMAT, Locale.US)
  }
}
