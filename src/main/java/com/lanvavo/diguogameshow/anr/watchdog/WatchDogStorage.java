/*
 * Persists ANR records in a private SharedPreferences file as indexed string entries watchdog_0 to
 * watchdog_(count-1) plus a watchdog_count entry, newest at index 0. Every read goes through
 * loadRecords, which parses each entry back into a WatchDogRecord. storeRecord loads all records,
 * rejects a duplicate eventId, prepends the new record, trims to 30 and rewrites the whole set
 * through saveToStorage. serializeRecord encodes records as pipe-separated text and
 * deserializeRecord decodes them, and entries that fail to parse are left out of results.
 */
package com.lanvavo.diguogameshow.anr.watchdog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WatchDogStorage {
    
    private final boolean DEBUG;
    
    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkAnrWatchDogStorage] ";
    private static final String PREFS_NAME = "baselink_watchdog_storage";
    private static final String PREFIX_STORAGE = "watchdog_";
    
    private static final int STORAGE_CAPACITY = 30;
    
    private final SharedPreferences mPrefs;
    
    private void BaseLinkLog(String msg) {
        if (DEBUG) {
            Log.d(TAG, PREFIX + msg);
        }
    }
    
    /**
     * packageName and appVersion start empty and isPerceivable starts true; only timestamp,
     * duration, stackTrace, type and eventId come from the caller.
     */
    public static class WatchDogRecord {
        public long timestamp;
        public long duration;
        public String stackTrace;
        public String type;
        public String eventId;
        public int pid;
        public int apiLevel;
        public String packageName;
        public String appVersion;
        public String deviceBrand;
        public String deviceModel;
        public boolean isPerceivable;
        
        public WatchDogRecord(long timestamp, long duration, String stackTrace, String type, String eventId) {
            this.timestamp = timestamp;
            this.duration = duration;
            this.stackTrace = stackTrace;
            this.type = type;
            this.eventId = eventId;
            this.pid = android.os.Process.myPid();
            this.apiLevel = Build.VERSION.SDK_INT;
            this.packageName = "";
            this.appVersion = "";
            this.deviceBrand = Build.BRAND;
            this.deviceModel = Build.MODEL;
            this.isPerceivable = true;
        }
        
        public String getFormattedTimestamp() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            return sdf.format(new Date(timestamp));
        }
        
        /**
         * Example: 2500 gives 2s 500ms, while 800 gives 800ms because its whole seconds are 0.
         */
        public String getFormattedDuration() {
            long seconds = duration / 1000;
            long ms = duration % 1000;
            if (seconds > 0) {
                return seconds + "s " + ms + "ms";
            }
            return duration + "ms";
        }
        
        public String getStackTracePreview(int lines) {
            if (stackTrace == null) return "";
            String[] allLines = stackTrace.split("\n");
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (String line : allLines) {
                if (count >= lines) break;
                if (count > 0) sb.append("\n");
                sb.append(line);
                count++;
            }
            if (allLines.length > lines) {
                sb.append("\n... (" + (allLines.length - lines) + " more lines)");
            }
            return sb.toString();
        }
        
        public boolean isPerceivable() {
            return isPerceivable;
        }
        
        @Override
        public String toString() {
            return "WatchDogRecord{" +
                    "eventId='" + eventId + '\'' +
                    ", timestamp=" + timestamp + " (" + getFormattedTimestamp() + ")" +
                    ", duration=" + duration + " (" + getFormattedDuration() + ")" +
                    ", type='" + type + '\'' +
                    ", pid=" + pid +
                    ", perceivable=" + isPerceivable +
                    '}';
        }
    }
    
    public WatchDogStorage(Context context) {
        this(context, false);
    }
    
    public WatchDogStorage(Context context, boolean isDebugDebug) {
        // MODE_PRIVATE file under a fixed name, so every instance in the app reads and writes the
        // same records.
        this.mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.DEBUG = isDebugDebug;
    }
    
    public boolean storeRecord(WatchDogRecord record) {
        BaseLinkLog("storeRecord: eventId=" + record.eventId + ", timestamp=" + formatTimestamp(record.timestamp));
        
        // The full list is loaded so the duplicate check covers every stored record.
        List<WatchDogRecord> records = loadRecords();
        
        if (isDuplicate(record, records)) {
            BaseLinkLog("storeRecord: Duplicate record found, skipping");
            return false;
        }
        
        List<WatchDogRecord> newRecords = new ArrayList<>();
        // Newest first; with 30 already stored the new list has 31 entries, and subList keeps
        // indices 0 to 29, dropping the oldest.
        newRecords.add(record);
        newRecords.addAll(records);
        
        if (newRecords.size() > STORAGE_CAPACITY) {
            int removeCount = newRecords.size() - STORAGE_CAPACITY;
            newRecords = newRecords.subList(0, STORAGE_CAPACITY);
            BaseLinkLog("storeRecord: Trimmed " + removeCount + " old records");
        }
        
        saveToStorage(newRecords);
        // Reloads the records for logging; apply has already updated the in-memory preferences, so
        // the new list is what gets printed.
        printStorageData();
        return true;
    }
    
    public List<WatchDogRecord> getStoredRecords() {
        return loadRecords();
    }
    
    /**
     * Reads the stored count, which can exceed getStoredRecords().size() when entries fail to
     * parse.
     */
    public int getRecordCount() {
        return mPrefs.getInt(PREFIX_STORAGE + "count", 0);
    }
    
    /**
     * Removes every key with the watchdog_ prefix, the count included, so getRecordCount returns 0
     * afterwards.
     */
    public void clearAllRecords() {
        SharedPreferences.Editor editor = mPrefs.edit();
        
        Map<String, ?> allEntries = mPrefs.getAll();
        for (String key : allEntries.keySet()) {
            if (key.startsWith(PREFIX_STORAGE)) {
                editor.remove(key);
            }
        }
        
        editor.apply();
        if (DEBUG) {
            Log.d(TAG, PREFIX + "clearAllRecords: All records cleared");
        }
    }
    
    public void printStorageData() {
        if (!DEBUG) return;
        
        List<WatchDogRecord> records = loadRecords();
        
        BaseLinkLog("==================== WATCHDOG STORAGE DATA ====================");
        BaseLinkLog("Total records: " + records.size() + " (capacity: " + STORAGE_CAPACITY + ")");
        
        if (records.isEmpty()) {
            BaseLinkLog("Storage is empty");
        } else {
            long totalDuration = 0;
            int perceivableCount = 0;
            int index = 0;
            
            for (WatchDogRecord record : records) {
                index++;
                totalDuration += record.duration;
                if (record.isPerceivable()) {
                    perceivableCount++;
                }
                
                BaseLinkLog("[" + index + "/" + records.size() + "] " +
                        "eventId=" + record.eventId + ", " +
                        "timestamp=" + formatTimestamp(record.timestamp) + ", " +
                        "duration=" + record.duration + "ms, " +
                        "type=" + record.type);
            }
            
            BaseLinkLog("Statistics:");
            BaseLinkLog("  Total ANR duration: " + totalDuration + "ms");
            BaseLinkLog("  Perceivable (foreground): " + perceivableCount);
            // records is non-empty here, so size is never 0; integer division truncates, so 2501
            // ms over 2 records gives 1250.
            BaseLinkLog("  Average duration: " + (totalDuration / records.size()) + "ms");
        }
        
        BaseLinkLog("============================================================");
    }
    
    public List<WatchDogRecord> getRecordsInRange(long startTime, long endTime) {
        List<WatchDogRecord> allRecords = loadRecords();
        List<WatchDogRecord> result = new ArrayList<>();
        
        for (WatchDogRecord record : allRecords) {
            // Both ends are inclusive and compared with the stored wall-clock timestamp.
            if (record.timestamp >= startTime && record.timestamp <= endTime) {
                result.add(record);
            }
        }
        
        return result;
    }
    
    public List<WatchDogRecord> getRecordsByMinDuration(long minDuration) {
        List<WatchDogRecord> allRecords = loadRecords();
        List<WatchDogRecord> result = new ArrayList<>();
        
        for (WatchDogRecord record : allRecords) {
            if (record.duration >= minDuration) {
                result.add(record);
            }
        }
        
        return result;
    }
    
    private List<WatchDogRecord> loadRecords() {
        List<WatchDogRecord> records = new ArrayList<>();
        // Indices are read up to count; a missing entry is skipped silently, while a present but
        // unparsable one is counted as an error.
        int count = mPrefs.getInt(PREFIX_STORAGE + "count", 0);
        int errorCount = 0;
        
        for (int i = 0; i < count; i++) {
            String key = PREFIX_STORAGE + i;
            String recordString = mPrefs.getString(key, null);
            if (recordString != null) {
                WatchDogRecord record = deserializeRecord(recordString);
                if (record != null) {
                    records.add(record);
                } else {
                    errorCount++;
                }
            }
        }
        
        if (DEBUG && errorCount > 0) {
            Log.w(TAG, PREFIX + "loadRecords: Failed to deserialize " + errorCount + " records");
        }
        
        return records;
    }
    
    private void saveToStorage(List<WatchDogRecord> records) {
        SharedPreferences.Editor editor = mPrefs.edit();
        
        // Stale watchdog_ keys are queued for removal first; keys rewritten below get new values,
        // and higher indices left from a longer old list are dropped.
        Map<String, ?> allEntries = mPrefs.getAll();
        for (String key : allEntries.keySet()) {
            if (key.startsWith(PREFIX_STORAGE)) {
                editor.remove(key);
            }
        }
        
        for (int i = 0; i < records.size(); i++) {
            WatchDogRecord record = records.get(i);
            String key = PREFIX_STORAGE + i;
            String recordString = serializeRecord(record);
            editor.putString(key, recordString);
        }
        
        // The count goes out in the same apply as the entries, so loadRecords sees a matching
        // index range.
        editor.putInt(PREFIX_STORAGE + "count", records.size());
        editor.apply();
        
        if (DEBUG) {
            Log.d(TAG, PREFIX + "saveToStorage: Saved " + records.size() + " records");
        }
    }
    
    private boolean isDuplicate(WatchDogRecord record, List<WatchDogRecord> existingRecords) {
        for (WatchDogRecord existing : existingRecords) {
            // Only eventId is compared; a stored record with a null eventId never matches, and
            // neither does a new record with a null eventId.
            if (existing.eventId != null && existing.eventId.equals(record.eventId)) {
                return true;
            }
        }
        return false;
    }
    
    // Format: timestamp|duration|stackLineCount|type|eventId|stackTrace
    private String serializeRecord(WatchDogRecord record) {
        StringBuilder sb = new StringBuilder();
        sb.append(record.timestamp).append("|");
        sb.append(record.duration).append("|");
        // Written as the third field; deserializeRecord only checks that it parses as an int.
        sb.append(record.stackTrace != null ? record.stackTrace.split("\n").length : 0).append("|");
        sb.append(record.type != null ? record.type : "UNKNOWN").append("|");
        // Pipes in eventId are escaped with a backslash so they don't split fields.
        sb.append(record.eventId != null ? record.eventId.replace("|", "\\|") : "").append("|");
        // Newlines become a backslash followed by n, which keeps the entry on one line; pipes in
        // the trace stay as they are, which parsing tolerates because the split stops at six
        // fields.
        sb.append(record.stackTrace != null ? record.stackTrace.replace("\n", "\\n") : "");
        return sb.toString();
    }
    
    private WatchDogRecord deserializeRecord(String serialized) {
        try {
            // Split on pipes that are not escaped with a backslash
            String[] parts = serialized.split("(?<!\\\\)\\|", 6);
            // The limit of 6 keeps the stack trace, the last field, whole even if it holds pipes;
            // five fields are enough, so an entry without a stack part still loads with an empty
            // trace.
            if (parts.length >= 5) {
                long timestamp = Long.parseLong(parts[0]);
                long duration = Long.parseLong(parts[1]);
                // Only validated; the line count is not kept
                Integer.parseInt(parts[2]);
                String type = parts[3];
                // Reverses the escaping from serializeRecord, so a\|b becomes a|b.
                String eventId = parts[4].replace("\\|", "|");
                String stackTrace = "";
                if (parts.length > 5) {
                    String stackPart = parts[5];
                    if (stackPart != null) {
                        stackTrace = stackPart.replace("\\n", "\n");
                    }
                }
                
                // Built through the constructor, so pid, API level, device fields and
                // isPerceivable come from the current process, not the stored text.
                return new WatchDogRecord(timestamp, duration, stackTrace, type, eventId);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, PREFIX + "deserializeRecord: Number format error in: " + serialized, e);
        } catch (Exception e) {
            Log.e(TAG, PREFIX + "deserializeRecord: Failed to parse: " + serialized, e);
        }
        // null tells loadRecords to count the entry as an error and leave it out.
        return null;
    }
    
    /**
     * SimpleDateFormat is not thread-safe, so a new one is made on each call instead of being
     * shared.
     */
    private String formatTimestamp(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        return sdf.format(new Date(timestamp));
    }
}
