/*
 * Base class for one ad placement. It reads the placement's config into primary and "subs"
 * placement data, builds request, bidding and cache managers on first use, and pops ready adapters
 * from the shared cache database for display. enableCache(true) launches the request and cache
 * managers for non-banner types, and enableCache(false) or destroy tears them down. Each subs
 * adapter made current increments a counter in SharedPreferences; together with a stored window
 * start time, that counter limits how often subs ads are preferred. The base versions of
 * buildAdapter, show, hide and onRefresh do nothing beyond logging or an assertion call.
 */
package com.melteno.strategy.inhouse.placement;

import android.content.SharedPreferences;

import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DGRouter;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.DGAdPlacementData;
import com.melteno.strategy.inhouse.bidding.DGAdBidRequestMgr;
import com.melteno.strategy.inhouse.common.DGAdAssert;
import com.melteno.strategy.inhouse.common.DGAdTimer;
import com.melteno.strategy.inhouse.factory.DGAdFactory;
import com.melteno.strategy.inhouse.internal.DGAdAdapter;
import com.melteno.strategy.inhouse.internal.DGAdCacheDataBase;
import com.melteno.strategy.inhouse.internal.DGAdCacheMgr;
import com.melteno.strategy.inhouse.internal.DGAdEvent;
import com.melteno.strategy.inhouse.internal.DGAdRequestMgr;
import com.melteno.strategy.inhouse.listener.DGAdPlacementListener;
import com.melteno.strategy.inhouse.listener.IAdPlacement;
import com.melteno.strategy.inhouse.util.DGAdConfig;
import com.melteno.strategy.inhouse.util.DGAdUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * The placement registers itself as the cache manager's listener in getCacheMgrEx, so shouldCache,
 * adapterForPlatform and subsDidLaunch are driven by that manager.
 */
public class DGAdPlacement implements IAdPlacement, DGAdCacheMgr.Listener {
    //region static members
    private static final String TAG = "DGAdPlacement";

    /**
     * Used only by getRefreshTimeInterval when "refresh_time" is zero or negative;
     * startRefreshTimer reads its interval from mData instead.
     */
    private static final int DEF_REFRESH_SECS = 30;
    //endregion
    //region members

    private String mPlacement = null;
    /**
     * Picks the bucket queried in DGAdCacheDataBase and whether the shared banner request manager
     * is used.
     */
    private DGAdType mAdType = null;
    private String mToken;

    protected final DGAdPlacementListener mListener;

    /**
     * Primary config, built with the subs flag false; stays null when the config lookup fails.
     */
    private DGAdPlacementData mData;
    /**
     * Built only when the ad type supports subs and the config holds a "subs" object; otherwise
     * null, which getPlatformInfo checks.
     */
    private DGAdPlacementData mDataSubs;
    private DGAdTimer mRefreshTimer = null;

    protected DGAdInfo mAdInfo = null;
    private DGAdCacheMgr mCacheMgr = null;
    private DGAdRequestMgr mRequestMgr = null;
    private DGAdBidRequestMgr mBidRequestMgr = null;
    /**
     * The adapter currently flagged in use; setCurrentAdapter keeps at most one flagged at a time.
     */
    private DGAdAdapter mCurrentAdapter = null;

    /**
     * Written by enableCache; only isEnabled reads it here.
     */
    private boolean mEnabled = true;
    /**
     * Gates startRefreshTimer; clearing it through setAutoRefresh also discards the timer.
     */
    private boolean mAutoRefresh = false;
    // endregion

    public DGAdPlacement(String placement, DGAdPlacementListener listener) {
        mPlacement = placement;
        mAdType = DGAdConfig.getAdType(placement);

        mListener = listener;

        JSONObject placementData = DGAdConfig.getInstance().getPlacementData(mPlacement);
        // On missing config the constructor returns with mData and mDataSubs null. getCacheMgrEx
        // and getRequestMgrEx are the only methods here that check mData for null.
        if (placementData == null) {
            DGAdHandler.INSTANCE.onException(mPlacement + " " + "getPlacementData is null");
            return;
        }

        mData = DGAdPlacementData.build(placementData, mAdType, false);
        if (DGAdConfig.isSubsSupports(mAdType)) {
            if (placementData.has("subs")) {
                JSONObject subs = placementData.optJSONObject("subs");
                if (subs != null) {
                    mDataSubs = DGAdPlacementData.build(subs, mAdType, true);
                }
            }
        }
    }

