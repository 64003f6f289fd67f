/*
 * Preloads ads for one placement by walking, in order, the platforms of all its strategies. launch
 * waits for the first strategy's start interval and then starts a self-rescheduling timer. On each
 * tick, onSchedule has cacheNext queue at most one request and picks the next delay from the
 * request or round interval. mCount tracks this group's cached ads through onAdapterCached and
 * onCacheRemove, and ticks stop once it reaches mSaturation. mTail limits the scan to platforms
 * listed before the earliest one already cached. Request callbacks forward results to the listener
 * and push loaded adapters into the shared cache database.
 */
package com.melteno.strategy.inhouse.internal;

import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdRemoteConfig;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.DGAdPlacementData;
import com.melteno.strategy.inhouse.common.DGAdConstant;
import com.melteno.strategy.inhouse.common.DGAdTimer;
import com.melteno.strategy.inhouse.listener.IAdGroup;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DGAdXCacheGroup implements IAdGroup, DGAdRequest.Listener {
    public final static String TAG = "DGAdXCacheGroup";
    /**
     * Cap on how many of this group's ads count as cached. The strategy's own saturation value is
     * not used here.
     */
    private final int mSaturation;
    private DGAdPlacementData mData;
    private DGAdStrategy mStrategy;
    private IAdGroup.Listener mListener;
    /**
     * Delay in milliseconds for the next schedule timer; cacheNext rewrites it on every tick.
     */
    private long mDelay = 0;
    private boolean mRunning = false;

    private DGAdRequestMgr mRequestMgr;
    /**
     * Next position in mPlatforms to try; the scan covers [mIndex, mTail).
     */
    private int mIndex = 0;
    private String[] mPlatforms;
    private int mTail = 0;
    /**
     * Number of this group's adapters currently cached. It is raised in onAdapterCached and
     * lowered in onCacheRemove.
     */
    private int mCount = 0;

    private DGAdTimer mScheduleTimer = null;
    private DGAdTimer mLaunchTimer = null;

    /**
     * The placement needs at least one strategy, and every strategy needs a non-null platform
     * array, or construction throws.
     */
    public DGAdXCacheGroup(DGAdPlacementData placement, DGAdRequestMgr requestMgr, IAdGroup.Listener listener) {
        mData = placement;
        mRequestMgr = requestMgr;
        mListener = listener;
        DGAdStrategy[] strategies = placement.getStrategies();

        // Only the first strategy supplies the start, request, round and delay timings.
        mStrategy = strategies[0];

        List<String> platforms = new ArrayList<>();
        for (DGAdStrategy strategy : strategies) {
            platforms.addAll(Arrays.asList(strategy.getPlatforms()));
        }
        mPlatforms = platforms.toArray(new String[platforms.size()]);
        mTail = mPlatforms.length;

        //Calculate the max. size of sub platforms that can be cached. This value is determined by amount of real platforms and ad_subs_max.
        List<DGAdPlatform> subPlatforms = new ArrayList<>();
        // Counts distinct DGAdPlatform values using equals. Example: three ids that map to two
        // platforms, with ad_subs_max 2, give mSaturation 2; if they map to one platform,
        // mSaturation is 1.
        for (String id : platforms) {
            DGAdPlatform platform = DGAdConfig.getAdPlatform(id);
            if (!subPlatforms.contains(platform)) {
                subPlatforms.add(platform);
            }
        }
        mSaturation = Math.min(DGAdRemoteConfig.getInstance().getIntForKey("ad_subs_max", 2), subPlatforms.size());
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public boolean hasCached() {
        // 判断级别内平台是否有缓存
        for (String id : mPlatforms) {
            String requestId = mData.getSdkId(id);
            if (DGAdCacheDataBase.getInstance().has(mData.getAdType(), requestId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * mDelay is reset to the request interval, so a relaunch does not inherit a round delay.
     */
    @Override
    public void launch() {
        // 防止重复启动
        if (mRunning) {
            return;
        }
        mRunning = true;
        mDelay = mStrategy.getRequestInterval();
        if (mStrategy.getStartInterval() > 0) {
            // Prevents a second launch timer if one is still pending.
            if (mLaunchTimer == null) {
                DGAdLog.INSTANCE.d(TAG, "launch delay:" + mStrategy.getStartInterval() + " " + mStrategy.getGrade());
                mLaunchTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        // Clearing the field before onSchedule makes a later resume() go through
                        // startSchedule rather than the spent launch timer.
                        mLaunchTimer = null;
                        onSchedule(null);
                    }
                }, mStrategy.getStartInterval(), false);
                mLaunchTimer.scheduleNow();
            }
        } else {
            onSchedule(null);
        }
    }

    /**
     * Does nothing while a schedule timer exists, so at most one tick is pending at a time.
     */
    private void startSchedule() {
        if (mScheduleTimer == null) {
            DGAdLog.INSTANCE.d(TAG, "startSchedual with delay:" + mDelay);
            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onSchedule(timer);
                }
            }, mDelay, false);
            mScheduleTimer.scheduleNow();
        }
    }

    private void onSchedule(DGAdTimer timer) {
        // Clearing the timer that just fired lets startSchedule create the next one. When the
        // group is saturated, no timer is left; scheduling restarts only through onCacheRemove or
        // resume.
        stopSchedule();
        if (shouldCache()) {
            cacheNext();
            startSchedule();
        } else {
            DGAdLog.INSTANCE.d(TAG, "已饱和，不填充!");
        }
    }

    private void stopSchedule() {
        if (mScheduleTimer != null) {
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }

    /**
     * False when the group is stopped or mCount has reached mSaturation.
     */
    private boolean shouldCache() {
        if (!mRunning) {
            return false;
        }
        if (mCount < mSaturation) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A platform is skipped when its grade is paused, when its sdk id is already in use by an
     * adapter, or when the pool already holds an ad of the same platform for this ad type.
     */
    private boolean shouldCache(String platformId) {
        DGAdStrategy strategy = getStrategy(platformId);
        if (isPaused(strategy)) {
            return false;
        }

        if (DGAdAdapter.isIdInUse(mData.getSdkId(platformId))) {
            return false;
        }

        //检查广告池中是否已有相同的广告平台内容，防止平台内容的重复.否则会出现同样的广告内容多个交替出现的情况
        DGAdPlatform platform = DGAdConfig.getAdPlatform(platformId);
        return !DGAdCacheDataBase.getInstance().hasPlatforms(mData.getAdType(), platform.getValue());
    }

    /**
     * High is never paused. Middle pauses while any High ad is cached, or while an Admob or
     * Facebook Middle ad is cached. Low pauses while any High or Middle ad is cached.
     */
    private boolean isPaused(DGAdStrategy strategy) {
        DGAdCacheDataBase poolMgr = DGAdCacheDataBase.getInstance();
        if (DGAdGrade.Middle == strategy.getGrade()) {
            // high等级有缓存，或middle等级的adsense/facebook有缓存，则不再申请middle等级
            if (poolMgr.hasGrades(mData.getAdType(), DGAdGrade.High.getValue())) {
                DGAdLog.INSTANCE.d(TAG, "isPaused:" + mData.getAdType() + ", Middle, ALL-High, subs");
                return true;
            } else if (poolMgr.has(mData.getAdType(), DGAdPlatform.Admob.getValue(), DGAdGrade.Middle.getValue())) {
                DGAdLog.INSTANCE.d(TAG, "isPaused:" + mData.getAdType() + ", Middle, Adsense-Middle, subs");
                return true;
            } else if (poolMgr.has(mData.getAdType(), DGAdPlatform.Facebook.getValue(), DGAdGrade.Middle.getValue())) {
                DGAdLog.INSTANCE.d(TAG, "isPaused:" + mData.getAdType() + ", Middle, Facebook-Middle, subs");
                return true;
            }
        } else if (DGAdGrade.Low == strategy.getGrade()) {
            // high等级和middle等级只要有一个有缓存，则不申请low等级
            if (poolMgr.hasGrades(mData.getAdType(), DGAdGrade.High.getValue() | DGAdGrade.Middle.getValue())) {
                DGAdLog.INSTANCE.d(TAG, "isPaused:" + mData.getAdType() + ", High+Middle, subs");
                return true;
            }
        }
        return false;
    }

    private boolean isOnRequest(String platformId) {
        String sdkId = mData.getSdkId(platformId);
        return mRequestMgr.hasRequest(sdkId);
    }

    private boolean isOnCache(String platformId) {
        String sdkId = mData.getSdkId(platformId);
        return DGAdCacheDataBase.getInstance().has(mData.getAdType(), sdkId);
    }

    /**
     * Scans forward from mIndex, skipping platforms that already have a request in the manager and
     * platforms cachePlatform rejects, and stops after the first queued request. mIndex moves past
     * every platform it examines.
     */
    private void cacheNext() {
        while (mIndex < mTail) {
            String id = mPlatforms[mIndex++];
            if (isOnRequest(id)) {
                continue;
            }

            if (cachePlatform(id)) {
                break;
            }
        }

        // delay
        if (mIndex < mTail) {
            // Example: a request interval of 3000 with a multiple of 2000 gives 3000*2000/1000 =
            // 6000 ms. A multiple of exactly 1000 never stretches the delay.
            if (mStrategy.getDelayMultiple() > 1000 && hasCached()) {
                mDelay = mStrategy.getRequestInterval() * mStrategy.getDelayMultiple() / 1000;
                DGAdLog.INSTANCE.d(TAG, "cacheNext delay: " + mData.getAdType() + " " + mStrategy.getRequestInterval() + " x " + mStrategy.getDelayMultiple() + " -> " + mDelay);
            } else {
                mDelay = mStrategy.getRequestInterval();
            }
        } else {
            // The scan reached mTail, so the next round starts at the first platform after the
            // longer round interval.
            mIndex = 0;
            mDelay = mStrategy.getRoundInterval();
        }
    }

    /**
     * Returns the first strategy that lists the id, or null when none does.
     */
    private DGAdStrategy getStrategy(String platformId) {
        for (DGAdStrategy strategy : mData.getStrategies()) {
            for (String id : strategy.getPlatforms()) {
                if (id.equals(platformId)) {
                    return strategy;
                }
            }
        }
        return null;
    }

    /**
     * Configures the adapter with the owning strategy's grade and frozen settings, then queues a
     * request keyed by the sdk id with this group as listener. Returning false lets cacheNext move
     * on to the next platform.
     */
    private boolean cachePlatform(String id) {
        if (shouldCache(id)) {
            DGAdLog.INSTANCE.e(TAG, "cachePlatform:" + id + ", ad=" + mData.getAdType());
            DGAdAdapter adapter = mListener.adapterForPlatform(id);
            if (adapter == null) {
                DGAdLog.INSTANCE.e(TAG, "adapterForPlatform " + id + " is null!");
                return false;
            }

            DGAdStrategy strategy = getStrategy(id);
            adapter.setIsSubs(mData.isSubs());
            adapter.setFloorEcpm(mData.getPrice(id));
            adapter.setGrade(strategy.getGrade());
            adapter.setFrozenMs(strategy.getFrozenMs());
            adapter.setFrozenReqNums(strategy.getFrozenReqNums());
            DGAdRequest request = DGAdRequest.build(adapter, this, DGAdConstant.TIME_OUT, DGAdConstant.DISCARD_TIME_OUT);
            request.setRequestId(mData.getSdkId(id));
            mRequestMgr.addRequest(request);
            return true;
        }
        return false;
    }

    /**
     * The schedule timer is dropped rather than paused, so resume starts it again with the full
     * mDelay.
     */
    @Override
    public void pause() {
        if (!mRunning) {
            return;
        }

        if(mLaunchTimer != null) {
            mLaunchTimer.pause();
        }

        stopSchedule();
    }

    @Override
    public void resume() {
        if (!mRunning) {
            return;
        }

        if(mLaunchTimer != null) {
            mLaunchTimer.resume();
        } else {
            startSchedule();
        }
    }

    /**
     * mCount, mIndex and mTail are kept, so a later launch continues from the same counters.
     */
    @Override
    public void stop() {
        stopSchedule();
        if(mLaunchTimer != null) {
            mLaunchTimer.invalidate();
            mLaunchTimer = null;
        }
        mRunning = false;
        mRequestMgr.cancelAllRequestByLisener(this);
    }

    /**
     * Besides stopping, this evicts every cache entry keyed by this group's sdk ids and drops the
     * request manager.
     */
    @Override
    public void invalidate() {
        stop();
        drainCache();
        mRequestMgr = null;
    }

    private void drainCache() {
        for (String id : mPlatforms) {
            String requestId = mData.getSdkId(id);
            DGAdCacheDataBase.getInstance().invalidate(mData.getAdType(), requestId);
        }
    }

    @Override
    public String[] getPlatforms() {
        return mPlatforms;
    }

    /**
     * Matches the first position holding the adapter's platform id. It restarts the scan, clears
     * this group's pending requests, and narrows mTail to that position. Example: with [A,B,C],
     * caching B sets mTail to 1, so later scans try only A.
     */
    public void onAdapterCached(DGAdAdapter adapter) {
        for (int i = 0; i < mPlatforms.length; i++) {
            if (mPlatforms[i].equals(adapter.getPlatformId())) {
                mCount++;
                mIndex = 0;
                mRequestMgr.removePending(this);
                //get min index of found platform in this group
                mTail = Math.min(mTail, i);
                break;
            }
        }
    }

    /**
     * Recomputes mTail as the first platform that still has a cache entry, or the full length if
     * none does. It restarts the schedule if the group is now under saturation. Example: with
     * [A,B,C], removing B while C is still cached sets mTail to 2.
     */
    public void onCacheRemove(DGAdAdapter adapter) {
        for (int i = 0; i < mPlatforms.length; i++) {
            if (mPlatforms[i].equals(adapter.getPlatformId())) {
                if (mCount > 0) {
                    mCount--;
                } else {
                    // mCount is never allowed below zero; an unmatched removal is reported
                    // instead.
                    DGAdHandler.INSTANCE.onException("mCount <= 0");
                }
                mIndex = 0;
                mRequestMgr.removePending(this);
                // 重置级别内偏移量
                mTail = mPlatforms.length;
                for (int j = 0; j < mPlatforms.length; j++) {
                    if (isOnCache(mPlatforms[j])) {
                        mTail = j;
                        break;
                    }
                }
                if (shouldCache()) {
                    startSchedule();
                }
                break;
            }
        }
    }

    @Override
    public void onRequestLoaded(DGAdRequest request) {
        // The listener is told first; the adapter goes into the cache pool only if it has not been
        // invalidated in the meantime.
        if(mListener != null) {
            mListener.onRequestLoaded(request);
        }

        if(!request.getAdapter().isInvalidated()) {
            DGAdCacheDataBase.getInstance().pushCache(request.getAdapter());
        } else {
            request.invalidate();
        }
    }

    @Override
    public void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode code) {
        if(mListener != null) {
            mListener.onRequestFailedToLoad(request, code);
        }
        request.invalidate();
    }

    /**
     * Eligibility is rechecked at send time because cache state can change after the request was
     * queued. Discard is returned when the group is stopped or saturated. Skip is returned when
     * the platform is ineligible or its network unit is still frozen.
     */
    @Override
    public DGAdRequest.Code onRequestWillSent(DGAdRequest request) {
        if(!shouldCache()) {
            DGAdLog.INSTANCE.d(TAG, mData.getAdType() + " Discard:" + request.getAdapter().getPlatformId());
            return DGAdRequest.Code.Discard;
        } else if(!shouldCache(request.getAdapter().getPlatformId())) {
            DGAdLog.INSTANCE.d(TAG, mData.getAdType() + " Skip:" + request.getAdapter().getPlatformId());
            return DGAdRequest.Code.Skip;
        } else if(DGAdAdapter.getSdkFrozenMs(request.getAdapter().getNetworkUnitId()) > 0) {
            return DGAdRequest.Code.Skip;
        }

        return DGAdRequest.Code.Send;
    }

    @Override
    public void onRequestTimeout(DGAdRequest request) {
        DGAdLog.INSTANCE.d(TAG, mData.getAdType() + " 请求" + request.getAdapter().getPlatformId() + " 1次超时后被移除");
        if(mListener != null) {
            mListener.onRequestFailedToLoad(request, DGAdErrorCode.NETWORK_TIMEOUT);
        }
        request.invalidate();
    }

    @Override
    public void onRequestDiscard(DGAdRequest request) {
        DGAdLog.INSTANCE.d(TAG, mData.getAdType() + " 请求" + request.getAdapter().getPlatformId() + " 2次超时后被移除");
        if(mListener != null) {
            mListener.onRequestFailedToLoad(request, DGAdErrorCode.NETWORK_TIMEOUT);
        }
        request.invalidate();
    }
}
