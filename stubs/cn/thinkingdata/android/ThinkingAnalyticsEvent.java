/*
 * Stand-in for the ThinkingData Android SDK (cn.thinkingdata.android): the base of the special
 * events that ThinkingAnalyticsSDK.track(ThinkingAnalyticsEvent) takes.
 */
package cn.thinkingdata.android;

import org.json.JSONObject;

public abstract class ThinkingAnalyticsEvent {

    final String mEventName;
    final JSONObject mProperties;
    private final String mType;
    private final String mEventId;

    /**
     * @param type    the record type written for this event, for example "track_update"
     * @param eventId the event id that singles it out on the server
     */
    ThinkingAnalyticsEvent(String eventName, JSONObject properties, String type, String eventId) {
        mEventName = eventName;
        mProperties = properties;
        mType = type;
        mEventId = eventId;
    }

    String getType() {
        return mType;
    }

    /**
     * The id key and value that single out this event on the server.
     */
    String getIdKey() {
        return "#event_id";
    }

    String getId(ThinkingAnalyticsSDK sdk) {
        return mEventId;
    }
}
