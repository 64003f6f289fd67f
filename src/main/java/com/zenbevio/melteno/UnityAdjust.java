/*
 * Every call either returns null or passes through drop, which logs the call at debug level and
 * does nothing else. trackEventByName goes through getEventTokenByName, which always returns null,
 * so it logs a warning and never reaches adjustTrackEvent. No method keeps state, so calls in any
 * order or from any thread give the same result.
 */
package com.zenbevio.melteno;

import android.content.Context;

import com.melteno.common.DGLog;

import org.json.JSONObject;

/**
 * The game's Adjust attribution facade. The app sets up no Adjust SDK (nothing starts Adjust or
 * gives it an app token; its attribution is AppsFlyer), so there is no implementation behind it:
 * {@link #getImpl()} is null, the calls are logged and dropped, and the lookups find nothing (null).
 */
public class UnityAdjust {

    static final String TAG = "UnityAdjust";
    private static final UnityAdjust INSTANCE = new UnityAdjust();

    private UnityAdjust() {}

    public static UnityAdjust getInstance() {
        return INSTANCE;
    }

    /** The Adjust SDK behind the facade; null, as none is in this build. */
    public Object getImpl() {
        return null;
    }

    /** The attribution network, or null while there is no attribution. */
    public static String adjustGetAttrNetwork() {
        return null;
    }

    /** The Adjust event token configured for an event name, or null when none is. */
    public static String getEventTokenByName(String eventName) {
        return null;
    }

    public static void setPushToken(Context context, String token) {
        drop("setPushToken");
    }

    public static void addSessionCallbackParameter(String key, String value) {
        drop("addSessionCallbackParameter " + key);
    }

    public static void removeSessionCallbackParameter(String key) {
        drop("removeSessionCallbackParameter " + key);
    }

    public static void adjustTrackEvent(String eventToken) {
        drop("adjustTrackEvent " + eventToken);
    }

    public static void trackEventByName(String eventName) {
        String token = getEventTokenByName(eventName);
        // Always taken while getEventTokenByName returns null; even with a token, adjustTrackEvent
        // would only drop the event.
        if (token == null) {
            DGLog.w(TAG, "trackEventByName: no token for " + eventName);
            return;
        }
        adjustTrackEvent(token);
    }

    public static void trackWithPartnerParameters(String eventToken, JSONObject partnerParameters) {
        drop("trackWithPartnerParameters " + eventToken + " " + partnerParameters);
    }

    public static void adjustTrackEventRevenue(String eventToken, double revenue, String currency, String orderId) {
        // orderId is not included in the logged text.
        drop("adjustTrackEventRevenue " + eventToken + " " + revenue + " " + currency);
    }

    public static void trackAdRevenue(boolean isMax, String unitId, String networkUnitId, String networkName,
                                      double ecpm, String currency) {
        // isMax, unitId and networkUnitId are not included in the logged text.
        drop("trackAdRevenue " + networkName + " " + ecpm + " " + currency);
    }

    public static void onEventAdRevenue(double ecpm, String currency, String adType) {
        drop("onEventAdRevenue " + adType + " " + ecpm + " " + currency);
    }

    private static void drop(String call) {
        DGLog.d(TAG, "no Adjust SDK, dropped: " + call);
    }
}