    public DGAdPlacementListener getListener() {
        return mListener;
    }

    /**
     * Clears the in-use flag, invalidates the adapter and drops the reference; does nothing when
     * no adapter is current.
     */
    protected void invalidateCurrentAdapter() {
        if (mCurrentAdapter != null) {
            DGAdAdapter.setIsInUse(mCurrentAdapter, false);
            mCurrentAdapter.invalidate();
            mCurrentAdapter = null;
        }
    }

    /**
     * The previous adapter is always released first, so passing null only releases it. For a subs
     * adapter the counter goes up by one; for example a stored 0 becomes 1 and the window start is
     * set to now, while a stored 2 becomes 3 and the start time is left alone.
     */
    public void setCurrentAdapter(DGAdAdapter adapter) {
        invalidateCurrentAdapter();

        if (adapter == null) {
            return;
        }

        mCurrentAdapter = adapter;
        DGAdAdapter.setIsInUse(mCurrentAdapter, true);

        if (adapter.isSubs()) {
            String key = keyForSubsLimitPresent();
            // getSubsLimitPresent may reset an expired counter to 0 here, which then causes a new
            // window start to be written below.
            int present = getSubsLimitPresent();

            SharedPreferences.Editor editor = DGAdUtils.getSharedPreferences().edit();
            editor.putInt(key, present + 1);
            // The window start is recorded only on the first subs show, so the limit window is
            // measured from that show.
            if (present == 0) {
                editor.putLong(keyForSubsLimitMills(), System.currentTimeMillis());
            }
            editor.apply();
        }
    }

    //region control
    public void destroy() {
        // enableCache(false) destroys the managers and calls hide before the current adapter is
        // released.
        enableCache(false);
        stopRefreshTimer();
        setCurrentAdapter(null);
    }

    public void pause() {
        if (mRequestMgr != null) {
            mRequestMgr.pause();
        }
        if (mBidRequestMgr != null) {
            mBidRequestMgr.pause();
        }
        if (mCacheMgr != null) {
            mCacheMgr.pause();
        }

        DGAdLog.INSTANCE.d(TAG, "Inhouse 暂停");

        pauseRefreshTimer();
    }

    /**
     * Pauses the same managers and timer as pause, without the log line.
     */
    public void memoryPause() {
        if (mRequestMgr != null) {
            mRequestMgr.pause();
        }
        if (mBidRequestMgr != null) {
            mBidRequestMgr.pause();
        }
        if (mCacheMgr != null) {
            mCacheMgr.pause();
        }

        pauseRefreshTimer();
    }

    public void resume() {
        if (mRequestMgr != null) {
            mRequestMgr.resume();
        }
        if (mBidRequestMgr != null) {
            mBidRequestMgr.resume();
        }

        if (mCacheMgr != null) {
            mCacheMgr.resume();
        }

        DGAdLog.INSTANCE.d(TAG, "Inhouse 恢复");

        resumeRefreshTimer();
    }

    /**
     * Resumes the same managers and timer as resume, without the log line.
     */
    public void memoryResume() {
        if (mRequestMgr != null) {
            mRequestMgr.resume();
        }
        if (mBidRequestMgr != null) {
            mBidRequestMgr.resume();
        }

        if (mCacheMgr != null) {
            mCacheMgr.resume();
        }

        resumeRefreshTimer();
    }
    //endregion

    protected Map<String, Object> getPlatformInfo(String platform) {
        // The primary config wins when a platform appears in both. The subs config is consulted
        // only as a fallback, and null is returned when it is absent.
        if (mData.getPlatforms().has(platform)) {
            return mData.getPlatformInfo(platform);
        } else {
            if (mDataSubs != null) {
                return mDataSubs.getPlatformInfo(platform);
            }
        }

        return null;
    }

