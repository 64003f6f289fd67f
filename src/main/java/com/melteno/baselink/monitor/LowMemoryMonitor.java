/*
 * Listens for system memory-pressure callbacks on the Application and, while ExceptionMonitor
 * reports low-memory collection as enabled, sends a low_memory exception event built on
 * ExceptionMonitor's snapshot properties. The enable flag is checked on every callback, so
 * toggling it takes effect without registering again. A SharedPreferences timestamp of the last
 * successful send suppresses further events inside the dedupe window that ExceptionMonitor
 * supplies. Because that timestamp is stored on disk, the window holds across process restarts.
 */
package com.melteno.baselink.monitor;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Map;

/**
 * 低内存独立采集器。
 * <p>
 * 负责注册系统低内存回调，并在低内存采集开关开启时，
 * 单独上报 {@code dg_app_exception} 的 low_memory 事件（按时间窗口去重）。
 */
class LowMemoryMonitor {
    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkMonitor] ";
    private static final String EXCEPTION_TYPE_LOW_MEMORY = "low_memory";
    private static final String PREFS_NAME_LOW_MEMORY = "baselink_monitor_low_memory";
    private static final String KEY_REPORTED_LOW_MEMORY_TIME = "reported_low_memory_time";

    static synchronized void init(Application app) {
        initMemoryWarningObserver(app);
    }

    private static void initMemoryWarningObserver(final Application app) {
        app.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                if (!ExceptionMonitor.isLowMemoryCollectionEnabled()) {
                    return;
                }
                // Only TRIM_MEMORY_RUNNING_CRITICAL is reported; every other trim level, including
                // the background levels, is ignored.
                if (ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL == level) {
                    reportLowMemoryEvent(app, "TrimMemoryWarning",
                            "System onTrimMemory level: " + level,
                            "Critical Low Memory warning received: level=" + level);
                }
            }

            @Override
            public void onLowMemory() {
                if (!ExceptionMonitor.isLowMemoryCollectionEnabled()) {
                    return;
                }
                reportLowMemoryEvent(app, "LowMemory", "System onLowMemory invoked",
                        "Low Memory warning received (onLowMemory)");
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }
        });
    }

    private static void reportLowMemoryEvent(Application app,
                                             String exceptionName,
                                             String exceptionReason,
                                             String logMessage) {
        // The window is checked before logging, so a suppressed event leaves no log line either.
        if (isInLowMemoryDedupWindow(app)) {
            return;
        }
        logW(logMessage);
        Map<String, Object> props = ExceptionMonitor.collectSnapshotProperties();
        props.put("exception_type", EXCEPTION_TYPE_LOW_MEMORY);
        props.put("exception_name", exceptionName);
        props.put("exception_reason", exceptionReason);
        // The timestamp is saved only when dispatch reports success, so a failed send does not
        // open the window and the next qualifying callback tries again.
        if (ExceptionMonitor.dispatchEvent("dg_app_exception", props)) {
            saveLowMemoryReportTime(app);
        }
    }

    private static boolean isInLowMemoryDedupWindow(Application app) {
        if (app == null) {
            return false;
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME_LOW_MEMORY, Context.MODE_PRIVATE);
        long lastReportedAt = prefs.getLong(KEY_REPORTED_LOW_MEMORY_TIME, 0L);
        // With no stored time the default 0 makes the difference the full epoch milliseconds, so
        // the first event passes unless the window exceeds that; e.g. with a 3_600_000 ms window,
        // a send at T suppresses callbacks until T+3_600_000.
        return System.currentTimeMillis() - lastReportedAt < ExceptionMonitor.getLowMemoryDedupeWindowMs();
    }

    private static void saveLowMemoryReportTime(Application app) {
        if (app == null) {
            return;
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME_LOW_MEMORY, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate later check already sees the new time.
        prefs.edit().putLong(KEY_REPORTED_LOW_MEMORY_TIME, System.currentTimeMillis()).apply();
    }

    private static void logW(String message) {
        Log.w(TAG, PREFIX + message);
    }
}
