/*
 * Detects main-thread stalls from a background thread. start creates a single-thread executor
 * running WatchDogRunnable, which each interval posts a no-op tick to the main looper and polls
 * every 50 ms until the tick runs or the timeout passes. A timeout goes to handleAnr, which checks
 * a dedupe window against the last reported time, updates the counters, captures the main thread's
 * stack and passes it to the Callback if one is set. stop clears mRunning and interrupts the
 * executor, which ends both the outer loop and any poll in progress. The counters are shared
 * between the watchdog thread and callers of the getters and resetStatistics.
 */
package com.lanvavo.diguogameshow.anr.watchdog;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ANRWatchDogWrapper {
    /**
     * Gates only debug-level logs; warnings and errors from BaseLinkLogW and BaseLinkLogE are
     * written regardless.
     */
    private final boolean DEBUG;
    
    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkAnrWatchDog] ";
    private static final String DEFAULT_THREAD_NAME = "ANR-WatchDog";
    
    /**
     * Invoked on the watchdog thread, not the main thread; timestamp is wall-clock ms and duration
     * is how many ms the tick waited after posting.
     */
    public interface Callback {
        void onAnrDetected(long timestamp, String stackTrace, long duration);
    }
    
    private final long mTimeoutMs;
    private final long mIntervalMs;
    /**
     * Minimum wall-clock gap between two reported ANRs; detections inside it only increase
     * mDedupeSkippedCount.
     */
    private final long mDedupeWindowMs;
    private Callback mCallback;
    private boolean mRunning;
    private boolean mIgnoreDebugger;
    /**
     * Wall-clock time of the latest detection, updated even when dedupe suppresses the report.
     */
    private long mLastAnrTime;
    private int mAnrCount;
    private int mDedupeSkippedCount;
    /**
     * Wall-clock time of the last reported ANR; 0 means none yet, which lets the first detection
     * skip the dedupe check.
     */
    private long mLastReportTime;
    
    private ExecutorService mExecutor;
    
    private void BaseLinkLog(String msg) {
        if (DEBUG) {
            Log.d(TAG, PREFIX + msg);
        }
    }
    
    private void BaseLinkLogW(String msg) {
        Log.w(TAG, PREFIX + msg);
    }
    
    private void BaseLinkLogE(String msg, Throwable e) {
        Log.e(TAG, PREFIX + msg, e);
    }
    
    /**
     * Defaults are 5000 ms between checks, a 60000 ms dedupe window and debug logging off.
     */
    public ANRWatchDogWrapper(long timeoutMs) {
        this(timeoutMs, 5000, 60000, false);
    }
    
    public ANRWatchDogWrapper(long timeoutMs, long intervalMs) {
        this(timeoutMs, intervalMs, 60000, false);
    }
    
    public ANRWatchDogWrapper(long timeoutMs, long intervalMs, boolean isDebugDebug) {
        this(timeoutMs, intervalMs, 60000, isDebugDebug);
    }
    
    public ANRWatchDogWrapper(long timeoutMs, long intervalMs, long dedupeWindowMs, boolean isDebugDebug) {
        this.DEBUG = isDebugDebug;
        this.mTimeoutMs = timeoutMs;
        this.mIntervalMs = intervalMs;
        this.mDedupeWindowMs = dedupeWindowMs;
        this.mRunning = false;
        // Checks are skipped while a debugger is connected unless setIgnoreDebugger(false) is
        // called, since breakpoints also hold the main thread.
        this.mIgnoreDebugger = true;
    }
    
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }
    
    public void setIgnoreDebugger(boolean ignore) {
        this.mIgnoreDebugger = ignore;
    }
    
    public void start() {
        if (mRunning) {
            BaseLinkLogW("WatchDog already running");
            return;
        }
        
        BaseLinkLog("Starting WatchDog with timeout: " + mTimeoutMs + "ms");
        mRunning = true;
        
        // A fresh executor is built on each start, so start after stop works; the counter only
        // numbers threads from this factory, giving names like ANR-WatchDog-1.
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(0);
            
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, DEFAULT_THREAD_NAME + "-" + count.incrementAndGet());
            }
        });
        
        mExecutor.execute(new WatchDogRunnable());
    }
    
    public void stop() {
        if (!mRunning) {
            return;
        }
        
        BaseLinkLog("Stopping WatchDog");
        mRunning = false;
        
        if (mExecutor != null) {
            // shutdownNow interrupts the worker, which breaks the sleep in run or makes
            // checkForAnr return, and mRunning false stops both loops at their next check.
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }
    
    public boolean isRunning() {
        return mRunning;
    }
    
    public long getLastAnrTime() {
        return mLastAnrTime;
    }
    
    public int getAnrCount() {
        return mAnrCount;
    }
    
    public int getDedupeSkippedCount() {
        return mDedupeSkippedCount;
    }
    
    /**
     * Clearing mLastReportTime also reopens the dedupe window, so the next detection is reported.
     */
    public void resetStatistics() {
        mLastAnrTime = 0;
        mAnrCount = 0;
        mDedupeSkippedCount = 0;
        mLastReportTime = 0;
    }
    
    private class WatchDogRunnable implements Runnable {
        @Override
        public void run() {
            // Runs until stop or interrupt; any other exception from a check is logged and the
            // loop carries on after the interval.
            while (mRunning && !Thread.currentThread().isInterrupted()) {
                try {
                    checkForAnr();
                    // The interval starts when a check ends, so a check that waits out the timeout
                    // pushes the next one further back.
                    Thread.sleep(mIntervalMs);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    BaseLinkLogE("Error in WatchDog loop", e);
                }
            }
        }
        
        // Posts a tick to the main thread and reports an ANR if it isn't run within the timeout.
        private void checkForAnr() {
            if (mIgnoreDebugger && isDebuggerAttached()) {
                BaseLinkLog("Debugger attached, skipping ANR check");
                return;
            }
            
            final long startTime = SystemClock.uptimeMillis();
            // One-element array so the anonymous Runnable can set a flag through a final
            // reference.
            final boolean[] tickExecuted = {false};
            
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    tickExecuted[0] = true;
                }
            });
            
            // Elapsed time is measured from just after the post.
            long targetTime = SystemClock.uptimeMillis();
            
            // Polls every 50 ms, so a report can come up to about one poll after the timeout; with
            // a 5000 ms timeout, the first poll that sees more than 5000 ms elapsed reports.
            while (!tickExecuted[0] && mRunning) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the outer loop's isInterrupted check ends the
                    // watchdog.
                    Thread.currentThread().interrupt();
                    return;
                }
                
                long currentTime = SystemClock.uptimeMillis();
                long elapsed = currentTime - targetTime;
                
                // Only one report per check: after handleAnr the wait ends even though the tick is
                // still pending.
                if (elapsed > mTimeoutMs) {
                    handleAnr(startTime, elapsed);
                    break;
                }
            }
        }
        
        private void handleAnr(long startTime, long elapsed) {
            long currentTimeMs = System.currentTimeMillis();
            mLastAnrTime = currentTimeMs;
            
            // Example: with a 60000 ms window and the last report at 100000, a detection at 130000
            // gives 30000 < 60000 and is skipped, while one at 170000 is reported.
            if (mLastReportTime > 0 && (currentTimeMs - mLastReportTime) < mDedupeWindowMs) {
                mDedupeSkippedCount++;
                BaseLinkLog("ANR detected but within dedupe window (" + mDedupeWindowMs + 
                           "ms), skipping report. Skipped count: " + mDedupeSkippedCount);
                return;
            }
            
            mAnrCount++;
            mLastReportTime = currentTimeMs;
            
            BaseLinkLog("ANR detected! Duration: " + elapsed + "ms");
            
            // Taken after the stall has passed the timeout, so it shows where the main thread is
            // at that moment.
            String stackTrace = captureMainThreadStackTrace();
            
            if (mCallback != null) {
                // Runs on the watchdog thread, so a slow callback delays the next check.
                mCallback.onAnrDetected(currentTimeMs, stackTrace, elapsed);
            }
        }
        
        private String captureMainThreadStackTrace() {
            StringBuilder sb = new StringBuilder();
            sb.append("Main Thread Stack Trace:\n");
            
            try {
                // A snapshot of the main thread's stack; if it throws, the message is appended
                // after the header instead.
                StackTraceElement[] stackTrace = Looper.getMainLooper().getThread().getStackTrace();
                for (StackTraceElement element : stackTrace) {
                    sb.append("    at ").append(element.getClassName())
                      .append(".").append(element.getMethodName())
                      .append("(").append(element.getFileName())
                      .append(":").append(element.getLineNumber())
                      .append(")\n");
                }
            } catch (Exception e) {
                sb.append("Error capturing stack trace: ").append(e.getMessage());
            }
            
            return sb.toString();
        }
        
        private boolean isDebuggerAttached() {
            return Debug.isDebuggerConnected();
        }
    }
}
