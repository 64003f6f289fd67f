/*
 * Stand-in for the ThinkingData Android SDK (cn.thinkingdata.android): the base of the special
 * events that ThinkingAnalyticsSDK.track(ThinkingAnalyticsEvent) takes.
 */
package cn.thinkingdata.android;

import org.json.JSONObject;

public abstract class ThinkingAnalyticsEvent {

    final String mEventName;
    final JSONObject mProperties;

    ThinkingAnalyticsEvent(String eventName, JSONObject properties) {
        mEventName = eventName;
        mProperties = properties;
    }

    /**
     * The record type written for this event, for example "track_first".
     */
    abstract String getType();

    /**
     * The id key and value that single out this event on the server, or null.
     */
    abstract String getIdKey();

    abstract String getId(ThinkingAnalyticsSDK sdk);
}
