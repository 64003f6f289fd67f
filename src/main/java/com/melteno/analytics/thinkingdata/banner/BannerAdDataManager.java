/*
 * Every method reads the whole list back from UserPrefs, and an add writes the whole list again,
 * so the stored text is the only state. The methods are synchronized on the one shared instance,
 * so interleaved reads and writes cannot make one add lose another add's item.
 */
package com.melteno.analytics.thinkingdata.banner;

import com.melteno.common.UserPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects banner impressions until they are sent as one ad_show_banner event. The collected list
 * is kept in UserPrefs, so impressions not sent before the app is closed go with the next flush.
 */
public class BannerAdDataManager {

    private static final String DATA_KEY = "ta_banner_ad_data";

    private static final BannerAdDataManager sInstance = new BannerAdDataManager();

    public static BannerAdDataManager shared() {
        return sInstance;
    }

    public synchronized void addAdData(double revenue, String mediationName, String platformName, String unitId, String networkUnitId) {
        JSONArray list = load();
        JSONObject item = new JSONObject();
        try {
            item.put("ad_revenue", revenue);
            item.put("ad_mediation", mediationName);
            item.put("ad_platform", platformName);
            item.put("ad_unit_id", unitId);
            item.put("ad_network_id", networkUnitId);
        } catch (JSONException e) {
            // org.json rejects a NaN or infinite revenue, and the impression is then dropped
            // without being stored.
            return;
        }
        list.put(item);
        UserPrefs.setStringForKey(DATA_KEY, list.toString());
    }

    /**
     * The collected impressions as JSON array text, or "" when there are none.
     */
    public synchronized String getData() {
        JSONArray list = load();
        return list.length() > 0 ? list.toString() : "";
    }

    public synchronized int getTotalTimes() {
        return load().length();
    }

    public synchronized void reset() {
        // load reads the empty text as an empty list, so afterwards getTotalTimes is 0 and getData
        // returns "".
        UserPrefs.setStringForKey(DATA_KEY, "");
    }

    private JSONArray load() {
        String data = UserPrefs.getStringForKey(DATA_KEY, "");
        try {
            return data.isEmpty() ? new JSONArray() : new JSONArray(data);
        } catch (JSONException e) {
            // Stored text that is not a JSON array counts as no impressions, and the next add
            // overwrites it.
            return new JSONArray();
        }
    }
}
