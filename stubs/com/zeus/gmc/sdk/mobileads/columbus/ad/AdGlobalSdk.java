// Stand-in for the Columbus ads SDK: its initialisation and consent.
package com.zeus.gmc.sdk.mobileads.columbus.ad;

import android.content.Context;

public class AdGlobalSdk {
    private static Context context;
    private static Boolean gdprConsent;

    public static void setGDPRConsent(Boolean consent) {
        gdprConsent = consent;
    }

    public static Boolean getGDPRConsent() {
        return gdprConsent;
    }

    public static void initialize(Context appContext, String appId, String appKey) {
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            throw new IllegalArgumentException("appId and appKey are required");
        }
        context = appContext.getApplicationContext();
    }

    public static boolean isInitialized() {
        return context != null;
    }

    /**
     * A fixed string, not the version of a real SDK.
     */
    public static String getColumbusVersion() {
        return "1.0.0-stand-in";
    }
}
