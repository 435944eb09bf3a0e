/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics), which no registry here
 * serves. It sends nothing anywhere: it keeps what is logged and recorded and shows each entry in logcat.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /** The messages given to log, in order. */
    public final List<String> logs = new CopyOnWriteArrayList<>();
    /** The throwables given to recordException, in order. */
    public final List<Throwable> recorded = new CopyOnWriteArrayList<>();
    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "collection enabled: " + enabled);
    }

    public void log(String message) {
        logs.add(message);
        Log.i(TAG, "log: " + message);
    }

    public void recordException(Throwable throwable) {
        recorded.add(throwable);
        Log.e(TAG, "recordException (collection enabled: " + collectionEnabled + "): " + throwable, throwable);
    }
}
