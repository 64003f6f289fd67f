/*
 * Runs a timed bidding loop for one ad type. On each tick it takes the next platform from the bid
 * config in turn and sends a bid request, unless that platform's tag already has a pending bid, a
 * pending load or an ad in use. Each winning bid is judged by its price grade against the ads
 * already in the shared cache, and an accepted bid becomes a normal load request whose loaded ad
 * is pushed into that cache. Every bid or load outcome resets the tick interval: the base interval
 * after a bid succeeds, base plus filled interval after a load, and the break interval times the
 * failure count after a bid fails. Some accepted bids pause the loop through mBidRequest until
 * onCacheRemove sees a Facebook adapter leave the cache. Call launch before pause or resume;
 * invalidate stops the loop, drains this group's tags from the cache and drops both managers.
 */
package com.melteno.strategy.inhouse.bidding;

import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.DGAdPlacementData;
import com.melteno.strategy.inhouse.common.DGAdConstant;
import com.melteno.strategy.inhouse.common.DGAdTimer;
import com.melteno.strategy.inhouse.internal.DGAdAdapter;
import com.melteno.strategy.inhouse.internal.DGAdCacheDataBase;
import com.melteno.strategy.inhouse.internal.DGAdCacheGroup;
import com.melteno.strategy.inhouse.internal.DGAdRequest;
import com.melteno.strategy.inhouse.internal.DGAdRequestMgr;
import com.melteno.strategy.inhouse.listener.IAdGroup;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

/**
 * 竞价缓存单元控制器
 */
public class DGAdBidCacheGroup implements IAdGroup, DGAdRequest.Listener, DGAdBidRequest.Listener {

    /**
     * Adds bid outcome callbacks to the cache group listener. The group forwards timeouts (only
     * when mDiscardTimeout is set) and discards here as failures, with the method
     * "onRequestTimeout" or "onRequestDead".
     */
    public interface Listener extends DGAdCacheGroup.Listener {
        /**
         * 竞价返回成功
         * @param request
         */
        void onBidRequestLoaded(DGAdBidRequest request);

        /**
         * 竞价返回失败
         * @param request
         * @param method
         */
        void onBidRequestFailed(DGAdBidRequest request, String method);
    }

    private static final String TAG = "DGAdBidCacheGroup";

    // 当前缓存单元类型
    private DGAdType mAdType;
    // 缓存类型控制器
    private DGAdBidCacheGroup.Listener mListener;

    // 已开启
    private boolean mRunning = false;

    private DGAdRequestMgr mRequestMgr;
    private DGAdBidRequestMgr mBidRequestMgr;
    /**
     * Platform ids read once from the bid config in build. launch returns early when this is
     * empty, and onSchedule indexes into it through mIndex.
     */
    private String[] mPlatforms;
    /**
     * Set by pause and cleared by resume. While it is set, setInterval stores a new interval
     * without restarting the timer, and the next startSchedule picks it up.
     */
    private boolean mPaused = false;

    private DGAdPlacementData mPlacementData;
    /**
     * When true, a first timeout on a bid or load request counts as a failure and the request is
     * invalidated. When false, the request is left until the discard callback.
     */
    private boolean mDiscardTimeout = false;
    /**
     * While false, ticks keep firing but send no bids. It is cleared when a bid is cached against
     * an existing ad of the same platform, and set again by onCacheRemove.
     */
    private boolean mBidRequest = true;

    // 存在正在竞价广告
    private boolean mIsBidding = false;

    /**
     * Round-robin position in mPlatforms. It wraps to 0 after the last entry and is reset by
     * launch.
     */
    private int mIndex = 0;
    // 间隔时间
    private long mInterval = 0;
    // 竞价失败次数
    private int mBidFailures = 0;

    private DGAdTimer mScheduleTimer = null;
    /**
     * Non-null only while the launch delay is pending. In that case resume resumes this timer
     * instead of starting the schedule.
     */
    private DGAdTimer mLaunchTimer = null;

