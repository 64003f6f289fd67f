/*
 * Drives one rewarded-video placement: it takes a cached adapter and shows it, builds new
 * DGAdRewardedVideoAdapter instances from the placement's platform info, and receives the adapter
 * events through the Listener interface it implements. Load results and expiry go to the shared
 * cache manager from getCacheMgr(). Display, click, reward, completion and revenue events are
 * forwarded to mListener when one is set. The adapter being shown stays current from showAdapter
 * until a playback error or close clears it, and subscriber adapters refresh the interstitial and
 * rewarded-video caches at either end.
 */
package com.melteno.strategy.inhouse.placement;

import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.dgAdapter.DGAdRewardedVideoAdapter;
import com.melteno.strategy.inhouse.internal.DGAdAdapter;
import com.melteno.strategy.inhouse.internal.DGAdCacheDataBase;
import com.melteno.strategy.inhouse.listener.DGAdPlacementListener;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;

import java.util.Map;

public class DGAdRewardedVideoPlacement extends DGAdPlacement implements DGAdRewardedVideoAdapter.Listener {
    private static final String TAG = "DGAdRewardedVideoPlacement";

    public DGAdRewardedVideoPlacement(String placement, DGAdPlacementListener listener) {
        super(placement, listener);
    }

    /**
     * Reports a null or invalidated adapter through DGAdHandler.onException instead of showing it.
     * A null returned by popCache() in show() is not checked there, so an empty cache is reported
     * here as the message ending in null.
     */
    @Override
    public void showAdapter(DGAdAdapter adapter) {
        if (adapter == null || adapter.isInvalidated()) {
            if (null == adapter) {
                DGAdHandler.INSTANCE.onException("DGAdRewardedVideoPlacement showAdapter:null");
            } else {
                DGAdHandler.INSTANCE.onException("DGAdRewardedVideoPlacement showAdapter:" + adapter.getPlatform());
            }
        } else {
            DGAdLog.INSTANCE.d(TAG, "DGAdRewardedVideoPlacement showAdapter:" + adapter.getPlatformId());

            // The adapter is made current before showAd, so it is already set if its callbacks
            // fire during showAd; onRewardedVideoPlaybackError and onRewardedVideoClosed reset it
            // to null.
            setCurrentAdapter(adapter);
            adapter.showAd();
        }
    }

    @Override
    public void show() {
        super.show();

        showAdapter(popCache());
    }

    @Override
    public void showWithPlatforms(long platforms) {
        super.showWithPlatforms(platforms);

        DGAdAdapter adapter = popCache(platforms);
        // A miss for the requested platform mask is only logged as an error here and is not passed
        // to DGAdHandler, unlike the empty-cache case in show().
        if (adapter != null) {
            showAdapter(adapter);
        } else {
            DGAdLog.INSTANCE.e(TAG, "showADByPlatforms no cache!");
        }
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        DGAdAdapter adapter = super.adapterForPlatform(platformId);

        // An invalidated adapter from the base lookup is fed back as a load failure with
        // ADAPTER_NOT_FOUND, so the cache manager records it, and the caller gets null as if no
        // adapter existed. The cast matches the adapters that buildAdapter creates.
        if (adapter != null && adapter.isInvalidated()) {
            onRewardedVideoLoadFailure((DGAdRewardedVideoAdapter) adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);

            adapter = null;
        }

        return adapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformId) {
        Map<String, Object> info = getPlatformInfo(platformId);

        // The placement itself is passed as the adapter's listener, which routes later load and
        // playback events back into the callbacks below.
        return new DGAdRewardedVideoAdapter(platformId, info, getAdtype(), this);
    }

    @Override
    public void onRewardedVideoStartLoad() {
        if (mListener != null) {
            // No adapter is involved yet, so the start is reported with the fixed source label
            // Self.
            mListener.onAdStartLoad(DGAdType.RewardedVideo, "Self");
        }
    }

    @Override
    public void onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.INSTANCE.d(TAG, "onRewardedVideoLoadSuccess:" + adapter.getPlatformId());

        // The cache manager is told before mListener, so listener code runs after the cache
        // bookkeeping.
        getCacheMgr().onAdLoaded(adapter);

        if (mListener != null) {
            mListener.onPlacementLoaded(this, adapter.getAdInfo());
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode) {
        DGAdLog.INSTANCE.d(TAG, "onRewardedVideoLoadFailure:" + adapter.getPlatformId() + " error:" + errorCode);

        getCacheMgr().onAdFailedToLoad(adapter, errorCode);
    }

    @Override
    public void onRewardedVideoStarted(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.INSTANCE.d(TAG, "onRewardedVideoStarted:" + adapter.getPlatformId());

        // The placement token is stamped onto the ad info before both listener calls, which fire
        // as displayed and then started.
        adapter.getAdInfo().setToken(getToken());

        if (mListener != null) {
            mListener.onPlacementDisplayed(this, adapter.getAdInfo());

            mListener.onRewardedVideoStarted(this, adapter.getAdInfo());
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode) {
        DGAdLog.INSTANCE.d(TAG, "onRewardedVideoPlaybackError:" + adapter.getPlatformId() + " error:" + errorCode);

        // Only Interstitial and RewardedVideo are refreshed, the two types that isSubsSupports in
        // DGAdConfig accepts.
        if (adapter.isSubs()) {
            //获取广告（订阅用户）
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }

        if (mListener != null) {
            mListener.onPlacementDisplayFailed(this, adapter.getAdInfo());
        }

        // The adapter is cleared after the listener call, so during onPlacementDisplayFailed the
        // failed adapter is still current.
        setCurrentAdapter(null);
    }

    @Override
    public void onRewardedVideoClicked(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.INSTANCE.d(TAG, "onRewardedVideoClicked:" + adapter.getPlatformId());

        if (mListener != null) {
            mListener.onPlacementClicked(this, adapter.getAdInfo());
        }
    }

    @Override
    public void onRewardedVideoClosed(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.INSTANCE.d(TAG, "onRewardedVideoClosed:" + adapter.getPlatformId());
        if (adapter.isSubs()) {
            //获取广告（订阅用户）
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }

        if (mListener != null) {
            mListener.onPlacementHidden(this, adapter.getAdInfo());
        }

        // This follows the same order as the playback error path: refresh for subscribers, notify
        // the listener, then clear the current adapter.
        setCurrentAdapter(null);
    }

    @Override
    public void onUserRewarded(DGAdRewardedVideoAdapter adapter, DGAdReward reward) {
        DGAdLog.INSTANCE.d(TAG, "onUserRewarded:" + adapter.getPlatformId());

        if (mListener != null) {
            mListener.onUserRewarded(this, adapter.getAdInfo(), reward);
        }
    }

    @Override
    public void onRewardedVideoCompleted(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.INSTANCE.d(TAG, "onRewardedVideoCompleted:" + adapter.getPlatformId());

        if (mListener != null) {
            mListener.onRewardedVideoPlayCompleted(this, adapter.getAdInfo());
        }
    }

    @Override
    public void onRewardedVideoExpired(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.INSTANCE.d(TAG, "onRewardedVideoExpired:" + adapter.getPlatformId());

        // Expiry is handled by the cache manager alone; mListener is not told.
        getCacheMgr().onCacheExpired(adapter);
    }

    @Override
    public void onRevenuePaid(DGAdRewardedVideoAdapter adapter) {
        // The token is stamped here as in onRewardedVideoStarted, so revenue reports carry the
        // same placement token.
        adapter.getAdInfo().setToken(getToken());

        if (mListener != null) {
            mListener.onPlacementRevenuePaid(this, adapter.getAdInfo());
        }
    }
}
