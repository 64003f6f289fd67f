/*
 * Keeps process-wide analytics context in static fields, shared by every caller without locking.
 * Country code, bundle id, open time and banner ad config live only in memory, while user tag,
 * account id, device id and uuid are also written to UserPrefs under fixed keys. Their getters
 * reload from UserPrefs whenever the cached field is empty, so values survive restarts without an
 * explicit load step. Device id and uuid are write-once: their setters store a value only while
 * none exists in memory or prefs.
 */
package com.melteno.analytics.thinkingdata;

import android.text.TextUtils;

import com.melteno.analytics.thinkingdata.banner.BannerAdConfig;
import com.melteno.common.UserPrefs;

public class Info {
    private static final String accountIdKey = "account_id_key";
    private static final String deviceIdKey = "device_id_key";
    private static final String userTagKey = "user_type_key";
    private static final String uuIdKey = "ta_uuid_key";

    private static String countryCode = "";
    private static String accountId = "";
    private static String deviceId = "";
    private static String bundleId = "";
    private static long appOpenTime;
    private static String userTag = "";

    private static String uuId = "";

    private static BannerAdConfig bannerAdConfig;

    public static void setAppOpenTime(long appOpenTime) {
        Info.appOpenTime = appOpenTime;
    }

    public static void setCountryCode(String countryCode) {
        Info.countryCode = countryCode;
    }

    public static void setBundleId(String bundleId) {
        Info.bundleId = bundleId;
    }

    public static void setUserTag(String userTag) {
        // Null or empty tags are ignored, so the previous tag stays in memory and in prefs.
        if (!TextUtils.isEmpty(userTag)) {
            Info.userTag = userTag;
            UserPrefs.setStringForKey(userTagKey, userTag);
        }
    }

    public static void setAccountId(String accountId) {
        // Unlike the other persisted setters, this has no empty check, so any value given is
        // cached and written.
        Info.accountId = accountId;
        UserPrefs.setStringForKey(accountIdKey, accountId);
    }

    public static void setDeviceId(String deviceId) {
        // Checks through getDeviceId so that a value saved in an earlier run also blocks
        // overwriting; for example, if prefs hold A, calling setDeviceId(B) leaves A in place.
        if (!TextUtils.isEmpty(deviceId) && TextUtils.isEmpty(getDeviceId())) {
            Info.deviceId = deviceId;
            UserPrefs.setStringForKey(deviceIdKey, deviceId);
        }
    }

    public static void setBannerAdConfig(BannerAdConfig bannerAdConfigs) {
        bannerAdConfig = bannerAdConfigs;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    public static long getAppOpenTime() {
        return appOpenTime;
    }

    public static String getBundleId() {
        return bundleId;
    }

    public static String getUserTag() {
        if (TextUtils.isEmpty(userTag)) {
            userTag = UserPrefs.getStringForKey(userTagKey, "");
        }
        return userTag;
    }

    public static String getAccountId() {
        // Null is checked as well because setAccountId accepts null.
        if (accountId == null || accountId.isEmpty()) {
            accountId = UserPrefs.getStringForKey(accountIdKey, "");
        }
        return accountId;
    }

    public static String getDeviceId() {
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UserPrefs.getStringForKey(deviceIdKey, "");
        }
        return deviceId;
    }

    public static String getUUId() {
        if (TextUtils.isEmpty(uuId)) {
            uuId = UserPrefs.getStringForKey(uuIdKey, "");
        }
        return uuId;
    }

    public static void setUUId(String uuid) {
        if (!TextUtils.isEmpty(uuid) && TextUtils.isEmpty(getUUId())) {
            uuId = uuid;
            UserPrefs.setStringForKey(uuIdKey, uuid);
        }
    }

    public static BannerAdConfig getBannerAdConfig() {
        return bannerAdConfig;
    }
}
