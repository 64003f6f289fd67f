// Stand-in for the AppLovin MAX SDK: one SDK per process that initialises on the main thread, and
// the custom SDK network of its (stand-in) dashboard, whose adapter it creates by class name.
package com.applovin.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.ads.StandInMax;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLovinSdk {
    /**
     * The settings' extra parameter naming the custom SDK network, as JSON:
     * {"name", "adapter" (class name), "app_id", "placement_id"}.
     */
    public static final String CUSTOM_NETWORK = "custom_network";

    private static AppLovinSdk instance;

    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private AppLovinSdkConfiguration configuration;
    private MaxAdapter customAdapter;

    private AppLovinSdk(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(context);
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public boolean isInitialized() {
        return configuration != null;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public void initialize(AppLovinSdkInitializationConfiguration initConfig, SdkInitializationListener listener) {
        if (TextUtils.isEmpty(initConfig.getSdkKey())) {
            throw new IllegalArgumentException("No SDK key specified");
        }
        StandInMax.post(() -> {
            if (configuration == null) {
                configuration = new AppLovinSdkConfiguration(initConfig);
            }
            if (listener != null) listener.onSdkInitialized(configuration);
        });
    }

    /** The dashboard's custom network, or null. */
    public JSONObject getCustomNetwork() {
        String json = settings.getExtraParameter(CUSTOM_NETWORK);
        if (TextUtils.isEmpty(json)) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Creates the custom network's adapter by class name through its (AppLovinSdk) constructor, once. */
    public MaxAdapter getCustomAdapter() throws ReflectiveOperationException {
        JSONObject network = getCustomNetwork();
        if (network == null) return null;
        if (customAdapter == null) {
            Class<?> cls = Class.forName(network.optString("adapter"));
            customAdapter = (MaxAdapter) cls.getConstructor(AppLovinSdk.class).newInstance(this);
        }
        return customAdapter;
    }

    public MaxAdapterInitializationParameters customInitParameters(String adUnitId) {
        Bundle server = new Bundle();
        JSONObject network = getCustomNetwork();
        if (network != null) server.putString("app_id", network.optString("app_id"));
        return new MaxAdapterInitializationParameters(adUnitId, server, AppLovinPrivacySettings.hasUserConsent(context));
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
