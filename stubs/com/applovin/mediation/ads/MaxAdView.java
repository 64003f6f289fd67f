// Stand-in for the AppLovin MAX SDK: a banner ad view. It fills itself with a plain banner, or
// through the custom SDK network's adapter when the dashboard names one, pays the unit's revenue
// (StandInMax.revenue) on each impression and, while auto-refresh is on, loads again every 30 seconds.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    public static final long REFRESH_MILLIS = 30_000L;

    private final String adUnitId;
    private final Activity activity;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtras = new HashMap<>();
    private final Runnable refresh = this::loadAd;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd currentAd;
    private boolean loading;
    private boolean autoRefresh = true;
    private boolean customInitialized;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /**
     * Stored but never read by this stub, whereas MAX reads extra parameters such as
     * "adaptive_banner" to change how the banner is sized.
     */
    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtras.put(key, value);
    }

    public void startAutoRefresh() {
        autoRefresh = true;
        StandInMax.cancel(refresh);
        if (currentAd != null) StandInMax.postDelayed(refresh, REFRESH_MILLIS);
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        StandInMax.cancel(refresh);
    }

    public void loadAd() {
        if (loading) return;
        loading = true;
        StandInMax.cancel(refresh);
        StandInMax.post(() -> {
            MaxError error = StandInMax.checkCanLoad(activity);
            if (error != null) {
                failed(error);
                return;
            }
            AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
            JSONObject network = sdk.getCustomNetwork();
            MaxAdapter adapter;
            try {
                adapter = sdk.getCustomAdapter();
            } catch (ReflectiveOperationException | ClassCastException e) {
                failed(new MaxError(MaxAdapterError.UNSPECIFIED.getCode(), "Adapter not created: " + e));
                return;
            }
            if (adapter instanceof MaxAdViewAdapter) {
                loadFromCustomNetwork(sdk, network, adapter);
            } else {
                MaxAd ad = StandInMax.fill(activity, MaxAdFormat.BANNER, adUnitId, localExtras);
                TextView view = new TextView(activity);
                view.setText("Ad from " + ad.getNetworkName());
                view.setTextColor(Color.WHITE);
                view.setBackgroundColor(Color.rgb(20, 110, 70));
                view.setGravity(Gravity.CENTER);
                view.setOnClickListener(v -> {
                    if (listener != null) listener.onAdClicked(ad);
                });
                loaded(ad, view);
                paid(ad);
            }
        });
    }

    private void loadFromCustomNetwork(AppLovinSdk sdk, JSONObject network, MaxAdapter adapter) {
        if (!customInitialized) {
            adapter.initialize(sdk.customInitParameters(adUnitId), activity, (status, message) -> {
                if (status == MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS) {
                    customInitialized = true;
                    loadFromCustomNetwork(sdk, network, adapter);
                } else {
                    failed(new MaxError(MaxAdapterError.UNSPECIFIED.getCode(), "Adapter initialization failed: " + message));
                }
            });
            return;
        }
        MaxAdapterResponseParameters parameters = new MaxAdapterResponseParameters(adUnitId,
                sdk.customInitParameters(adUnitId).getServerParameters(),
                AppLovinPrivacySettings.hasUserConsent(activity), network.optString("placement_id"), null);
        final MaxAd ad = new MaxAd(MaxAdFormat.BANNER, adUnitId, network.optString("name"),
                network.optString("placement_id"), StandInMax.revenue(adUnitId));
        ((MaxAdViewAdapter) adapter).loadAdViewAd(parameters, MaxAdFormat.BANNER, activity, new MaxAdViewAdapterListener() {
            @Override
            public void onAdViewAdLoaded(View view) {
                loaded(ad, view);
            }

            @Override
            public void onAdViewAdLoadFailed(MaxAdapterError error) {
                failed(new MaxError(error.getCode(), error.getMessage()));
            }

            @Override
            public void onAdViewAdClicked() {
                if (listener != null) listener.onAdClicked(ad);
            }

            @Override
            public void onAdViewAdDisplayed() {
                paid(ad);
            }
        });
    }

    private void loaded(MaxAd ad, View view) {
        loading = false;
        currentAd = ad;
        removeAllViews();
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (listener != null) listener.onAdLoaded(ad);
        if (autoRefresh) StandInMax.postDelayed(refresh, REFRESH_MILLIS);
    }

    private void paid(MaxAd ad) {
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
    }

    private void failed(MaxError error) {
        loading = false;
        if (listener != null) listener.onAdLoadFailed(adUnitId, error);
        if (autoRefresh) StandInMax.postDelayed(refresh, REFRESH_MILLIS);
    }
}
