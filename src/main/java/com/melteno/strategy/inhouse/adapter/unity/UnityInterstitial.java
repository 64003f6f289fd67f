/*
 * Adapts Unity Ads interstitials to the in-house interstitial event contract. loadInterstitial
 * resolves a placement through UnityRouter and asks the SDK to load, and this same object receives
 * the SDK's load and show callbacks and relays them to the stored listener. The mLoaded flag is
 * set by onUnityAdsAdLoaded and cleared by a new load, a completed show or onInvalidate; it gates
 * isReady and therefore showInterstitial. The context stored at load time is reused by show, so
 * load must come first.
 */
package com.melteno.strategy.inhouse.adapter.unity;

import android.app.Activity;
import android.content.Context;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.event.DGAdInterstitialCustomEvent;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

public class UnityInterstitial extends DGAdInterstitialCustomEvent implements IUnityAdsLoadListener, IUnityAdsShowListener {
    private final static String TAG = "UnityInterstitial";
    public static final String DEFAULT_PLACEMENT = "video";

    private boolean mLoaded = false;
    private String mPlacementId = null;
    private Context mContext = null;


    /**
     * Before any load this resolves the placement from the extras, so extras without
     * platform_zone_id give "video"; after a load it returns the placement that was actually
     * requested.
     */
    @Override
    public String sdkPlacementId(Map<String, Object> serverExtras) {
        if (mPlacementId == null || mPlacementId.isEmpty()) {
            // No placement loaded yet, resolve it from the server extras
            return UnityRouter.placementIdForExtras(serverExtras, DEFAULT_PLACEMENT);
        } else {
            return mPlacementId;
        }
    }

    @Override
    public void loadInterstitial(Context context,
                                 Listener listener,
                                 Map<String, Object> serverExtras) {

        mLoaded = false;
        mContext = context;
        setAdListener(listener);

        if (context == null) {
            // 回调onInterstitialFailed
            DGAdLog.INSTANCE.e(TAG, "context is null");
            getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mPlacementId = UnityRouter.placementIdForExtras(serverExtras, DEFAULT_PLACEMENT);

        // When the SDK is not yet initialized, initialization is started but this load is reported
        // as failed straight away. The init callbacks only log, so nothing here retries the load;
        // only a later loadInterstitial call made after initialization will reach UnityAds.load.
        if (!UnityAds.isInitialized()) {
            UnityRouter.initUnityAds(serverExtras, context, new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    DGAdLog.INSTANCE.d(TAG, "UnityInterstitial onInitializationComplete");
                }

                @Override
                public void onInitializationFailed(final UnityAds.UnityAdsInitializationError error, String message) {
                    if (message != null) {
                        DGAdLog.INSTANCE.e(TAG, "Unity Ads failed to initialize initialize with message: " + message);
                    }

                }
            });

            getAdListener().onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }

        // The outcome arrives asynchronously through onUnityAdsAdLoaded or onUnityAdsFailedToLoad
        // on this object.
        UnityAds.load(mPlacementId, this);
    }

    @Override
    public boolean isReady() {
        return (mPlacementId != null && mLoaded);
    }

    @Override
    public void showInterstitial() {
        if (isReady()) {
            DGAdLog.INSTANCE.d(TAG, "UnityInterstitial showInterstitial:" + mPlacementId);
            // The cast requires the context given to loadInterstitial to be an Activity; any other
            // Context makes it throw ClassCastException.
            UnityAds.show((Activity) mContext, mPlacementId, this);
        } else {
            DGAdLog.INSTANCE.e(TAG, "Attempted to show Unity interstitial video before it was available.");
            // Showing while not ready is reported as a dismissal, so the caller sees the
            // interstitial flow end instead of waiting for callbacks.
            if (getAdListener() != null) {
                getAdListener().onInterstitialDismissed();
            }
        }
    }

    @Override
    public void onInvalidate() {
        mLoaded = false;
        mContext = null;
        // With the listener cleared, every later SDK callback is dropped by its null check.
        setAdListener(null);
    }


    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        mLoaded = true;
        if (getAdListener() != null) {
            getAdListener().onInterstitialLoaded(null, DGAdPlatform.Unity);
        }
    }

    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

        // A failure that arrives after a successful load is ignored, so a ready ad is not reported
        // as failed.
        if (mLoaded) {
            DGAdLog.INSTANCE.e(TAG, "UnityInterstitial skip onUnityAdsFailedToLoad as it's loaded!");
            return;
        }

        if (getAdListener() != null) {
            // Every load error is reported as NO_FILL, whatever the SDK error type.
            getAdListener().onInterstitialFailed(DGAdErrorCode.NO_FILL);
        }
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        if (getAdListener() != null) {
            // A show failure is reported as a dismissal; mLoaded is left set, so isReady still
            // returns true afterwards.
            getAdListener().onInterstitialDismissed();
        }
    }

    @Override
    public void onUnityAdsShowStart(String placementId) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialShown();
            // Revenue is reported as zero in USD on each show start.
            getAdListener().onRevenuePaid(0, "USD");
        }
    }

    @Override
    public void onUnityAdsShowClick(String placementId) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialClicked();
        }
    }

    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        // Clearing the flag makes isReady false until the next load; the dismissal is sent for
        // every completion state.
        mLoaded = false;
        if (getAdListener() != null) {
            getAdListener().onInterstitialDismissed();
        }
    }
}
