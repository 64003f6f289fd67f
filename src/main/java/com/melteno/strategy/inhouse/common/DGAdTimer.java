/*
 * A cancellable one-shot or repeating countdown that can be paused, resumed and retimed.
 * scheduleNow gives a TimerTask to one static Timer shared by every instance. On firing,
 * onTimerEvent posts the callback through DGAdHandler.postInMain; afterwards a one-shot timer
 * invalidates itself and a repeating one resets and reschedules. mPeriodMills holds the time left
 * and mStartNanos marks when the current countdown began. Once invalidate clears the runnable,
 * scheduling, pausing and resuming are refused.
 */
package com.melteno.strategy.inhouse.common;

import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * 定时器
 */
public class DGAdTimer {

    private static final String TAG = "DGAdTimer";

    public interface TimerRunnable {
        public void run(DGAdTimer timer);
    }

    /**
     * java.util.Timer runs all its tasks on a single background thread, so every DGAdTimer shares
     * it.
     */
    private static final Timer sTimer = new Timer();

    private TimerRunnable mTimerRunnable;
    private long         mInitPeriodMills;
    private boolean        mRepeats;
    private Object         mUserInfo;
    private long mStartNanos   = 0;
    private long mPeriodMills;
    private boolean      mPaused      = false;
    private TimerTask mTimerTask = null;

    public DGAdTimer(TimerRunnable timerRunnable, long periodMills) {
        this(timerRunnable, periodMills, false, null);
    }

    public DGAdTimer(TimerRunnable timerRunnable, long periodMills, Object userInfo) {
        this(timerRunnable, periodMills, false, userInfo);
    }

    public DGAdTimer(TimerRunnable timerRunnable, long periodMills, boolean repeats) {
        this(timerRunnable, periodMills, repeats, null);
    }

    public DGAdTimer(TimerRunnable timerRunnable, long periodMills, boolean repeats, Object userInfo) {
        mTimerRunnable = timerRunnable;
        mInitPeriodMills = periodMills;
        mRepeats = repeats;
        mUserInfo = userInfo;
        mPeriodMills = periodMills;
    }

    public boolean isValid() {
        return mTimerRunnable != null;
    }

    public boolean isScheduled() {
        return mTimerTask != null;
    }

    public boolean isPaused() {
        return mPaused;
    }

    /**
     * The count runs from the last scheduleNow and is 0 before any scheduling. unSchedule leaves
     * mStartNanos untouched, so after a pause the count keeps growing from that old start.
     */
    public long getPastMills() {
        if (mStartNanos > 0) {
            long nanos = System.nanoTime() - mStartNanos;
            return TimeUnit.MILLISECONDS.convert(nanos, TimeUnit.NANOSECONDS);
        } else {
            return 0;
        }
    }

    public void updateSchedule(long newInitPeriodMills) {
        if (newInitPeriodMills != mInitPeriodMills) {
            // Shifts the remaining time by the change in the base period, clamped at zero.
            // Example: base 1000, scheduled 300 ms ago, new base 1500. The remaining 1000 becomes
            // 1500, the running task is cancelled, the 300 ms already past are subtracted to give
            // 1200, and a fresh countdown starts.
            mPeriodMills = Math.max(0, mPeriodMills + (newInitPeriodMills - mInitPeriodMills));
            mInitPeriodMills = newInitPeriodMills;
            if (isScheduled()) {
                unSchedule();
                mPeriodMills = Math.max(0, mPeriodMills - getPastMills());
                scheduleNow();
            }
        }
    }

    public void scheduleNow() {
        if (isValid() && !isScheduled()) {
            // Under 10 ms no task is created: the event fires at once and mTimerTask stays null,
            // so isScheduled stays false.
            if (mPeriodMills < 10) {
                onTimerEvent();
                return;
            }
            mStartNanos = System.nanoTime();
            mTimerTask = new TimerTask() {

                @Override
                public void run() {
                    onTimerEvent();
                }
            };
            sTimer.schedule(mTimerTask, mPeriodMills, mPeriodMills);
        }
    }

    public void invalidate() {
        if (isValid()) {
            unSchedule();
            mTimerRunnable = null;
            mUserInfo = null;
        }
    }

    public boolean pause() {
        if (!isValid()) {
            DGAdLog.INSTANCE.e(TAG, "Cannot pause invalidated timer!");
            return false;
        } else if (!isScheduled()) {
            DGAdLog.INSTANCE.e(TAG, "Try to pause a timer that was never scheduled!");
            return false;
        } else if (isPaused()) {
            DGAdLog.INSTANCE.d(TAG, "Timer was already paused.");
            return true;
        }
        // Example: a 1000 ms period with 400 ms past leaves 600 in mPeriodMills, which resume then
        // schedules as a new countdown.
        long pastTime = getPastMills();
        if (pastTime > mPeriodMills) {
            DGAdLog.INSTANCE.e(TAG, "Found a bug when tring to pause a timer!");
            return false;
        }
        unSchedule();
        mPaused = true;
        mPeriodMills -= pastTime;
        return true;
    }

    public boolean resume() {
        if (!isValid()) {
            DGAdLog.INSTANCE.e(TAG, "Cannot resume invalidated timer!");
            return false;
        } else if (!isPaused()) {
            DGAdLog.INSTANCE.e(TAG, "Try to resume a timer that was never paused.");
            return true;
        }

        mPaused = false;
        scheduleNow();
        return true;
    }

    protected void unSchedule() {
        if (isScheduled()) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    private void onTimerEvent() {
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                // A repeating timer restarts from the full base period, dropping any remainder
                // left by a pause.
                if (mRepeats) {
                    mStartNanos = System.nanoTime();
                    mPeriodMills = mInitPeriodMills;
                }
                if (mTimerRunnable != null) {
                    mTimerRunnable.run(DGAdTimer.this);
                }

                // One-shot timers invalidate only after the callback, so the callback can still
                // read getUserInfo.
                if (!mRepeats) {
                    invalidate();
                } else {
                    unSchedule();
                    scheduleNow();
                }
            }
        }, 0L);
    }

    public Object getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(Object info) {
        mUserInfo = info;
    }
}
