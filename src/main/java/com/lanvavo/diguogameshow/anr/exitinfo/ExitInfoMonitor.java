/*
 * Collects the app's own ANR, Java crash and native crash exits from the Android exit-history API,
 * reports each one once through a callback, and keeps the latest batch in SharedPreferences. start
 * queues collectExitInfo on a single background thread. That method reads a timestamp anchor,
 * queries the system, filters by anchor and by reason, merges the survivors into storage through
 * storeRecords, advances the anchor and posts the new list to the main thread. The anchor and the
 * serialized records share one preference file, so clearAllRecords resets both. stop shuts the
 * executor down for good, so a stopped monitor cannot be started again.
 */
package com.lanvavo.diguogameshow.anr.exitinfo;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Exit information monitor for collecting ANR/Crash data from Android system API
 * Data is returned via callback only for NEW records based on timestamp anchor
 * Stores only the latest 20 records in local storage
 */
public class ExitInfoMonitor {
    /**
     * One preference file holds both the timestamp anchor and the serialized records, which is why
     * clearing it resets detection as well as history.
     */
    private static final String PREFS_NAME = "baselink_exit_monitor";
    private static final String KEY_LAST_TIMESTAMP = "last_exit_timestamp";
    /**
     * Every record key and the count key "exit_count" share this prefix, and storeRecords relies
     * on it to delete old entries while leaving the anchor key alone.
     */
    private static final String PREFIX_STORAGE = "exit_";
    /**
     * Applied after merging and de-duplicating, and trimming cuts from the tail of the merged
     * list.
     */
    private static final int STORAGE_CAPACITY = 20; // Only keep latest 20 records
    /**
     * Passed as the maximum count to the system query, so each run only sees the 20 most recent
     * exits of any reason, target or not.
     */
    private static final int MAX_SYSTEM_EXIT_REASONS = 20;

    // Target exit reasons
    private static final int REASON_ANR = ApplicationExitInfo.REASON_ANR;
    private static final int REASON_CRASH = ApplicationExitInfo.REASON_CRASH;
    private static final int REASON_CRASH_NATIVE = ApplicationExitInfo.REASON_CRASH_NATIVE;

    private final Context mContext;
    private final ActivityManager mActivityManager;
    private final SharedPreferences mPrefs;
    private final ExecutorService mExecutor;
    private final Handler mMainHandler;
    /**
     * Gates only the debug and warning logs; error logs through BaseLinkLogE are written
     * regardless.
     */
    private final boolean DEBUG;

