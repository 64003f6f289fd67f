/*
 * Sets up ANR monitoring on the manager returned by AnrManager.getInstance: it picks a config by
 * API level, initializes the manager with it, attaches a listener and starts it, in that order.
 * The two initializeAndStart variants differ only in the listener: one installs a built-in
 * listener that writes each event to Logcat, the other uses the caller's listener or sets none.
 * The public methods that catch exceptions report failure as null or false instead of throwing;
 * getManager does not catch. isRunning, stop and getManager each look the manager up again from
 * the context.
 */
package com.lanvavo.diguogameshow.anr;

import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Helper for setting up ANR monitoring, with a default log-based listener.
 */
public class AnrHelper {

    /**
     * Every message from this class uses this tag plus PREFIX, so they can be filtered together.
     */
    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkAnrHelper] ";

    /**
     * Initializes and starts ANR monitoring, reporting ANRs to the log.
     *
     * @return the AnrManager, or null on failure
     */
    public static AnrManager initializeAndStart(Context context) {
        // A null context is logged and rejected before AnrManager is touched.
        if (context == null) {
            logE("initializeAndStart: context is null");
            return null;
        }

        try {
            AnrManager manager = AnrManager.getInstance(context);

            // Pick the configuration for the running API level
            AnrConfig config;
            // R is API 30; devices at 30 or above get ExitInfo enabled, older ones get it
            // disabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                config = createConfigForApi30();
                logD("Using ANR config for API 30+");
            } else {
                config = createConfigForApi21();
                logD("Using ANR config for API 21-29");
            }

            // Any exception from getInstance through start lands in the catch below and becomes a
            // null return, so callers must check for null.
            manager.initialize(config);
            logD("ANR Manager initialized");

            // Forwards every event to onDefaultAnrDetected, which only logs it.
            manager.setListener(new AnrListener() {
                @Override
                public void onAnrDetected(AnrData anrData) {
                    onDefaultAnrDetected(anrData);
                }
            });

            manager.start();
            logD("ANR monitoring started");

            return manager;

        } catch (Exception e) {
            logE("Failed to initialize ANR monitoring", e);
            return null;
        }
    }

    /**
     * Initializes and starts ANR monitoring with a custom listener.
     *
     * @return the AnrManager, or null on failure
     */
    public static AnrManager initializeAndStart(Context context, AnrListener listener) {
        if (context == null) {
            logE("initializeAndStart: context is null");
            return null;
        }

        try {
            AnrManager manager = AnrManager.getInstance(context);

            // Pick the configuration for the running API level
            AnrConfig config;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                config = createConfigForApi30();
                logD("Using ANR config for API 30+");
            } else {
                config = createConfigForApi21();
                logD("Using ANR config for API 21-29");
            }

            manager.initialize(config);
            logD("ANR Manager initialized");

            // With a null listener, setListener is skipped and the manager starts without a
            // listener being set here.
            if (listener != null) {
                manager.setListener(listener);
            }

            manager.start();
            logD("ANR monitoring started");

            return manager;

        } catch (Exception e) {
            logE("Failed to initialize ANR monitoring", e);
            return null;
        }
    }

    /**
     * Watchdog, SIGQUIT and ExitInfo monitoring for API 30+.
     */
    private static AnrConfig createConfigForApi30() {
        // Differs from the API 21 config in enabling ExitInfo and setting interceptSignal
        // explicitly; debugMode is true in both, unlike the AnrConfig default of false, and the
        // dedupe window stays at 60000 ms.
        return AnrConfig.builder()
                .watchdogTimeoutMs(5000)
                .watchdogEnabled(true)
                .sigquitEnabled(true)
                .interceptSignal(false)
                .exitInfoEnabled(true)
                .debugMode(true)
                .build();
    }

    /**
     * Watchdog and SIGQUIT monitoring for API 21-29.
     */
    private static AnrConfig createConfigForApi21() {
        // interceptSignal is not set here, so it keeps the default false.
        return AnrConfig.builder()
                .watchdogTimeoutMs(5000)
                .watchdogEnabled(true)
                .sigquitEnabled(true)
                .exitInfoEnabled(false)               // ExitInfo needs API 30
                .debugMode(true)
                .build();
    }

    /**
     * Default ANR handling: writes the event to the log.
     */
    private static void onDefaultAnrDetected(AnrData anrData) {
        // A null event is logged as a warning and ignored instead of failing inside the listener.
        if (anrData == null) {
            logW("onDefaultAnrDetected: anrData is null");
            return;
        }

        logW("========================================");
        logW("ANR DETECTED");
        logW("========================================");
        // A null type prints as "unknown" instead of throwing.
        logW("Type: " + (anrData.type != null ? anrData.type.getName() : "unknown"));
        logW("Reason: " + anrData.anrReason);
        logW("Duration: " + anrData.duration + "ms");
        logW("Package: " + anrData.packageName);
        logW("App Version: " + anrData.appVersion);
        logW("Device: " + anrData.deviceBrand + " " + anrData.deviceModel);
        logW("API Level: " + anrData.apiLevel);
        logW("Perceivable: " + anrData.isPerceivable);
        logW("========================================");

        if (anrData.stackTrace != null && !anrData.stackTrace.isEmpty()) {
            logW("Stack Trace:");
            // Log only the first 20 lines
            String[] lines = anrData.stackTrace.split("\n");
            int maxLines = Math.min(lines.length, 20);
            for (int i = 0; i < maxLines; i++) {
                logW("  " + lines[i]);
            }
            if (lines.length > 20) {
                logW("  ... (" + (lines.length - 20) + " more lines)");
            }
        }
    }

    /**
     * @return true if ANR monitoring is running
     */
    public static boolean isRunning(Context context) {
        try {
            AnrManager manager = AnrManager.getInstance(context);
            // Also returns false when getInstance returns null or throws.
            return manager != null && manager.isRunning();
        } catch (Exception e) {
            logE("Failed to check ANR status", e);
            return false;
        }
    }

    /**
     * Stops ANR monitoring.
     *
     * @return true if monitoring was running and has been stopped
     */
    public static boolean stop(Context context) {
        try {
            AnrManager manager = AnrManager.getInstance(context);
            // stop is called only on a running manager; an idle one returns false without being
            // touched.
            if (manager != null && manager.isRunning()) {
                manager.stop();
                logD("ANR monitoring stopped");
                return true;
            }
            return false;
        } catch (Exception e) {
            logE("Failed to stop ANR monitoring", e);
            return false;
        }
    }

    /**
     * Unlike the other public methods, this has no try/catch, so exceptions from getInstance reach
     * the caller.
     */
    public static AnrManager getManager(Context context) {
        return AnrManager.getInstance(context);
    }

    // ===== Logging =====

    private static void logD(String message) {
        // All four log helpers prepend PREFIX and use the shared TAG.
        Log.d(TAG, PREFIX + message);
    }

    private static void logW(String message) {
        Log.w(TAG, PREFIX + message);
    }

    private static void logE(String message) {
        Log.e(TAG, PREFIX + message);
    }

    private static void logE(String message, Throwable throwable) {
        Log.e(TAG, PREFIX + message, throwable);
    }
}
