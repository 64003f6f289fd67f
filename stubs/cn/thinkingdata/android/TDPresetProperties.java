/*
 * Stand-in for the ThinkingData Android SDK (cn.thinkingdata.android): the properties that the SDK
 * adds to every event by itself (device, system and app).
 */
package cn.thinkingdata.android;

import org.json.JSONException;
import org.json.JSONObject;

public class TDPresetProperties {

    private final JSONObject mProperties;

    TDPresetProperties(JSONObject properties) {
        mProperties = properties;
    }

    /**
     * A copy, so the caller may change it.
     */
    public JSONObject toEventPresetProperties() {
        try {
            return new JSONObject(mProperties.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
