/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics): keeps the
 * custom keys and logs every call under the tag "FirebaseCrashlytics". Nothing is uploaded. Only
 * the members that the project calls.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private final Map<String, String> mCustomKeys = new TreeMap<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    /**
     * A non-fatal report carries the custom keys set so far.
     */
    public synchronized void recordException(Throwable throwable) {
        Log.i(TAG, "recordException " + throwable + " keys=" + mCustomKeys, throwable);
    }

    public void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    public synchronized void setCustomKey(String key, String value) {
        // No limit on the number or length of keys here; Crashlytics keeps at most 64 keys and
        // truncates long values.
        mCustomKeys.put(key, value);
        Log.i(TAG, "setCustomKey " + key + "=" + value);
    }

    public synchronized void setCustomKeys(CustomKeysAndValues keysAndValues) {
        mCustomKeys.putAll(keysAndValues.mKeysAndValues);
        Log.i(TAG, "setCustomKeys " + keysAndValues);
    }

    public void log(String message) {
        Log.i(TAG, "log " + message);
    }
}
