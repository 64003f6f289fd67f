/*
 * Implements the IUnityFirebase bridge by forwarding each call to the AnalyticsFirebase singleton,
 * first turning Bundle, JSON-string and single key-value inputs into JSONObject. A conversion that
 * throws JSONException is logged and that call is dropped. The class also holds the ad revenue
 * logic. logAdImpressionEvent keeps a running per-impression revenue total in UserPrefs and
 * reports it once it reaches 0.01. It then calls logAdRevenuesSplitEvent, which keeps a separate
 * remainder and reports revenue in fixed 0.02 pieces. Attribution fields are mapped to both user
 * properties and an event.
 */
package com.melteno.analytics.firebase;

import android.os.Bundle;
import android.text.TextUtils;

import com.cocos2d.melteno.template.IUnityFirebase;
import com.melteno.common.Log;
import com.melteno.common.UserPrefs;
import com.melteno.common.util.Util;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseImpl implements IUnityFirebase {

    /**
     * eCPM values are per thousand impressions, so multiplying by 0.001 gives the revenue of one
     * impression. The second constant is the fixed value each split event reports.
     */
    private static final BigDecimal ecpmAccuracy = BigDecimal.valueOf(0.001);
    private static final BigDecimal revenueSplitAccuracy = BigDecimal.valueOf(0.02);


    @Override
    public void login(String guestId) {
        AnalyticsFirebase.getInstance().login(guestId);
    }

    @Override
    public void logout() {
        AnalyticsFirebase.getInstance().logout();
    }

    /**
     * Goes straight to logEvent rather than track; track only forwards to logEvent, so the result
     * is the same.
     */
    @Override
    public void logRevenueEvent(String tag, double value, String currency) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("currency", currency);
            properties.put("value", value);
            AnalyticsFirebase.getInstance().logEvent(tag, properties);
        } catch (JSONException e) {
            Log.e("AnalyticsFirebase logRevenueEvent fail: " + e);
        }
    }

    @Override
    public void track(String eventName, JSONObject props) {
        AnalyticsFirebase.getInstance().track(eventName, props);
    }

    @Override
    public void logEvent(String event, Bundle params) {
        // A null Bundle sends the event without parameters. A Bundle that cannot be converted is
        // logged, and the event is not sent.
        JSONObject eventProperties = null;
        try {
            if (params != null) {
                eventProperties = Util.bundleToJson(params);
            }
            AnalyticsFirebase.getInstance().track(event, eventProperties);
        } catch (JSONException e) {
            android.util.Log.e(AnalyticsFirebase.TAG, String.format(Locale.US, "logEvent fail: %s", event));
        }
    }

    @Override
    public void analyticsLogEvent(String event, String params) {
        // A null or empty string sends the event with no parameters. A string that is not valid
        // JSON is logged, and the event is not sent.
        if (params != null && !params.isEmpty()) {
            try {
                JSONObject object = new JSONObject(params);
                AnalyticsFirebase.getInstance().track(event, object);
            } catch (JSONException e) {
                android.util.Log.e(AnalyticsFirebase.TAG, String.format(Locale.US, "analyticsLogEvent fail: %s", event));
            }
        } else {
            AnalyticsFirebase.getInstance().track(event, null);
        }
    }

    @Override
    public void setUserProperty(String key, String value) {
        JSONObject object = new JSONObject();
        try {
            object.put(key, value);
            AnalyticsFirebase.getInstance().setUserProperty(object);
        } catch (JSONException e) {
            android.util.Log.e(AnalyticsFirebase.TAG, String.format(Locale.US, "setUserProperty fail: %s-%s", key, value));
        }
    }

    @Override
    public void setUserProperty(JSONObject properties) {
        AnalyticsFirebase.getInstance().setUserProperty(properties);
    }

    @Override
    public void setSuperProperty(JSONObject superProperties) {
        AnalyticsFirebase.getInstance().setSuperProperty(superProperties);
    }

    @Override
    public void setSuperProperty(String superProperty) {
        AnalyticsFirebase.getInstance().setSuperProperty(superProperty);
    }

    @Override
    public void recordException(String message) {
        AnalyticsFirebase.getInstance().recordException(message);
    }

    @Override
    public void recordException(Throwable throwable) {
        AnalyticsFirebase.getInstance().recordException(throwable);
    }

    @Override
    public void setCrashlyticsCustomKey(String key, String value) {
        AnalyticsFirebase.getInstance().setCrashlyticsCustomKey(key, value);
    }

    @Override
    public void setCrashlyticsCustomKeys(Map<String, String> params) {
        AnalyticsFirebase.getInstance().setCrashlyticsCustomKeys(params);
    }

    @Override
    public void property(JSONObject props) {
        // 等同于用户属性和固定属性设置
        AnalyticsFirebase.getInstance().setUserProperty(props);
        // The same object becomes user properties, with each value stored as a string, and default
        // parameters attached to later events.
        AnalyticsFirebase.getInstance().setSuperProperty(props);
    }

    /**
     * @param guestID       guest id
     * @param network       Network
     * @param campaign      Campaign
     * @param adgroup       ADGroup
     * @param creative      Creative
     * @param trackerName   Tracker Name
     * @param clickLabel    Click Label
     */
    @Override
    public void setAttribution(String guestID, String network, String campaign, String adgroup,
                               String creative, String trackerName, String clickLabel) {
        // Empty attribution fields are left out. The user id is set only when guestID is
        // non-empty.
        JSONObject object = new JSONObject();
        if (!TextUtils.isEmpty(guestID)) {
            AnalyticsFirebase.getInstance().login(guestID);
        }
        try {
            if (!TextUtils.isEmpty(network)) {
                object.put("network", network);
            }
            if (!TextUtils.isEmpty(campaign)) {
                object.put("campaign", campaign);
            }
            // adgroup为空时使用默认值
            String defaultGroup = "test_abtest";
            // adgroup is always present, falling back to the fixed default group name when empty.
            object.put("adgroup", TextUtils.isEmpty(adgroup) ? defaultGroup : adgroup);
            if (!TextUtils.isEmpty(creative)) {
                object.put("creative", creative);
            }
            if (!TextUtils.isEmpty(trackerName)) {
                object.put("tracker_name", trackerName);
            }
            if (!TextUtils.isEmpty(clickLabel)) {
                object.put("click_label", clickLabel);
            }
            // The same object is stored as user properties and also sent as an event, so both
            // carry identical keys.
            AnalyticsFirebase.getInstance().setUserProperty(object);
            AnalyticsFirebase.getInstance().track("adjust_attr", object);
        } catch (JSONException e) {
            android.util.Log.e(AnalyticsFirebase.TAG, "setAttribution error: " + e);
        }
    }

    /**
     * 广告Impression回调, 逻辑: 累计广告价值满0.01才上报
     *
     * @param eCPM              此次展示广告价值，单位: USD(美元)但是是以1K(千次展示为基数)，*0.001后常用单位: 美元
     * @param currency          this ad provider currency
     * @param adPlatform        ad provider name (appLovin, Admob, etc)
     * @param adFormat          Banner、Interstitial，Rewarded
     * @param placementId       ad placement id
     * @param mediation         (MAX、Admob)
     * @param extraEventName    额外统计的指定事件名
     */
    @Override
    public void logAdImpressionEvent(double eCPM, String currency, String adPlatform, String adFormat, String placementId, String mediation, String extraEventName) {

        // Adds this impression's revenue to the stored float total. Example: eCPM 4 gives 0.004
        // per impression, so the stored total goes 0.004, then 0.008, and the third call reaches
        // about 0.012, which is at least 0.01. Float rounding makes the reported value
        // approximate.
        float totalCPM = UserPrefs.getFloatForKey("Total_Revenue", 0f) + (float) (eCPM * 0.001);

        if (totalCPM >= 0.01) { // 多次广告收益上报（逻辑: 上报广告总价值超过0.01！）
            JSONObject eventProperties = new JSONObject();
            try {
                eventProperties.put("currency", currency);
                eventProperties.put("value", (double)totalCPM);
                eventProperties.put("ad_platform", adPlatform);
                eventProperties.put("ad_format", adFormat);
                eventProperties.put("ad_placementId", placementId);
                eventProperties.put("ad_mediation", mediation);

                AnalyticsFirebase.getInstance().track("Total_Ads_Revenue_001", eventProperties);

                // The extra event is sent with the same properties object only when a non-empty
                // name is given.
                if (!(extraEventName == null || extraEventName.isEmpty())) { // 其他需求额外埋点统计
                    AnalyticsFirebase.getInstance().track(extraEventName, eventProperties);
                }

                // The total is reset only after the events are tracked. If a JSONException occurs,
                // the stored total is left as it was and this impression's share is not saved.
                UserPrefs.setFloatForKey("Total_Revenue", 0f);
            } catch (JSONException e) {
                android.util.Log.e(AnalyticsFirebase.TAG, "logAdImpressionEvent: " + e);
            }
        } else { // 多次广告收益加入
            UserPrefs.setFloatForKey("Total_Revenue", totalCPM);
        }

        // 自定义"Total_Ads_Revenue_001split002事件"上报
        logAdRevenuesSplitEvent(eCPM, currency);
    }

    /**
     * 广告Impression回调, 逻辑: "Total_Ads_Revenue_001split002事件"按0.02拆单上报, 不足0.02的剩余部分满0.01单独上报
     *
     * @param eCPM      此次展示广告价值，单位: USD(美元)但是是以1K(千次展示为基数)，*0.001后常用单位: 美元
     * @param currency  this ad provider currency
     */
    @Override
    public void logAdRevenuesSplitEvent(double eCPM, final String currency) {
        // 带入本次广告价值与前期多余价值(支持超精度计算)
        BigDecimal totalCPMBg = BigDecimal.valueOf(eCPM).multiply(ecpmAccuracy).add(BigDecimal.valueOf(UserPrefs.getDoubleForKey("Total_Ads_Revenue_001split002", 0.0)));
        // 使用BigDecimal类进行除法运算并获取商和余数
        BigDecimal[] cpmArray = totalCPMBg.divideAndRemainder(revenueSplitAccuracy);
        // 迭代几次0.02事件出现
        int cpmIterations = cpmArray[0].intValue();
        // 剩余不足0.02的部分
        double cpmRemainder = cpmArray[1].doubleValue();

        // 迭代几次0.02事件出现
        if (cpmIterations > 0) {
            // divideAndRemainder splits the exact decimal total into whole 0.02 pieces and a
            // remainder. Example: eCPM 45 with nothing stored gives 0.045, so the quotient is 2
            // and the remainder 0.005. Two events worth 0.02 are sent, and 0.005 is stored because
            // it is below 0.01.
            for (int i = 0; i < cpmIterations; i++) {
                JSONObject eventProperties = new JSONObject();
                try {
                    eventProperties.put("currency", currency);
                    // If a put fails, the event is still tracked with whatever properties were
                    // added.
                    eventProperties.put("value", 0.02);
                } catch (JSONException e) {
                    android.util.Log.e(AnalyticsFirebase.TAG, "logAdRevenuesSplitEvent: " + e);
                }
                AnalyticsFirebase.getInstance().track("Total_Ads_Revenue_001split002", eventProperties);
            }
        }

        // 将剩余的cmpRemainder设置到UserPrefs中
        if (cpmRemainder < 0.01) {
            UserPrefs.setDoubleForKey("Total_Ads_Revenue_001split002", cpmRemainder);
        } else {
            // 剩余收益不少于0.01, 防止遗漏, 直接上报剩余值
            JSONObject eventProperties = new JSONObject();
            // Example: eCPM 35 gives 0.035, so one 0.02 event is sent, and the remainder 0.015 is
            // reported as its own event and the stored value reset to 0. As a result, the stored
            // remainder is always below 0.01 after a call.
            try {
                eventProperties.put("currency", currency);
                eventProperties.put("value", cpmRemainder);
            } catch (JSONException e) {
                android.util.Log.e(AnalyticsFirebase.TAG, "logAdRevenuesSplitEvent: " + e);
            }
            AnalyticsFirebase.getInstance().track("Total_Ads_Revenue_001split002", eventProperties);
            UserPrefs.setDoubleForKey("Total_Ads_Revenue_001split002", 0.0);
        }
    }

    /**
     * 广告Impression回调中匹配关卡实时记录ecpm值
     *
     * @param eCPM           此次展示广告价值，单位: USD(美元)但是是以1K(千次展示为基数)
     * @param currency       this ad provider currency
     * @param adPlatform     ad provider name (appLovin, Admob, etc)
     * @param adFormat       Banner、Interstitial，Rewarded
     * @param currentLevelId 当前关卡
     */
    @Override
    public void logAdEcpmEvent(double eCPM, String currency, String adPlatform, String adFormat, String currentLevelId) {
        // Reports each impression on its own with no accumulation. The value is the raw eCPM, not
        // multiplied by 0.001 as in the revenue methods.
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("currency", currency);
            eventProperties.put("value", eCPM);
            eventProperties.put("ad_platform", adPlatform);
            eventProperties.put("ad_format", adFormat);
            // ad_level is the trailing digits of the level id, for example "level_12" gives 12.
            // A null id throws an exception that the JSONException catch does not handle. An id
            // without usable trailing digits leaves ad_level out.
            String levelDigits = currentLevelId.replaceAll("^.*?(\\d*)$", "$1");
            // A digit run too large for an int also makes Integer.parseInt fail, so ad_level is
            // left out and the event is still tracked.
            try {
                eventProperties.put("ad_level", Integer.parseInt(levelDigits));
            } catch (NumberFormatException e) {
                android.util.Log.e(AnalyticsFirebase.TAG, "logAdEcpmEvent level: " + e);
            }
            AnalyticsFirebase.getInstance().track("Once_Ads_Ecpm", eventProperties);
        } catch (JSONException e) {
            android.util.Log.e(AnalyticsFirebase.TAG, "logAdEcpmEvent: " + e);
        }
    }

    @Override
    public void crashlyticsLog(String message) {
        // Forwards without any checks; AnalyticsFirebase skips an empty message, and a null
        // message throws NullPointerException there.
        AnalyticsFirebase.getInstance().crashlyticsLog(message);
    }


}