    private Callback mCallback;
    /**
     * Volatile because stop and start may run on different threads; once true, start refuses to
     * queue more work.
     */
    private volatile boolean mStopped;

    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkExitInfo] ";

    private void BaseLinkLog(String message) {
        if (DEBUG) {
            Log.d(TAG, PREFIX + message);
        }
    }

    private void BaseLinkLogW(String message) {
        if (DEBUG) {
            Log.w(TAG, PREFIX + message);
        }
    }

    /**
     * Unlike the two helpers above, this one is not gated by DEBUG.
     */
    private void BaseLinkLogE(String message, Throwable throwable) {
        Log.e(TAG, PREFIX + message, throwable);
    }

    /**
     * Callback interface - returns only NEW exit records (after timestamp check)
     */
    public interface Callback {
        /**
         * Called on the main thread through mMainHandler; the list holds only the records accepted
         * in that run, never the stored history.
         */
        void onExitRecordsCollected(List<ExitRecord> records);
    }

    /**
     * Simplified exit record structure
     */
    public static class ExitRecord {
        public long timestamp;      // 毫秒精度
        public int reason;          // 退出原因
        public int importance;      // 进程重要性 (前台服务等级)
        public String processName;  // 进程名
        public int pid;             // 进程ID

        public ExitRecord(long timestamp, int reason, int importance,
                         String processName, int pid) {
            this.timestamp = timestamp;
            this.reason = reason;
            this.importance = importance;
            this.processName = processName;
            this.pid = pid;
        }

        /**
         * Check if this record represents a perceivable issue
         * Perceivable means: Top App, Foreground Service, or Visible Activity
         */
        public boolean isPerceivable() {
            // Only these three importance levels count; PERCEPTIBLE, SERVICE, CACHED and every
            // other level return false.
            return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                   importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE ||
                   importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        }

        public String getReasonName() {
            switch (reason) {
                // Only the three collected reasons have names here; any other code prints as
                // UNKNOWN_ followed by the number.
                case REASON_ANR: return "ANR";
                case REASON_CRASH: return "CRASH";
                case REASON_CRASH_NATIVE: return "NATIVE_CRASH";
                default: return "UNKNOWN_" + reason;
            }
        }

        /**
         * Check if this is a main process (not child process)
         */
        public boolean isMainProcess() {
            // A name containing a colon, such as "com.app:remote", counts as a secondary process;
            // a null name returns false, and a stored empty name comes back as null after
            // deserializing.
            return processName != null && !processName.contains(":");
        }

        /**
         * Get formatted timestamp to millisecond precision
         */
        public String getFormattedTimestamp() {
            // A new formatter per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe; the output uses the device's default time zone, and Locale.US keeps the
            // digits ASCII.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);
            return sdf.format(new Date(timestamp));
        }

        @Override
        public String toString() {
            return "ExitRecord{" +
                    "timestamp=" + timestamp + " (" + getFormattedTimestamp() + ")" +
                    ", reason=" + getReasonName() +
                    ", importance=" + importance +
                    ", process='" + processName + "'" +
                    ", pid=" + pid +
                    ", perceivable=" + isPerceivable() +
                    '}';
        }
    }

    public ExitInfoMonitor(Context context) {
        this(context, false); // Debug logging off by default
    }

    public ExitInfoMonitor(Context context, boolean debug) {
        // Only the application context is kept, so a long-lived monitor does not hold on to an
        // Activity; the service and preferences are fetched from the passed context.
        mContext = context.getApplicationContext();
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A single worker thread runs collections one at a time, so repeated start calls never
        // read and write the anchor concurrently.
        mExecutor = Executors.newSingleThreadExecutor();
        // Used only to deliver callback results on the main thread.
        mMainHandler = new Handler(Looper.getMainLooper());
        DEBUG = debug;
    }

    /**
     * Set callback for record collection
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Start the monitor and begin collection immediately
     */
    public void start() {
        BaseLinkLog("start: Beginning collection cycle");
        // A shut-down executor cannot be reused, so after stop a new monitor instance is needed.
        if (mStopped || mExecutor.isShutdown()) {
            BaseLinkLogW("start: Executor was shut down, cannot restart");
            return;
        }
        // Collection is asynchronous; start returns before anything is read from the system.
        mExecutor.execute(this::collectExitInfo);
    }

    /**
     * Stop the monitor and release resources
     */
    public void stop() {
        BaseLinkLog("stop: Shutting down executor");
        mStopped = true;
        // shutdownNow interrupts a running collection and drops queued ones, but a callback
        // already posted to the main handler is still delivered.
        mExecutor.shutdownNow();
    }

    /**
     * Get stored exit records
     */
    public List<ExitRecord> getStoredRecords() {
        // Reads and parses preferences on the calling thread; records come back in stored order,
        // with the most recently added batch first.
        return loadRecordsFromStorage();
    }

    /**
     * Clear all stored records and reset anchor
     */
    public void clearAllRecords() {
        // Also removes the anchor, so the next collection takes the first-run path and reports
        // nothing.
        mPrefs.edit().clear().apply();
        BaseLinkLog("clearAllRecords: All records cleared");
    }

    /**
     * Core collection logic with strict timestamp filtering
     */
    private void collectExitInfo() {
        // getHistoricalProcessExitReasons exists only from API 30, so on older devices the run
        // ends without touching preferences.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            BaseLinkLogW("collectExitInfo: API 30+ required");
            return;
        }

        try {
            // Step 1: Read anchor timestamp
            long anchorTimestamp = mPrefs.getLong(KEY_LAST_TIMESTAMP, 0);
            // Starts at the anchor, so if no record is accepted the value stays unchanged.
            long latestTimestampInBatch = anchorTimestamp;

            // First run: initialize anchor and return empty
            if (anchorTimestamp == 0) {
                long currentTime = System.currentTimeMillis();
                mPrefs.edit().putLong(KEY_LAST_TIMESTAMP, currentTime).apply();

                BaseLinkLog("==================== EXIT INFO COLLECTION START ====================");
                BaseLinkLog("DEBUG MODE: " + DEBUG);
                BaseLinkLog("collectExitInfo: First run, initialized anchor to " + currentTime);
                BaseLinkLog("Storage is empty (first run)");
                BaseLinkLog("==================== EXIT INFO COLLECTION END (FIRST RUN) ====================");
                return;
            } else {
                BaseLinkLog("collectExitInfo: Last anchor=" + anchorTimestamp +
                        " (" + formatTimestamp(anchorTimestamp) + ")");
            }

            // Step 2: Get exit reasons from system API
            List<ApplicationExitInfo> exitReasons =
                    mActivityManager.getHistoricalProcessExitReasons(
                            mContext.getPackageName(), 0, MAX_SYSTEM_EXIT_REASONS);

            BaseLinkLog("==================== EXIT INFO COLLECTION START ====================");
            BaseLinkLog("DEBUG MODE: " + DEBUG);
            BaseLinkLog("System returned " + exitReasons.size() + " records");

            // An empty history ends the run with the anchor and storage untouched.
            if (exitReasons.isEmpty()) {
                BaseLinkLog("==================== EXIT INFO COLLECTION END (EMPTY) ====================");
                return;
            }

            // Step 3: Filter by timestamp - STRICT FILTERING
            BaseLinkLog("-------------------- STEP 1: TIME FILTER --------------------");
            List<ApplicationExitInfo> timeFiltered = new ArrayList<>();
            int filteredByTime = 0;

            for (ApplicationExitInfo info : exitReasons) {
                long timestamp = info.getTimestamp();
                int reason = info.getReason();
                int importance = info.getImportance();
                String processName = info.getProcessName();
                int pid = info.getPid();

                // ONLY include records with timestamp GREATER than anchor
                if (timestamp > anchorTimestamp) {
                    // The comparison is strictly greater, so the last accepted record of the
                    // previous run, which sits exactly at the anchor, is not reported twice.
                    // Example: with anchor 1000, entries at 900 and 1000 are dropped and an entry
                    // at 1500 is kept.
                    timeFiltered.add(info);
                } else {
                    filteredByTime++;
                    // Log why this record is filtered (timestamp <= anchor)
                    BaseLinkLog("[FILTERED_BY_TIME] timestamp=" + timestamp +
                            " (" + formatTimestamp(timestamp) + ")" +
                            ", reason=" + reason + " (" + getReasonString(reason) + ")" +
                            ", importance=" + importance + " (" + getImportanceString(importance) + ")" +
                            ", process='" + processName + "'" +
                            ", pid=" + pid);
                }
            }

            BaseLinkLog("Time filter result: " + filteredByTime + " filtered, " +
                    timeFiltered.size() + " remaining");

            // Step 4: Filter by reason (ANR/Crash only)
            BaseLinkLog("-------------------- STEP 2: REASON FILTER --------------------");
            List<ApplicationExitInfo> reasonFiltered = new ArrayList<>();
            int filteredByReason = 0;

            for (ApplicationExitInfo info : timeFiltered) {
                long timestamp = info.getTimestamp();
                int reason = info.getReason();
                int importance = info.getImportance();
                String processName = info.getProcessName();
                int pid = info.getPid();

                // Only ANR, Java crash and native crash pass. Exits such as LOW_MEMORY or
                // USER_REQUESTED are logged and dropped.
                if (isTargetReason(reason)) {
                    reasonFiltered.add(info);
                } else {
                    filteredByReason++;
                    // Log why this record is filtered (not ANR/Crash)
                    BaseLinkLog("[FILTERED_BY_REASON] timestamp=" + timestamp +
                            " (" + formatTimestamp(timestamp) + ")" +
                            ", reason=" + reason + " (" + getReasonString(reason) + ")" +
                            ", importance=" + importance + " (" + getImportanceString(importance) + ")" +
                            ", process='" + processName + "'" +
                            ", pid=" + pid);
                }
            }

            BaseLinkLog("Reason filter result: " + filteredByReason + " filtered, " +
                    reasonFiltered.size() + " remaining");

            // Step 5: Convert to ExitRecord and update anchor
            List<ExitRecord> newRecords = new ArrayList<>();
            BaseLinkLog("-------------------- STEP 3: ACCEPTED RECORDS --------------------");

            for (ApplicationExitInfo info : reasonFiltered) {
                long timestamp = info.getTimestamp();
                int reason = info.getReason();
                int importance = info.getImportance();
                String processName = info.getProcessName();
                int pid = info.getPid();

                // Update latest timestamp
                if (timestamp > latestTimestampInBatch) {
                    // The anchor advances only from records that passed both filters. Example:
                    // anchor 1000, an ANR at 1500 and a LOW_MEMORY exit at 1600 give a new anchor
                    // of 1500. The 1600 entry is seen again next run and dropped again by the
                    // reason filter.
                    latestTimestampInBatch = timestamp;
                }

                // Create ExitRecord
                ExitRecord record = new ExitRecord(
                        timestamp,
                        reason,
                        importance,
                        processName,
                        pid
                );

                // Records keep the system's order, and that order carries into storage and the
                // callback.
                newRecords.add(record);

                // Log accepted record
                BaseLinkLog("[ACCEPTED] timestamp=" + timestamp +
                        " (" + formatTimestamp(timestamp) + ")" +
                        ", reason=" + reason + " (" + getReasonString(reason) + ")" +
                        ", importance=" + importance + " (" + getImportanceString(importance) + ")" +
                        ", process='" + processName + "'" +
                        ", pid=" + pid);
            }

            // Step 6: Log summary
            BaseLinkLog("-------------------- FILTERING SUMMARY --------------------");
            BaseLinkLog("Total records from system: " + exitReasons.size());
            BaseLinkLog("Filtered by timestamp (<= anchor): " + filteredByTime);
            BaseLinkLog("Filtered by reason (not ANR/Crash): " + filteredByReason);
            BaseLinkLog("New ANR/Crash records accepted: " + newRecords.size());
            BaseLinkLog("----------------------------------------------------------");

            // Step 7: Handle results - ONLY if new records exist
            if (newRecords.isEmpty()) {
                // No new records - show current storage data
                BaseLinkLog("No new records to add, but showing current storage data:");
                // With nothing accepted, the anchor is not rewritten and nothing is stored or
                // posted.
                printStorageData();
                BaseLinkLog("==================== EXIT INFO COLLECTION END (NO NEW RECORDS) ====================");
                return;
            }

            // Step 8: Store new records ONLY when we have new data
            int beforeStorageCount = loadRecordsFromStorage().size();
            // Records are saved before the anchor moves. If the process dies between the two
            // steps, the next run accepts the same records again, and storeRecords keeps one copy
            // per timestamp. The before and after counts only feed the log line, and each count
            // reloads all stored records.
            storeRecords(newRecords);
            int afterStorageCount = loadRecordsFromStorage().size();

            // Step 9: Update anchor to latest timestamp
            mPrefs.edit().putLong(KEY_LAST_TIMESTAMP, latestTimestampInBatch).apply();

            BaseLinkLog("collectExitInfo: Updated anchor to " + latestTimestampInBatch +
                    " (" + formatTimestamp(latestTimestampInBatch) + ")" +
                    ", storage: " + beforeStorageCount + " -> " + afterStorageCount);

            // Step 10: Notify through callback
            BaseLinkLog("-------------------- CALLBACK NOTIFICATION --------------------");
            BaseLinkLog("Notifying callback with " + newRecords.size() + " new records");

            // The lambda reads mCallback when it runs on the main thread, so a callback set in the
            // meantime is the one invoked. With no callback the batch is dropped, although it is
            // already stored. newRecords is not modified after posting.
            mMainHandler.post(() -> {
                Callback callback = mCallback;
                if (callback != null) {
                    callback.onExitRecordsCollected(newRecords);
                }
            });

            // Step 11: Print current storage data
            printStorageData();

            BaseLinkLog("==================== EXIT INFO COLLECTION END ====================");

        } catch (Exception e) {
            // Any exception from the query, filtering or storage lands here.
            BaseLinkLogE("collectExitInfo: Error during collection, resetting anchor", e);
            // Reset anchor to prevent getting stuck
            long oldAnchor = mPrefs.getLong(KEY_LAST_TIMESTAMP, 0);
            // Removing the key instead of rewriting it sends the next run down the first-run path.
            // The anchor becomes the current time, so exits between the old anchor and that moment
            // are not reported.
            mPrefs.edit().remove(KEY_LAST_TIMESTAMP).apply();
            BaseLinkLogW("collectExitInfo: Reset anchor from " + oldAnchor + " to recover from error");
        }
    }

    /**
     * Print all data currently stored in storage
     */
    private void printStorageData() {
        BaseLinkLog("-------------------- CURRENT STORAGE DATA --------------------");

        // Storage is loaded and parsed whether or not DEBUG is on; only the log calls are gated.
        List<ExitRecord> allRecords = loadRecordsFromStorage();

        if (allRecords.isEmpty()) {
            BaseLinkLog("Storage is empty (0 records)");
        } else {
            BaseLinkLog("Total records in storage: " + allRecords.size() + " (capacity: " + STORAGE_CAPACITY + ")");

            int recordIndex = 0;
            for (ExitRecord record : allRecords) {
                recordIndex++;
                BaseLinkLog("[Storage " + recordIndex + "/" + allRecords.size() + "] " +
                        "timestamp=" + record.timestamp +
                        " (" + formatTimestamp(record.timestamp) + ")" +
                        ", reason=" + record.reason + " (" + record.getReasonName() + ")" +
                        ", importance=" + record.importance + " (" + getImportanceString(record.importance) + ")" +
                        ", process='" + record.processName + "'" +
                        ", pid=" + record.pid +
                        ", perceivable=" + record.isPerceivable() +
                        ", mainProcess=" + record.isMainProcess() + ")");
            }

            // Statistics
            int anrCount = 0;
            int crashCount = 0;
            int nativeCrashCount = 0;
            int perceivableCount = 0;
            int mainProcessCount = 0;

            for (ExitRecord record : allRecords) {
                // Records with any other reason code fall through without being counted in any of
                // the three totals.
                switch (record.reason) {
                    case REASON_ANR: anrCount++; break;
                    case REASON_CRASH: crashCount++; break;
                    case REASON_CRASH_NATIVE: nativeCrashCount++; break;
                }
                if (record.isPerceivable()) perceivableCount++;
                if (record.isMainProcess()) mainProcessCount++;
            }

            BaseLinkLog("Storage statistics:");
            BaseLinkLog("  ANR: " + anrCount + ", Crash: " + crashCount + ", Native Crash: " + nativeCrashCount);
            BaseLinkLog("  Perceivable (foreground): " + perceivableCount + ", Main process: " + mainProcessCount);

            // Show current anchor
            long currentAnchor = mPrefs.getLong(KEY_LAST_TIMESTAMP, 0);
            // The anchor is logged only inside this branch, so an empty store does not show it.
            if (currentAnchor > 0) {
                BaseLinkLog("Current timestamp anchor: " + currentAnchor +
                        " (" + formatTimestamp(currentAnchor) + ")");
            }
        }

        BaseLinkLog("------------------------------------------------------------");
    }

    /**
     * Format timestamp for logging
     */
    private String formatTimestamp(long timestamp) {
        // Uses the same pattern as ExitRecord.getFormattedTimestamp, with a fresh formatter each
        // call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);
        return sdf.format(new Date(timestamp));
    }

    /**
     * Convert reason code to readable string
     */
    private String getReasonString(int reason) {
        // Used only for log text of records at every filter stage; unmatched codes print as
        // UNKNOWN(n).
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
            case REASON_CRASH: return "CRASH";
            case REASON_CRASH_NATIVE: return "NATIVE_CRASH";
            case REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_OTHER: return "OTHER";
            case ApplicationExitInfo.REASON_FREEZER: return "FREEZER";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "PACKAGE_STATE_CHANGE";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "PACKAGE_UPDATED";
            default: return "UNKNOWN(" + reason + ")";
        }
    }

    /**
     * Convert importance code to readable string
     */
    private String getImportanceString(int importance) {
        // Only for log text; isPerceivable does its own comparison against three of these levels.
        switch (importance) {
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND: return "FOREGROUND";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE: return "FOREGROUND_SERVICE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE: return "VISIBLE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE: return "PERCEPTIBLE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE: return "SERVICE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING: return "TOP_SLEEPING";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE: return "CANT_SAVE_STATE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED: return "CACHED";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE: return "GONE";
            default: return "UNKNOWN(" + importance + ")";
        }
    }

    /**
     * This must stay in step with the names in ExitRecord.getReasonName; a reason accepted here
     * but missing there would show as UNKNOWN_ in logs.
     */
    private boolean isTargetReason(int reason) {
        return reason == REASON_ANR ||
               reason == REASON_CRASH ||
               reason == REASON_CRASH_NATIVE;
    }

    /**
     * Optimized storage with capacity limit (keeps only latest 20 records)
     */
    private void storeRecords(List<ExitRecord> newRecords) {
        // Load existing records
        List<ExitRecord> existingRecords = loadRecordsFromStorage();
        // Kept only for the log summary.
        int existingCount = existingRecords.size();

        // Combine records with new ones first
        List<ExitRecord> combinedRecords = new ArrayList<>(newRecords);
        // New records go first, so when timestamps collide the fresh copy wins, and the trim below
        // removes the oldest stored batches.
        combinedRecords.addAll(existingRecords);

        // Remove duplicates (by timestamp)
        List<ExitRecord> uniqueRecords = new ArrayList<>();
        Set<Long> seenTimestamps = new HashSet<>();
        int duplicatesRemoved = 0;

        for (ExitRecord record : combinedRecords) {
            // Set.add returns false for a timestamp already seen. Two different exits in the same
            // millisecond therefore collapse into one record.
            if (seenTimestamps.add(record.timestamp)) {
                uniqueRecords.add(record);
            } else {
                duplicatesRemoved++;
            }
        }

        // Enforce capacity limit (keep latest 20)
        int recordsToTrim = 0;
        if (uniqueRecords.size() > STORAGE_CAPACITY) {
            // Example: 5 new plus 18 existing unique records make 23, so 3 are trimmed from the
            // end and 20 are kept.
            recordsToTrim = uniqueRecords.size() - STORAGE_CAPACITY;
            // Keep only the most recent records
            uniqueRecords = uniqueRecords.subList(0, STORAGE_CAPACITY);
        }

        // Save records
        SharedPreferences.Editor editor = mPrefs.edit();

        // Clear old entries (but not the anchor)
        Map<String, ?> allEntries = mPrefs.getAll();
        // getAll reflects the state before this editor applies, so it lists the old keys. This
        // loop also removes exit_count, which is put back below. The removals and the later puts
        // share one editor, so a reused key such as exit_0 ends up with its new value.
        for (String key : allEntries.keySet()) {
            if (key.startsWith(PREFIX_STORAGE)) {
                editor.remove(key);
            }
        }

        // Save current records
        for (int i = 0; i < uniqueRecords.size(); i++) {
            ExitRecord record = uniqueRecords.get(i);
            // Keys run densely from 0 to count - 1, the exact range that loadRecordsFromStorage
            // reads.
            String key = PREFIX_STORAGE + i;
            String value = serializeRecord(record);
            editor.putString(key, value);
        }

        // Update count
        editor.putInt(PREFIX_STORAGE + "count", uniqueRecords.size());
        // apply writes to disk asynchronously, but the in-memory preferences change at once. That
        // is why the load right after storeRecords in collectExitInfo already sees the new set.
        editor.apply();

        BaseLinkLog("storeRecords: new=" + newRecords.size() + ", existing=" + existingCount +
                ", duplicates=" + duplicatesRemoved + ", trimmed=" + recordsToTrim +
                ", final=" + uniqueRecords.size() + " (capacity=" + STORAGE_CAPACITY + ")");
    }

    private List<ExitRecord> loadRecordsFromStorage() {
        List<ExitRecord> records = new ArrayList<>();
        // A missing count reads as 0, so an empty or cleared store yields an empty list.
        int count = mPrefs.getInt(PREFIX_STORAGE + "count", 0);

        int failedLoads = 0;
        for (int i = 0; i < count; i++) {
            String key = PREFIX_STORAGE + i;
            String value = mPrefs.getString(key, null);

            // A missing key is skipped without counting as a failure; only values that fail to
            // parse increase failedLoads.
            if (value != null) {
                ExitRecord record = deserializeRecord(value);
                if (record != null) {
                    records.add(record);
                } else {
                    failedLoads++;
                }
            }
        }

        // Checks DEBUG inline instead of calling BaseLinkLogW, with the same effect.
        if (DEBUG && failedLoads > 0) {
            Log.w(TAG, PREFIX + "loadRecordsFromStorage: Failed to deserialize " +
                  failedLoads + " records");
        }

        return records;
    }

    private String serializeRecord(ExitRecord record) {
        String processNameEncoded = "";
        if (record.processName != null) {
            // Base64 keeps any '|' in the name from breaking the field split on load, and NO_WRAP
            // keeps a trailing newline out of the stored string.
            byte[] bytes = Base64.encode(record.processName.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            processNameEncoded = new String(bytes, StandardCharsets.US_ASCII);
        }

        // The layout is timestamp|reason|importance|encoded name|pid, for example 1500|reason
        // code|100|Base64 of the name|42. A null name leaves the fourth field empty.
        return record.timestamp + "|" +
               record.reason + "|" +
               record.importance + "|" +
               processNameEncoded + "|" +
               record.pid;
    }

    private ExitRecord deserializeRecord(String str) {
        try {
            // With limit 5, any extra separators stay inside the last part, which then fails
            // Integer.parseInt. Fewer than five fields returns null.
            String[] parts = str.split("\\|", 5);
            if (parts.length != 5) {
                return null;
            }

            String processName = "";
            if (!parts[3].isEmpty()) {
                // DEFAULT decoding accepts the NO_WRAP output, and trim strips surrounding
                // whitespace from the decoded name.
                byte[] bytes = Base64.decode(parts[3], Base64.DEFAULT);
                processName = new String(bytes, StandardCharsets.UTF_8).trim();
            }

            return new ExitRecord(
                    Long.parseLong(parts[0]),        // timestamp
                    Integer.parseInt(parts[1]),      // reason
                    Integer.parseInt(parts[2]),      // importance
                    processName.isEmpty() ? null : processName,
                    Integer.parseInt(parts[4])       // pid
            );

        } catch (NumberFormatException e) {
            // Both catches log the raw string through the ungated error log and return null, which
            // loadRecordsFromStorage counts and skips.
            BaseLinkLogE("deserializeRecord: Number format error in: " + str, e);
            return null;
        } catch (Exception e) {
            BaseLinkLogE("deserializeRecord: Failed to parse: " + str, e);
            return null;
        }
    }
}