    // 适用于当前缓存队列是否可以继续缓存对应缓存单元
    private boolean shouldCache(String networkId) {
        String tagId = mPlacementData.getSdkId(networkId);
        //ADX判定 - 同一ADTag全屏广告只展示一个
        if (mAdType.isFullScreenAd()) {
            // For full-screen types, a tag that is already in use blocks a second load of the same
            // tag.
            if (DGAdAdapter.isIdInUse(tagId)) {
                return false;
            }
        }
        //请求队列中存在
        if (isOnRequest(networkId)) {
            return false;
        }

        // The listener has the last word; with no listener nothing is cached.
        return mListener != null ? mListener.shouldCache(networkId) : false;
    }

    // 是否请求队列中
    private boolean isOnRequest(String networkId) {
        String tagId = mPlacementData.getSdkId(networkId);
        return mRequestMgr.hasRequest(tagId);
    }

    /**
     * The platform list is copied from the placement's bid config here, once, rather than read on
     * each tick.
     */
    public static DGAdBidCacheGroup build(DGAdType adType, DGAdPlacementData placementData, DGAdRequestMgr requestMgr, DGAdBidRequestMgr bidRequestMgr, DGAdBidCacheGroup.Listener listener) {
        DGAdBidCacheGroup group = new DGAdBidCacheGroup();
        group.mAdType = adType;
        group.mPlacementData = placementData;
        group.mListener = listener;
        group.mRequestMgr = requestMgr;
        group.mBidRequestMgr = bidRequestMgr;
        group.mPlatforms = group.mPlacementData.getBidConfig().getPlatforms();
        return group;
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    public boolean isBidding() {
        return mIsBidding;
    }

    @Override
    public void launch() {
        // Returns before mRunning is set, so a later pause or resume on a group that never started
        // does nothing.
        if (mPlatforms.length == 0){
            // 启动失败
            DGAdLog.INSTANCE.e(TAG, mAdType + " bidding 启动失败!");
            return;
        }

        DGAdBidOption bidOption = mPlacementData.getOption().getBidOption();
        mIndex = 0;

        mInterval = bidOption.getInterval();
        mRunning = true;
        if (bidOption.getDelay() > 0) { // 延迟启动
            // Guards against a second delay timer if launch is called again while the delay is
            // still pending.
            if (mLaunchTimer == null) {
                DGAdLog.INSTANCE.d(TAG, mAdType + " bidding 延迟 " + (bidOption.getDelay() / 1000) + "s 启动");
                mLaunchTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        // Cleared before onSchedule so that a later resume starts the schedule
                        // timer rather than resuming a spent delay timer. onSchedule itself
                        // creates the repeating timer.
                        mLaunchTimer = null;
                        onSchedule(timer);
                    }
                }, bidOption.getDelay(), false);
                mLaunchTimer.scheduleNow();
            }
        } else {
            startSchedule();
        }
    }

    @Override
    public void pause() {
        if (!mRunning) {
            return;
        }
        // The launch timer is paused, not dropped, so resume can continue it.
        mPaused = true;
        // 暂停缓存队列
        if (mLaunchTimer != null) {
            mLaunchTimer.pause();
        }
        stopSchedule();
    }

    @Override
    public void resume() {
        if (!mRunning) {
            return;
        }
        mPaused = false;
        // 恢复缓存队列
        if (mLaunchTimer != null) {
            mLaunchTimer.resume();
        } else {
            // A fresh schedule timer uses the current mInterval, which may have changed while
            // paused.
            startSchedule();
        }
    }

    @Override
    public void stop() {
        if (mLaunchTimer != null) {
            mLaunchTimer.invalidate();
            mLaunchTimer = null;
        }
        stopSchedule();
        mRunning = false;
        // Withdraws this group's outstanding requests from both managers so that the group stops
        // feeding the cache.
        mRequestMgr.cancelAllRequestByLisener(DGAdBidCacheGroup.this);
        mBidRequestMgr.cancelAllRequestByLisener(DGAdBidCacheGroup.this);
    }

    @Override
    public void invalidate() {
        stop();
        drainCache();
        // After this the group holds no managers, so it cannot launch or bid again.
        mRequestMgr = null;
        mBidRequestMgr = null;
    }

    @Override
    public boolean hasCached() {
        // True if the shared cache holds an entry for this ad type under any platform's tag id. An
        // empty platform list gives false.
        for (String platform : mPlatforms) {
            String tagId = mPlacementData.getSdkId(platform);
            if (DGAdCacheDataBase.getInstance().has(mAdType, tagId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 缓存平台id数组
     * @return
     */
    @Override
    public String[] getPlatforms() {
        return mPlatforms;
    }

    /**
     * 回调
     * @return
     */
    public DGAdBidCacheGroup.Listener getListener() {
        return mListener;
    }

    public void setDiscardTimeout(boolean discardTimeout) {
        mDiscardTimeout = discardTimeout;
    }

    /**
     * Invalidates the shared-cache entries for this ad type under each platform's tag id.
     */
    private void drainCache() {
        for (String platform : mPlatforms) {
            String tagId = mPlacementData.getSdkId(platform);
            DGAdCacheDataBase.getInstance().invalidate(mAdType, tagId);
        }
    }

    // 开启定时器
    private void startSchedule() {
        // Only one schedule timer exists at a time. Because this call does nothing while one
        // exists, a new interval needs stopSchedule first.
        if (mScheduleTimer == null) {
            DGAdLog.INSTANCE.d(TAG, "DGAdBidCacheGroup startSchedule with interval:" + mInterval + " " + mAdType);
            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onSchedule(timer);
                }
            }, mInterval, false);
            mScheduleTimer.scheduleNow();
        }
    }

    // 取消定时器调度
    private void stopSchedule() {
        if (mScheduleTimer != null) {
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }

    // 定时器启动
    private void onSchedule(DGAdTimer timer) {
        // 重置定时器
        stopSchedule();
        // The timer is rebuilt on every tick, so each tick runs on the latest mInterval.
        startSchedule();

        // 每个列队只有一个广告为最优竞价广告 此广告未展示前不竞价
        if (!mBidRequest) {
            // The timer stays alive while bidding is paused, so bids resume on the first tick
            // after the flag is set again.
            return;
        }

        // 循环竞价
        String networkId = mPlatforms[mIndex++];
        String tagId = mPlacementData.getSdkId(networkId);
        if (mIndex >= mPlatforms.length) {
            mIndex = 0;
        }

        // 已有请求
        if (mBidRequestMgr.hasRequest(tagId)) {
            DGAdLog.INSTANCE.d(TAG, mAdType + " bidding 跳过 " + networkId + " (有bidding正在请求).");
            return;
        }

        // Also skips tags whose ad is in use or that already have a pending load request.
        if (!DGAdAdapter.isIdInUse(tagId) && !isOnRequest(networkId)) {
            bid(networkId);
        } else {
            DGAdLog.INSTANCE.d(TAG, mAdType + " bidding 跳过 " + networkId + " (正在加载广告/展示中).");
        }
    }

    // 设置bidding重新调度
    private void setInterval(long interval) {
        // Only restarts on a change, so repeated equal values keep the running timer. With the
        // default 6000 ms break, two failures give 12000 ms, and the next successful bid sets it
        // back to the base interval.
        if (mInterval != interval) {
            mInterval = interval;
            if (!mPaused) {
                stopSchedule();
                startSchedule();
                DGAdLog.INSTANCE.d(TAG, mAdType + " bidding 重启定时器:" + (mInterval / 1000));
            } else {
                DGAdLog.INSTANCE.d(TAG, mAdType + " bidding 暂停无需重启定时器");
            }
        }
    }

    // bidding 请求
    private void bid(String networkId) {
        Map<String, Object> info = mPlacementData.getPlatformInfo(networkId);
        DGAdBidAdapter bidAdapter = new DGAdBidAdapter(networkId, info, mAdType);
        // Platforms whose network unit is in a frozen period get no bid on this tick.
        if (DGAdAdapter.getSdkFrozenMs(bidAdapter.getNetworkUnitId()) > 0) {
            DGAdLog.INSTANCE.d(TAG, mAdType + " bidding cd中跳过 " + networkId);
            return;
        }
        DGAdLog.INSTANCE.d(TAG, mAdType + " bidding 添加竞价请求到队列 " + networkId);
        DGAdBidRequest request = DGAdBidRequest.build(bidAdapter, this, DGAdConstant.TIME_OUT, DGAdConstant.DISCARD_TIME_OUT);
        // The tag id becomes the request id; hasRequest checks in both managers look requests up
        // by it.
        request.setRequestId(mPlacementData.getSdkId(networkId));
        mBidRequestMgr.addRequest(request);
    }

    // bidding 缓存
    public void onCacheRemove(DGAdAdapter dgAdAdapter) {
        // Only the removal of a Facebook adapter restarts bidding; removals for other platforms
        // leave it paused.
        if (!mBidRequest && dgAdAdapter.getPlatform() == DGAdPlatform.Facebook) {
            mBidRequest = true;
            DGAdLog.INSTANCE.d(TAG, mAdType + " bidding 缓存移除更新 " + dgAdAdapter.getPlatformId());
        }
    }

    // 忽略cd
    private boolean cachePlatform(DGAdBidAdapter dgAdBidAdapter) {
        // When shouldCache passes, it reports the bid win and copies the bid, the grade derived
        // from its price and its payload (under BID_PAYLOAD) into the listener's adapter for this
        // platform. It then queues a load request keyed by tag id. It returns true only when that
        // request was queued.
        boolean ad = false;
        String networkId = dgAdBidAdapter.getPlatformId();
        if (shouldCache(networkId)) {
            dgAdBidAdapter.notifyWin();
            DGAdLog.INSTANCE.d(TAG, mAdType + " bidding 添加到请求队列中:" + networkId);
            DGAdAdapter requestAdapter = mListener.adapterForPlatform(networkId);
            if (requestAdapter != null) {
                requestAdapter.setIsSubs(false);
                requestAdapter.setBid(dgAdBidAdapter.getBid());
                requestAdapter.setGrade(mPlacementData.getGrade(dgAdBidAdapter.getBid().getPrice()));
                requestAdapter.getInfo().put(DGAdConstant.BID_PAYLOAD, dgAdBidAdapter.getBid().getPayload());

                DGAdRequest request = DGAdRequest.build(requestAdapter, this, DGAdConstant.TIME_OUT, DGAdConstant.DISCARD_TIME_OUT);
                request.setRequestId(mPlacementData.getSdkId(networkId));
                mRequestMgr.addRequest(request);
                ad = true;
            } else {
                DGAdLog.INSTANCE.e(TAG, "adapterForPlatform " + networkId + " is null!");
            }
        } else {
            DGAdLog.INSTANCE.d(TAG, "DGAdBidCacheGroup skip cache:" + networkId);
        }

        return ad;
    }

    // 竞价获取成功
    @Override
    public void onBidRequestLoaded(DGAdBidRequest request) {
        // 重置失败次数
        mBidFailures = 0;
        mIsBidding = true;
        DGAdLog.INSTANCE.d(TAG, "AdTag fb竞价返回成功!");

        DGAdBidOption option = mPlacementData.getOption().getBidOption();
        // A successful bid restores the base interval and is forwarded to the listener before its
        // price is judged.
        setInterval(option.getInterval());

        if (mListener != null) {
            mListener.onBidRequestLoaded(request);
        }

        DGAdBidAdapter dgAdAdapter = request.getAdapter();
        DGAdGrade grade = mPlacementData.getGrade(dgAdAdapter.getBid().getPrice());
        // A price that maps to no grade loses at once.
        if (grade == null) {
            dgAdAdapter.notifyLoss();
            return;
        }

        DGAdCacheDataBase cacheDataBase = DGAdCacheDataBase.getInstance();

        // 缓存队列中不存在当前平台
        if (!cacheDataBase.hasPlatforms(mAdType, dgAdAdapter.getPlatform().getValue())) {
            if (DGAdGrade.High == grade) {
                ArrayList<DGAdAdapter> list = cacheDataBase.get(mAdType);
                DGAdCacheDataBase.sort(list);
                // A High bid wins when the cache has fewer than two entries for this type, or when
                // its price is at least that of the entry at index 1 after DGAdCacheDataBase.sort.
                if (list.size() < 2 || dgAdAdapter.getBid().getPrice() >= list.get(1).getPrice()) {
                    cachePlatform(dgAdAdapter);
                } else {
                    dgAdAdapter.notifyLoss();
                }
            } else if (cacheDataBase.countHigher(mAdType, dgAdAdapter.getBid().getPrice()) > 0) {
                dgAdAdapter.notifyLoss();
            } else if (DGAdGrade.Low == grade && new Random().nextInt(100) < option.getLosePR()) {
                // 按概率丢弃低等级竞价
                DGAdLog.INSTANCE.e(TAG, "facebook丢弃!!");
                dgAdAdapter.notifyLoss();
            } else {
                cachePlatform(dgAdAdapter);
            }
            return;
        }
        // This platform is already cached, so its cached adapter of any grade is fetched for
        // comparison.
        DGAdAdapter cachedAdapter = cacheDataBase.get(
                mAdType, dgAdAdapter.getPlatform(),
                DGAdGrade.Companion.getAllValue()
        );
        if (cachedAdapter == null) {
            // 记录事件
           DGAdLog.INSTANCE.e(TAG, "逻辑分支校验失败: 取不到缓存!");
            return;
        }

        // bidding等级值小于缓存等级值
        if (grade.getValue() < cachedAdapter.getGrade().getValue()) {
            // 停止bidding请求
            mBidRequest = false;
            cachePlatform(dgAdAdapter);
            return;
        }

        // 判断同等级条件
        if (cachedAdapter.getGrade() == grade) {
            // 最高等级
            if (DGAdGrade.High == grade) {
                ArrayList<DGAdAdapter> adapters = cacheDataBase.getGrades(mAdType, DGAdGrade.High.getValue());
                DGAdCacheDataBase.sort(adapters);
                if (!adapters.isEmpty()) {
                    // The bid is compared with the last High entry after sorting.
                    DGAdAdapter bidAdapter = adapters.get(adapters.size() - 1);
                    if (dgAdAdapter.getBid().getPrice() >= bidAdapter.getPrice()) {
                        // 停止bidding请求
                        mBidRequest = false;
                        cachePlatform(dgAdAdapter);
                    } else {
                        dgAdAdapter.notifyLoss();
                    }
                } else {
                    // 记录事件
                    DGAdLog.INSTANCE.e(TAG, "逻辑分支校验失败: 取不到高级缓存!");

                }
            } else {
                // A same-grade Middle or Low bid must beat the cached price by a margin. For
                // example, with a cached price of 2.0 and the Middle margin 0.10, pct is 1.1 and
                // the bid needs at least 2.2.
                float pct;
                if (DGAdGrade.Middle == grade) {
                    pct = 1 + option.getUpMiddlePercent();
                } else {
                    pct = 1 + option.getUpLowPercent();
                }
                // 判断提升价格
                if (dgAdAdapter.getBid().getPrice() >= cachedAdapter.getPrice() * pct) {
                    // 停止bidding请求
                    mBidRequest = false;
                    cachePlatform(dgAdAdapter);
                } else {
                    dgAdAdapter.notifyLoss();
                }
            }
        } else {
            // A bid whose grade value is above the cached adapter's grade value loses.
            dgAdAdapter.notifyLoss();
        }
    }

    // 竞价获取失败
    @Override
    public void onBidRequestFailed(DGAdBidRequest request, String method) {
        ++mBidFailures;
        // 广告请求 竞标
        mIsBidding = true;
        DGAdLog.INSTANCE.d(TAG, "AdTag fb竞价返回失败!");

        DGAdBidOption option = mPlacementData.getOption().getBidOption();
        // The back-off grows linearly with consecutive failures: with the default break of 6000 ms
        // the interval becomes 6000, 12000, then 18000 ms. A successful bid resets the count.
        setInterval(option.getBreakInterval() * mBidFailures);

        if (mListener != null) {
            mListener.onBidRequestFailed(request, method);
        }
        request.invalidate();
    }

    @Override
    public void onBidRequestTimeout(DGAdBidRequest request) {
        // A timeout always counts as a failure and lengthens the interval, even when the request
        // is kept.
        ++mBidFailures;
        DGAdBidOption option = mPlacementData.getOption().getBidOption();
        setInterval(option.getBreakInterval() * mBidFailures);

        if (mDiscardTimeout) {
            if (mListener != null) {
                mListener.onBidRequestFailed(request, "onRequestTimeout");
            }
            request.invalidate();
        }
    }

    @Override
    public void onBidRequestDiscard(DGAdBidRequest request) {
        // A discard always counts, is reported as failed and ends the request.
        ++mBidFailures;
        DGAdBidOption option = mPlacementData.getOption().getBidOption();
        setInterval(option.getBreakInterval() * mBidFailures);

        if (mListener != null) {
            mListener.onBidRequestFailed(request, "onRequestDead");
        }
        request.invalidate();
    }

    // 缓存获取成功
    @Override
    public void onRequestLoaded(DGAdRequest request) {
        // An adapter invalidated while it was loading is not cached; only its request is
        // invalidated.
        if (!request.getAdapter().isInvalidated()) {
            DGAdCacheDataBase.getInstance().pushCache(request.getAdapter());
        } else {
            request.invalidate();
        }

        DGAdBidOption option = mPlacementData.getOption().getBidOption();
        // A filled cache slows the loop. With the defaults, the interval becomes 10000 + 30000 =
        // 40000 ms.
        setInterval(option.getInterval() + option.getFilledInterval());

        if (mListener != null) {
            mListener.onRequestLoaded(request);
        }
    }

    // 缓存获取失败
    @Override
    public void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode errorCode) {
        if (mListener != null) {
            mListener.onRequestFailedToLoad(request, errorCode);
        }
        request.invalidate();
    }

    // 确定缓存请求
    @Override
    public DGAdRequest.Code onRequestWillSent(DGAdRequest request) {
        //ADX判定 - 同一ADTag全屏广告只展示一个
        if (mAdType.isFullScreenAd() && DGAdAdapter.isInUse(request.getAdapter())) {
            //广告使用中
            return DGAdRequest.Code.Skip;
        }

        if (DGAdAdapter.getSdkFrozenMs(request.getAdapter().getNetworkUnitId()) > 0) {
            return DGAdRequest.Code.Skip;
        }

        if (mListener != null) {
            if (!mListener.shouldCacheAdpater(request.getAdapter())) {
                return DGAdRequest.Code.Discard;
            }
        }
        return DGAdRequest.Code.Send;
    }

    // 缓存请求 1次超时
    @Override
    public void onRequestTimeout(DGAdRequest request) {
        DGAdLog.INSTANCE.e(TAG, mAdType + " 请求" + request.getAdapter().getPlatformId() + " 1次超时!");
        // Without mDiscardTimeout, the first timeout is only logged and the request waits for the
        // discard callback.
        if (mDiscardTimeout) {
            DGAdLog.INSTANCE.e(TAG, mAdType + " 请求" + request.getAdapter().getPlatformId() + " 1次超时后被移除");
            if (mListener != null) {
                mListener.onRequestFailedToLoad(request, DGAdErrorCode.NETWORK_TIMEOUT);
            }

            request.invalidate();
        }
    }

    // 缓存移除 2次超时
    @Override
    public void onRequestDiscard(DGAdRequest request) {
        // The second timeout always ends the request and is reported as NETWORK_TIMEOUT.
        DGAdLog.INSTANCE.e(TAG, mAdType + " 请求" + request.getAdapter().getPlatformId() + " 2次超时后被移除");
        if (mListener != null) {
            mListener.onRequestFailedToLoad(request, DGAdErrorCode.NETWORK_TIMEOUT);
        }
        request.invalidate();
    }
}
