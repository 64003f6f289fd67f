/*
 * Declares the whole AppsFlyer surface: setup, attribution and conversion data, DMA consent, user
 * ids, and event and revenue logging. The static shared method hands out the single implementation
 * that all callers use.
 */
package com.melteno.appsflyer;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

/**
 * Entry point to the one AppsFlyer instance, {@link DGAppsFlyerImpl}. Declared in Java so that
 * Kotlin callers can use both the getter and the property form (status, isEnable,
 * dmaConsentStatus, conversionData).
 */
public abstract class DGAppsFlyer {
    /**
     * Private and set only by shared, once, so every caller works with the same object.
     */
    private static DGAppsFlyer instance;

    /**
     * Synchronized, so concurrent first calls cannot create two implementations; later calls just
     * return the stored one.
     */
    public static synchronized DGAppsFlyer shared() {
        if (instance == null) {
            instance = new DGAppsFlyerImpl();
        }
        return instance;
    }

    public abstract DGAFStatus getStatus();

    public abstract boolean isEnable();

    public abstract void setEnable(boolean isEnable);

    public abstract void init(Context context, DGAFSetting settings);

    public abstract boolean isDebug();

    public abstract void start();

    public abstract void disableRequestServer();

    public abstract void setAdditionalData(JSONObject data);

    public abstract void registerConversionDataListener(DGAFConversionListener listener);

    public abstract void registerEventListener(DGAFEventListener listener);

    public abstract boolean isOrganic();

    public abstract void updateUninstallToken(String token);

    public abstract JSONObject getConversionData();

    public abstract DMAStatus getDMAConsentStatus();

    public abstract void consentDMA(boolean dataUsage, boolean adsPersonalization);

    public abstract void consentDMANoGDPR();

    public abstract void logEvent(String eventName, JSONObject params);

    public abstract String getAttributionId();

    public abstract void setCustomerUserId(String userId);

    public abstract String getCustomerUserId();

    public abstract String getAppsFlyerUID();

    public abstract void logCrossPromoteImpression(String appId, String campaign, Map<String, String> params);

    public abstract void logAndOpenStore(String appId, String campaign, Map<String, String> params);

    /**
     * A revenue event gives the event name, amount and currency separately from its other
     * parameters.
     */
    public abstract void logRevenueEvent(String eventName, double revenue, String currency, JSONObject params);

    /**
     * Takes the ad's revenue and currency, its source (platform, mediation, ad type, unit ids and
     * token), and any extra parameters.
     */
    public abstract void logAdRevenue(double revenue, String currency, String platform, String mediation,
                                      String adType, String adUnit, String adNetworkUnitId, String adToken,
                                      JSONObject extraParams);
}
