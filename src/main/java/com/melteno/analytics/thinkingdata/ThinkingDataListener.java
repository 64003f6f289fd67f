/*
 * Callbacks a ThinkingData instance's listener supplies: install day and pre-track hook.
 */
package com.melteno.analytics.thinkingdata;

import org.json.JSONObject;

public interface ThinkingDataListener {
    int getUserInstallDay();
    JSONObject onWillTrackEvent(String event, JSONObject properties);
}
