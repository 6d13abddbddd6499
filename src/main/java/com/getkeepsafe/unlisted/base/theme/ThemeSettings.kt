/*
 * Saves the chosen AppTheme in shared preferences as its ordinal, so reordering the enum changes
 * what a saved value reads back; with nothing saved, ordinal 0 gives DEFAULT.
 */
package com.getkeepsafe.unlisted.base.theme

import android.content.Context
import com.getkeepsafe.unlisted.util.AbstractSharedPreferenceSettings

class ThemeSettings(context: Context): AbstractSharedPreferenceSettings(context) {

    companion object {
        private const val THEME_PREF = "THEME_PREF"
    }

    var theme: AppTheme
        get() = AppTheme.values()[preferences().getInt(THEME_PREF, 0)]
        set(theme) = editPreferences().putInt(THEME_PREF, theme.ordinal).apply()

}
