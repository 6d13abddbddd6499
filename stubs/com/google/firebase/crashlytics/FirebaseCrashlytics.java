// Stand-in for Firebase Crashlytics, which can't be had here. Sends nothing anywhere: log lines go
// to the Android log and are not kept.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d(TAG, message == null ? "null" : message);
    }
}
