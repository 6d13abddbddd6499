// Stand-in for the EasyPrefs library, which can't be had here. Static access to one
// SharedPreferences file, chosen once by Prefs.Builder...build(): the app's default shared
// preferences when setUseDefaultSharedPreference(true), else the file named by setPrefsName
// (default: the package name) opened with setMode.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Only putLong is offered here; EasyPrefs also has the getters and the other put methods.
 */
public final class Prefs {
    private static volatile SharedPreferences prefs;

    private Prefs() {
    }

    private static SharedPreferences prefs() {
        SharedPreferences p = prefs;
        if (p == null) {
            throw new IllegalStateException("Prefs not initialised: call Prefs.Builder()...build()");
        }
        return p;
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static final class Builder {
        private Context context;
        private int mode = Context.MODE_PRIVATE;
        private String prefsName;
        private boolean useDefault;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setPrefsName(String prefsName) {
            this.prefsName = prefsName;
            return this;
        }

        public Builder setUseDefaultSharedPreference(boolean useDefault) {
            this.useDefault = useDefault;
            return this;
        }

        @SuppressWarnings("deprecation") // PreferenceManager: the same file the app reads
        public void build() {
            if (context == null) throw new IllegalStateException("setContext was not called");
            if (useDefault) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            } else {
                String name = prefsName != null && !prefsName.isEmpty()
                        ? prefsName : context.getPackageName();
                prefs = context.getSharedPreferences(name, mode);
            }
        }
    }
}
