/*
 * Exposes the IUnityAppsFlyer operations as static methods, so callers need no instance. A single
 * static impl, set through setImpl, is shared by every method, and each call forwards to it when
 * it is present. Before setImpl is called, or after it is given null, the void methods do nothing
 * and the lookups return fixed defaults.
 */
package com.melteno.unityappsflyer;

import android.util.Log;

public class UnityAppsFlyer {
    private static final String TAG = "UnityAppsFlyer";

    private static IUnityAppsFlyer impl;

    /**
     * Replaces any earlier implementation and logs the wrapper version on each call.
     */
    public static void setImpl(IUnityAppsFlyer impl) {
        UnityAppsFlyer.impl = impl;

        Log.i(TAG, "UnityAppsFlyer Version: 6.17.1.3.0");
    }

    public static IUnityAppsFlyer getImpl() {
        return impl;
    }

    public static void logEvent(String eventName, String eventValue) {
        if (impl != null) {
            impl.logEvent(eventName, eventValue);
        }
    }

    public static void logRevenueEvent(String productIdentifier, double transactionAmount,
                                       String transactionCurrency, String transactionIdentifier) {
        if (impl != null) {
            impl.logRevenueEvent(productIdentifier, transactionAmount, transactionCurrency,
                    transactionIdentifier);
        }
    }

    /**
     * All arguments are passed through unchanged; no scaling of the revenue happens here.
     */
    public static void logAdRevenue(double revenue, String currency,
                                    String monetizationNetwork, String mediationNetwork,
                                    String adType, String adUnitId, String adNetworkUnitId, String adToken, String extraParamsJson) {
        if (impl != null) {
            impl.logAdRevenue(revenue, currency, monetizationNetwork,
                    mediationNetwork, adType, adUnitId, adNetworkUnitId, adToken, extraParamsJson);
        }
    }

    /**
     * With no implementation set, the install is reported as organic.
     */
    public static boolean isOrganic() {
        if (impl != null) {
            return impl.isOrganic();
        } else {
            return true;
        }
    }

    /**
     * Falls back to an empty JSON object so that callers can still parse the result.
     */
    public static String getConversionData() {
        if (impl != null) {
            return impl.getConversionData();
        } else {
            return "{}";
        }
    }

    /**
     * Returns an empty string when no implementation is set; getAttributionId and getAppsFlyerUID
     * do the same.
     */
    public static String getAttrNetwork() {
        if (impl != null) {
            return impl.getAttrNetwork();
        } else {
            return "";
        }
    }

    public static void disableRequestServer() {
        if (impl != null) {
            impl.disableRequestServer();
        }
    }

    public static String getAttributionId() {
        if (impl != null) {
            return impl.getAttributionId();
        } else {
            return "";
        }
    }

    public static String getAppsFlyerUID() {
        if (impl != null) {
            return impl.getAppsFlyerUID();
        } else {
            return "";
        }
    }

    public static void setAdditionalData(String customData) {
        if (impl != null) {
            impl.setAdditionalData(customData);
        }
    }

    public static void updateUninstallToken(String deviceToken) {
        if (impl != null) {
            impl.updateUninstallToken(deviceToken);
        }
    }

    public static void setCustomerUserId(String customerUserId) {
        // Unlike the other methods, this one also refuses a null id, and either refusal is logged
        // as an error rather than ignored silently.
        if (impl != null && customerUserId != null) {
            impl.setCustomerUserId(customerUserId);
        } else {
            Log.e(TAG, "setCustomerUserId: impl is null or customerUserId is null");
        }
    }

    public static void logAndOpenStore(String bundleId, String affiliationId) {
        if (impl != null) {
            impl.logAndOpenStore(bundleId, affiliationId);
        }
    }

    public static void logCrossPromoteImpression(String appId, String campaign) {
        if (impl != null) {
            impl.logCrossPromoteImpression(appId, campaign);
        }
    }
}
