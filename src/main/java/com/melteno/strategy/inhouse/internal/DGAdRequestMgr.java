/*
 * Schedules ad load requests: callers queue requests in a waiting list, and a repeating timer
 * ticks at the schedule interval, moving at most one request per tick into the in-flight list and
 * only while nothing else is in flight. Each sent request may get a timeout timer or a discard
 * timer, stored by request in two maps; adapter callbacks, timer expiry and cancellation remove it
 * from the lists and maps and either hand it to its listener or invalidate it. Control runs from
 * launch, through an optional launch delay, to startSchedule, which takes a slot in the shared
 * timer group and may wait for it, and then to _startSchedule, which creates the repeating timer.
 * pause and resume stop and restart ticking and freeze or thaw the request timers, while destroy
 * and cancelAll clear everything. getInstance and getBannerInstance each lazily create a separate
 * manager with its own queues.
 */
package com.melteno.strategy.inhouse.internal;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.common.DGAdAssert;
import com.melteno.strategy.inhouse.common.DGAdTimer;
import com.melteno.strategy.inhouse.common.DGAdTimerGroup;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DGAdRequestMgr {
    private static final String TAG = "DGAdRequestMgr";

    /**
     * These are static, so both instances share them; they hold the times of the last send and the
     * last tick and are read only to log elapsed times when debugging is enabled.
     */
    private static long dReq = 0;
    private static long dSchedual = 0;

    private static DGAdRequestMgr mInstance = null;
    private static DGAdRequestMgr mBannerInstance = null;

    public synchronized static DGAdRequestMgr getInstance() {
        if (null == mInstance) {
            mInstance = new DGAdRequestMgr();
        }

        return mInstance;
    }

    public synchronized static DGAdRequestMgr getBannerInstance() {
        if (null == mBannerInstance) {
            mBannerInstance = new DGAdRequestMgr();
        }

        return mBannerInstance;
    }

    /**
     * mRunning is set by launch and cleared by destroy, and _startSchedule and resume do nothing
     * while it is false; mLaunched becomes true on the first timer start, and resume uses it to
     * choose startSchedule over launch.
     */
    private boolean mRunning = false;
    private boolean mLaunched = false;
    /**
     * A value of -1 means no DGAdTimerGroup slot is held; startSchedule returns early otherwise,
     * so repeated starts don't take a second slot.
     */
    private int mTimerIndex = -1;
    private long mLaunchDelay = 0;
    /**
     * It is read only when the repeating timer is created.
     */
    private long mScheduleInterval = 1500L;
    private DGAdTimer mScheduleTimer = null;
    private Runnable mLaunchRunnable = null;
    private Runnable mScheduleRunnable = null;

    /**
     * Clearing mRunning means a later resume does nothing until launch is called again.
     */
    public void destroy() {
        mRunning = false;
        if (null != mLaunchRunnable) {
            DGAdHandler.INSTANCE.cancelRunnable(mLaunchRunnable);
            mLaunchRunnable = null;
        }
        cancelAll();
    }

    public int getRequests() {
        return mRequestings.size();
    }

    public int getPendings() {
        return mWaitings.size();
    }

    public List<String> getPlacements() {
        // Returns the field itself, so changes made by the caller change the manager's list.
        return mPlacements;
    }

    public long getLaunchDelay() {
        return mLaunchDelay;
    }

    public void setLaunchDelay(long ms) {
        mLaunchDelay = ms;
    }

    public long getScheduleInterval() {
        return mScheduleInterval;
    }

    /**
     * A running timer keeps its old period until the schedule is stopped and restarted, because
     * only _startSchedule passes this value to a new timer.
     */
    public void setScheduleInterval(long interval) {
        // 小于150ms的间隔被忽略
        if (interval < 150) {
            return;
        }

        if (mScheduleInterval != interval) {
            mScheduleInterval = interval;
        }
    }

    /**
     * A duplicate id is not added again; instead it trips DGAdAssert.checkState with the id in the
     * message.
     */
    public void addPlacemnt(String id) {
        if (!mPlacements.contains(id)) {
            mPlacements.add(id);
        } else {
            DGAdAssert.checkState(false, "addPlacemnt:" + id);
        }
    }

    public void removePlacemnt(String id) {
        mPlacements.remove(id);
    }

    /**
     * It only enqueues; the request is sent on a later tick, in queue order.
     */
    public void addRequest(DGAdRequest req) {
        mWaitings.add(req);
    }

    /**
     * Only waiting requests are matched, unlike cancelAllRequestByLisener; matches are collected
     * first and cancelled afterwards, because cancelRequest removes from mWaitings and changing a
     * list while a for-each walks it throws ConcurrentModificationException.
     */
    public void removePending(DGAdRequest.Listener listener) {
        ArrayList<DGAdRequest> reqs = new ArrayList<>();
        for (DGAdRequest r : mWaitings) {
            if (r.getListener() == listener) {
                reqs.add(r);
            }
        }

        for (DGAdRequest r : reqs) {
            cancelRequest(r);
        }
    }

    /**
     * Cancels waiting requests for platform p whose adapter price is strictly below price; with
     * price 2.0, queued prices 1.5 and 2.0 leave only the 2.0 request queued, and in-flight
     * requests are not touched.
     */
    public void removePending(DGAdPlatform p, double price) {
        ArrayList<DGAdRequest> reqs = new ArrayList<>();
        for (DGAdRequest req : mWaitings) {
            DGAdAdapter adapter = req.getAdapter();
            if (adapter.getPlatform() == p && adapter.getPrice() < price) {
                reqs.add(req);
                DGAdLog.INSTANCE.d(TAG, "DGAdTag " + adapter.getAdType() + " " + adapter.getPlatformId() + " 价格 " + adapter.getPrice() + " < " + price + ", 从等待队列中移除");
            }
        }

        for (DGAdRequest req : reqs) {
            cancelRequest(req);
        }
    }

    // 取消广告请求及其定时器
    public void cancelRequest(DGAdRequest req) {
        // The in-flight list is searched first, and the return right after the removal stops the
        // for-each before it moves on over the changed list; a request found in neither list is
        // not invalidated.
        for (DGAdRequest item : mRequestings) {
            if (item == req) {
                clearRequestTimer(item);
                mRequestings.remove(item);
                item.invalidate();
                return;
            }
        }

        for (DGAdRequest item : mWaitings) {
            if (item == req) {
                clearRequestTimer(item);
                mWaitings.remove(item);
                item.invalidate();
                break;
            }
        }
    }

    // 取消该监听器的所有广告请求
    public void cancelAllRequestByLisener(DGAdRequest.Listener listener) {
        ArrayList<DGAdRequest> reqs = new ArrayList<>();
        for (DGAdRequest item : mRequestings) {
            if (item.getListener() == listener) {
                reqs.add(item);
            }
        }

        for (DGAdRequest item : mWaitings) {
            if (item.getListener() == listener) {
                reqs.add(item);
            }
        }

        for (DGAdRequest req : reqs) {
            cancelRequest(req);
        }
    }

    // 取消所有广告请求及定时器
    public void cancelAll() {
        // All timers and requests are invalidated before any map or list is cleared, so nothing
        // changes while it is being walked. stopSchedule also gives up the timer group slot, and
        // mRunning and mLaunched are left as they are, so resume can restart ticking.
        stopSchedule();

        Collection<DGAdTimer> dts = mTimers.values();
        for (DGAdTimer d : dts) {
            d.invalidate();
        }

        Collection<DGAdTimer> ds = mDiscardTimers.values();
        for (DGAdTimer d : ds) {
            d.invalidate();
        }

        // 无效化请求
        for (DGAdRequest r : mRequestings) {
            r.invalidate();
        }

        for (DGAdRequest r : mWaitings) {
            r.invalidate();
        }

        mTimers.clear();
        mDiscardTimers.clear();
        mRequestings.clear();
        mWaitings.clear();
    }

    /**
     * Matches with equals on the given id, so requestId must not be null, and requests without an
     * id never match.
     */
    public boolean hasRequest(String requestId) {
        for (DGAdRequest req : mRequestings) {
            if (requestId.equals(req.getRequestId())) {
                return true;
            }
        }

        for (DGAdRequest req : mWaitings) {
            if (requestId.equals(req.getRequestId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only in-flight requests count; onSchedule uses this to avoid sending two requests of the
     * same type and platform at once.
     */
    public boolean hasRequestAd(DGAdType adType, DGAdPlatform platform) {
        for (DGAdRequest req : mRequestings) {
            if (req.getAdapter().getAdType() == adType
                    && req.getAdapter().getPlatform() == platform) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adapters are compared by identity; on a miss an error is logged and null is returned, which
     * the callbacks treat as an adapter with no request.
     */
    public DGAdRequest queryRequestByAdapter(DGAdAdapter adapter) {
        // 查询请求中的
        for (DGAdRequest req : mRequestings) {
            if (req.getAdapter() == adapter) {
                return req;
            }
        }

        // 查询等待中的
        for (DGAdRequest req : mWaitings) {
            if (req.getAdapter() == adapter) {
                return req;
            }
        }
        DGAdLog.INSTANCE.e(TAG, "queryRequestByAdapter:" + adapter.getPlatformId());
        return null;
    }

    /**
     * On a match the timers are cleared, the request leaves mRequestings, and it goes to its
     * listener; without a listener it is invalidated. An adapter with no request is invalidated
     * directly.
     */
    public void onAdRequestLoaded(DGAdAdapter adapter) {
        DGAdLog.INSTANCE.d(TAG, "onAdRequestLoaded:" + adapter.getPlatformId());
        DGAdRequest req = queryRequestByAdapter(adapter);
        if (null != req) {
            clearRequestTimer(req);
            mRequestings.remove(req);

            if (null != req.getListener()) {
                req.getListener().onRequestLoaded(req);
            } else {
                req.invalidate();
            }
        } else {
            adapter.invalidate();
        }
    }

    /**
     * Follows the same path as onAdRequestLoaded but passes the error to onRequestFailedToLoad.
     */
    public void onAdRequestFailed(DGAdAdapter adapter, DGAdErrorCode error) {
        DGAdLog.INSTANCE.d(TAG, "onAdRequestFailed:" + adapter.getPlatformId() + " " + adapter.getAdType() + " error:" + error);
        DGAdRequest req = queryRequestByAdapter(adapter);
        if (null != req) {
            clearRequestTimer(req);
            mRequestings.remove(req);

            if (null != req.getListener()) {
                req.getListener().onRequestFailedToLoad(req, error);
            } else {
                req.invalidate();
            }
        } else if (adapter != null) {
            adapter.invalidate();
        }
    }

    /**
     * mRunning is set before either path so that _startSchedule's check passes. With a positive
     * delay the start is posted to the main thread, and a second launch while that post is pending
     * does not post again.
     */
    public void launch() {
        DGAdLog.INSTANCE.d(TAG, "launch " + mLaunchDelay);
        mRunning = true;

        if (mLaunchDelay > 0) {
            if (null == mLaunchRunnable) {
                mLaunchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startSchedule();
                    }
                };

                DGAdHandler.INSTANCE.postInMain(mLaunchRunnable, mLaunchDelay);
            }
        } else {
            startSchedule();
        }
    }

    /**
     * Cancels a pending launch and the schedule, then pauses each valid timeout and discard timer
     * so their expiry waits until resume; mRunning stays true so resume can restart.
     */
    public void pause() {
        if (!mRunning) {
            return;
        }

        if (null != mLaunchRunnable) {
            DGAdHandler.INSTANCE.cancelRunnable(mLaunchRunnable);
            mLaunchRunnable = null;
        }

        stopSchedule();

        Collection<DGAdTimer> ts = mTimers.values();
        for (DGAdTimer t : ts) {
            if (t.isValid()) {
                t.pause();
            }
        }

        Collection<DGAdTimer> dts = mDiscardTimers.values();
        for (DGAdTimer t : dts) {
            if (t.isValid()) {
                t.pause();
            }
        }
    }

    /**
     * Until the first timer start has happened, resume goes through launch again, including its
     * delay; after that it restarts the schedule directly.
     */
    public void resume() {
        if (!mRunning) {
            return;
        }

        if (mLaunched) {
            startSchedule();
        } else {
            launch();
        }

        Collection<DGAdTimer> ts = mTimers.values();
        for (DGAdTimer t : ts) {
            if (t.isValid()) {
                t.resume();
            }
        }

        Collection<DGAdTimer> dts = mDiscardTimers.values();
        for (DGAdTimer t : dts) {
            if (t.isValid()) {
                t.resume();
            }
        }
    }

    /**
     * mLaunchRunnable is cleared because the posted launch has run or was never needed. A positive
     * delay returned for this slot postpones _startSchedule by that amount, and zero or less
     * starts it at once.
     */
    private void startSchedule() {
        mLaunchRunnable = null;

        if (-1 != mTimerIndex) {
            return;
        }

        mTimerIndex = DGAdTimerGroup.getInstance().addIndex();
        long delay = DGAdTimerGroup.getInstance().delayMsFromNowByIndex(mTimerIndex);
        DGAdLog.INSTANCE.d(TAG, "delayMsFromNowByIndex:" + mTimerIndex + " => " + delay);
        if (delay > 0) {
            if (null == mScheduleRunnable) {
                mScheduleRunnable = new Runnable() {
                    @Override
                    public void run() {
                        _startSchedule();
                    }
                };

                DGAdHandler.INSTANCE.postInMain(mScheduleRunnable, delay);
            }
        } else {
            _startSchedule();
        }
    }

    private void _startSchedule() {
        // Stops here if destroy cleared mRunning while the delayed start was pending.
        if (!mRunning) {
            return;
        }

        if (null == mScheduleTimer) {
            DGAdLog.INSTANCE.d(TAG, "startSchedule: " + mScheduleInterval);
            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer t) {
                    onSchedule(t);
                }
            }, mScheduleInterval, true);
            mScheduleTimer.scheduleNow();

            // 快速启动第一次
            if (!mLaunched) {
                mLaunched = true;
                onSchedule(mScheduleTimer);
            }
        } else {
            DGAdLog.INSTANCE.d(TAG, "schedule has already started!");
        }
    }

    /**
     * Runs on each tick. With limit 1, nothing is sent while any request is in flight. Otherwise
     * it walks the queue in order, and the first eligible request that the listener answers Send
     * for is removed and sent, which ends the tick; Discard removes and invalidates it and the
     * walk goes on, while Skip leaves it queued. A request without a listener counts as Send.
     */
    private void onSchedule(DGAdTimer t) {
        if (DataTransferStation.getSettings().isDebuggerEnabled()) {
            long now = System.currentTimeMillis();
            DGAdLog.INSTANCE.d(TAG, "DGAdRequestMgr onSchedual:" + (now - dSchedual));
            dSchedual = now;
        }

        // 总请求数量的限制值
        int limit = 1;
        DGAdLog.INSTANCE.d(TAG, "总请求数量限制数:1");
        if (mRequestings.size() < limit) {
            if (DataTransferStation.getSettings().isDebuggerEnabled())  {
                String pids = "[";
                for (DGAdRequest req : mWaitings) {
                    pids += req.getAdapter().getPlatformId() + ",";
                }
                pids += "]";
                DGAdLog.INSTANCE.d(TAG, "AdTag 等待的请求: " + pids);
            }

            int count = mWaitings.size();
            for (int i = 0; i < count; ++ i) {
                DGAdRequest req = mWaitings.get(i);
                // admob和facebook允许同时请求；其他平台同一广告类型同一平台不能同时请求
                if (req.getAdapter().getPlatform() == DGAdPlatform.Admob
                    || req.getAdapter().getPlatform() == DGAdPlatform.Facebook
                    || !hasRequestAd(req.getAdapter().getAdType(), req.getAdapter().getPlatform())) {
                    DGAdRequest.Code code = DGAdRequest.Code.Send;
                    if (null != req.getListener()) {
                        code = req.getListener().onRequestWillSent(req);
                    }
                    if (DGAdRequest.Code.Skip != code) {
                        // Moving i and count back keeps the loop on the element that slid into
                        // this index; removing index 2 of 5 leaves i at 2 and count at 4 on the
                        // next pass.
                        mWaitings.remove(i);
                        -- i;
                        -- count;

                        if (DGAdRequest.Code.Discard != code) {
                            sendAdRequest(req);
                            return;
                        } else {
                            DGAdLog.INSTANCE.d(TAG, "discard req:" + req.getAdapter().getPlatformId() + " " + req.getAdapter().getAdType());
                            req.invalidate();
                        }
                    } else {
                        DGAdLog.INSTANCE.d(TAG, "2 skip req:" + req.getAdapter().getPlatformId() + " adtype=" + req.getAdapter().getAdType());
                    }
                } else {
                    DGAdLog.INSTANCE.d(TAG, "1 skip req:" + req.getAdapter().getPlatformId() + " adtype=" + req.getAdapter().getAdType());
                }

            }
        } else {
            DGAdLog.INSTANCE.d(TAG, "DGAdRequestMgr reqs:paused as " + mRequestings.size() + " >= " + limit);
        }
    }

    /**
     * Cancels a pending delayed start, returns the slot to DGAdTimerGroup and resets mTimerIndex
     * to -1 so startSchedule can take a new slot, then stops the repeating timer.
     */
    private void stopSchedule() {
        if (null != mScheduleRunnable) {
            DGAdHandler.INSTANCE.cancelRunnable(mScheduleRunnable);
            mScheduleRunnable = null;
        }

        if (-1 != mTimerIndex) {
            DGAdTimerGroup.getInstance().removeIndex(mTimerIndex);
            mTimerIndex = -1;
        }

        _stopSchedule();
    }

    private void _stopSchedule() {
        if (null != mScheduleTimer) {
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }

    /**
     * mWaitings holds queued requests in send order, and mRequestings holds requests that were
     * sent and are not yet resolved.
     */
    private ArrayList<DGAdRequest> mWaitings = new ArrayList<>();
    private ArrayList<DGAdRequest> mRequestings = new ArrayList<>();
    private ArrayList<String> mPlacements = new ArrayList<>();

    /**
     * DGAdRequest does not override equals or hashCode, so these maps match keys by identity.
     */
    private Map<DGAdRequest, DGAdTimer> mTimers = new HashMap<>();
    private Map<DGAdRequest, DGAdTimer> mDiscardTimers = new HashMap<>();

    /**
     * The request joins mRequestings and its timer is armed before loadAd, so a result reported
     * during loadAd still finds it. A positive timeout gets a timeout timer, and the discard
     * timeout is then handled in onTimeout; only a request without a positive timeout gets a
     * discard timer here, and with neither it waits for adapter callbacks alone.
     */
    private void sendAdRequest(DGAdRequest req) {
        if (DataTransferStation.getSettings().isDebuggerEnabled()) {
            long now = System.currentTimeMillis();
            DGAdLog.INSTANCE.d(TAG, "DGAdRequestMgr sendAdRequest:adType=" + req.getAdapter().getAdType() + " " + req.getAdapter().getPlatformId() + " " + (now - dReq));
            dReq = now;
        } else {
            DGAdLog.INSTANCE.d(TAG, "DGAdRequestMgr sendAdRequest:adType=" + req.getAdapter().getAdType() + " " + req.getAdapter().getPlatformId());
        }
        DGAdLog.INSTANCE.d(TAG, "AdTag " + req.getAdapter().getAdType() + " " + req.getAdapter().getPlatformId() + " 发送请求!");
        mRequestings.add(req);

        if (req.getTimeout() > 0) {
            DGAdTimer t = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onTimeout(timer);
                }
            }, req.getTimeout(), false, req);
            mTimers.put(req, t);
            t.scheduleNow();
        } else if (req.getDiscardTimeout() > 0) {
            DGAdTimer t = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onDiscardTimeout(timer);
                }
            }, req.getDiscardTimeout(), false, req);
            mDiscardTimers.put(req, t);
            t.scheduleNow();
        }

        req.loadAd();
    }

    // 请求超时：通知监听器，若还有剩余的抛弃时间则继续等待，否则抛弃该请求
    private void onTimeout(DGAdTimer timer) {
        // The timer carries its request as user info, set when sendAdRequest or onTimeout created
        // it.
        DGAdRequest req = (DGAdRequest) timer.getUserInfo();
        DGAdLog.INSTANCE.d(TAG, req.getAdapter().getAdType() + " onTimeout:" + req.getAdapter().getPlatformId());

        mTimers.remove(req);
        timer.invalidate();

        if (null != req.getListener()) {
            req.getListener().onRequestTimeout(req);
        }

        // A null adapter here means the listener invalidated the request during onRequestTimeout,
        // so it is only dropped from the list.
        if (null == req.getAdapter()) {
            mRequestings.remove(req);
        } else {
            // The remaining wait is the discard timeout minus the timeout, so 10000 and 3000 leave
            // 7000 more; a discard timeout of 3000 or less discards the request at once.
            long left = req.getDiscardTimeout() - req.getTimeout();
            if (left > 0) {
                DGAdTimer t = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        onDiscardTimeout(timer);
                    }
                }, left, false, req);
                mDiscardTimers.put(req, t);
                t.scheduleNow();
            } else {
                mRequestings.remove(req);
                if (null != req.getListener()) {
                    req.getListener().onRequestDiscard(req);
                }
                req.invalidate();
            }
        }
    }

    // 到达抛弃时间：移除请求，通知监听器并无效化该请求
    private void onDiscardTimeout(DGAdTimer timer) {
        // Unlike onTimeout, the listener cannot keep the request: it is always invalidated after
        // onRequestDiscard.
        DGAdRequest req = (DGAdRequest) timer.getUserInfo();
        DGAdLog.INSTANCE.d(TAG, req.getAdapter().getAdType() + " onDiscardTimeout:" + req.getAdapter().getPlatformId());

        mDiscardTimers.remove(req);
        timer.invalidate();
        mRequestings.remove(req);

        if (null != req.getListener()) {
            req.getListener().onRequestDiscard(req);
        }
        req.invalidate();
    }

    /**
     * Invalidates and drops whichever timers the request holds, and does nothing for a request in
     * neither map; every path that resolves or cancels a request calls it first.
     */
    private void clearRequestTimer(DGAdRequest req) {
        if (mTimers.containsKey(req)) {
            DGAdTimer t = mTimers.get(req);
            t.invalidate();
            mTimers.remove(req);
        }

        if (mDiscardTimers.containsKey(req)) {
            DGAdTimer t = mDiscardTimers.get(req);
            t.invalidate();
            mDiscardTimers.remove(req);
        }
    }
}
