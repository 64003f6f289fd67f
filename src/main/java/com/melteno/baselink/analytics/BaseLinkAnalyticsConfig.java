/*
 * Holds the options read by BaseLinkAnalytics.init: app id, signing key, device id, app version,
 * server choice, batching and debug flag, with defaults for the optional fields. The constructor
 * fills both staAppId and appId, and getStaAppIdOrFallback prefers a non-empty staAppId.
 */
package com.melteno.baselink.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;

public class BaseLinkAnalyticsConfig {
    public String staAppId;
    /** @deprecated 建议使用 {@link #staAppId}，未设置时会回退到 appId。 */
    @Deprecated
    public String appId;
    public String signKey = "";
    public String deviceId;
    public String appVersion = "";
    public boolean useTestServer = false;
    public int flushBatchSize = 50;
    public int flushInterval = 60;
    public boolean debugMode = false;

    public BaseLinkAnalyticsConfig(String staAppId) {
        this.staAppId = staAppId;
        this.appId = staAppId;
    }

    public String getStaAppIdOrFallback() {
        if (staAppId != null && !staAppId.isEmpty()) {
            return staAppId;
        }
        return appId != null ? appId : "";
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            // Any package lookup failure gives this fixed fallback version instead of throwing.
            return "1.0.0";
        }
    }
}
