/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): keeps the
 * default event parameters, merges them into each event and logs every call under the tag
 * "FirebaseAnalytics", events as "logEvent <name> <parameters as JSON>". Nothing is uploaded. Only
 * the members that the project calls.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

import org.json.JSONObject;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    /**
     * A new id for each process here, where Firebase keeps one per app install.
     */
    private final String mAppInstanceId = UUID.randomUUID().toString().replace("-", "");
    private final Bundle mDefaultParameters = new Bundle();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public Task<String> getAppInstanceId() {
        return Tasks.forResult(mAppInstanceId);
    }

    /**
     * The event's own parameters win over default parameters of the same name.
     */
    public synchronized void logEvent(String name, Bundle params) {
        Bundle merged = new Bundle(mDefaultParameters);
        if (params != null) {
            merged.putAll(params);
        }
        // Names and parameters are not checked here, where Firebase drops events with invalid
        // names or too many parameters.
        Log.i(TAG, "logEvent " + name + " " + toJson(merged));
    }

    public void setUserProperty(String name, String value) {
        // Only logged here; the property is not attached to later events as it is in Firebase.
        Log.i(TAG, "setUserProperty " + name + " " + value);
    }

    /**
     * Adds to the default parameters; a null value removes that parameter and a null bundle clears
     * them all.
     */
    public synchronized void setDefaultEventParameters(Bundle parameters) {
        if (parameters == null) {
            mDefaultParameters.clear();
        } else {
            Bundle values = new Bundle(parameters);
            for (String key : parameters.keySet()) {
                if (parameters.get(key) == null) {
                    values.remove(key);
                    mDefaultParameters.remove(key);
                }
            }
            mDefaultParameters.putAll(values);
        }
        Log.i(TAG, "setDefaultEventParameters " + toJson(mDefaultParameters));
    }

    /**
     * Null clears the user id.
     */
    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }

    private static String toJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (Exception ignored) {
            }
        }
        return json.toString();
    }
}
