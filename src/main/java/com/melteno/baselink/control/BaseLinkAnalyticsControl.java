/*
 * Sets up analytics rate control. The advertising ID is fetched asynchronously and, when
 * non-empty, is stored as the advertising_id persistent super property. A rate-control context
 * supplies device, user and app identity, a server configuration is requested, and on a non-null
 * result a ServerControl is created and handed to BaseLinkAnalytics. The ad ID is shared through a
 * static field between the ad-ID callback and getDeviceId, so the device ID stays empty until that
 * callback has delivered a value. The device ID, UUID and user tag are persisted in UserPrefs, so
 * later launches reuse the first stored value.
 */
package com.melteno.baselink.control;

import android.text.TextUtils;

import com.lanvavo.diguogameshow.MeltenoSta;
import com.lanvavo.diguogameshow.FGHelper;
import com.melteno.baselink.analytics.BaseLinkAnalytics;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.rate_control.RateControlContext;
import com.melteno.rate_control.RateControlReporter;
import com.melteno.rate_control.ServerControl;
import com.melteno.rate_control.config.ServerConfiguration;
import com.melteno.rate_control.util.ConfigHelper;

import java.util.UUID;

import org.json.JSONObject;

public class BaseLinkAnalyticsControl {
    /**
     * Host and path are passed to the configuration builder as the base of the server-config
     * request.
     */
    private static final String host = "https://res.analytics.example";
    private static final String requestPath = "/platform/data_hub/";
    /**
     * The asset name, cache key and user-enable key are handed to ConfigHelper, which decides how
     * they are used.
     */
    private static final String assetFileName = "baselink_analytics_server_config.json";
    private static final String cacheKey = "baselink_analytics_server_config_key";
    private static final String userEnableKey = "baselink_analytics_user_enable";
    private static final String deviceIdKey = "baselink_analytics_device_id";
    private static final String uuIdKey = "baselink_analytics_uuid";;
    private static final String userTagKey = "baselink_analytics_user_tag";
    /**
     * Stays null until a non-null server configuration arrives, and is replaced each time onResult
     * delivers one.
     */
    public static ServerControl control;

    /**
     * Written by the ad-ID callback and read by getDeviceId; it stays null until that callback
     * runs.
     */
    private static String adId;
    private static String userTag;

    /**
     * A null or empty tag is ignored, so a stored tag is never cleared. Each non-empty tag
     * overwrites both the field and the pref, so the latest one wins.
     */
    public static void setUserTag(String tag) {
        if (TextUtils.isEmpty(tag)) return;
        userTag = tag;
        UserPrefs.setStringForKey(userTagKey, tag);
    }

    public static void start() {
        FGHelper.getGoogleAdId(AppContext.getContext(), new FGHelper.ConsumerCallBackRunnable() {
            @Override
            public void run(String val) {
                adId = val;
                // An empty ad ID is still stored in the field, but no super property is set for
                // it.
                if (TextUtils.isEmpty(adId)) return;
                JSONObject jsonObject = new JSONObject();
                try {
                    // 将数据放入 JSON 对象中
                    jsonObject.put("advertising_id", adId);
                } catch (Exception e) {
                    return;
                }
                BaseLinkAnalytics.setPersistentSuperProperties(jsonObject);
            }
        });

        RateControlContext context = new RateControlContext() {

            @Override
            public String getAccountId() {
                return "";
            }

            @Override
            public String getDeviceId() {
                // The device ID is first-write-wins: once a value is stored, a later, different ad
                // ID does not replace it. If neither a stored value nor adId exists, "" is
                // returned.
                String device_id = UserPrefs.getStringForKey(deviceIdKey, "");
                if (TextUtils.isEmpty(device_id) && !TextUtils.isEmpty(adId)) {
                    device_id = adId;
                    UserPrefs.setStringForKey(deviceIdKey, adId);
                }
                return device_id;
            }

            @Override
            public String getUuid() {
                // A random UUID is created on the first call and persisted, so every later call
                // returns that same value.
                String uuid = UserPrefs.getStringForKey(uuIdKey, "");
                if (TextUtils.isEmpty(uuid)) {
                    uuid = UUID.randomUUID().toString();
                    UserPrefs.setStringForKey(uuIdKey, uuid);
                }
                return uuid;
            }

            @Override
            public String getUserTag() {
                String user_tag = UserPrefs.getStringForKey(userTagKey, "");
                // setUserTag also writes the pref, so the field fallback only applies when the
                // pref is empty but the field is set.
                if (TextUtils.isEmpty(user_tag) && !TextUtils.isEmpty(userTag)) {
                    user_tag = userTag;
                    UserPrefs.setStringForKey(userTagKey, userTag);
                }
                return user_tag;
            }

            @Override
            public String getCountryCode() {
                return FGHelper.getCountryCode();
            }

            @Override
            public String getAppVersion() {
                return AppContext.getVersion();
            }

            @Override
            public int getUserInstallDay() {
                // Active days minus one, clamped at zero: 1 active day gives 0, 5 gives 4, and 0
                // gives -1, which is clamped to 0.
                int ret = MeltenoSta.getAppActiveDays() - 1;
                if (ret <= 0) ret = 0;
                return ret;
            }

            @Override
            public boolean isLogEnabled() {
                return AppContext.getInstance().isEnableLog();
            }

            @Override
            public boolean isDebug() {
                return AppContext.getInstance().isDebug();
            }
        };
        // Test mode follows the app's debug flag.
        ConfigHelper.Configuration rateControlConfig = new ConfigHelper
                .Configuration.Builder(AppContext.getContext(), host, requestPath, AppContext.getContext().getPackageName())
                .isTest(AppContext.getInstance().isDebug())
                .assetFileName(assetFileName)
                .cacheKey(cacheKey)
                .userEnableKey(userEnableKey)
                .build();
        RateControlReporter reporter = (eventName, payload) -> {

        };
        // Only onResult acts on the response; the refresh callbacks do nothing here.
        ConfigHelper.requestServerConfig(rateControlConfig, new ConfigHelper.Listener() {

            @Override
            public void onResult(ServerConfiguration configuration) {
                // A null configuration leaves both control and the BaseLinkAnalytics controller
                // unchanged.
                if (configuration != null) {
                    control = new ServerControl(configuration, context, reporter, rateControlConfig);
                    BaseLinkAnalytics.setController(control);
                }
            }

            @Override
            public void onRefreshSuccess(String configJson, JSONObject configOld) {
            }

            @Override
            public void onRefreshFailure(String exceptionDesc) {
            }
        });
    }
}
