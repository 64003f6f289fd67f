/*
 * Reports stored ANR records through ExceptionMonitor and remembers which ones were uploaded.
 * syncPendingAnrRecords reads records from the AnrManager, drops watchdog records that lie within
 * 30 s of an exit_info record, builds a dedupe key per record, and dispatches each record whose
 * key is not yet known. A key is persisted only when ExceptionMonitor routes a dg_anr_event
 * upload-success callback to handleAnrUploadSuccess. A record that was dispatched but never
 * confirmed is therefore sent again on the next sync. The persisted list keeps the newest 100
 * keys, joined by newlines.
 */
package com.melteno.baselink.monitor;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.anr.AnrManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

class AnrSyncMonitor {
    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkMonitor] ";

    private static final String EXCEPTION_TYPE_ANR = "anr";

    private static final String PREFS_NAME = "baselink_monitor_anr";
    private static final String KEY_REPORTED_ANR_KEYS = "reported_anr_keys";
    /**
     * Older keys beyond this count are dropped on save, so an old record still held by AnrManager
     * could be reported again.
     */
    private static final int MAX_REPORTED_ANR_KEYS = 100;

    /**
     * A watchdog record is suppressed when any exit_info record lies within this many milliseconds
     * of it.
     */
    private static final long EXIT_INFO_PRIORITY_WINDOW_MS = 30_000L;

    /**
     * 拉取并上报 ANR 存储文件（watchdog + exit_info）。
     */
    static void syncPendingAnrRecords() {
        if (!ExceptionMonitor.isAnrCollectionEnabled()) {
            return;
        }
        Application app = ExceptionMonitor.getApp();
        if (app == null) {
            return;
        }

        AnrManager anrManager = MeltenoGameShow.getAnrManager();
        if (anrManager == null) {
            return;
        }

        List<AnrManager.StoredAnrRecord> records = anrManager.getStoredAnrRecords();
        if (records == null || records.isEmpty()) {
            return;
        }

        // The in-memory set also collects keys dispatched during this pass, so records that share
        // a key within one list are dispatched once.
        List<String> reportedKeys = loadReportedAnrKeys(app);
        Set<String> reportedKeySet = new HashSet<>(reportedKeys);

        for (AnrManager.StoredAnrRecord record : records) {
            if (shouldSkipForExitInfoPriority(record, records)) {
                continue;
            }

            String reportKey = buildReportedAnrKey(record);
            if (TextUtils.isEmpty(reportKey) || reportedKeySet.contains(reportKey)) {
                continue;
            }

            try {
                // The key is reserved before dispatch and released if handling throws, so a later
                // record with the same key in this list can still be tried.
                reportedKeySet.add(reportKey);
                handleStoredAnrRecord(record);
            } catch (Throwable t) {
                reportedKeySet.remove(reportKey);
                logE("同步 ANR 存储记录失败", t);
            }
        }
    }

    static void handleAnrUploadSuccess(JSONObject payload) {
        // The key comes from the anr_report_key property set in handleStoredAnrRecord; payloads
        // without it are ignored.
        String reportKey = payload != null ? payload.optString("anr_report_key", "") : "";
        if (TextUtils.isEmpty(reportKey)) {
            return;
        }
        Application app = ExceptionMonitor.getApp();
        if (app == null) {
            return;
        }
        List<String> reportedKeys = loadReportedAnrKeys(app);
        // A repeated success callback for the same key does not add a duplicate entry.
        if (reportedKeys.contains(reportKey)) {
            return;
        }
        reportedKeys.add(reportKey);
        saveReportedAnrKeys(reportedKeys, app);
    }

    private static void handleStoredAnrRecord(AnrManager.StoredAnrRecord record) {
        if (record == null) {
            return;
        }
        Map<String, Object> properties = ExceptionMonitor.collectSnapshotProperties();
        // The trace is truncated before it is used for both the full stacktrace and stack_brief.
        String stacktrace = ExceptionMonitor.truncateStackTrace(record.stackTrace);

        properties.put("exception_type", EXCEPTION_TYPE_ANR);
        // exit_info records and all other sources get different exception names.
        properties.put("exception_name", "exit_info".equals(record.source) ? "Application Exit ANR" : "Application Not Responding");
        properties.put("exception_reason", record.reason);
        properties.put("exception_stacktrace", stacktrace);
        ExceptionMonitor.putStackBrief(properties, stacktrace);
        properties.put("thread_name", record.threadName);

        properties.put("anr_source", record.source);
        properties.put("anr_timestamp", record.timestamp);
        properties.put("anr_duration_ms", record.duration);
        properties.put("process_name", record.processName);
        properties.put("pid", record.pid);
        properties.put("package_name", record.packageName);
        properties.put("app_version", record.appVersion);
        properties.put("api_level", record.apiLevel);
        properties.put("device_brand", record.deviceBrand);
        properties.put("device_model", record.deviceModel);
        properties.put("is_perceivable", record.isPerceivable);
        // The same key is recomputed here so that the upload-success callback can mark this record
        // as reported.
        properties.put("anr_report_key", buildReportedAnrKey(record));

        ExceptionMonitor.dispatchEvent("dg_anr_event", properties);
    }

    private static List<String> loadReportedAnrKeys(Application app) {
        List<String> keys = new ArrayList<>();
        if (app == null) {
            return keys;
        }

        // The keys live as one newline-joined string in private shared preferences.
        String raw = app.getSharedPreferences(PREFS_NAME, Application.MODE_PRIVATE).getString(KEY_REPORTED_ANR_KEYS, "");
        if (TextUtils.isEmpty(raw)) {
            return keys;
        }

        // Empty segments, such as those from a blank string, are skipped.
        String[] split = raw.split("\n");
        for (String value : split) {
            if (!TextUtils.isEmpty(value)) {
                keys.add(value);
            }
        }
        return keys;
    }

    private static void saveReportedAnrKeys(List<String> keys, Application app) {
        if (app == null) {
            return;
        }

        // Only the newest entries are kept: with 105 keys, fromIndex is 5, so indices 5 to 104 are
        // saved.
        int fromIndex = Math.max(0, keys.size() - MAX_REPORTED_ANR_KEYS);
        StringBuilder sb = new StringBuilder();
        for (int i = fromIndex; i < keys.size(); i++) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(keys.get(i));
        }

        // apply() updates the in-memory preferences at once and writes them to disk
        // asynchronously.
        app.getSharedPreferences(PREFS_NAME, Application.MODE_PRIVATE)
                .edit()
                .putString(KEY_REPORTED_ANR_KEYS, sb.toString())
                .apply();
    }

    /**
     * The key format depends on the record. exit_info uses source|timestamp|processName|pid. Other
     * sources use source|eventId when eventId is set, and otherwise source|timestamp|duration. For
     * example, a watchdog record with no eventId, timestamp 1000 and duration 5000 gives
     * "watchdog|1000|5000".
     */
    private static String buildReportedAnrKey(AnrManager.StoredAnrRecord record) {
        if (record == null) {
            return "";
        }

        if ("exit_info".equals(record.source)) {
            return record.source + '|' + record.timestamp + '|' + record.processName + '|' + record.pid;
        }

        if (!TextUtils.isEmpty(record.eventId)) {
            return record.source + '|' + record.eventId;
        }
        return record.source + '|' + record.timestamp + '|' + record.duration;
    }

    private static boolean shouldSkipForExitInfoPriority(AnrManager.StoredAnrRecord record,
                                                 List<AnrManager.StoredAnrRecord> allRecords) {
        if (record == null || allRecords == null) {
            return false;
        }

        // Only watchdog records can be suppressed; every other source is always considered for
        // reporting.
        if (!"watchdog".equals(record.source)) {
            return false;
        }

        for (AnrManager.StoredAnrRecord candidate : allRecords) {
            if (candidate == null) {
                continue;
            }
            if (!"exit_info".equals(candidate.source)) {
                continue;
            }
            // Worked case: a watchdog record at 100000 and an exit_info record at 125000 give a
            // delta of 25000, which is within 30000, so the watchdog record is skipped. An
            // exit_info record at 140000 gives 40000, so it is kept. Any exit_info record in the
            // list counts, including one already reported.
            long delta = Math.abs(candidate.timestamp - record.timestamp);
            if (delta <= EXIT_INFO_PRIORITY_WINDOW_MS) {
                return true;
            }
        }
        return false;
    }

    private static void logE(String message, Throwable throwable) {
        Log.e(TAG, PREFIX + message, throwable);
    }
}
