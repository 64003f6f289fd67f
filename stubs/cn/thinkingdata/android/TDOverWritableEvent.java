/*
 * Stand-in for the ThinkingData Android SDK (cn.thinkingdata.android): an event that replaces the
 * earlier event with the same event id.
 */
package cn.thinkingdata.android;

import org.json.JSONObject;

public class TDOverWritableEvent extends ThinkingAnalyticsEvent {

    private final String mEventId;

    public TDOverWritableEvent(String eventName, JSONObject properties, String eventId) {
        super(eventName, properties);
        mEventId = eventId;
    }

    @Override
    String getType() {
        return "track_overwrite";
    }

    @Override
    String getIdKey() {
        return "#event_id";
    }

    @Override
    String getId(ThinkingAnalyticsSDK sdk) {
        return mEventId;
    }
}
