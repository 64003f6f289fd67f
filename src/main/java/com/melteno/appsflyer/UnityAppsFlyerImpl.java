/*
 * Bridges IUnityAppsFlyer calls, whose structured arguments arrive as JSON strings, onto the
 * DGAppsFlyer singleton. Each method parses its JSON into a JSONObject, or substitutes an empty
 * object or an empty string, and then forwards the call. The getters replace DGAppsFlyer's null
 * results with "" or "{}". Malformed JSON is handled per method: the event, revenue and
 * additional-data calls throw RuntimeException when DGAppsFlyer is in debug mode and otherwise
 * drop the call. Ad revenue logs the parse error and still forwards, with null extra params.
 */
package com.melteno.appsflyer;

import android.util.Log;

import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.util.StringUtil;
import com.melteno.unityappsflyer.IUnityAppsFlyer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityAppsFlyerImpl implements IUnityAppsFlyer {

    @Override
    public void logEvent(String eventName, String eventValuesJson) {
        // A null or empty JSON string sends an empty JSONObject rather than null.
        if (eventValuesJson != null && !eventValuesJson.isEmpty()) {
            try {
                DGAppsFlyer.shared().logEvent(eventName, new JSONObject(eventValuesJson));
            } catch (JSONException e) {
                // A debug-mode instance rethrows the parse error as RuntimeException; otherwise
                // the exception is swallowed and the event is not logged.
                if (DGAppsFlyer.shared().isDebug()) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            DGAppsFlyer.shared().logEvent(eventName, new JSONObject());
        }
    }

    @Override
    public void logRevenueEvent(String eventName, double revenue, String currency, String eventValuesJson) {
        if (eventValuesJson != null && !eventValuesJson.isEmpty()) {
            try {
                DGAppsFlyer.shared().logRevenueEvent(eventName, revenue, currency, new JSONObject(eventValuesJson));
            } catch (JSONException e) {
                // Same rule as logEvent: it rethrows in debug mode; otherwise no revenue event is
                // sent.
                if (DGAppsFlyer.shared().isDebug()) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            DGAppsFlyer.shared().logRevenueEvent(eventName, revenue, currency, new JSONObject());
        }
    }

    @Override
    public void logAdRevenue(
            double revenue,
            String currency,
            String monetizationNetwork,
            String mediationNetwork,
            String adType,
            String adUnitId,
            String adNetworkUnitId,
            String adToken,
            String extraParamsJson
    ) {
        // Parse extra params
        JSONObject extraParams = null;
        // A length above 2 skips null, "", "{}" and "[]" without parsing them, so extraParams
        // stays null for these; "{}" has length 2 and is never parsed.
        if (extraParamsJson != null && extraParamsJson.length() > 2) {
            try {
                extraParams = new JSONObject(extraParamsJson);
            } catch (JSONException e) {
                // On a parse failure only a log line is written, and the call below still runs
                // with extraParams left null.
                DGLog.e("UnityAppsFlyerImpl", "Failed to parse extraParamsJson: " + e.getMessage());
            }
        }
        // Each null string is replaced with "", while extraParams is passed as is and may be null.
        DGAppsFlyer.shared().logAdRevenue(
                revenue,
                currency != null ? currency : "",
                monetizationNetwork != null ? monetizationNetwork : "",
                mediationNetwork != null ? mediationNetwork : "",
                adType != null ? adType : "",
                adUnitId != null ? adUnitId : "",
                adNetworkUnitId != null ? adNetworkUnitId : "",
                adToken != null ? adToken : "",
                extraParams
        );

    }

    @Override
    public boolean isOrganic() {
        return DGAppsFlyer.shared().isOrganic();
    }

    @Override
    public String getConversionData() {
        // Serializes the conversion data, or returns "{}" when there is none.
        JSONObject conversionData = DGAppsFlyer.shared().getConversionData();

        if (conversionData != null)
            return conversionData.toString();
        else
            return "{}";
    }

    @Override
    public String getAttrNetwork() {
        JSONObject conversionData = DGAppsFlyer.shared().getConversionData();

        // Reads the media_source key, and gives "" when the key is absent.
        if (conversionData != null)
            return conversionData.optString("media_source", "");

        return "";
    }


    @Override
    public void disableRequestServer() {
        DGAppsFlyer.shared().disableRequestServer();
    }

    @Override
    public String getAttributionId() {
        String attributionId = DGAppsFlyer.shared().getAttributionId();
        return attributionId == null ? "" : attributionId;
    }

    @Override
    public String getAppsFlyerUID() {
        String appsFlyerUID = DGAppsFlyer.shared().getAppsFlyerUID();
        return appsFlyerUID == null ? "" : appsFlyerUID;
    }

    @Override
    public void setAdditionalData(String additionalDataJson) {
        try {
            // An empty string is not special-cased here: it fails to parse and is handled like any
            // other malformed JSON.
            JSONObject additionalData = new JSONObject(additionalDataJson);
            DGAppsFlyer.shared().setAdditionalData(additionalData);
        } catch (JSONException e) {
            if (DGAppsFlyer.shared().isDebug()) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void updateUninstallToken(String deviceToken) {
        DGAppsFlyer.shared().updateUninstallToken(deviceToken);
    }

    @Override
    public void setCustomerUserId(String customerUserId) {
         // Builds the message only when logging is enabled; it shows the current UID next to the
         // new customer id.
         if (AppContext.getInstance().isEnableLog()) {
             String message = StringUtil.format("setCustomerUserId %s -> %s", DGAppsFlyer.shared().getAppsFlyerUID(), customerUserId);
             Log.d("DGAppsFlyer", message);
         }
        DGAppsFlyer.shared().setCustomerUserId(customerUserId);
        // start is called right after the id is set, on every call to this method.
        DGAppsFlyer.shared().start();
    }

    @Override
    public void logAndOpenStore(String packageName, String campaign) {
        DGAppsFlyer.shared().logAndOpenStore(packageName, campaign, null);
    }

    @Override
    public void logCrossPromoteImpression(String packageName, String campaign) {
        DGAppsFlyer.shared().logCrossPromoteImpression(packageName, campaign, null);
    }
}
