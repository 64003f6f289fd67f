// Stand-in for the AppsFlyer Android SDK's AppsFlyerLib (only the members this project calls).
// Nothing is sent anywhere: every call is logged under the tag "AppsFlyer", which is the record of
// what the SDK was given. After start() the conversion data is read from the JSON file that the
// system property "appsflyer.conversion_data" names and handed to the conversion listener; without
// that file the listener is told that the conversion data failed.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    public static final String CONVERSION_DATA_PROPERTY = "appsflyer.conversion_data";
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerConversionListener conversionListener;
    private final Map<String, Object> additionalData = new HashMap<>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean enabled) {
        Log.i(TAG, "setDebugLog " + enabled);
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
        Log.i(TAG, "init devKey=" + devKey);
        return this;
    }

    /**
     * The request listener always gets onSuccess here, since nothing is sent that could fail; the
     * SDK calls onError when its start request fails.
     */
    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        Log.i(TAG, "start devKey=" + devKey);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(listener::onSuccess);
        AppsFlyerConversionListener target = conversionListener;
        if (target == null) {
            return;
        }
        String file = System.getProperty(CONVERSION_DATA_PROPERTY);
        try {
            if (file == null) {
                throw new IllegalStateException("no conversion data: " + CONVERSION_DATA_PROPERTY + " is not set");
            }
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            Map<String, Object> data = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, json.get(key));
            }
            Log.i(TAG, "conversion data " + json);
            main.post(() -> target.onConversionDataSuccess(data));
        } catch (Exception e) {
            Log.i(TAG, "conversion data failed: " + e.getMessage());
            main.post(() -> target.onConversionDataFail(e.getMessage()));
        }
    }

    /**
     * Only logs; the SDK sends the event to AppsFlyer and calls the listener's onError if that
     * request fails.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues,
                         AppsFlyerRequestListener listener) {
        Log.i(TAG, "logEvent " + eventName + " " + toJson(eventValues));
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }

    public void logAdRevenue(AFAdRevenueData adRevenueData, Map<String, Object> additionalParameters) {
        Log.i(TAG, "logAdRevenue " + adRevenueData + " " + toJson(additionalParameters));
    }

    public void setConsentData(AppsFlyerConsent consent) {
        Log.i(TAG, "setConsentData " + consent);
    }

    public void setCustomerUserId(String id) {
        Log.i(TAG, "setCustomerUserId " + id);
    }

    public void setAdditionalData(Map<String, Object> customData) {
        additionalData.putAll(customData);
        Log.i(TAG, "setAdditionalData " + toJson(additionalData));
    }

    public void updateServerUninstallToken(Context context, String token) {
        Log.i(TAG, "updateServerUninstallToken " + token);
    }

    /** A random id made on first use and kept in the app's preferences, like the SDK's install id. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getLeastSignificantBits());
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    /** The attribution id comes from an installed Facebook app, which a host here never has. */
    public String getAttributionId(Context context) {
        return null;
    }

    static JSONObject toJson(Map<String, ?> values) {
        JSONObject json = new JSONObject();
        if (values == null) {
            return json;
        }
        try {
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                Object value = JSONObject.wrap(entry.getValue());
                json.put(entry.getKey(), value != null ? value : String.valueOf(entry.getValue()));
            }
        } catch (Exception e) {
            Log.w(TAG, "values not loggable: " + e.getMessage());
        }
        return json;
    }
}
