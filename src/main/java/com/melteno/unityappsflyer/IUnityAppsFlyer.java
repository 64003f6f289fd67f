/*
 * Declares the attribution and event-logging operations that the UnityAppsFlyer static methods
 * forward to once an implementation is registered through UnityAppsFlyer.setImpl;
 * getConversionData is expected to return JSON text, matching the facade's "{}" fallback.
 */
package com.melteno.unityappsflyer;

public interface IUnityAppsFlyer {
    void disableRequestServer();

    String getAppsFlyerUID();

    String getAttrNetwork();

    String getAttributionId();

    String getConversionData();

    boolean isOrganic();

    void logAdRevenue(double revenue, String currency, String monetizationNetwork, String mediationNetwork, String adType, String adUnitId, String adNetworkUnitId, String adToken, String extraParamsJson);

    void logAndOpenStore(String bundleId, String affiliationId);

    void logCrossPromoteImpression(String appId, String campaign);

    void logEvent(String eventName, String eventValue);

    void logRevenueEvent(String productIdentifier, double transactionAmount, String transactionCurrency, String transactionIdentifier);

    void setAdditionalData(String customData);

    void setCustomerUserId(String customerUserId);

    void updateUninstallToken(String deviceToken);
}
