/*
 * Wraps a Google Mobile Ads interstitial in the DGAdInterstitialCustomEvent contract.
 * loadInterstitial checks the context and the "platform_id" extra, then requests an ad. On success
 * it stores the ad and reports the response id and a DGAdPlatform to the listener.
 * showInterstitial attaches a full-screen callback and shows the stored ad on the context saved
 * during load, so load must come first on the same instance and that context must be an Activity.
 * Paid events are forwarded as revenue, and isReady holds only while a loaded ad is kept, that is,
 * until dismissal, a show failure or onInvalidate.
 */
package com.melteno.strategy.inhouse.adapter.google;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.adapter.ConvertError;
import com.melteno.strategy.inhouse.event.DGAdInterstitialCustomEvent;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdUtils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Map;

public class GooglePlayServicesInterstitial extends DGAdInterstitialCustomEvent {

    private static final String TAG = "GooglePlayServicesInterstitial";

    /**
     * Extras key holding the ad unit id; its presence is the only thing extrasAreValid checks.
     */
    public static final String UNIT_ID_KEY = "platform_id";

    /**
     * Static, so it is shared by every instance and stays set once any interstitial has been
     * displayed.
     */
    private static boolean sShown;

    /**
     * Context from the last loadInterstitial call; showInterstitial casts it to Activity.
     */
    private Context mContext;

    private String mUnitId = null;
    /**
     * Ad handed back by the SDK on a successful load; non-null is exactly what isReady tests.
     */
    private InterstitialAd mInterstitial = null;

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // The unit id cached by loadInterstitial takes priority, so after a load the extras
        // argument is not consulted. Before a load, extras {"platform_id": "abc"} yields "abc" and
        // a map without the key yields null.
        if (mUnitId != null && !mUnitId.isEmpty()) {
            return mUnitId;
        }
        if (extras.containsKey(UNIT_ID_KEY)) {
            return (String) extras.get(UNIT_ID_KEY);
        }

