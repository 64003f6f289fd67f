/*
 * Holds a single volatile level that DGLog checks, where null means logging is off.
 */
package com.melteno.common;

/**
 * The SDK's log switch: {@link AppContext} turns debug logging on when the config enables logs.
 */
public final class Log {

    private static final String TAG = "CommonSdk";
    private static final Log INSTANCE = new Log();

    private volatile LogLevel level;

    private Log() {}

    public static Log getInstance() {
        return INSTANCE;
    }

    /** Turns logging at the given level on or off. */
    public void setLogLevel(LogLevel level, boolean enable) {
        // Turning any level off clears the stored level entirely.
        this.level = enable ? level : null;
    }

    boolean isEnabled(LogLevel level) {
        // A level is enabled when the stored level's ordinal is at most the asked one. With only
        // DEBUG defined, this means logging is simply on or off.
        return this.level != null && this.level.compareTo(level) <= 0;
    }

    public static void e(String msg) {
        DGLog.e(TAG, msg);
    }
}
