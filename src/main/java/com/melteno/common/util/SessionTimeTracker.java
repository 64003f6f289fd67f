/*
 * Accumulates foreground time in milliseconds into two counters persisted in UserPrefs, a session
 * counter and a last-event counter, under keys built from the given prefix. start records a
 * monotonic System.nanoTime mark, and each update adds the time since that mark to both counters
 * and moves the mark forward. resetLastEventTime zeroes only the last-event counter, while clear
 * zeroes both and drops the mark, so nothing more is counted until start runs again.
 */
package com.melteno.common.util;

import com.melteno.common.DGLog;
import com.melteno.common.UserPrefs;

import java.util.concurrent.TimeUnit;

public class SessionTimeTracker {
    private static final String TAG = "SessionTimeTracker";
    private final String sessionTimeKey;
    private final String lastEventTimeKey;
    private final String storagePrefix;
    /**
     * Zero means no mark; update and isTracking both treat 0 as "not started".
     */
    private long lastTimeNanos = 0;

    public SessionTimeTracker(String storagePrefix) {
        this.storagePrefix = storagePrefix;
        sessionTimeKey = storagePrefix + "current_session_time";
        lastEventTimeKey = storagePrefix + "last_event_session_time";
    }

    public void start() {
        lastTimeNanos = System.nanoTime();
        DGLog.d(TAG, StringUtil.format("(%s) start tracking: lastTimeNanos=%d", storagePrefix, lastTimeNanos));
    }

    public void update() {
        // Before start, or after clear, there is no mark to measure from, so nothing is added.
        if (lastTimeNanos == 0) {
            return;
        }
        long nowNanos = System.nanoTime();
        long diffNanos = nowNanos - lastTimeNanos;
        long diffMillis = TimeUnit.MILLISECONDS.convert(diffNanos, TimeUnit.NANOSECONDS);
        // Short intervals return without moving the mark, so they are not lost but roll into a
        // later update. E.g. updates at 400 ms and 900 ms after start both return; one at 1200 ms
        // adds the full 1200 to each counter.
        if (diffMillis < 1000) {
            return;
        }

        setSessionTime(getSessionTime() + diffMillis);
        setLastEventTime(getLastEventTime() + diffMillis);
        // The mark moves only after both counters are written, so each interval is counted exactly
        // once.
        lastTimeNanos = nowNanos;
        DGLog.d(TAG, StringUtil.format("(%s) update: lastTimeNanos=%d", storagePrefix, lastTimeNanos));
    }

    public void resetLastEventTime() {
        setLastEventTime(0L);
    }

    public long getSessionTime() {
        return UserPrefs.getLongForKey(sessionTimeKey, 0L);
    }

    public long getSessionTimeInSeconds() {
        // Integer division truncates: 2999 ms gives 2.
        return getSessionTime() / 1000L;
    }

    public void setSessionTime(long sessionTime) {
        UserPrefs.setLongForKey(sessionTimeKey, sessionTime);
        DGLog.d(TAG, StringUtil.format("(%s) update: setSessionTime=%d", storagePrefix, sessionTime));
    }

    public long getLastEventTime() {
        return UserPrefs.getLongForKey(lastEventTimeKey, 0L);
    }

    public long getLastEventTimeInSeconds() {
        return getLastEventTime() / 1000L;
    }

    public void setLastEventTime(long lastEventTime) {
        UserPrefs.setLongForKey(lastEventTimeKey, lastEventTime);
        DGLog.d(TAG, StringUtil.format("(%s) update: setLastEventTime=%d", storagePrefix, lastEventTime));
    }

    public void clear() {
        DGLog.d(TAG, StringUtil.format("(%s) clear", storagePrefix));
        // Dropping the mark first stops update from adding anything until start is called again.
        lastTimeNanos = 0;
        setSessionTime(0L);
        setLastEventTime(0L);
    }

    public boolean isTracking() {
        return lastTimeNanos != 0;
    }
}
