/*
 * Declares every analytics, attribution, ad-revenue and crash-reporting call that UnityFirebase
 * forwards, so one object set through UnityFirebase.setImpl receives them all. Several calls come
 * in two shapes for the same purpose: user properties as one key and value or as a JSON object,
 * super properties as a JSON object or a string, and exceptions as a message or a Throwable. An
 * implementation is only reached after it is set, since the facade drops calls until then.
 */
package com.cocos2d.melteno.template;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.Map;

/**
 * The Firebase calls that the game and the SDK make through UnityFirebase.
 */
public interface IUnityFirebase {

    void login(String guestId);

    void logout();

    void logRevenueEvent(String tag, double value, String currency);

    void track(String eventName, JSONObject props);

    void logEvent(String event, Bundle params);

    void analyticsLogEvent(String event, String params);

    void setUserProperty(String key, String value);

    void setUserProperty(JSONObject properties);

    void setSuperProperty(JSONObject superProperties);

    void setSuperProperty(String superProperty);

    void recordException(String message);

    void recordException(Throwable throwable);

    void setCrashlyticsCustomKey(String key, String value);

    void setCrashlyticsCustomKeys(Map<String, String> params);

    void property(JSONObject props);

    void setAttribution(String guestID, String network, String campaign, String adgroup,
                        String creative, String trackerName, String clickLabel);

    void logAdImpressionEvent(double eCPM, String currency, String adPlatform, String adFormat,
                              String placementId, String mediation, String extraEventName);

    void logAdRevenuesSplitEvent(double eCPM, String currency);

    void logAdEcpmEvent(double eCPM, String currency, String adPlatform, String adFormat, String currentLevelId);

    void crashlyticsLog(String message);
}
