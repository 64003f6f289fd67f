/*
 * Public entry point that reads remote switches for crash, ANR and low-memory collection through
 * AppConfig, then pushes them and the low-memory dedupe window into ExceptionMonitor. It then
 * starts the collectors in a fixed order. The native handler is installed first when crash
 * collection is on, and if every switch is off nothing else starts. Otherwise the UI trail store
 * is initialised with whether a native record is pending, ExceptionMonitor is started with the
 * listener, and pending ANR records are synced when ANR collection is on. The static flags it
 * keeps also gate the later manual ANR sync.
 */
package com.melteno.baselink.monitor;

import android.app.Application;
import android.content.Context;

import com.lanvavo.diguogameshow.AppConfig;

/**
 * BaseLink Monitor 轻量级异常与运行状态监控管理器
 */
public class MonitorManager {

    private static boolean sCrashCollectionEnabled = true;
    private static boolean sAnrCollectionEnabled = true;
    private static boolean sLowMemoryCollectionEnabled = false;
    private static final String KEY_BL_CRASH_OPEN = "bl_crash_open";
    private static final String KEY_BL_ANR_OPEN = "bl_anr_open";
    private static final String KEY_BL_LOW_MEMORY_OPEN = "bl_low_memory_open";
    private static final String KEY_BL_LOW_MEMORY_DEDUPE_SECONDS = "bl_low_memory_dedupe_seconds";
    private static final boolean DEFAULT_CRASH_COLLECTION_ENABLED = true;
    private static final boolean DEFAULT_ANR_COLLECTION_ENABLED = true;
    private static final boolean DEFAULT_LOW_MEMORY_COLLECTION_ENABLED = false;
    private static final long DEFAULT_LOW_MEMORY_DEDUPE_SECONDS = 3_600L;

    /**
     * 按远端配置开关初始化各监控组件
     *
     * @param context 建议传入 ApplicationContext
     * @param listener 异常监听回调
     */
    public static void init(Context context, IExceptionListener listener) {
        Application application = resolveApplication(context);
        // A context that resolves to no Application makes init a no-op, leaving the flag defaults
        // (crash and ANR on, low memory off) and configuring nothing in ExceptionMonitor.
        if (application == null) {
            return;
        }

        sCrashCollectionEnabled = loadCollectionEnabled(application, KEY_BL_CRASH_OPEN, DEFAULT_CRASH_COLLECTION_ENABLED);
        sAnrCollectionEnabled = loadCollectionEnabled(application, KEY_BL_ANR_OPEN, DEFAULT_ANR_COLLECTION_ENABLED);
        sLowMemoryCollectionEnabled = loadCollectionEnabled(application, KEY_BL_LOW_MEMORY_OPEN, DEFAULT_LOW_MEMORY_COLLECTION_ENABLED);
        // Argument order here is crash, low memory, ANR, which differs from the order in which the
        // flags are loaded above.
        ExceptionMonitor.configureCollection(sCrashCollectionEnabled, sLowMemoryCollectionEnabled, sAnrCollectionEnabled);
        ExceptionMonitor.configureLowMemoryDedupeWindowMs(loadLowMemoryDedupeWindowMs(application));

        if (sCrashCollectionEnabled) {
            NativeCrashMonitor.init(application);
        }
        if (!hasAnyCollectionEnabled()) {
            return;
        }

        // Evaluated only when crash collection is on; otherwise it is false, so UITrailHelp clears
        // the trail persisted by the previous run.
        boolean hasPendingCrashRecord = sCrashCollectionEnabled && NativeCrashMonitor.hasPendingCrashRecord();
        UITrailHelp.init(application, hasPendingCrashRecord);

        ExceptionMonitor.init(application, listener);
        if (sAnrCollectionEnabled) {
            ExceptionMonitor.syncPendingAnrRecords();
        }
    }

    /**
     * 手动同步上次未上报的 ANR 记录
     */
    public static void syncPendingAnrRecords() {
        // Uses the flag from the last init; before any init it still holds its initial true value.
        if (!sAnrCollectionEnabled) {
            return;
        }
        ExceptionMonitor.syncPendingAnrRecords();
    }

    private static boolean hasAnyCollectionEnabled() {
        return sCrashCollectionEnabled || sAnrCollectionEnabled || sLowMemoryCollectionEnabled;
    }

    private static boolean loadCollectionEnabled(Context context, String key, boolean defaultValue) {
        return AppConfig.getGameFunctionSetting(context, key, defaultValue);
    }

    private static long loadLowMemoryDedupeWindowMs(Context context) {
        float dedupeSeconds = AppConfig.getGameFunctionSetting(
                context,
                KEY_BL_LOW_MEMORY_DEDUPE_SECONDS,
                (float) DEFAULT_LOW_MEMORY_DEDUPE_SECONDS
        );
        // A zero or negative setting falls back to 3600 seconds; e.g. 1.5 becomes 1500 ms and 3600
        // becomes 3_600_000 ms.
        if (dedupeSeconds <= 0f) {
            dedupeSeconds = DEFAULT_LOW_MEMORY_DEDUPE_SECONDS;
        }
        return (long) (dedupeSeconds * 1_000f);
    }

    private static Application resolveApplication(Context context) {
        if (context == null) {
            return null;
        }
        // The application context is preferred; the passed context itself is used only when it is
        // an Application and getApplicationContext did not yield one.
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            return (Application) appContext;
        }
        if (context instanceof Application) {
            return (Application) context;
        }
        return null;
    }

}
