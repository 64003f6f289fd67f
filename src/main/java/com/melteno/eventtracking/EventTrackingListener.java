/*
 * Contract for one analytics platform: tracked events with JSON properties, plus setting, clearing
 * and removing named super properties.
 */
package com.melteno.eventtracking;

import org.json.JSONObject;

/** An analytics platform that receives the tracked events. */
public interface EventTrackingListener {
    String platformName();

    void onTrack(String event, JSONObject properties);

    void onSetSuperProperty(JSONObject superProperties);

    void onClearSuperProperty();

    void onUnsetSuperProperty(String[] properties);
}
