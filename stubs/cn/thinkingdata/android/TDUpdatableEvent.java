/*
 * Stand-in for the ThinkingData Android SDK (cn.thinkingdata.android): an event whose properties
 * update the earlier event with the same event id.
 */
package cn.thinkingdata.android;

import org.json.JSONObject;

public class TDUpdatableEvent extends ThinkingAnalyticsEvent {

    public TDUpdatableEvent(String eventName, JSONObject properties, String eventId) {
        super(eventName, properties, "track_update", eventId);
    }
}
