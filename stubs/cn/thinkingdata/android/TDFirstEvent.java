/*
 * Stand-in for the ThinkingData Android SDK (cn.thinkingdata.android): an event that counts once for
 * each device. Its check id is the SDK's device id.
 */
package cn.thinkingdata.android;

import org.json.JSONObject;

public class TDFirstEvent extends ThinkingAnalyticsEvent {

    public TDFirstEvent(String eventName, JSONObject properties) {
        super(eventName, properties, "track_first", null);
    }

    @Override
    String getIdKey() {
        return "#first_check_id";
    }

    @Override
    String getId(ThinkingAnalyticsSDK sdk) {
        return sdk.getDeviceId();
    }
}
