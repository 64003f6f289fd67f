/*
 * Holds the placement JSON as a lazily created singleton and answers lookups on it: the
 * placements, their platform maps (plain or under the subscriber subs object), their options and
 * per-type floor prices. Static helpers convert between ad types, platforms and the prefix_suffix
 * keys used in the JSON, and turn platform arrays into DGAdPriority arrays. When cached data
 * arrives through onCacheData, version filters are first merged into each platforms map, and floor
 * prices are then rebuilt from the fullscreen_0 and rewardedvideo_0 placements.
 */
package com.melteno.strategy.inhouse.util;

import android.content.Context;

import com.melteno.googlead.common.fundation.json.DGAdJson;
import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.googlead.common.utils.DGAdUtil;
import com.melteno.strategy.inhouse.DGAdPlacementData;
import com.melteno.strategy.inhouse.common.DGAdAssert;
import com.melteno.strategy.inhouse.factory.DGAdFactory;
import com.melteno.strategy.inhouse.internal.DGAdPriority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DGAdConfig implements DGAdJson.Listener {
    private static final String TAG = "DGAdConfig";

    public interface Listener {
        void onMaxConfigLoaded(DGAdConfig config);

        void onEcpmConfigLoaded(DGAdConfig config);
    }

    public static final String AD_TYPE_BANNER = "banner";
    public static final String AD_TYPE_HBANNER = "hbanner";
    public static final String AD_TYPE_BBANNER = "bbanner";
    public static final String AD_TYPE_NATIVE = "native";
    public static final String AD_TYPE_INTERSTITIAL = "fullscreen";
    public static final String AD_TYPE_REWARDEDVIDEO = "rewardedvideo";

    public static final String PLATFORM_APP_KEY = "platform_app_key";
    public static final String PLACEMENT_ID_DEFAULT = "platform_placement_id";
    public static final String PLACEMENT_ID_ADMOB = "platform_id";
    public static final String PLACEMENT_ID_PANGLE = "platform_slot_id";
    public static final String PLACEMENT_ID_CHARTBOOST = "platform_ad_loc";
    public static final String PLACEMENT_ID_APPLOVIN = "platform_id";
    public static final String PLACEMENT_ID_UNITY = "platform_zone_id";

    public static final String PLACEMENT_COUNTRY_PLATFORM = "platform";
    public static final String PLACEMENT_COUNTRIES = "countries";
    public static final String PLACEMENT_OPTIONS = "options";
    public static final String PLACEMENT_PLATFORMS = "platforms";
    public static final String PLACEMENT_STRATEGIES = "strategies";
    public static final String PLACEMENT_BIDDING = "bids";

    public static final String PLACEMENT_SUBS = "subs";

    /**
     * Returns null and logs an error for any type without a mapping, such as Unknown.
     */
    public static String adTypeToString(DGAdType type) {
        String value = null;
        switch (type) {
            case Banner:
                value = AD_TYPE_BANNER;
                break;
            case Interstitial:
                value = AD_TYPE_INTERSTITIAL;
                break;
            case RewardedVideo:
                value = AD_TYPE_REWARDEDVIDEO;
                break;
            case Native:
                value = AD_TYPE_NATIVE;
                break;
            case Hbanner:
                value = AD_TYPE_HBANNER;
                break;
            case Bbanner:
                value = AD_TYPE_BBANNER;
                break;
            default:
                DGAdLog.INSTANCE.e(TAG, "不支持的广告类型 " + type);
                break;
        }
        return value;
    }

    public static String platformToString(DGAdPlatform platform) {
        return DGAdPlatform.Companion.platformToString(platform);
    }

    /**
     * AdMob and AppLovin both resolve to platform_id; any platform not listed uses
     * platform_placement_id.
     */
    public static String getSdkPlacmentKey(DGAdPlatform platform) {
        switch (platform) {
            case Admob:
                return PLACEMENT_ID_ADMOB;
            case Pangle:
                return PLACEMENT_ID_PANGLE;
            case AppLovin:
                return PLACEMENT_ID_APPLOVIN;
            case Chartboost:
                return PLACEMENT_ID_CHARTBOOST;
            case Unity:
                return PLACEMENT_ID_UNITY;
            default:
                return PLACEMENT_ID_DEFAULT;
        }
    }

    /**
     * The type is the text before the last underscore, matched case-insensitively. For example,
     * rewardedvideo_0 gives RewardedVideo and HBanner_2 gives Hbanner, while a key with no
     * underscore or an unknown prefix gives Unknown.
     */
    public static DGAdType getAdType(String placementKey) {
        int idx = placementKey.lastIndexOf('_');
        if (-1 != idx) {
            String adType = placementKey.substring(0, idx);
            if (adType.equalsIgnoreCase(AD_TYPE_BANNER)) {
                return DGAdType.Banner;
            } else if (adType.equalsIgnoreCase(AD_TYPE_HBANNER)) {
                return DGAdType.Hbanner;
            } else if (adType.equalsIgnoreCase(AD_TYPE_BBANNER)) {
                return DGAdType.Bbanner;
            } else if (adType.equalsIgnoreCase(AD_TYPE_INTERSTITIAL)) {
                return DGAdType.Interstitial;
            } else if (adType.equalsIgnoreCase(AD_TYPE_NATIVE)) {
                return DGAdType.Native;
            } else if (adType.equalsIgnoreCase(AD_TYPE_REWARDEDVIDEO)) {
                return DGAdType.RewardedVideo;
            }
        }
        return DGAdType.Unknown;
    }

    /**
     * This uses the same split as getAdType: for a key p_1 the prefix p goes to
     * DGAdUtil.stringToPlatform, and a key without an underscore yields Unknown.
     */
    public static DGAdPlatform getAdPlatform(String placementKey) {
        int idx = placementKey.lastIndexOf('_');
        if (-1 != idx) {
            String platform = placementKey.substring(0, idx);
            return DGAdUtil.stringToPlatform(platform);
        } else {
            return DGAdPlatform.Unknown;
        }
    }

    public static boolean isSubsSupports(DGAdType adType) {
        return (DGAdType.Interstitial == adType || DGAdType.RewardedVideo == adType);
    }

    /**
     * Falls back in three steps: the array for the country, then the all array, then the array
     * under the first key the countries iterator yields, which may itself be null or empty.
     * ecpmConfig must contain a countries object because it is read without a null check.
     */
    public static JSONArray getCountryPlatforms(JSONObject ecpmConfig, String country) {
        JSONArray platforms = null;
        JSONObject countries = ecpmConfig.optJSONObject(PLACEMENT_COUNTRIES);
        if (countries.has(country)) {
            platforms = countries.optJSONArray(country);
        }

        //如果国家或地区上层没有平台商设置，则取默认
        if (platforms == null || platforms.length() == 0) {
            platforms = countries.optJSONArray("all");
        }

        //如果没有默认值，则取第一组
        if (platforms == null || platforms.length() == 0) {
            Iterator<String> countryKeys = countries.keys();
            if (countryKeys.hasNext()) {
                country = countryKeys.next();
                platforms = countries.optJSONArray(country);
            }
        }

        return platforms;
    }

    /**
     * Keeps every entry in array order; a null or empty array gives an empty array rather than
     * null.
     */
    public static DGAdPriority[] toPriorities(JSONArray platforms) {
        if (platforms != null && platforms.length() > 0) {
            List<DGAdPriority> priorities = new ArrayList<>();
            for (int i = 0; i < platforms.length(); i++) {
                JSONObject platform = platforms.optJSONObject(i);

                DGAdPriority priority = DGAdPriority.build(platform);

                priorities.add(priority);
            }
            return priorities.toArray(new DGAdPriority[priorities.size()]);
        }

        return new DGAdPriority[0];
    }

    /**
     * Works like toPriorities(platforms), but drops entries whose platform, taken from the prefix
     * of the priority's platform id, DGAdFactory reports as not supporting adType.
     */
    public static DGAdPriority[] toPriorities(JSONArray platforms, DGAdType adType) {
        if (platforms != null && platforms.length() > 0) {
            List<DGAdPriority> priorities = new ArrayList<>();
            for (int i = 0; i < platforms.length(); i++) {
                JSONObject platform = platforms.optJSONObject(i);

                DGAdPriority priority = DGAdPriority.build(platform);
                if (DGAdFactory.isAdSupported(getAdPlatform(priority.getPlatformId()), adType)) {
                    priorities.add(priority);
                }
            }
            return priorities.toArray(new DGAdPriority[priorities.size()]);
        }

        return new DGAdPriority[0];
    }


    public static String[] getPlatforms(DGAdPriority[] priorities) {
        List<String> platforms = new ArrayList<>();
        for (DGAdPriority priority : priorities) {
            platforms.add(priority.getPlatformId());
        }
        return platforms.toArray(new String[platforms.size()]);
    }

    private JSONObject placementJSON;
    private Map<DGAdType, Map<DGAdGrade, Double>> floorPrices;

    /**
     * Every top-level key except options counts as a placement. Returns null, not an empty array,
     * when there is no JSON or no such key, and applyFilters checks for that null.
     */
    public String[] getPlacements() {
        if (placementJSON != null) {
            //添加广告位配置
            Iterator<String> iterator = placementJSON.keys();
            ArrayList<String> placements = new ArrayList<>(placementJSON.length());
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!key.equalsIgnoreCase(PLACEMENT_OPTIONS)) {
                    placements.add(key);
                }
            }

            if (!placements.isEmpty()) {
                return placements.toArray(new String[placements.size()]);
            }
        }

        return null;
    }

    /**
     * A missing or non-object entry is logged and turned into null, so callers such as
     * getPlatforms and getPlacementOption only need a null check.
     */
    public JSONObject getPlacementData(String placement) {
        if (placementJSON != null) {
            try {
                return placementJSON.getJSONObject(placement);
            } catch (JSONException e) {
                DGAdLog.INSTANCE.e(TAG, e.toString());
            }
        }
        return null;
    }

    public JSONObject getPlatforms(String placement) {
        JSONObject body = getPlacementData(placement);
        if (body != null) {
            try {
                return body.getJSONObject(PLACEMENT_PLATFORMS);
            } catch (JSONException e) {
                DGAdLog.INSTANCE.e(TAG, e.toString());
            }
        }
        return null;
    }

    /**
     * With subs set, the platforms map is read from the placement's nested subs object. A missing
     * placement, subs or platforms object gives null without logging, unlike
     * getPlatforms(placement).
     */
    public JSONObject getPlatforms(String placement, boolean subs) {
        JSONObject body = getPlacementData(placement);
        if (body != null) {
            if (subs) {
                body = body.optJSONObject(PLACEMENT_SUBS);

                if (body == null) {
                    return null;
                }
            }

            return body.optJSONObject(PLACEMENT_PLATFORMS);
        }

        return null;
    }

    public JSONObject getPlatform(String placement, boolean subs, DGAdPlatform platform) {
        JSONObject platforms = getPlatforms(placement, subs);
        if (platforms == null) {
            return null;
        }

        // Keys are matched by the platform string plus an underscore, so a platform whose string
        // is p matches p_0, p_1 and so on. The first of these that the iterator yields with an
        // object value is returned.
        String str = platformToString(platform) + "_";

        Iterator<String> iter = platforms.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (key.startsWith(str)) {
                JSONObject ecpm = platforms.optJSONObject(key);
                if (ecpm != null) {
                    return ecpm;
                }
            }
        }
        return null;
    }

    public JSONObject getPlacementOption(String placement) {
        JSONObject body = getPlacementData(placement);
        if (body != null) {
            try {
                return body.getJSONObject(PLACEMENT_OPTIONS);
            } catch (JSONException e) {
                DGAdLog.INSTANCE.e(TAG, e.toString());
            }
        }
        return null;
    }

    /**
     * The value is read with optInt, so a missing option, a missing options object or a
     * non-numeric value gives 0, and the value is read as an int before widening to long.
     */
    public long getPlacementOptionNumber(String placement, String key) {
        JSONObject options = getPlacementOption(placement);
        if (options != null) {
            return options.optInt(key, 0);
        }

        return 0;
    }

    /**
     * Runs both the plain and the subs pass for each placement against the current app version,
     * changing placementJSON in place.
     */
    void applyFilters() {
        String[] placements = getPlacements();
        if (placements == null) {
            DGAdLog.INSTANCE.e(TAG, "getPlacements() == null!");
            return;
        }
        String version = DGAdUtils.getAppVersion();
        for (int i = 0; i < placements.length; i++) {
            String placement = placements[i];
            applyFilters(placement, version, false);
            applyFilters(placement, version, true);
        }
    }

    /**
     * Each entry of versions that has a version object is copied into the platforms map under its
     * own key, replacing any entry with that key, when the app version is within its optional gte
     * and lte bounds inclusive. A missing bound counts as met. Example: with gte set and lte
     * absent, the entry is merged whenever compareAppVersion(version, gte) returns 0 or more, and
     * a negative result clears geOK and skips it.
     */
    void applyFilters(String placement, String version, boolean subs) {
        JSONObject placementData = placementJSON.optJSONObject(placement);
        // For the subs pass, versions and platforms are both read from inside the subs object.
        if (subs && placementData != null) {
            placementData = placementData.optJSONObject(PLACEMENT_SUBS);
        }

        if (placementData != null && placementData.has("versions")) {
            JSONObject versions = placementData.optJSONObject("versions");
            Iterator<String> iterator = versions.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject filter = versions.optJSONObject(key);
                if (!filter.has("version")) {
                    continue;
                }

                JSONObject ver = filter.optJSONObject("version");
                boolean geOK = true;
                if (ver.has("gte")) {
                    String gte = ver.optString("gte");
                    if (DGAdUtils.compareAppVersion(version, gte) < 0) {
                        geOK = false;
                    }
                }

                boolean leOK = true;
                if (ver.has("lte")) {
                    String lte = ver.optString("lte");
                    if (DGAdUtils.compareAppVersion(version, lte) > 0) {
                        leOK = false;
                    }
                }

                if (geOK && leOK) {
                    JSONObject platforms = placementData.optJSONObject(DGAdConfig.PLACEMENT_PLATFORMS);
                    try {
                        platforms.put(key, filter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 当前对象的实例
     */
    private static DGAdConfig instance = null;

    /**
     * 配置监听器
     */
    private Listener listener;

    public static DGAdConfig getInstance() {
        if (instance == null)
            instance = new DGAdConfig();
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPlacementJSON(JSONObject placementJSON) {
        this.placementJSON = placementJSON;
    }

    /**
     * Builds the table on first use. A missing table, type or grade returns 0.0, and only
     * Interstitial and RewardedVideo ever get entries.
     */
    public double getFloorPrice(DGAdType type, DGAdGrade grade) {
        if (floorPrices == null) {
           updateFloorPrices();
        }
        
        if (floorPrices == null || !floorPrices.containsKey(type)) {
            return 0.00f;
        }
        
        Map<DGAdGrade, Double> grades = floorPrices.get(type);
        if (!grades.containsKey(grade)) {
            return 0.00f;
        }
        
        return grades.get(grade);
    }

    /**
     * Leaves floorPrices null while placementJSON is null, so getFloorPrice tries again on its
     * next call. Otherwise the existing map is reused and each grade value is overwritten.
     */
    private void updateFloorPrices() {
        if (placementJSON == null) {
            return;
        }

        if (floorPrices == null) {
            floorPrices = new HashMap<>();
        }

        // keys, types and the loop bound of 2 are parallel arrays: index 0 is the interstitial
        // placement fullscreen_0 and index 1 is the rewarded-video placement rewardedvideo_0.
        String[] keys = new String[] {
                DGAdConfig.AD_TYPE_INTERSTITIAL + "_0",
                DGAdConfig.AD_TYPE_REWARDEDVIDEO + "_0"
        };

        DGAdType[] types = new DGAdType[] {
                DGAdType.Interstitial,
                DGAdType.RewardedVideo
        };

        DGAdGrade[] grades = new DGAdGrade[] {
                DGAdGrade.High,
                DGAdGrade.Middle,
                DGAdGrade.Low,
        };

        for (int i = 0; i < 2; i++) {
            String  key   = keys[i];
            if (!placementJSON.has(key)) {
                continue;
            }

            JSONObject jsonObject = placementJSON.optJSONObject(key);
            if (jsonObject == null) {
                DGAdAssert.checkState(false);
                continue;
            }

            DGAdType  type  = types[i];
            if (!floorPrices.containsKey(type)) {
                floorPrices.put(type, new HashMap<DGAdGrade, Double>());
            }
            Map<DGAdGrade, Double> g = floorPrices.get(type);

            // The High, Middle and Low prices are all copied from placement data built here with
            // subs set to false.
            DGAdPlacementData data = DGAdPlacementData.build(jsonObject, type, false);

            for (int j = 0; j < 3; j++) {
                DGAdGrade grade = grades[j];

                g.put(grade, data.getFloorPrice(grade));
            }
        }

        DGAdLog.INSTANCE.d(TAG, "" + floorPrices);
    }

    @Override
    public String getAssetsData(DGAdJson adjson, Context context) {
        // Hands false to DGAdAssert.checkState and supplies no asset data.
        DGAdAssert.checkState(false);
        return null;
    }

    @Override
    public void onCacheData(DGAdJson adjson) {
        // Filters run before the floor prices are rebuilt, so the placement objects passed to
        // DGAdPlacementData.build already hold the merged version entries.
        applyFilters();

        updateFloorPrices();
    }

    @Override
    public void onJsonResponse(DGAdJson adjson, String id) {
        // Only logs the response; the configuration is not changed here.
        DGAdLog.INSTANCE.d(TAG, "DGAdConfig onJsonResponse: " + adjson + ", " + id);
    }
}
