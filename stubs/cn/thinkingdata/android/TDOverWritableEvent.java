/*
 * Stand-in for the ThinkingData Android SDK (cn.thinkingdata.android): an event that replaces the
 * earlier event with the same event id.
 */
package cn.thinkingdata.android;

import org.json.JSONObject;

public class TDOverWritableEvent extends ThinkingAnalyticsEvent {

    public TDOverWritableEvent(String eventName, JSONObject properties, String eventId) {
        super(eventName, properties, "track_overwrite", eventId);
    }
}
