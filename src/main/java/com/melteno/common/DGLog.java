/*
 * Every line goes to android.util.Log under the caller's tag, and the debug gate is
 * Log.getInstance().isEnabled(LogLevel.DEBUG).
 */
package com.melteno.common;

/**
 * Tagged logging for the SDK. Debug and info lines are written only while {@link Log} has debug
 * logging on; warnings and errors are always written.
 */
public final class DGLog {

    private DGLog() {}

    public static void d(String tag, String msg) {
        if (Log.getInstance().isEnabled(LogLevel.DEBUG)) {
            // String.valueOf turns a null message into "null". The gate is read on every call, so
            // switching logging takes effect at once.
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (Log.getInstance().isEnabled(LogLevel.DEBUG)) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