        return null;
    }

    /**
     * 在该方法中调用广告SDK进行广告拉取
     */
    @Override
    public void loadInterstitial(Context launcherActivity, Listener listener, Map<String, Object> serverExtras) {
        // Context and listener are stored before validation so that a configuration failure is
        // still reported to the listener passed in.
        mContext = launcherActivity;
        setAdListener(listener);

        // Each failed precondition is logged on its own, so the log shows which one failed. Either
        // one ends the call with ADAPTER_CONFIGURATION_ERROR and sends no SDK request.
        if (launcherActivity == null || !extrasAreValid(serverExtras)) {
            if (launcherActivity == null) {
                DGAdLog.INSTANCE.e(TAG, "GooglePlayServicesInterstitial context is null!");
            }

            if (!extrasAreValid(serverExtras)) {
                DGAdLog.INSTANCE.e(TAG, "GooglePlayServicesInterstitial extras invalid:" + serverExtras);
            }

            getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mUnitId = (String) serverExtras.get(UNIT_ID_KEY);

        DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesInterstitial load unitId=" + mUnitId);

        // A fixed privacy string goes under the "IABUSPrivacy_String" key as AdMob adapter network
        // extras, so it is attached to every request built here.
        Bundle extras = new Bundle();
        extras.putString("IABUSPrivacy_String", "1YNN");
        AdRequest.Builder builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
        AdRequest adRequest = builder.build();
        // Loading is asynchronous and ends in one of the two callbacks below. Each callback checks
        // the listener when it fires, so a listener cleared by onInvalidate in the meantime
        // receives nothing.
        InterstitialAd.load(launcherActivity, mUnitId, adRequest, new InterstitialAdLoadCallback() {
            /**
             * Called when an interstitial ad is successfully loaded.
             * <p>
             * 当成功加载插屏广告时调用
             */
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitial = interstitialAd;
                // An UNKNOWN precision is reported as 0.0 "USD". Otherwise the micros value is
                // divided by 1000, so 2,500,000 micros in "EUR" reaches the listener as 2500.0
                // "EUR".
                mInterstitial.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue adValue) {
                        if (getAdListener() != null) {
                            if (adValue.getPrecisionType() == AdValue.PrecisionType.UNKNOWN) {
                                getAdListener().onRevenuePaid(0.0, "USD");
                            } else {
                                getAdListener().onRevenuePaid(adValue.getValueMicros() / 1000.0, adValue.getCurrencyCode());
                            }
                        }
                    }
                });

                DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesInterstitial onAdLoaded unitId=" + mUnitId);

                if (null != getAdListener()) {
                    // DGAdUtils maps the mediation adapter class name from the response info to a
                    // DGAdPlatform. That platform is reported together with the response id, which
                    // serves as the load identifier.
                    DGAdPlatform platform = DGAdUtils.getAdmobPlatform(mInterstitial.getResponseInfo().getMediationAdapterClassName());
                    getAdListener().onInterstitialLoaded(interstitialAd.getResponseInfo().getResponseId(), platform);
                }
            }

            /**
             * Called when an interstitial ad request failed. Error code indicates the cause of the
             * error.
             * <p>
             * 当加载失败时调用。错误码表示失败原因。
             *
             * @param loadAdError Called when fails to receive an ad.
             */
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesInterstitial onAdFailedToLoad:" + loadAdError + " unitId=" + mUnitId);

                if (getAdListener() != null) {
                    // ConvertError turns AdMob's numeric code into the module's error code;
                    // mInterstitial is left as it was.
                    getAdListener().onInterstitialFailed(ConvertError.fromAdmob(loadAdError.getCode()));
                }
            }

        });
    }

    /**
     * Only the key's presence is checked, not the type or content of its value.
     */
    private boolean extrasAreValid(Map<String, Object> extras) {
        return extras.containsKey(UNIT_ID_KEY);
    }

    /**
     * 验证是否可以展示插屏
     */
    @Override
    public boolean isReady() {
        // Becomes false again after dismissal, a failed show or onInvalidate, because each of
        // these nulls the ad.
        return mInterstitial != null;
    }

    /**
     * 展示插屏
     */
    @Override
    public void showInterstitial() {
        // The callback is attached before show() so that every full-screen event for this display
        // reaches the listener.
        if (isReady()) {
            mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    // The ad is single-use, so it is dropped before the listener hears of the
                    // dismissal; the next show needs a new load.
                    mInterstitial = null;
                    DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesInterstitial onAdDismissedFullScreenContent unitId=" + mUnitId);

                    if (getAdListener() != null) {
                        // Back to the app
                        getAdListener().onInterstitialDismissed();
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    DGAdLog.INSTANCE.e(TAG, "GooglePlayServicesInterstitial onAdFailedToShowFullScreenContent unitId=" + mUnitId);

                    // A show failure reaches the listener as a dismissal rather than an error, and
                    // the ad is dropped afterwards so it cannot be shown again.
                    if (getAdListener() != null) {
                        getAdListener().onInterstitialDismissed();
                    }

                    mInterstitial = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {

                    DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesInterstitial onAdShowedFullScreenContent unitId=" + mUnitId);

                    sShown = true;

                    if (getAdListener() != null) {
                        // Interstitial shown
                        getAdListener().onInterstitialShown();
                    }
                }

                // Impressions are only logged and are not forwarded to the listener.
                @Override
                public void onAdImpression() {
                    // Called when an impression is recorded for the interstitial ad event.
                    DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesInterstitial onAdImpression unitId=" + mUnitId);
                }

                @Override
                public void onAdClicked() {
                    // Called when ad is clicked.
                    DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesInterstitial onAdClicked unitId=" + mUnitId);

                    if (getAdListener() != null) {
                        // admob单独处理点击
                        getAdListener().onInterstitialClicked();
                    }
                }

            });

            // The context given to loadInterstitial must be an Activity; any other Context throws
            // ClassCastException here.
            mInterstitial.show((Activity) mContext);

        } else {
            // A show request with no loaded ad is reported to the listener as an immediate
            // dismissal.
            DGAdLog.INSTANCE.e(TAG, "GooglePlayServicesInterstitial is not Ready!");
            if (getAdListener() != null) {
                getAdListener().onInterstitialDismissed();
            }
        }
    }

    /**
     * 清除监听器及当前广告对象的引用
     */
    @Override
    public void onInvalidate() {
        // With the listener cleared, every listener-guarded callback becomes a no-op. Detaching
        // the full-screen callback and dropping the ad stops later SDK events and makes isReady
        // false.
        setAdListener(null);

        if (mInterstitial != null) {
            mInterstitial.setFullScreenContentCallback(null);
            mInterstitial = null;
        }

    }

}
