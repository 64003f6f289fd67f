/*
 * Coordinates three ANR detectors behind one process-wide singleton: a native SIGQUIT handler, the
 * exit-info monitor on API 30 and up, and a main-thread watchdog. Callers get the instance, call
 * initialize with an AnrConfig to build the enabled detectors, and then call start and stop; start
 * and stop read the config, so initialize must come first. Each detector's callback ends in a
 * handle method. That method builds an AnrData, fills the package and process fields, stores a
 * record where the detector has a storage, and passes the data to reportAnrEvent. reportAnrEvent
 * forwards it to the optional listener and reporter, and getStoredAnrRecords merges the persisted
 * records of all sources into one StoredAnrRecord list.
 */
package com.lanvavo.diguogameshow.anr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.lanvavo.diguogameshow.anr.exitinfo.ExitInfoMonitor;
import com.lanvavo.diguogameshow.anr.sigquit.SigQuitRecord;
import com.lanvavo.diguogameshow.anr.sigquit.SigQuitStorage;
import com.lanvavo.diguogameshow.anr.watchdog.ANRWatchDogWrapper;
import com.lanvavo.diguogameshow.anr.watchdog.WatchDogStorage;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AnrManager {
    private static final String PREFIX = "[BaseLinkAnrManager] ";
    private static final String TAG = "FunGameShow";
    /**
     * Lazily created singleton. sLock guards both the null check and the assignment, so concurrent
     * first calls build only one instance.
     */
    private static AnrManager sInstance = null;
    private static final Object sLock = new Object();
    /**
     * Holds the application context, so the singleton never keeps the Activity or other
     * short-lived Context passed to getInstance.
     */
    private final Context mContext;
    private ExitInfoMonitor mExitInfoMonitor;
    private ANRWatchDogWrapper mWatchDogWrapper;
    private WatchDogStorage mWatchDogStorage;
    private SigQuitStorage mSigQuitStorage;
    private AnrConfig mConfig;
    private AnrListener mListener;
    private AnrReporter mReporter;
    private boolean mDebug = false;
    /**
     * Set only by start and cleared only by stop. A second start becomes a logged no-op, and a
     * stop before start becomes a silent no-op.
     */
    private boolean mRunning = false;

    private static native void nativeInitialize(AnrConfig config, AnrListener listener);

    private static native boolean nativeIsRunning();

    private static native void nativeSetFileStorageDir(String dir);

    private static native void nativeStart();

    private static native void nativeStop();

    private static native String nativeTestSigquit();

    private AnrManager(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; contexts passed on later calls are ignored.
     */
    public static AnrManager getInstance(Context context) {
        AnrManager anrManager;
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new AnrManager(context);
            }
            anrManager = sInstance;
        }
        return anrManager;
    }

    /**
     * Builds only the detectors the config enables and starts none of them. Disabled detectors
     * leave their fields null, and start, stop and the query methods check for that before use.
     */
    public void initialize(AnrConfig config) {
        this.mConfig = config;
        this.mDebug = config.debugMode;
        if (this.mDebug) {
            logD("initialize: " + config);
        }
        if (config.sigquitEnabled) {
            this.mSigQuitStorage = new SigQuitStorage(this.mContext, config.debugMode);
            // filesDir/anr is the storage directory handed to the native layer; it is created here
            // if it is missing.
            File anrDir = new File(this.mContext.getFilesDir(), "anr");
            if (!anrDir.exists()) {
                anrDir.mkdirs();
            }
            nativeSetFileStorageDir(anrDir.getAbsolutePath());
            // The native layer gets this internal listener, not mListener, so each SIGQUIT event
            // is stored by handleSigquitAnr before it reaches the public listener and reporter.
            nativeInitialize(config, new AnrListener() {
                @Override
                public void onAnrDetected(AnrData data) {
                    AnrManager.this.handleSigquitAnr(data);
                }
            });
        }
        // Exit-info monitoring needs API 30 or higher. On older devices the flag is ignored and
        // mExitInfoMonitor stays null.
        if (Build.VERSION.SDK_INT >= 30 && config.exitInfoEnabled) {
            initExitInfoMonitor(config);
        }
        if (config.watchdogEnabled) {
            this.mWatchDogStorage = new WatchDogStorage(this.mContext, config.debugMode);
            this.mWatchDogWrapper = new ANRWatchDogWrapper(
                    config.watchdogTimeoutMs,
                    5000L,
                    config.watchdogDedupeWindowMs,
                    config.debugMode);
            logI("WatchDog initialized with timeout: " + config.watchdogTimeoutMs + "ms, dedupe window: " + config.watchdogDedupeWindowMs + "ms");
            // The watchdog supplies a timestamp, the main-thread stack and the block duration, and
            // handleWatchDogAnr turns these into AnrData and a stored record.
            this.mWatchDogWrapper.setCallback(new ANRWatchDogWrapper.Callback() {
                @Override
                public void onAnrDetected(long timestamp, String stackTrace, long durationMs) {
                    AnrManager.this.handleWatchDogAnr(timestamp, stackTrace, durationMs);
                }
            });
        }
    }

    /**
     * Routes collected exit records into handleExitInfoRecords, which filters them before
     * reporting.
     */
    private void initExitInfoMonitor(AnrConfig config) {
        this.mExitInfoMonitor = new ExitInfoMonitor(this.mContext, config.debugMode);
        this.mExitInfoMonitor.setCallback(new ExitInfoMonitor.Callback() {
            @Override
            public void onExitRecordsCollected(List<ExitInfoMonitor.ExitRecord> records) {
                AnrManager.this.handleExitInfoRecords(records);
            }
        });
        logI("ExitInfo monitor initialized");
    }

    /**
     * Requires initialize first, because mConfig is read without a null check. Starts the native
     * handler, the exit-info monitor and the watchdog in that order, and calls printStorageData on
     * each storage that exists along the way.
     */
    public void start() {
        if (this.mDebug) {
            logD("start");
        }
        if (this.mRunning) {
            logW("Already running");
            return;
        }
        if (this.mConfig.sigquitEnabled) {
            nativeStart();
            logI("SIGQUIT monitoring started");
        }
        if (Build.VERSION.SDK_INT >= 30 && this.mExitInfoMonitor != null) {
            this.mExitInfoMonitor.start();
            logI("ExitInfo monitor started");
        }
        if (this.mWatchDogWrapper != null) {
            if (this.mWatchDogStorage != null) {
                this.mWatchDogStorage.printStorageData();
            }
            this.mWatchDogWrapper.start();
            logI("WatchDog started");
        }
        if (this.mSigQuitStorage != null) {
            this.mSigQuitStorage.printStorageData();
        }
        // Set only after every enabled detector has started, so an exception from one of them
        // leaves mRunning false.
        this.mRunning = true;
        logI("ANR monitoring started");
    }

    /**
     * Stops the detectors in the reverse of the start order. When not running it returns without
     * touching them, so a repeated stop does nothing.
     */
    public void stop() {
        if (this.mDebug) {
            logD("stop");
        }
        if (!this.mRunning) {
            return;
        }
        if (this.mWatchDogWrapper != null) {
            this.mWatchDogWrapper.stop();
        }
        if (Build.VERSION.SDK_INT >= 30 && this.mExitInfoMonitor != null) {
            this.mExitInfoMonitor.stop();
        }
        if (this.mConfig.sigquitEnabled) {
            nativeStop();
        }
        this.mRunning = false;
        logI("ANR monitoring stopped");
    }

    public void setListener(AnrListener listener) {
        this.mListener = listener;
    }

    public void setReporter(AnrReporter reporter) {
        this.mReporter = reporter;
    }

    /**
     * Requires initialize first. Returns true only when start has run and, if SIGQUIT is enabled,
     * the native layer also reports that it is running.
     */
    public boolean isRunning() {
        return this.mRunning && (!this.mConfig.sigquitEnabled || nativeIsRunning());
    }

    public AnrConfig getConfig() {
        return this.mConfig;
    }

    public static String getPackageName() {
        return "";
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public WatchDogStorage getWatchDogStorage() {
        return this.mWatchDogStorage;
    }

    public SigQuitStorage getSigQuitStorage() {
        return this.mSigQuitStorage;
    }

    /**
     * Only watchdogCount is filled, from the wrapper's count. The other counters keep the zero set
     * by the constructor, and with no watchdog every field is zero.
     */
    public Statistics getStatistics() {
        Statistics stats = new Statistics();
        if (this.mWatchDogWrapper != null) {
            stats.watchdogCount = this.mWatchDogWrapper.getAnrCount();
        }
        return stats;
    }

    public static class Statistics {
        public int totalAnrCount;
        public int sigquitCount;
        public int exitInfoCount;
        public int watchdogCount;

        public Statistics() {
            this.totalAnrCount = 0;
            this.sigquitCount = 0;
            this.exitInfoCount = 0;
            this.watchdogCount = 0;
            reset();
        }

        public void reset() {
            this.sigquitCount = 0;
            this.exitInfoCount = 0;
            this.watchdogCount = 0;
            this.totalAnrCount = 0;
        }
    }

    /**
     * Runs the native self-test and returns its text, or a fixed message when SIGQUIT is disabled.
     * Any Throwable, native link errors included, is caught and returned as a "Test failed" string
     * instead of propagating.
     */
    public String testSigquitHandler() {
        if (this.mDebug) {
            logD("testSigquitHandler: Testing SIGQUIT handler");
        }
        if (!this.mConfig.sigquitEnabled) {
            logW("testSigquitHandler: SIGQUIT monitoring is disabled");
            return "SIGQUIT monitoring is disabled";
        }
        try {
            String result = nativeTestSigquit();
            logI("testSigquitHandler: SIGQUIT handler test completed");
            Log.d(TAG, PREFIX + "testSigquitHandler results:\n" + result);
            return result;
        } catch (Throwable t) {
            Log.e(TAG, PREFIX + "testSigquitHandler: Test failed", t);
            return "Test failed: " + t.getMessage();
        }
    }

    /**
     * Sends a synthetic ANR through handleWatchDogAnr, so the record is stored and the listener
     * and reporter are called just as for a real one.
     */
    public void testWatchDogHandler() {
        if (this.mDebug) {
            logD("testWatchDogHandler: Testing WatchDog handler");
        }
        if (!this.mConfig.watchdogEnabled || this.mWatchDogWrapper == null) {
            logW("testWatchDogHandler: WatchDog monitoring is disabled");
            return;
        }
        try {
            long testTimestamp = System.currentTimeMillis();
            // The fake stack embeds the source position taken from a fresh Throwable's top frame,
            // which points into this method, so the text reads like a real trace.
            String testStackTrace = "Test WatchDog ANR\nat com.lanvavo.diguogameshow.anr.AnrManager.testWatchDogHandler(AnrManager.java:" + new Throwable().getStackTrace()[0].getLineNumber() + ")\nat java.lang.reflect.Method.invoke(Native Method)\nMain Thread State: RUNNABLE\nThread: main (tid=1)";
            long testDuration = 5000;
            handleWatchDogAnr(testTimestamp, testStackTrace, testDuration);
            logI("testWatchDogHandler: WatchDog handler test completed");
        } catch (Throwable t) {
            Log.e(TAG, PREFIX + "testWatchDogHandler: Test failed", t);
        }
    }

    /**
     * Builds a synthetic ExitRecord with reason 6 and passes it to handleExitInfoRecords. It is
     * reported only if it also passes isPerceivable there.
     */
    public void testExitInfoHandler() {
        if (this.mDebug) {
            logD("testExitInfoHandler: Testing ExitInfo handler");
        }
        if (Build.VERSION.SDK_INT < 30 || !this.mConfig.exitInfoEnabled) {
            logW("testExitInfoHandler: ExitInfo monitoring is disabled or not supported (requires API 30+)");
            return;
        }
        try {
            long testTimestamp = System.currentTimeMillis();
            int testPid = android.os.Process.myPid();
            String testProcessName = "com.lanvavo.solitaire6";
            int testReason = 6;
            int testImportance = 200;
            // Reflection with setAccessible calls the five-argument ExitRecord constructor
            // whatever its visibility. A changed signature raises NoSuchMethodException, which the
            // catch below logs.
            Constructor<ExitInfoMonitor.ExitRecord> constructor = ExitInfoMonitor.ExitRecord.class.getDeclaredConstructor(long.class, int.class, int.class, String.class, int.class);
            constructor.setAccessible(true);
            ExitInfoMonitor.ExitRecord testRecord = constructor.newInstance(testTimestamp, testReason, testImportance, testProcessName, testPid);
            List<ExitInfoMonitor.ExitRecord> testRecords = new ArrayList<>();
            testRecords.add(testRecord);
            handleExitInfoRecords(testRecords);
            logI("testExitInfoHandler: ExitInfo handler test completed");
        } catch (Throwable t) {
            Log.e(TAG, PREFIX + "testExitInfoHandler: Test failed", t);
        }
    }

    /**
     * Merges exit-info, watchdog and SIGQUIT records in that source order, without sorting by
     * time. Null and non-perceivable entries are dropped, and exit records must also have reason
     * 6. Returns an empty list when no source is set up.
     */
    public List<StoredAnrRecord> getStoredAnrRecords() {
        List<StoredAnrRecord> records = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 30 && this.mExitInfoMonitor != null) {
            List<ExitInfoMonitor.ExitRecord> exitRecords = this.mExitInfoMonitor.getStoredRecords();
            for (ExitInfoMonitor.ExitRecord record : exitRecords) {
                if (record != null && record.reason == 6 && record.isPerceivable()) {
                    records.add(buildExitInfoRecord(record));
                }
            }
        }
        if (this.mWatchDogStorage != null) {
            List<WatchDogStorage.WatchDogRecord> watchdogRecords = this.mWatchDogStorage.getStoredRecords();
            for (WatchDogStorage.WatchDogRecord record : watchdogRecords) {
                if (record != null && record.isPerceivable()) {
                    records.add(buildWatchDogRecord(record));
                }
            }
        }
        if (this.mSigQuitStorage != null) {
            List<SigQuitRecord> sigquitRecords = this.mSigQuitStorage.getStoredRecords();
            for (SigQuitRecord record : sigquitRecords) {
                if (record != null && record.isPerceivable()) {
                    records.add(buildSigQuitRecord(record));
                }
            }
        }
        return records;
    }

    /**
     * Source-independent view of one stored ANR. Strings default to empty and numbers to zero, so
     * any field a builder leaves unset keeps these defaults.
     */
    public static class StoredAnrRecord {
        public boolean isPerceivable;
        public String source = "";
        public String eventId = "";
        public long timestamp = 0;
        public long duration = 0;
        public String stackTrace = "";
        public String reason = "";
        public String threadName = "";
        public String processName = "";
        public int pid = 0;
        public int apiLevel = 0;
        public String packageName = "";
        public String appVersion = "";
        public String deviceBrand = "";
        public String deviceModel = "";
    }

    /**
     * fillSystemInfo runs before the record is built, so the stored record gets the same package,
     * version, pid and API level as the reported data. The record is stored before reporting, so a
     * throwing listener or reporter does not lose it.
     */
    private void handleWatchDogAnr(long timestamp, String stackTrace, long durationMs) {
        if (this.mDebug) {
            logD("handleWatchDogAnr: timestamp=" + timestamp + ", duration=" + durationMs);
        }
        AnrData data = new AnrData();
        data.type = AnrType.WATCHDOG;
        data.timestamp = timestamp;
        data.stackTrace = stackTrace;
        data.duration = durationMs;
        data.eventId = generateEventId(AnrType.WATCHDOG, timestamp);
        fillSystemInfo(data);
        if (this.mWatchDogStorage != null) {
            WatchDogStorage.WatchDogRecord record = new WatchDogStorage.WatchDogRecord(
                    timestamp,
                    durationMs,
                    stackTrace,
                    AnrType.WATCHDOG.getName(),
                    data.eventId);
            record.packageName = data.packageName;
            record.appVersion = data.appVersion;
            record.pid = data.pid;
            record.apiLevel = data.apiLevel;
            record.isPerceivable = true;
            this.mWatchDogStorage.storeRecord(record);
        }
        reportAnrEvent(data);
    }

    /**
     * Only records with reason code 6 that are also perceivable become reports; all others are
     * dropped without logging.
     */
    private void handleExitInfoRecords(List<ExitInfoMonitor.ExitRecord> records) {
        if (this.mDebug) {
            logD("handleExitInfoRecords: received " + records.size() + " records");
        }
        for (ExitInfoMonitor.ExitRecord record : records) {
            if (record.reason == 6 && record.isPerceivable()) {
                handleExitInfoAnr(record);
            }
        }
    }

    private void handleExitInfoAnr(ExitInfoMonitor.ExitRecord record) {
        if (this.mDebug) {
            logD("handleExitInfoAnr: " + record);
        }
        AnrData data = new AnrData();
        data.type = AnrType.EXIT_INFO;
        data.timestamp = record.timestamp;
        data.anrReason = record.getReasonName() + " (importance=" + record.importance + ")";
        // Exit info carries no stack, so this field holds the process name and pid instead.
        data.stackTrace = "Process: " + record.processName + ", PID: " + record.pid;
        data.isPerceivable = record.isPerceivable();
        data.eventId = generateEventId(AnrType.EXIT_INFO, record.timestamp);
        fillSystemInfo(data);
        reportAnrEvent(data);
    }

    /**
     * The data arrives from the native layer already filled, and fillSystemInfo is not called
     * here. Package, pid and device fields are whatever the native side set, and the stored record
     * always carries signal number 3.
     */
    private void handleSigquitAnr(AnrData data) {
        if (this.mDebug) {
            logD("handleSigquitAnr: timestamp=" + data.timestamp + ", type=" + data.type);
        }
        if (this.mSigQuitStorage != null) {
            SigQuitRecord record = new SigQuitRecord(
                    data.timestamp,
                    3,
                    data.stackTrace,
                    AnrType.SIGQUIT.getName(),
                    data.eventId);
            record.packageName = data.packageName;
            record.appVersion = data.appVersion;
            record.pid = data.pid;
            record.apiLevel = data.apiLevel;
            record.deviceBrand = data.deviceBrand;
            record.deviceModel = data.deviceModel;
            record.isPerceivable = true;
            this.mSigQuitStorage.storeRecord(record);
        }
        reportAnrEvent(data);
    }

    /**
     * The listener runs before the reporter. Both are optional and neither call is guarded, so an
     * exception from the listener keeps the reporter from being called.
     */
    private void reportAnrEvent(AnrData data) {
        if (this.mListener != null) {
            this.mListener.onAnrDetected(data);
        }
        if (this.mReporter != null) {
            this.mReporter.reportAnr(data);
        }
    }

    /**
     * Fills only fields left empty or zero, and leaves device brand and model alone. If the
     * package lookup fails, packageName is still set and appVersion becomes empty. On success
     * appVersion is versionName, which may be null.
     */
    private void fillSystemInfo(AnrData data) {
        if (data.packageName == null || data.packageName.isEmpty()) {
            try {
                PackageInfo packageInfo = this.mContext.getPackageManager()
                        .getPackageInfo(this.mContext.getPackageName(), 0);
                data.packageName = this.mContext.getPackageName();
                data.appVersion = packageInfo.versionName;
            } catch (Exception e) {
                data.packageName = this.mContext.getPackageName();
                data.appVersion = "";
            }
        }
        if (data.pid == 0) {
            data.pid = android.os.Process.myPid();
        }
        if (data.apiLevel == 0) {
            data.apiLevel = Build.VERSION.SDK_INT;
        }
    }

    /**
     * Example: WATCHDOG at timestamp 5000 in pid 42 gives "watchdog_5000_42". Two events of the
     * same type in the same millisecond get the same id.
     */
    private String generateEventId(AnrType type, long timestamp) {
        return type.getName().toLowerCase(Locale.ROOT) + "_" + timestamp + "_" + android.os.Process.myPid();
    }

    /**
     * The eventId is built here from the record's own pid and reason, not by generateEventId. For
     * example, timestamp 1000, pid 42 and reason 6 give "exit_info_1000_42_6". Package, version,
     * API level and device come from the current process, not from the record.
     */
    private StoredAnrRecord buildExitInfoRecord(ExitInfoMonitor.ExitRecord record) {
        StoredAnrRecord stored = new StoredAnrRecord();
        stored.source = AnrType.EXIT_INFO.getName();
        stored.eventId = "exit_info_" + record.timestamp + "_" + record.pid + "_" + record.reason;
        stored.timestamp = record.timestamp;
        stored.duration = 0;
        stored.stackTrace = "Process: " + record.processName + ", PID: " + record.pid;
        stored.reason = record.getReasonName() + " (importance=" + record.importance + ")";
        stored.threadName = "";
        stored.processName = record.processName;
        stored.pid = record.pid;
        stored.apiLevel = Build.VERSION.SDK_INT;
        stored.packageName = this.mContext.getPackageName();
        stored.appVersion = getAppVersion();
        stored.deviceBrand = Build.BRAND;
        stored.deviceModel = Build.MODEL;
        stored.isPerceivable = record.isPerceivable();
        return stored;
    }

    /**
     * Copies the stored fields as they are. The reason text is derived from the duration, so 5000
     * gives "Main thread blocked over 5000 ms".
     */
    private StoredAnrRecord buildWatchDogRecord(WatchDogStorage.WatchDogRecord record) {
        StoredAnrRecord stored = new StoredAnrRecord();
        stored.source = AnrType.WATCHDOG.getName();
        stored.eventId = record.eventId;
        stored.timestamp = record.timestamp;
        stored.duration = record.duration;
        stored.stackTrace = record.stackTrace;
        stored.reason = "Main thread blocked over " + record.duration + " ms";
        stored.threadName = "main";
        stored.processName = "";
        stored.pid = record.pid;
        stored.apiLevel = record.apiLevel;
        stored.packageName = record.packageName;
        stored.appVersion = record.appVersion;
        stored.deviceBrand = record.deviceBrand;
        stored.deviceModel = record.deviceModel;
        stored.isPerceivable = record.isPerceivable();
        return stored;
    }

    /**
     * Duration is always 0 here, and the reason text shows the record's stored signal number.
     */
    private StoredAnrRecord buildSigQuitRecord(SigQuitRecord record) {
        StoredAnrRecord stored = new StoredAnrRecord();
        stored.source = AnrType.SIGQUIT.getName();
        stored.eventId = record.eventId;
        stored.timestamp = record.timestamp;
        stored.duration = 0;
        stored.stackTrace = record.stackTrace;
        stored.reason = "SIGQUIT signal (signal=" + record.signalNumber + ")";
        stored.threadName = "main";
        stored.processName = "";
        stored.pid = record.pid;
        stored.apiLevel = record.apiLevel;
        stored.packageName = record.packageName;
        stored.appVersion = record.appVersion;
        stored.deviceBrand = record.deviceBrand;
        stored.deviceModel = record.deviceModel;
        stored.isPerceivable = record.isPerceivable();
        return stored;
    }

    /**
     * Returns an empty string instead of null when the lookup fails or versionName is null.
     */
    private String getAppVersion() {
        try {
            PackageInfo packageInfo = this.mContext.getPackageManager()
                    .getPackageInfo(this.mContext.getPackageName(), 0);
            return packageInfo.versionName != null ? packageInfo.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    private void logD(String message) {
        Log.d(TAG, PREFIX + message);
    }

    private void logW(String message) {
        Log.w(TAG, PREFIX + message);
    }

    private void logI(String message) {
        Log.i(TAG, PREFIX + message);
    }
}
