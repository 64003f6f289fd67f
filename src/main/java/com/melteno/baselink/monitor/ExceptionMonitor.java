/*
 * Central entry point for exception monitoring. It holds the collection flags, the Application and
 * a host listener, starts the crash and low-memory monitors once, and offers the helpers the
 * monitors use to build and send events. Monitors start from collectSnapshotProperties, add their
 * fields, then call dispatchEvent, which turns the map into JSON, calls BaseLinkAnalytics.track
 * and notifies the listener. Upload-success callbacks come back through handleUploadedEvent and
 * are routed by event name to the ANR or crash monitor so they can clear pending state. Because
 * init runs only once, configureCollection must be called before it to change which monitors
 * start.
 */
package com.melteno.baselink.monitor;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.melteno.baselink.analytics.BaseLinkAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ExceptionMonitor {

    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long DEFAULT_LOW_MEMORY_DEDUPE_WINDOW_MS = 60L * 60L * 1000L;

    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkMonitor] ";
    private static final int STACKTRACE_MAX_LENGTH = 8 * 1024;
    private static final String STACKTRACE_TRUNCATED_SUFFIX = "\n...[truncated by BaseLink]";

    private static Application sApp;
    private static IExceptionListener sListener;
    /**
     * By default crash and ANR collection are on and low-memory collection is off.
     */
    private static boolean sCrashCollectionEnabled = true;
    private static boolean sLowMemoryCollectionEnabled = false;
    private static boolean sAnrCollectionEnabled = true;
    private static long sLowMemoryDedupeWindowMs = DEFAULT_LOW_MEMORY_DEDUPE_WINDOW_MS;
    private static boolean sIsInitialized = false;

    static synchronized void configureCollection(boolean crashEnabled,
                                                 boolean lowMemoryEnabled,
                                                 boolean anrEnabled) {
        sCrashCollectionEnabled = crashEnabled;
        sLowMemoryCollectionEnabled = lowMemoryEnabled;
        sAnrCollectionEnabled = anrEnabled;
    }

    static synchronized void configureLowMemoryDedupeWindowMs(long dedupeWindowMs) {
        // A zero or negative value resets the window to the one-hour default, so 0 or -5 gives
        // 3,600,000.
        sLowMemoryDedupeWindowMs = dedupeWindowMs > 0L ? dedupeWindowMs : DEFAULT_LOW_MEMORY_DEDUPE_WINDOW_MS;
    }

    /**
     * 初始化 BaseLink 异常监控（Crash + LowMemory）。
     */
    public static synchronized void init(Application app, IExceptionListener listener) {
        // Repeat calls and a null app return without changing the stored app or listener; a null
        // listener is accepted.
        if (sIsInitialized || app == null) {
            return;
        }

        sApp = app;
        sListener = listener;
        // The upload listener is registered before CrashMonitor.init dispatches any pending native
        // crash, so that crash's success callback can be routed.
        BaseLinkAnalytics.setOnEventUploadListener(ExceptionMonitor::handleUploadedEvent);

        if (sCrashCollectionEnabled) {
            CrashMonitor.init();
        }

        if (sLowMemoryCollectionEnabled) {
            LowMemoryMonitor.init(app);
        }

        sIsInitialized = true;
        logI("BaseLink ExceptionMonitor initialized.");
    }

    /**
     * 主动同步 ANR 存储记录。
     */
    public static synchronized void syncPendingAnrRecords() {
        if (!sAnrCollectionEnabled) {
            return;
        }
        // ANR sync does nothing until init has succeeded.
        if (!sIsInitialized || sApp == null) {
            return;
        }
        AnrSyncMonitor.syncPendingAnrRecords();
    }

    static Application getApp() {
        return sApp;
    }

    static boolean isCrashCollectionEnabled() {
        return sCrashCollectionEnabled;
    }

    static boolean isLowMemoryCollectionEnabled() {
        return sLowMemoryCollectionEnabled;
    }

    static long getLowMemoryDedupeWindowMs() {
        return sLowMemoryDedupeWindowMs;
    }

    static boolean isAnrCollectionEnabled() {
        return sAnrCollectionEnabled;
    }

    static Map<String, Object> collectSnapshotProperties() {
        // A new mutable map is built on each call so that callers can add their own fields.
        // ui_trail is added only when non-empty, and priority is always URGENT.
        Map<String, Object> properties = new HashMap<>();
        properties.put("app_state", SnapshotCollector.getAppState());
        properties.put("cpu_usage_app", SnapshotCollector.getAppCpuUsage());
        properties.put("cpu_usage_sys", SnapshotCollector.getSysCpuUsage());
        properties.put("memory_usage_mb", SnapshotCollector.getAppMemoryUsageMB(sApp));
        properties.put("available_memory_mb", SnapshotCollector.getAvailableMemoryMB(sApp));
        String uiTrailSnapshot = UITrailHelp.getUITrailSnapshot();
        if (uiTrailSnapshot != null && !uiTrailSnapshot.isEmpty()) {
            properties.put("ui_trail", uiTrailSnapshot);
        }
        properties.put("priority", "URGENT");
        return properties;
    }

    /**
     * ExceptionMonitor 的底层核心上报逻辑。
     * Crash 和 ANR 均调用此方法。
     */
    static boolean dispatchEvent(String eventName, Map<String, Object> properties) {
        // The ui_trail check only affects logging.
        Object uiTrail = properties != null ? properties.get("ui_trail") : null;
        if (uiTrail instanceof String && !TextUtils.isEmpty((String) uiTrail)) {
            logI("异常事件携带 ui_trail，event=" + eventName + ", ui_trail=" + uiTrail);
        } else {
            logI("异常事件未携带 ui_trail，event=" + eventName);
        }
        try {
            BaseLinkAnalytics.track(eventName, toJsonObject(properties));
            // true only means track did not throw; it does not mean the upload has succeeded.
            return true;
        } catch (Throwable t) {
            logE("BaseLinkAnalytics.track failed", t);
            return false;
        } finally {
            // The listener is notified whether track succeeds or throws, and receives the original
            // map rather than the JSON.
            notifyListener(eventName, properties);
        }
    }

    private static void notifyListener(String eventName, Map<String, Object> properties) {
        if (sListener == null) {
            return;
        }
        try {
            sListener.onExceptionCaptured(eventName, properties);
        } catch (Throwable t) {
            // Listener exceptions are logged and swallowed, so they do not change the dispatch
            // result or break the crash path.
            logE("IExceptionListener.onExceptionCaptured threw an exception", t);
        }
    }

    static void putStackBrief(Map<String, Object> properties, String stacktrace) {
        if (properties == null) {
            return;
        }
        String stackBrief = buildStackBrief(stacktrace);
        if (!TextUtils.isEmpty(stackBrief)) {
            properties.put("stack_brief", stackBrief);
        }
    }

    private static void handleUploadedEvent(String eventName, JSONObject payload) {
        if (payload == null) {
            return;
        }
        if ("dg_anr_event".equals(eventName)) {
            AnrSyncMonitor.handleAnrUploadSuccess(payload);
            return;
        }
        if ("dg_app_exception".equals(eventName)) {
            // Every dg_app_exception upload goes to CrashMonitor, which acts only on payloads that
            // carry native_crash_report_key.
            CrashMonitor.handleNativeCrashUploadSuccess(payload);
        }
    }

    static String truncateStackTrace(String stackTrace) {
        if (stackTrace == null) {
            return "";
        }
        // Traces longer than 8192 chars are cut: a 10000-char trace keeps its first 8192 chars,
        // followed by the suffix.
        if (stackTrace.length() > STACKTRACE_MAX_LENGTH) {
            return stackTrace.substring(0, STACKTRACE_MAX_LENGTH) + STACKTRACE_TRUNCATED_SUFFIX;
        }
        return stackTrace;
    }

    private static JSONObject toJsonObject(Map<String, Object> properties) {
        JSONObject jsonObject = new JSONObject();
        if (properties == null || properties.isEmpty()) {
            return jsonObject;
        }

        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            try {
                // An entry whose put throws is skipped and the others are kept; with org.json, a
                // null value leaves the key out.
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (Throwable ignored) {
            }
        }
        return jsonObject;
    }

    private static String buildStackBrief(String stacktrace) {
        if (TextUtils.isEmpty(stacktrace)) {
            return "";
        }
        // The brief is the first three non-blank trimmed lines joined by " | ". For example, "E:
        // msg\n\tat a.b(C.java:1)\n\n\tat d.e(F.java:2)\n\tat g.h" becomes "E: msg | at
        // a.b(C.java:1) | at d.e(F.java:2)".
        String[] lines = stacktrace.split("\n");
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String line : lines) {
            if (TextUtils.isEmpty(line)) {
                continue;
            }
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(trimmed);
            count++;
            if (count >= 3) {
                break;
            }
        }
        return sb.toString();
    }

    private static void logI(String message) {
        Log.i(TAG, PREFIX + message);
    }

    private static void logE(String message, Throwable throwable) {
        Log.e(TAG, PREFIX + message, throwable);
    }
}
