/*
 * Converts a JSON string to a Bundle and logs the named event through a lazily created
 * AppEventsLogger.
 */
package com.melteno.sdk.facebook;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends app events to Facebook.
 */
public class Impl {
    private AppEventsLogger logger;

    public void logEvent(String eventName, String json) {
        Bundle params = null;
        // Empty or null JSON, and JSON that fails to parse, both leave params null; the event is
        // still sent.
        if (!TextUtils.isEmpty(json)) {
            try {
                params = Util.jsonToBundle(new JSONObject(json));
            } catch (JSONException e) {
                DGLog.e("facebook", "bad event params for " + eventName + ": " + e.getMessage());
            }
        }
        // Created from the app context on the first event and reused afterwards.
        if (logger == null) {
            logger = AppEventsLogger.newLogger(AppContext.getContext());
        }
        logger.logEvent(eventName, params);
    }
}
