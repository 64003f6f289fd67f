/*
 * Captures Java crashes through a default uncaught-exception handler and reports a native crash
 * record persisted by an earlier run. Both paths start from ExceptionMonitor's snapshot map, add
 * exception fields and dispatch dg_app_exception. After reporting a Java crash, the handler passes
 * the throwable to the handler installed before it, or kills the process when there was none. The
 * pending native record and its persisted UI trail are cleared only when an upload-success
 * callback carrying native_crash_report_key arrives. An unconfirmed native crash is therefore
 * reported again on the next init.
 */
package com.melteno.baselink.monitor;

import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

class CrashMonitor {
    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkMonitor] ";

    private static final String EXCEPTION_TYPE_CRASH = "crash";
    private static final String EXCEPTION_TYPE_NATIVE_CRASH = "native_crash";

    /**
     * The handler that was installed before this one; crashes are forwarded to it after reporting.
     */
    private static Thread.UncaughtExceptionHandler sDefaultHandler;

    /**
     * The handler is installed first, then any native crash left from a previous run is
     * dispatched.
     */
    synchronized static void init() {
        initCrashHandler();
        syncPendingNativeCrashRecord();
    }

    private static void initCrashHandler() {
        sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                logE("UncaughtException triggered on thread: " + thread.getName(), throwable);
                handleCrashAndReport(thread, throwable);
            } catch (Throwable t) {
                if (sDefaultHandler != null) {
                    sDefaultHandler.uncaughtException(thread, throwable);
                } else {
                    // With no earlier handler, the process is killed, and System.exit(10) follows
                    // as a further exit path.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
                return;
            }

            if (sDefaultHandler != null) {
                sDefaultHandler.uncaughtException(thread, throwable);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
    }

    private static void handleCrashAndReport(Thread thread, Throwable throwable) {
        // The flag is read at crash time, so configureCollection can turn off Java crash reports
        // even though the handler stays installed.
        if (!ExceptionMonitor.isCrashCollectionEnabled()) {
            logI("crash 采集已关闭，忽略 Java crash 上报");
            return;
        }

        Map<String, Object> properties = ExceptionMonitor.collectSnapshotProperties();
        // Log.getStackTraceString includes the cause chain; the result is capped by
        // truncateStackTrace.
        String stacktrace = ExceptionMonitor.truncateStackTrace(Log.getStackTraceString(throwable));

        properties.put("exception_type", EXCEPTION_TYPE_CRASH);
        properties.put("exception_name", throwable.getClass().getName());
        properties.put("exception_reason", formatReason(throwable));
        properties.put("exception_stacktrace", stacktrace);
        ExceptionMonitor.putStackBrief(properties, stacktrace);
        properties.put("thread_name", thread.getName());

        logI("准备上报异常事件，type=" + EXCEPTION_TYPE_CRASH + ", thread=" + thread.getName());
        ExceptionMonitor.dispatchEvent("dg_app_exception", properties);
        logI("异常事件已提交到 BaseLinkAnalytics，type=" + EXCEPTION_TYPE_CRASH);
    }

    static void syncPendingNativeCrashRecord() {
        if (!ExceptionMonitor.isCrashCollectionEnabled()) {
            return;
        }

        JSONObject nativeCrashRecord = NativeCrashMonitor.readPendingCrashRecord();
        if (nativeCrashRecord == null) {
            return;
        }

        Map<String, Object> properties = ExceptionMonitor.collectSnapshotProperties();
        // The trail persisted at crash time replaces any current-session ui_trail from the
        // snapshot, but only when it is non-empty.
        String nativeTrailSnapshot = UITrailHelp.getPersistedCrashTrailSnapshot();
        if (!TextUtils.isEmpty(nativeTrailSnapshot)) {
            properties.put("ui_trail", nativeTrailSnapshot);
        }

        // Missing fields fall back to "UNKNOWN" for the signal name and to 0 for the numbers.
        String signalName = nativeCrashRecord.optString("signal_name", "UNKNOWN");
        int signalNumber = nativeCrashRecord.optInt("signal_number", 0);
        int signalCode = nativeCrashRecord.optInt("signal_code", 0);
        long faultAddress = nativeCrashRecord.optLong("fault_address", 0L);
        long timestampMs = nativeCrashRecord.optLong("timestamp_ms", 0L);
        int processId = nativeCrashRecord.optInt("process_id", 0);
        int threadId = nativeCrashRecord.optInt("thread_id", 0);

        // There are no frames for native crashes, so the stack field holds the fault address and
        // IDs, for example "fault_address=0, process_id=123, thread_id=456".
        String stacktrace = ExceptionMonitor.truncateStackTrace("fault_address=" + faultAddress
                + ", process_id=" + processId
                + ", thread_id=" + threadId);

        properties.put("exception_type", EXCEPTION_TYPE_NATIVE_CRASH);
        properties.put("exception_name", signalName);
        // For example, name X, number 6 and code 0 give "native signal X(6), code=0".
        properties.put("exception_reason", "native signal " + signalName + "(" + signalNumber + "), code=" + signalCode);
        properties.put("exception_stacktrace", stacktrace);
        ExceptionMonitor.putStackBrief(properties, stacktrace);
        properties.put("thread_name", "native_tid_" + threadId);

        properties.put("native_signal_number", signalNumber);
        properties.put("native_signal_code", signalCode);
        properties.put("native_fault_address", faultAddress);
        properties.put("native_crash_timestamp", timestampMs);
        properties.put("native_process_id", processId);
        properties.put("native_thread_id", threadId);
        // Only native crash events carry this key. Java crash events lack it and are ignored by
        // the success handler.
        properties.put("native_crash_report_key", buildNativeCrashReportKey(nativeCrashRecord));

        logI("发现待上报 native crash，signal=" + signalName + ", tid=" + threadId);
        // Being accepted only means track did not throw; the record stays on disk until the
        // success callback clears it.
        boolean accepted = ExceptionMonitor.dispatchEvent("dg_app_exception", properties);
        if (accepted) {
            logI("native crash 已请求 BaseLinkAnalytics.track，等待上传成功回调");
        }
    }

    static void handleNativeCrashUploadSuccess(JSONObject payload) {
        // The payload is non-null here because handleUploadedEvent returns early on null.
        String reportKey = payload.optString("native_crash_report_key", "");
        if (TextUtils.isEmpty(reportKey)) {
            return;
        }
        // The key is only checked for presence and is not compared with the current pending record
        // before clearing.
        NativeCrashMonitor.clearPendingCrashRecord();
        UITrailHelp.clearPersistedCrashTrail();
        logI("native crash 上传成功，已清理本地记录，key=" + reportKey);
    }

    private static String buildNativeCrashReportKey(JSONObject payload) {
        if (payload == null) {
            return "";
        }
        // For example, timestamp 5000, signal 6 and thread 42 give "5000|6|42".
        return payload.optLong("timestamp_ms", 0L)
                + "|"
                + payload.optInt("signal_number", 0)
                + "|"
                + payload.optInt("thread_id", 0);
    }

    private static String formatReason(Throwable throwable) {
        String message = throwable.getMessage();
        return message != null ? message : "Unknown Crash reason";
    }

    private static void logI(String message) {
        Log.i(TAG, PREFIX + message);
    }

    private static void logE(String message, Throwable throwable) {
        Log.e(TAG, PREFIX + message, throwable);
    }
}
