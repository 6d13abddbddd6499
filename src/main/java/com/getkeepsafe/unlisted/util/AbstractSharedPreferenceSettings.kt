/*
 * Base for settings classes, holding one SharedPreferences, the app default unless another is
 * passed in.
 */
package com.getkeepsafe.unlisted.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

abstract class AbstractSharedPreferenceSettings(
  context: Context,
  private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
) {

  protected fun preferences(): SharedPreferences {
    return sharedPreferences
  }

  /**
   * Each call returns a new editor, whose changes persist only after apply or commit.
   */
  protected fun editPreferences(): SharedPreferences.Editor {
    return sharedPreferences.edit()
  }
}
