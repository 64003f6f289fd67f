/*
 * Keeps up to 20 SigQuitRecord entries in a private SharedPreferences file and merges in records
 * read by NativeSigQuitFileReader. Each record is a pipe-delimited string under the keys sigquit_0
 * to sigquit_(n-1), with the newest insert at index 0. The count sits under sigquit_count and the
 * import anchor under sigquit_last_import_timestamp. Every write reloads the whole list, changes
 * it in memory and rewrites all keys through saveToStorage. getStoredRecords first imports native
 * files newer than the anchor and moves the anchor to the largest imported timestamp, so already
 * imported files are skipped on later calls.
 */
package com.lanvavo.diguogameshow.anr.sigquit;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanvavo.diguogameshow.anr.AnrType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * SigQuit 记录持久化存储管理器
 * <p>
 * 使用 SharedPreferences 实现持久化存储，最多保留 20 条记录。
 * 支持存储、查询和清理 sigquit 记录。
 */
public class SigQuitStorage {

    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkAnrSigQuitStorage] ";

    // Storage capacity
    private static final int STORAGE_CAPACITY = 20;

    private static final String PREFS_NAME = "baselink_sigquit_storage";
    private static final String PREFIX_STORAGE = "sigquit_";
    private static final String KEY_LAST_IMPORTED_TIMESTAMP = "sigquit_last_import_timestamp";

    private final Context mContext;
    private final SharedPreferences mPrefs;
    /**
     * Gates only the BaseLinkLog helpers and the per-record section of printStorageData; error
     * logs and the summary lines of printStorageData are written regardless.
     */
    private final boolean DEBUG;

    /**
     * 内部调试日志 - 仅在 DEBUG == true 时输出
     */
    private void BaseLinkLog(String message) {
        if (DEBUG) {
            Log.d(TAG, PREFIX + message);
        }
    }

    /**
     * 内部警告日志 - 仅在 DEBUG == true 时输出
     */
    private void BaseLinkLogW(String message) {
        if (DEBUG) {
            Log.w(TAG, PREFIX + message);
        }
    }

    /**
     * Constructor
     *
     * @param context Application context
     */
    public SigQuitStorage(Context context) {
        this(context, false);
    }

    /**
     * Constructor with debug parameter
     *
     * @param context Application context
     * @param debug   Debug mode flag
     */
    public SigQuitStorage(Context context, boolean debug) {
        // The application context is kept so the storage outlives any Activity passed in; it is
        // later handed to NativeSigQuitFileReader to locate the files directory.
        this.mContext = context.getApplicationContext();
        this.mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // DEBUG must be assigned before the BaseLinkLog call below, which reads it.
        this.DEBUG = debug;

        BaseLinkLog("Initialized: capacity=" + STORAGE_CAPACITY +
                ", prefsName=" + PREFS_NAME +
                ", currentRecords=" + getRecordCount());
    }

    /**
     * 存储一条 SigQuit 记录
     * 如果存储空间已满，删除最旧的记录再添加新的。
     *
     * @param record SigQuit 记录
     * @return true 表示保存成功
     */
    public boolean storeRecord(SigQuitRecord record) {
        // The full list is reloaded from preferences on every call, so each store deserializes and
        // rewrites up to 20 entries.
        BaseLinkLog("storeRecord: eventId=" + record.eventId +
                ", timestamp=" + formatTimestamp(record.timestamp));

        // 加载现有记录
        List<SigQuitRecord> records = loadRecords();

        // 检查重复（通过 eventId）
        if (isDuplicate(record, records)) {
            // Matching uses eventId only, so a record is rejected when its id matches any stored
            // one, even with a different timestamp or trace.
            BaseLinkLog("storeRecord: Duplicate record found, skipping");
            return false;
        }

        // 如果达到容量限制，移除最旧的记录
        if (records.size() >= STORAGE_CAPACITY) {
            // Example: with 20 stored, the new record makes 21, trimCount is 1, and subList keeps
            // indices 0 to 19, dropping the previous oldest at the end.
            records.add(0, record); // 添加到开头（最新）

            // 只保留最新的 STORAGE_CAPACITY 条
            int trimCount = records.size() - STORAGE_CAPACITY;
            records = records.subList(0, STORAGE_CAPACITY);

            BaseLinkLog("storeRecord: Trimmed " + trimCount + " old records");
        } else {
            // 添加到开头（最新）
            records.add(0, record);
        }

        // 保存到存储
        saveToStorage(records);

        // 打印存储的记录数据
        printStorageData();

        // apply reports no result, so true means the list was accepted in memory, not that it
        // reached disk. printStorageData above rescans the native folder on every store, including
        // each store made during an import.
        return true;
    }

    /**
     * 获取所有存储的 SigQuit 记录
     * 增量导入原生文件记录（仅处理 lastImportedTimestamp 之后的记录）。
     *
     * @return SigQuit 记录列表，最新存入的在前面
     */
    public List<SigQuitRecord> getStoredRecords() {
        // 导入原生文件记录（增量导入）
        importNativeRecordsIfNeeded();

        // 加载所有记录（已包含新导入的）
        return loadRecords();
    }

    /**
     * 获取存储的 SigQuit 记录数量
     *
     * @return 记录数
     */
    public int getRecordCount() {
        // Reads the stored count rather than loading records, so it can exceed what loadRecords
        // returns when some entries fail to deserialize.
        return mPrefs.getInt(PREFIX_STORAGE + "count", 0);
    }

    /**
     * 清除所有 SigQuit 记录
     */
    public void clearAllRecords() {
        SharedPreferences.Editor editor = mPrefs.edit();

        // 移除所有 sigquit_ 开头的条目
        for (String key : mPrefs.getAll().keySet()) {
            // Every key with the prefix goes, including the count, all record slots and the
            // anchor. The native files on disk stay, so the next getStoredRecords re-imports each
            // one that has a positive timestamp.
            if (key.startsWith(PREFIX_STORAGE)) {
                editor.remove(key);
            }
        }

        // 重置增量导入锚点
        editor.remove(KEY_LAST_IMPORTED_TIMESTAMP);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // reads right after this see the cleared state.
        editor.apply();

        BaseLinkLog("clearAllRecords: All records cleared");
    }

    /**
     * 打印存储的数据内容到日志
     * <p>
     * 用于调试和验证存储数据，方便在日志中查看当前存储的所有 SigQuit 记录。
     */
    public void printStorageData() {
        // Native files are read fresh and counted alongside Java records, so an already imported
        // file appears in both counts.
        Log.d(TAG, PREFIX + "==================== SIGQUIT STORAGE DATA ====================");

        List<SigQuitRecord> records = loadRecords();
        long lastImportedTimestamp = getLastImportedTimestamp();

        // 加载原生文件记录
        List<NativeSigQuitFileReader.NativeAnrFileData> nativeFiles = NativeSigQuitFileReader.getNativeAnrFiles(mContext);

        Log.d(TAG, PREFIX + "Total records: " + (records.size() + nativeFiles.size()) +
                " (Java: " + records.size() + ", Native: " + nativeFiles.size() + ")" +
                " (capacity: " + STORAGE_CAPACITY + ")");
        Log.d(TAG, PREFIX + "Current import anchor: " + lastImportedTimestamp +
                " (" + formatTimestamp(lastImportedTimestamp) + ")");

        // 打印原生文件记录详情（总是打印）
        if (!nativeFiles.isEmpty()) {
            Log.d(TAG, PREFIX + "--- Native File Storage (" + nativeFiles.size() + " records) ---");
            int fileIndex = 0;
            for (NativeSigQuitFileReader.NativeAnrFileData file : nativeFiles) {
                fileIndex++;
                Log.d(TAG, PREFIX + "[" + fileIndex + "/" + nativeFiles.size() + "] " +
                        "eventId=" + file.eventId + ", " +
                        "timestamp=" + file.getTimestampString() + ", " +
                        "pid=" + file.pid + ", " +
                        "tid=" + file.mainThreadId + ", " +
                        "thread=" + file.mainThreadName + ", " +
                        "apiLevel=" + file.apiLevel + ", " +
                        "device=" + file.deviceBrand + " " + file.deviceModel);
            }
        }

        // Returns early when DEBUG is off or there are no Java records; the empty message appears
        // only when both sources are empty.
        if (!DEBUG || records.isEmpty()) {
            if (records.isEmpty() && nativeFiles.isEmpty()) {
                Log.d(TAG, PREFIX + "Storage is empty");
            }
            Log.d(TAG, PREFIX + "============================================================");
            return;
        }

        // 仅在 DEBUG 模式下打印 Java SharedPreferences 记录详情
        if (!nativeFiles.isEmpty()) {
            Log.d(TAG, PREFIX + "--- Java SharedPreferences (" + records.size() + " records) ---");
        }
        int index = 0;
        int perceivableCount = 0;

        for (SigQuitRecord record : records) {
            index++;
            // Every loaded record passes through the SigQuitRecord constructor, which sets this
            // flag true, so each record here counts as perceivable.
            boolean isPerceivable = record.isPerceivable();

            if (isPerceivable) {
                perceivableCount++;
            }

            Log.d(TAG, PREFIX + "[" + index + "/" + records.size() + "] " +
                    "eventId=" + record.eventId + ", " +
                    "timestamp=" + formatTimestamp(record.timestamp) + ", " +
                    "signal=" + record.signalNumber + ", " +
                    "type=" + record.type);
        }

        // 打印统计信息
        Log.d(TAG, PREFIX + "Statistics (Java):");
        Log.d(TAG, PREFIX + "  Total: " + records.size());
        Log.d(TAG, PREFIX + "  Perceivable (foreground): " + perceivableCount);

        Log.d(TAG, PREFIX + "============================================================");
    }

    /**
     * 获取指定时间范围内的 SigQuit 记录
     *
     * @param startTime 开始时间（毫秒时间戳）
     * @param endTime   结束时间（毫秒时间戳）
     * @return 指定时间范围内的记录列表
     */
    public List<SigQuitRecord> getRecordsInRange(long startTime, long endTime) {
        List<SigQuitRecord> allRecords = loadRecords();
        List<SigQuitRecord> filteredRecords = new ArrayList<>();

        for (SigQuitRecord record : allRecords) {
            // Both bounds are inclusive, so a record at exactly startTime or endTime is kept;
            // unlike getStoredRecords, this method does not import native files first.
            if (record.timestamp >= startTime && record.timestamp <= endTime) {
                filteredRecords.add(record);
            }
        }

        return filteredRecords;
    }

    // === 私有辅助方法 ===

    /**
     * 从 SharedPreferences 加载记录
     */
    private List<SigQuitRecord> loadRecords() {
        List<SigQuitRecord> records = new ArrayList<>();
        int count = mPrefs.getInt(PREFIX_STORAGE + "count", 0);

        int failedCount = 0;
        // Slots are read from 0 up to count-1, so the list follows storage order with index 0
        // first. A missing slot is skipped, while a slot that fails to parse is counted for the
        // warning below.
        for (int i = 0; i < count; i++) {
            String key = PREFIX_STORAGE + i;
            String recordJson = mPrefs.getString(key, null);
            if (recordJson != null) {
                SigQuitRecord record = deserializeRecord(recordJson);
                if (record != null) {
                    records.add(record);
                } else {
                    failedCount++;
                }
            }
        }

        if (DEBUG && failedCount > 0) {
            BaseLinkLogW("loadRecords: Failed to deserialize " + failedCount + " records");
        }

        return records;
    }

    /**
     * 按需从原生文件导入记录。
     * 仅处理 lastImportedTimestamp 之后的记录。
     */
    private void importNativeRecordsIfNeeded() {
        List<SigQuitRecord> existingRecords = loadRecords();
        // The id set is built once and grows as records are stored, so two native files sharing an
        // eventId in one pass import only the first one seen, which is the newer one.
        Set<String> existingEventIds = buildExistingEventIds(existingRecords);

        long lastImportedTimestamp = getLastImportedTimestamp();
        List<NativeSigQuitFileReader.NativeAnrFileData> nativeFiles = NativeSigQuitFileReader.getNativeAnrFiles(mContext);

        if (nativeFiles.isEmpty()) {
            BaseLinkLog("importNativeRecordsIfNeeded: No native records found");
            return;
        }

        BaseLinkLog("importNativeRecordsIfNeeded: Start importing, anchor=" + lastImportedTimestamp +
                " (" + formatTimestamp(lastImportedTimestamp) + ")");

        int imported = 0;
        int filteredByTimestamp = 0;
        int filteredByEventId = 0;
        int failed = 0;
        long maxTimestamp = lastImportedTimestamp;

        for (NativeSigQuitFileReader.NativeAnrFileData file : nativeFiles) {
            // The anchor is exclusive: a file whose timestamp equals it is skipped, even if its
            // eventId is new.
            if (file.timestamp <= lastImportedTimestamp) {
                filteredByTimestamp++;
                continue;
            }

            // A null or empty eventId bypasses this check and leaves deduplication to storeRecord.
            if (!isNullOrEmpty(file.eventId) && existingEventIds.contains(file.eventId)) {
                filteredByEventId++;
                continue;
            }

            SigQuitRecord record = toSigQuitRecord(file);
            if (record == null) {
                failed++;
                continue;
            }

            // storeRecord inserts at index 0 while files arrive newest first, so within one pass
            // they end up oldest first. Example: files at 300, 200 and 100 leave the list as 100,
            // 200, 300, followed by the older entries.
            if (storeRecord(record)) {
                if (!isNullOrEmpty(record.eventId)) {
                    existingEventIds.add(record.eventId);
                }
                imported++;
                if (record.timestamp > maxTimestamp) {
                    maxTimestamp = record.timestamp;
                }
            } else {
                // storeRecord returns false only when isDuplicate matched.
                failed++;
            }
        }

        // Only successful imports move the anchor, to the largest timestamp stored. Example:
        // anchor 100 with imports at 150 and 250 sets it to 250, and skipped or failed files never
        // advance it.
        if (imported > 0) {
            setLastImportedTimestamp(maxTimestamp);
        }

        BaseLinkLog("importNativeRecordsIfNeeded: native=" + nativeFiles.size() +
                ", filteredByTimestamp=" + filteredByTimestamp +
                ", filteredByEventId=" + filteredByEventId +
                ", imported=" + imported +
                ", failed=" + failed +
                ", newAnchor=" + getLastImportedTimestamp() +
                " (" + formatTimestamp(getLastImportedTimestamp()) + ")");
    }

    /**
     * 保存记录到存储
     */
    private void saveToStorage(List<SigQuitRecord> records) {
        SharedPreferences.Editor editor = mPrefs.edit();

        // 移除旧条目
        for (String key : mPrefs.getAll().keySet()) {
            // The import anchor key also starts with sigquit_ and is kept.
            if (key.startsWith(PREFIX_STORAGE) && !key.equals(KEY_LAST_IMPORTED_TIMESTAMP)) {
                editor.remove(key);
            }
        }

        // 保存新记录
        for (int i = 0; i < records.size(); i++) {
            SigQuitRecord record = records.get(i);
            String key = PREFIX_STORAGE + i;
            editor.putString(key, serializeRecord(record));
        }

        // 更新数量
        editor.putInt(PREFIX_STORAGE + "count", records.size());

        // Because apply updates memory first, the loadRecords call inside printStorageData right
        // after sees the new list.
        editor.apply();

        BaseLinkLog("saveToStorage: Saved " + records.size() + " records");
    }

    private Set<String> buildExistingEventIds(List<SigQuitRecord> records) {
        // Null and empty ids are left out, so records without an id never block each other at this
        // stage.
        Set<String> ids = new HashSet<>();
        for (SigQuitRecord record : records) {
            if (!isNullOrEmpty(record.eventId)) {
                ids.add(record.eventId);
            }
        }
        return ids;
    }

    private long getLastImportedTimestamp() {
        // Returns 0 when no import has happened yet or after clearAllRecords, which lets every
        // native file with a positive timestamp through.
        return mPrefs.getLong(KEY_LAST_IMPORTED_TIMESTAMP, 0L);
    }

    private void setLastImportedTimestamp(long timestamp) {
        mPrefs.edit().putLong(KEY_LAST_IMPORTED_TIMESTAMP, timestamp).apply();
    }

    private boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * 将原生文件记录转换为 SigQuitRecord。
     */
    private SigQuitRecord toSigQuitRecord(NativeSigQuitFileReader.NativeAnrFileData file) {
        // The reader turns a missing timestamp into 0, so such a file is dropped here and counted
        // as failed by the caller.
        if (file.timestamp <= 0) {
            BaseLinkLogW("toSigQuitRecord: Skip invalid timestamp, file=" + file.filename);
            return null;
        }

        SigQuitRecord record = new SigQuitRecord(
                file.timestamp,
                3, // SIGQUIT 信号编号
                file.stackTrace,
                AnrType.SIGQUIT.getName(),
                file.eventId
        );
        // These lines overwrite the constructor's current-process values with the file's values.
        // mainThreadId, mainThreadName, threadCount, duration and anrReason are not carried over.
        record.pid = file.pid;
        record.packageName = file.packageName;
        record.appVersion = file.appVersion;
        record.apiLevel = file.apiLevel;
        record.deviceBrand = file.deviceBrand;
        record.deviceModel = file.deviceModel;
        record.isPerceivable = true;

        return record;
    }

    /**
     * 检查记录是否重复
     */
    private boolean isDuplicate(SigQuitRecord record, List<SigQuitRecord> existingRecords) {
        for (SigQuitRecord existing : existingRecords) {
            // A stored null eventId never matches. serializeRecord writes a null id as an empty
            // string, so a record stored without an id reloads with "". After that, a new record
            // whose eventId is "" counts as a duplicate, but one with null does not.
            if (existing.eventId != null && existing.eventId.equals(record.eventId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 序列化记录为字符串
     * <p>
     * 格式: timestamp|signalNumber|stackTraceLineCount|type|eventId|stackTrace
     * 换行符转义处理
     */
    private String serializeRecord(SigQuitRecord record) {
        // 计算堆栈跟踪的行数
        int stackTraceLineCount = record.stackTrace != null
                ? record.stackTrace.split("\n").length : 0;

        // 转义换行符用于存储
        String escapedStackTrace = record.stackTrace != null
                ? record.stackTrace.replace("\n", "\\n") : "";

        // 转义 eventId 中可能存在的管道符
        String escapedEventId = record.eventId != null
                ? record.eventId.replace("|", "\\|") : "";

        // Example: timestamp 1000, signal 3, trace "a\nb", type SIGQUIT and id e1 give
        // 1000|3|2|SIGQUIT|e1|a\nb, with the newline written as backslash-n so the value stays on
        // one line. A null type is written as SIGQUIT, and pipes in the trace are left unescaped
        // because the trace is the last field.
        return record.timestamp + "|" +
                record.signalNumber + "|" +
                stackTraceLineCount + "|" +
                (record.type != null ? record.type : "SIGQUIT") + "|" +
                escapedEventId + "|" +
                escapedStackTrace;
    }

    /**
     * 从字符串反序列化记录
     */
    private SigQuitRecord deserializeRecord(String serialized) {
        try {
            // Splits on pipes not escaped with a backslash, as the eventId's are. Limit 6 keeps
            // any pipes in the stack trace, the last field, inside parts[5].
            // Example: "1|3|2|SIGQUIT|id|a|b" gives parts[5] = "a|b".
            String[] parts = serialized.split("(?<!\\\\)\\|", 6);
            // Fewer than five fields yield null. Fields outside the six stored ones are not
            // restored, so the result carries the current process's pid, API level, brand and
            // model, an empty package name and version, and isPerceivable true.
            if (parts.length >= 5) {
                long timestamp = Long.parseLong(parts[0]);
                int signalNumber = Integer.parseInt(parts[1]);
                Integer.parseInt(parts[2]); // 校验行数字段，值未使用
                String type = parts[3];
                // 恢复 eventId 中的管道符
                String eventId = parts[4].replace("\\|", "|");
                String stackTrace = parts.length > 5 ? parts[5] : "";

                // 反转义换行符
                if (stackTrace != null) {
                    stackTrace = stackTrace.replace("\\n", "\n");
                }

                return new SigQuitRecord(timestamp, signalNumber, stackTrace, type, eventId);
            }
        } catch (NumberFormatException e) {
            // Any failure is logged with the whole string and yields null, which loadRecords
            // counts as failed.
            Log.e(TAG, PREFIX + "deserializeRecord: Number format error in: " + serialized, e);
        } catch (Exception e) {
            Log.e(TAG, PREFIX + "deserializeRecord: Failed to parse: " + serialized, e);
        }
        return null;
    }

    /**
     * 格式化时间戳用于日志输出
     *
     * @param timestamp 毫秒时间戳
     * @return 格式化后的时间字符串
     */
    private String formatTimestamp(long timestamp) {
        // A new formatter is built per call; Locale.US keeps the digits ASCII, and the device's
        // default time zone applies, so anchor 0 prints as the epoch in local time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        return sdf.format(new Date(timestamp));
    }
}
