/* Stand-in for Firebase Crashlytics (firebase-crashlytics is not served): crash-report log lines go to the app's log. */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() { }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) instance = new FirebaseCrashlytics();
        return instance;
    }

    /** A line kept with the next crash report. */
    public void log(String message) {
        Log.i("Crashlytics", message);
    }

    /** A non-fatal exception, kept with the next crash report. */
    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "non-fatal", throwable);
    }
}
