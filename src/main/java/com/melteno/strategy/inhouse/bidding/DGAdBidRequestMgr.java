/*
 * A singleton scheduler queues bid requests and sends them one per tick, allowing at most one
 * in-flight request for each ad type and platform pair. addRequest puts a request on the waiting
 * list and starts a repeating schedule, whose start is slotted through DGAdTimerGroup. Each tick
 * moves one eligible waiting request to the in-flight list, arms its timeout or discard timer and
 * starts its adapter with this manager as listener. Adapter responses, timeouts and discard timers
 * each remove the request and notify its listener. The schedule stops when nothing is waiting, and
 * pause and resume suspend it along with every valid timer.
 */
package com.melteno.strategy.inhouse.bidding;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.common.DGAdTimer;
import com.melteno.strategy.inhouse.common.DGAdTimerGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DGAdBidRequestMgr implements DGAdBidAdapter.Listener {
    private static final String TAG = "DGAdBidRequestMgr";
    private static DGAdBidRequestMgr mInstance = null;
    public synchronized static DGAdBidRequestMgr getInstance() {
        if (mInstance == null) {
            mInstance = new DGAdBidRequestMgr();
        }
        return mInstance;
    }

    /**
     * Becomes true on the first addRequest, and no code here resets it; until then pause and
     * resume do nothing.
     */
    private boolean mRunning = false;
    /**
     * A value of -1 means no slot is held in DGAdTimerGroup; startSchedule uses it to avoid
     * starting twice.
     */
    private int mTimerIndex = -1;

    private long mScheduleInterval = 500L;
    private DGAdTimer mScheduleTimer = null;
    /**
     * Holds a pending delayed start so stopSchedule can cancel it.
     */
    private Runnable mScheduleRunnable = null;
    /**
     * Requests move from this list to mRequestings in onSchedule.
     */
    private ArrayList<DGAdBidRequest> mWaitings = new ArrayList<>();
    private ArrayList<DGAdBidRequest> mRequestings = new ArrayList<>();
    /**
     * At send time only one of these two maps gets an entry; a discard timer is added later only
     * when a timeout fires first.
     */
    private Map<DGAdBidRequest, DGAdTimer> mTimers = new HashMap<>();
    private Map<DGAdBidRequest, DGAdTimer> mDiscardTimers = new HashMap<>();

    public void destroy() {
        this.cancelAll();
    }

    public void addRequest(DGAdBidRequest request) {
        // There is no duplicate check, so adding the same request twice queues it twice.
        mWaitings.add(request);
        mRunning = true;
        startSchedule();
    }

    /**
     * Returning right after the remove avoids continuing an enhanced for loop over a list that was
     * just changed. No listener callback is fired for a cancelled request.
     */
    public void cancelRequest(DGAdBidRequest request) {
        for (DGAdBidRequest req : mRequestings) {
            if (req == request) {
                clearRequestTimer(request);
                mRequestings.remove(request);
                request.invalidate();
                return;
            }
        }

        for (DGAdBidRequest req : mWaitings) {
            if (req == request) {
                clearRequestTimer(request);
                mWaitings.remove(request);
                request.invalidate();
                return;
            }
        }
    }

    public void cancelAllRequestByLisener(DGAdBidRequest.Listener listener){
        // Matches are collected first because cancelRequest removes entries from the lists being
        // scanned.
        ArrayList<DGAdBidRequest> cancelRequests = new ArrayList<DGAdBidRequest>();
        for (DGAdBidRequest req : mRequestings) {
            if (req.getListener() == listener) {
                cancelRequests.add(req);
            }
        }

        for (DGAdBidRequest req : mWaitings) {
            if (req.getListener() == listener) {
                cancelRequests.add(req);
            }
        }
        for (DGAdBidRequest request : cancelRequests) {
            cancelRequest(request);
        }
    }

    /**
     * All timers are invalidated before the maps are cleared, and no listener is notified;
     * mRunning stays true.
     */
    public void cancelAll() {
        stopSchedule();

        for (DGAdTimer timer : mTimers.values()) {
            timer.invalidate();
        }
        for (DGAdTimer timer : mDiscardTimers.values()) {
            timer.invalidate();
        }

        for (DGAdBidRequest request : mRequestings) {
            request.invalidate();
        }

        for (DGAdBidRequest request : mWaitings) {
            request.invalidate();
        }

        mTimers.clear();
        mDiscardTimers.clear();
        mRequestings.clear();
        mWaitings.clear();
    }

    public boolean hasRequest(String requestId) {
        for (DGAdBidRequest request : mRequestings) {
            // requestId must be non-null; requests whose own id is null never match.
            if (requestId.equals(request.getRequestId())) {
                return true;
            }
        }
        for (DGAdBidRequest request : mWaitings) {
            if (requestId.equals(request.getRequestId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only in-flight requests are checked; this is the per-slot rule onSchedule uses to decide
     * whether a waiting request may go.
     */
    public boolean hasRequestAd(DGAdType adType, DGAdPlatform platform) {
        for (DGAdBidRequest request : mRequestings) {
            if (request.getAdapter().getAdType() == adType && request.getAdapter().getPlatform() == platform) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adapters are matched by identity. A null result means the adapter belongs to no tracked
     * request, for example after it was cancelled.
     */
    public DGAdBidRequest queryRequestByAdapter(DGAdBidAdapter adapter) {
        for (DGAdBidRequest request : mRequestings) {
            if (request.getAdapter() == adapter) {
                return request;
            }
        }
        for (DGAdBidRequest request : mWaitings) {
            if (request.getAdapter() == adapter) {
                return request;
            }
        }
        DGAdLog.INSTANCE.e(TAG, "queryRequestByAdapter:" + adapter.getPlatformId());
        return null;
    }

    public void pause() {
        if (!mRunning) {
            return ;
        }
        // Stopping the schedule also gives back its group slot; resume takes a new one.
        stopSchedule();
        for (DGAdTimer timer : mTimers.values()) {
            if (timer.isValid()) {
                timer.pause();
            }
        }
        for (DGAdTimer timer : mDiscardTimers.values()) {
            if (timer.isValid()) {
                timer.pause();
            }
        }
    }

    public void resume() {
        if (!mRunning) {
            return ;
        }
        // The schedule restarts even if nothing is waiting, and the first tick then stops it
        // again.
        startSchedule();
        for (DGAdTimer timer : mTimers.values()) {
            if (timer.isValid()) {
                timer.resume();
            }
        }
        for (DGAdTimer timer : mDiscardTimers.values()) {
            if (timer.isValid()) {
                timer.resume();
            }
        }
    }

    private void startSchedule() {
        // A held slot means a start is already pending or running.
        if (-1 != mTimerIndex) {
            return;
        }
        mTimerIndex = DGAdTimerGroup.getInstance().addIndex();
        final long delay = DGAdTimerGroup.getInstance().delayMsFromNowByIndex(mTimerIndex);
        DGAdLog.INSTANCE.d(TAG, "startSchedule delayMsFromNowByIndex:" + mTimerIndex + " => " + delay);
        // When the group reports a positive wait for this slot, the start is posted to the main
        // handler after that wait; otherwise it starts at once.
        if (delay > 0 ) {
            // This keeps a second start from being posted; the runnable stays set until
            // stopSchedule clears it.
            if (mScheduleRunnable == null) {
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
        // Guards against creating a second repeating timer, e.g. when the posted start and another
        // start race.
        if (mScheduleTimer == null) {
            DGAdLog.INSTANCE.d(TAG, "startSchedule: " + mScheduleInterval);
            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(final DGAdTimer timer) {
                    onSchedule(timer);
                }
            }, mScheduleInterval, true);

            mScheduleTimer.scheduleNow();
        } else {
            DGAdLog.INSTANCE.d(TAG, "schedule has already started!");
        }
    }

    /**
     * Scans waiting requests in order and sends at most one per tick. Example: waiting
     * [B(banner,X), C(video,Y)] with A(banner,X) in flight: the tick skips B, sends C and stops,
     * and B keeps being skipped until A leaves the in-flight list.
     */
    private void onSchedule(final DGAdTimer timer) {

        for (int i = 0; i < mWaitings.size(); i++) {
            DGAdBidRequest request = mWaitings.get(i);
            // 判断是否是同一个广告数据
            if (!hasRequestAd(request.getAdapter().getAdType(), request.getAdapter().getPlatform())) {
                // 没有请求中 的同样的广告位;
                mWaitings.remove(i);
                sendBidRequest(request);
                break;
            }
            DGAdLog.INSTANCE.d(TAG, "AdTag "+request.getAdapter().getAdType()+" bidding 跳过(已在请求)" + request.getAdapter().getPlatformId());
        }

        // Requests that were skipped keep the schedule running; an empty list stops it until the
        // next addRequest.
        if (mWaitings.isEmpty()) {
            stopSchedule();
        }
    }

    private void stopSchedule() {
        if (mScheduleRunnable != null) {
            DGAdHandler.INSTANCE.cancelRunnable(mScheduleRunnable);
            mScheduleRunnable = null;
        }
        if (mTimerIndex != -1) {
            DGAdTimerGroup.getInstance().removeIndex(mTimerIndex);
            mTimerIndex = -1;
        }
        _stopSchedule();
    }
    private void _stopSchedule() {
        if (mScheduleTimer != null) {
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }

    /**
     * The timeout timer takes priority. With timeout 0 and discard 4000 only a discard timer is
     * armed, for 4000 ms; with both at 0 no timer is armed and the request waits for the adapter
     * alone.
     */
    private void sendBidRequest(final DGAdBidRequest request) {
        DGAdLog.INSTANCE.d(TAG, "AdTag "+request.getAdapter().getAdType()+" bidding 发送竞价请求: %s" + request.getAdapter().getPlatformId());
        mRequestings.add(request);

        if (request.getTimeout() > 0) {
            DGAdTimer timer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(final DGAdTimer t) {
                    onTimeout(t);
                }
            }, request.getTimeout(), false, request);
            mTimers.put(request, timer);
            timer.scheduleNow();
        } else if (request.getDiscardTimeout() > 0) {
            DGAdTimer timer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(final DGAdTimer t) {
                    onDiscardTimeout(t);
                }
            }, request.getDiscardTimeout(), false, request);
            mDiscardTimers.put(request, timer);
            timer.scheduleNow();
        }

        // The listener is set before loadBid so that even an immediate response reaches this
        // manager.
        request.getAdapter().setListener(this);
        request.loadBid();
    }

    @Override
    public void handleBidResponse(DGAdBidAdapter adapter, DGAdBid bid) {
        DGAdLog.INSTANCE.d(TAG, "onBidRequestLoaded:" + adapter.getPlatformId());
        DGAdBidRequest request = queryRequestByAdapter(adapter);
        if (request != null) {
            clearRequestTimer(request);
            mRequestings.remove(request);

            if (request.getListener() != null) {
                request.getListener().onBidRequestLoaded(request);
            }
        } else {  // 在加载ad的过程中被取消的
            // Unknown adapters are released here because no request owns them any more.
            if (adapter != null) {
                adapter.invalidate();
            }
        }
    }

    @Override
    public void handleBidResponseFailure(DGAdBidAdapter adapter, String message) {
        DGAdLog.INSTANCE.d(TAG, "onBidRequestFailed:" + adapter.getPlatformId() + adapter.getAdType() +" error:%s" +  message);
        DGAdBidRequest request = queryRequestByAdapter(adapter);
        if (request != null) {
            clearRequestTimer(request);
            mRequestings.remove(request);

            if (request.getListener() != null) {
                request.getListener().onBidRequestFailed(request, message);
            }
        } else {  // 在加载ad的过程中被取消的
            if (adapter != null) {
                adapter.invalidate();
            }
        }
    }

    /**
     * Removes only the timeout timer, notifies the listener and keeps the request in flight.
     * Example: timeout 3000 and discard 5000 give a 2000 ms discard timer; with 3000 and 3000 the
     * delay is 0, so the request is discarded at once.
     */
    private void onTimeout(final DGAdTimer timer) {
        // 触发超时回调，再按遗弃时间决定继续等待还是遗弃请求
        DGAdBidRequest request = (DGAdBidRequest) timer.getUserInfo();
        DGAdLog.INSTANCE.d(TAG, request.getAdapter().getAdType()+ " onTimeout:" + request.getAdapter().getPlatformId());
        mTimers.remove(request);
        timer.invalidate();

        if (request.getListener() != null) {
            request.getListener().onBidRequestTimeout(request);
        }

        // The adapter is null once the request was invalidated, for example by the listener inside
        // onBidRequestTimeout.
        if (request.getAdapter() == null) {
            // 适配器已被释放，直接从请求中列表移除
            mRequestings.remove(request);
        } else {
            long delay = request.getDiscardTimeout() -  request.getTimeout();
            if(delay > 0) {
                DGAdTimer disTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(final DGAdTimer t) {
                        onDiscardTimeout(t);
                    }
                }, delay, false, request);
                mDiscardTimers.put(request, disTimer);
                disTimer.scheduleNow();
            } else {
                mRequestings.remove(request);

                if (request.getListener() != null) {
                    request.getListener().onBidRequestDiscard(request);
                }
                request.invalidate();
            }
        }
    }
    /**
     * This is the final step for a request that never answered: it leaves the in-flight list, the
     * listener hears of the discard, and the request is invalidated.
     */
    private void onDiscardTimeout(final DGAdTimer timer) {
        // 触发遗弃请求遗弃回调，移除掉请求资源
        DGAdBidRequest request = (DGAdBidRequest) timer.getUserInfo();
        DGAdLog.INSTANCE.d(TAG, request.getAdapter().getAdType() + " onDiscardTimeout:" + request.getAdapter().getPlatformId());
        mDiscardTimers.remove(request);
        timer.invalidate();

        mRequestings.remove(request);

        if (request.getListener() != null) {
            request.getListener().onBidRequestDiscard(request);
        }
        request.invalidate();
    }

    /**
     * Used on every normal exit (response, failure, cancel) so that no stale timer later fires for
     * a finished request.
     */
    private void clearRequestTimer(DGAdBidRequest request) {
        if (mTimers.containsKey(request)) {
            DGAdTimer timer = mTimers.get(request);
            timer.invalidate();
            mTimers.remove(request);
        }
        if (mDiscardTimers.containsKey(request)) {
            DGAdTimer timer = mDiscardTimers.get(request);
            timer.invalidate();
            mDiscardTimers.remove(request);
        }
    }
}