    //region getter/setter
    public boolean isAutoRefresh() {
        return mAutoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        // Turning auto refresh on does not start a timer; startRefreshTimer must be called for
        // that.
        if (mAutoRefresh != autoRefresh) {
            mAutoRefresh = autoRefresh;
            if (!autoRefresh) {
                stopRefreshTimer();
            }
        }
    }

    public DGAdType getAdtype() {
        return mAdType;
    }

    public String getPlacement() {
        return mPlacement;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }
    //endregion

    //region placement

    /**
     * 检查是否有缓存数据
     */
    public boolean hasCached() {
        // The cache database is keyed by ad type, not by placement, so placements of the same type
        // see the same cache.
        return DGAdCacheDataBase.getInstance().has(mAdType);
    }

    public boolean hasCached(long grades) {
        return DGAdCacheDataBase.getInstance().hasGrades(mAdType, grades);
    }

    public boolean hasCacheByPlatforms(long platforms) {
        return DGAdCacheDataBase.getInstance().hasPlatforms(mAdType, platforms);
    }

    /**
     * 弹出1条缓存
     */
    private DGAdAdapter popCacheByGrade(DGAdGrade grade) {
        // Takes the adapters of one grade, orders them with DGAdCacheDataBase.sort and pops the
        // first by its network unit id; returns null when that grade is empty.
        ArrayList<DGAdAdapter> arrayList = DGAdCacheDataBase.getInstance().getGrades(mAdType,
                grade.getValue());
        if (arrayList.isEmpty()) {
            return null;
        }

        DGAdCacheDataBase.sort(arrayList);

        DGAdAdapter adapter = arrayList.get(0);
        return DGAdCacheDataBase.getInstance().pop(mAdType, adapter.getNetworkUnitId());
    }

    public DGAdAdapter popCache() {
        // shouldPresentSubs runs only when has(mAdType, false) is true, and it can reset the
        // stored subs counter as a side effect. If subs are due or that check fails, grades are
        // tried from High down to Low.
        if (DGAdCacheDataBase.getInstance().has(mAdType, false) && !shouldPresentSubs()) {
            ArrayList<DGAdAdapter> arrayList = DGAdCacheDataBase.getInstance().get(mAdType,
                    false);
            // has reported entries but get returned none, so the mismatch is reported as an
            // exception.
            if (arrayList.isEmpty()) {
                DGAdHandler.INSTANCE.onException("popCache");
                return null;
            }

            DGAdCacheDataBase.sort(arrayList);

            DGAdAdapter adapter = arrayList.get(0);
            return DGAdCacheDataBase.getInstance().pop(mAdType, adapter.getNetworkUnitId());
        } else {
            DGAdGrade[] grades = {DGAdGrade.High, DGAdGrade.Middle, DGAdGrade.Low};
            DGAdAdapter adapter;

            for (int i = 0; i < 3; i++) {
                adapter = popCacheByGrade(grades[i]);
                if (adapter != null) {
                    return adapter;
                }
            }

            // Reached when all three grades are empty, for example when popCache is called with
            // nothing cached.
            DGAdHandler.INSTANCE.onException("popCache: an unexpected reach code has occurred!");
            return null;
        }
    }

    /**
     * Same sort-then-pop selection, limited to the given platform; returns null when that platform
     * has nothing cached.
     */
    public DGAdAdapter popCache(long platformId) {
        ArrayList<DGAdAdapter> arrayList = DGAdCacheDataBase.getInstance().getPlatforms(mAdType,
                platformId);
        if (arrayList.isEmpty()) {
            return null;
        }

        DGAdCacheDataBase.sort(arrayList);

        DGAdAdapter adapter = arrayList.get(0);
        return DGAdCacheDataBase.getInstance().pop(mAdType, adapter.getNetworkUnitId());
    }

    /**
     * Forwarded only while a cache manager exists; events are dropped after enableCache(false).
     */
    public void onAdapterCached(DGAdAdapter adapter) {
        if (mCacheMgr != null) {
            mCacheMgr.onAdapterCached(adapter);
        }
    }

