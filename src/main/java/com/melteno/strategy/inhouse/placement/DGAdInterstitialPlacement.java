/*
 * Shows interstitial ads for one placement and relays adapter events to the placement listener.
 * show and showWithPlatforms take an adapter from the base-class cache and pass it to showAdapter,
 * which records it as current before calling showAd. buildAdapter wires each new
 * DGAdInterstitialAdapter back to this object. Its load, failure and expiry callbacks then feed
 * getCacheMgr, and its display callbacks reach mListener. The current adapter stays set from
 * showAdapter until dismissal clears it.
 */
package com.melteno.strategy.inhouse.placement;

import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.dgAdapter.DGAdInterstitialAdapter;
import com.melteno.strategy.inhouse.internal.DGAdAdapter;
import com.melteno.strategy.inhouse.internal.DGAdCacheDataBase;
import com.melteno.strategy.inhouse.listener.DGAdPlacementListener;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;

import java.util.Map;

public class DGAdInterstitialPlacement extends DGAdPlacement implements DGAdInterstitialAdapter.Listener {
    private static final String TAG = "DGAdInterstitialPlacement";

    public DGAdInterstitialPlacement(String placementId, DGAdPlacementListener listener) {
        super(placementId, listener);
    }

    @Override
    public void showAdapter(DGAdAdapter adapter) {
        // Null and invalidated adapters are never shown; both cases go to DGAdHandler.onException
        // instead, and the current adapter stays unchanged.
        if (adapter != null && !adapter.isInvalidated()) {
            DGAdLog.INSTANCE.d(TAG, "DGAdInterstitialPlacement showAdapter:" + adapter.getPlatformId());
            // Set before showAd and cleared again only in onInterstitialDismissed.
            setCurrentAdapter(adapter);
            adapter.showAd();
        } else {
            if (adapter == null) {
                DGAdHandler.INSTANCE.onException("DGAdInterstitialPlacement showAdapter:null");
            } else {
                DGAdHandler.INSTANCE.onException("DGAdInterstitialPlacement showAdapter:" + adapter.getPlatform());
            }
        }
    }

    @Override
    public void show() {
        super.show();

        // Unlike showWithPlatforms, a null result from popCache goes straight to showAdapter, so
        // an empty cache is reported as an exception rather than only logged.
        showAdapter(popCache());
    }

    @Override
    public void showWithPlatforms(long platforms) {
        super.showWithPlatforms(platforms);

        // Only a cached adapter matching the platforms value is taken; when none matches, nothing
        // is shown and an error is logged.
        DGAdAdapter adapter = popCache(platforms);
        if (adapter != null) {
            showAdapter(adapter);
        } else {
            DGAdLog.INSTANCE.e(TAG, "showADByPlatforms no cache!");
        }
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platform) {
        DGAdAdapter adapter = super.adapterForPlatform(platform);
        // An adapter the base class returns but which is invalidated is reported to the cache
        // manager as a load failure with ADAPTER_NOT_FOUND, then returned to the caller as null.
        if (adapter != null && adapter.isInvalidated()) {
            onInterstitialFailed((DGAdInterstitialAdapter) adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adapter = null;
        }
        return adapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformId) {
        Map<String, Object> info = getPlatformInfo(platformId);
        // Passing this as the listener is how every callback below reaches this placement; the
        // adapter also gets the platform's info map and the placement's ad type.
        return new DGAdInterstitialAdapter(platformId, info, getAdtype(), this);
    }

    /* DGAdInterstitialAdapter.Listener Begin */

    @Override
    public void onInterstitialStartLoad() {
        if (mListener != null) {
            // The source name is always Self for interstitial load starts.
            mListener.onAdStartLoad(DGAdType.Interstitial, "Self");
        }
    }

    @Override
    public void onInterstitialLoaded(DGAdInterstitialAdapter adapter) {
        DGAdLog.INSTANCE.d(TAG, "onInterstitialLoaded:" + adapter.getPlatformId());

        // The cache manager is updated before the listener hears of the load.
        getCacheMgr().onAdLoaded(adapter);
        if (mListener != null) {
            mListener.onPlacementLoaded(this, adapter.getAdInfo());
        }
    }

    @Override
    public void onInterstitialFailed(DGAdInterstitialAdapter adapter, DGAdErrorCode errorCode) {
        DGAdLog.INSTANCE.d(TAG, "onInterstitialFailed:" + adapter.getPlatformId());
        // Failures go only to the cache manager; this class never calls
        // mListener.onPlacementLoadFailed.
        getCacheMgr().onAdFailedToLoad(adapter, errorCode);
    }

    @Override
    public void onInterstitialShown(DGAdInterstitialAdapter adapter) {
        DGAdLog.INSTANCE.d(TAG, "onInterstitialShown:" + adapter.getPlatformId());
        // The placement token is stamped onto the ad info before the listener sees it;
        // onRevenuePaid does the same.
        adapter.getAdInfo().setToken(getToken());
        if (mListener != null) {
            mListener.onPlacementDisplayed(this, adapter.getAdInfo());
        }
    }

    @Override
    public void onInterstitialClicked(DGAdInterstitialAdapter adapter) {
        DGAdLog.INSTANCE.d(TAG, "onInterstitialClicked:" + adapter.getPlatformId());
        if (mListener != null) {
            mListener.onPlacementClicked(this, adapter.getAdInfo());
        }
    }

    @Override
    public void onLeaveApplication(DGAdInterstitialAdapter adapter) {
        DGAdLog.INSTANCE.d(TAG, "onLeaveApplication:" + adapter.getPlatformId());
    }

    @Override
    public void onInterstitialDismissed(DGAdInterstitialAdapter adapter) {
        DGAdLog.INSTANCE.d(TAG, "onInterstitialDismissed:" + adapter.getPlatformId());
        // 订阅显示之后所有没展示的广告不显示
        if (adapter.isSubs()) {
            // Both the interstitial and the rewarded-video caches are refreshed, not only this
            // placement's type.
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }

        if (mListener != null) {
            mListener.onPlacementHidden(this, adapter.getAdInfo());
        }

        // Cleared last, after the listener has received the hidden event.
        setCurrentAdapter(null);
    }

    @Override
    public void onInterstitialExpired(DGAdInterstitialAdapter adapter) {
        DGAdLog.INSTANCE.d(TAG, "onInterstitialExpired:" + adapter.getPlatformId());
        // Expiry is handled only by the cache manager; the listener is not told.
        getCacheMgr().onCacheExpired(adapter);
    }

    @Override
    public void onRevenuePaid(DGAdInterstitialAdapter adapter) {
        adapter.getAdInfo().setToken(getToken());
        if (mListener != null) {
            mListener.onPlacementRevenuePaid(this, adapter.getAdInfo());
        }
    }
    /* DGAdInterstitialAdapter.Listener End */

}