    public void onAdapterRemoved(DGAdAdapter adapter) {
        if (mCacheMgr != null) {
            mCacheMgr.onCacheRemove(adapter);
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * On enable, banners skip launching. getRequestMgrEx always yields a manager, but
     * getCacheMgrEx can return null, hence the check. On disable, the listener is cleared before
     * destroy so the destroyed manager no longer refers back to this placement.
     */
    public void enableCache(boolean enable) {
        mEnabled = enable;
        //打开时的操作
        if (enable) {
            if (!getAdtype().isBanner()) {
                getRequestMgrEx().launch();
                DGAdCacheMgr cacheMgr = getCacheMgrEx();
                if (cacheMgr != null) {
                    cacheMgr.launch();
                }
            }
        } else {
            if (mCacheMgr != null) {
                mCacheMgr.setListener(null);
                mCacheMgr.destroy();
                mCacheMgr = null;
            }
            stopRefreshTimer();
            if (mRequestMgr != null) {
                // The request manager is destroyed but the field keeps the instance, so a later
                // enable reuses it through getRequestMgrEx.
                mRequestMgr.destroy();
            }
            hide();
        }

    }
    //endregion

    //region member function
    @Override
    public DGAdAdapter buildAdapter(String platform) {
        // Base implementation passes false to DGAdAssert.checkState with "override me!" and
        // returns null.
        DGAdAssert.checkState(false, "override me!");
        return null;
    }
    //endregion


    //region event handle

    @Override
    public void onRefresh(DGAdTimer timer) {
        DGAdLog.INSTANCE.d(TAG, "DGAdPlacement onRefresh:" + mPlacement);
    }


    @Override
    public void hide() {
    }

    @Override
    public void show() {
    }

    @Override
    public void showWithPlatforms(long platforms) {
    }

    public void showAdapter(DGAdAdapter adapter) {

    }

    //endregion

    //region cache mgr listener
    @Override
    public boolean shouldCache(String platform) {
        // Only platforms that DGAdFactory supports for this ad type are cached.
        if (!DGAdFactory.isAdSupported(DGAdConfig.getAdPlatform(platform), mAdType)) {
            return false;
        }

        return true;
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platform) {
        // Delegates to buildAdapter, so the concrete adapter comes from the subclass override.
        return buildAdapter(platform);
    }

    public DGAdAdapter onAdDidLoadEvent(DGAdEvent event) {
        return null;
    }

    @Override
    public void subsDidLaunch() {
        // Posts a router event only for rewarded video and interstitial types; other types post
        // nothing.
        if (mAdType == DGAdType.RewardedVideo) {
            DGRouter.INSTANCE.postValue("max_rv_start_router", null);
        } else if (mAdType == DGAdType.Interstitial) {
            DGRouter.INSTANCE.postValue("max_fs_start_router", null);
        }
    }
    //endregion

    //region time
    protected void startRefreshTimer() {
        // Does nothing unless auto refresh is on. A still-valid timer is resumed rather than
        // replaced; otherwise a new one is created and scheduled at once. A refresh interval of
        // zero or less creates no timer.
        if (mAutoRefresh) {
            if (mRefreshTimer != null && mRefreshTimer.isValid()) {
                resumeRefreshTimer();
            } else {
                long refreshTime = mData.getOption().getRefreshInterval();
                if (refreshTime > 0) {
                    mRefreshTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                        @Override
                        public void run(DGAdTimer timer) {
                            DGAdPlacement.this.onRefresh(timer);
                        }
                    }, refreshTime, true);
                    mRefreshTimer.scheduleNow();
                }
            }
        }
    }

    public void pauseRefreshTimer() {
        // Pauses only a valid, running timer; resumeRefreshTimer mirrors this for a paused one.
        if (mRefreshTimer != null && mRefreshTimer.isValid() && !mRefreshTimer.isPaused()) {
            mRefreshTimer.pause();
        }
    }

    public void resumeRefreshTimer() {
        if (mRefreshTimer != null && mRefreshTimer.isValid() && mRefreshTimer.isPaused()) {
            mRefreshTimer.resume();
        }
    }

    /**
     * The reference is nulled so the next startRefreshTimer builds a fresh timer.
     */
    protected void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.invalidate();
            mRefreshTimer = null;
        }
    }

    protected long getRefreshTimeInterval() {
        // For example, "refresh_time" 45 returns 45, while 0 or a negative value falls back to 30.
        long interval = DGAdConfig.getInstance().getPlacementOptionNumber(mPlacement, "refresh_time");
        if (interval > 0) {
            return interval;
        }

        return DEF_REFRESH_SECS;
    }

    protected long getReplaceTimeInterval() {
        // Returns the raw option with no default applied.
        return DGAdConfig.getInstance().getPlacementOptionNumber(mPlacement, "b_replace_time");
    }

    protected String keyForSubsLimitMills() {
        // For placement "home" this yields "home_tp_queue_time"; keyForSubsLimitPresent yields
        // "home_tp_max_show".
        return String.format("%s_tp_queue_time", mPlacement);
    }

    protected String keyForSubsLimitPresent() {
        return String.format("%s_tp_max_show", mPlacement);
    }

    /**
     * 获取补充平台出广数量
     */
    protected int getSubsLimitPresent() {
        // This is not a pure read. Once the time since the stored window start exceeds
        // getSubsLimitMillis(), the counter is written back as 0 and 0 is returned.
        String key = keyForSubsLimitPresent();

        SharedPreferences preferences = DGAdUtils.getSharedPreferences();

        int present = preferences.getInt(key, 0);
        // A zero counter skips the time check, since the window start only matters once something
        // has been counted.
        if (present > 0) {
            long mills = preferences.getLong(keyForSubsLimitMills(), 0);
            // Example: with a 3,600,000 ms limit and a window start 5,000,000 ms ago, a counter of
            // 2 is reset to 0.
            if (System.currentTimeMillis() - mills > mData.getOption().getSubsLimitMillis()) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(key, 0);
                editor.apply();
                present = 0;
            }
        }

        return present;
    }

    protected boolean shouldPresentSubs() {
        // Example: with a maximum of 3, a counter of 2 gives true and 3 gives false. A maximum of
        // 0 or less never prefers subs.
        if (mData.getOption().getSubsMaxPresents() <= 0) {
            return false;
        }

        int present = getSubsLimitPresent();

        return present < mData.getOption().getSubsMaxPresents();
    }

    //endregion

    //region requst/cache mgr
    public DGAdPlacementData getPlacementData() { return mData; }

    protected DGAdCacheMgr getCacheMgr() {
        return mCacheMgr;
    }

    protected DGAdCacheMgr getCacheMgrEx() {
        // Created only when mData exists and lists at least one priority; otherwise null. Building
        // it also creates the request manager and, when bidding is configured, the bid manager.
        if (mCacheMgr == null && mData != null
                && mData.getPriorities() != null && mData.getPriorities().length > 0) {
            mCacheMgr = new DGAdCacheMgr(mPlacement, mData, mDataSubs, getRequestMgrEx(),
                    getBidRequestMgrEx());
            mCacheMgr.setListener(this);
        }

        return mCacheMgr;
    }

    protected DGAdRequestMgr getRequestMgrEx() {
        if (mRequestMgr == null) {
            // Banner placements share the instance from getBannerInstance; other types each get
            // their own manager.
            if (mAdType.isBanner()) {
                mRequestMgr = DGAdRequestMgr.getBannerInstance();
            }else {
                mRequestMgr = new DGAdRequestMgr();
            }
            // Without placement data, the manager keeps its own launch delay and schedule
            // interval.
            if (mData != null) {
                mRequestMgr.setLaunchDelay(mData.getOption().getLaunchDelay());
                mRequestMgr.setScheduleInterval(mData.getOption().getSchedualInterval());
            }
            mRequestMgr.addPlacemnt(mPlacement);
        }

        return mRequestMgr;
    }

    protected DGAdBidRequestMgr getBidRequestMgrEx() {
        // The shared bid manager is attached only when the placement data reports bidding.
        if (mBidRequestMgr == null && mData.hasBidding()) {
            mBidRequestMgr = DGAdBidRequestMgr.getInstance();
        }

        return mBidRequestMgr;
    }
    //endregion
    public double getPrice(String platform) {
        // The platform is mapped to its id through the placement data, and that id's price is
        // returned; a platform without an id yields 0.
        String bidId = getPlacementData().getPlatformId(platform);
        if (bidId != null) {
            return getPlacementData().getPrice(bidId);
        }
        return 0;
    }
}
