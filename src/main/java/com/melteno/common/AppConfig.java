/*
 * Fixed at construction except for the exception handler, which can be set later. The context and
 * the two flags are package-private, so classes in this package read them directly.
 */
package com.melteno.common;

import android.content.Context;

import com.melteno.common.handler.ExceptionHandler;

/**
 * The settings {@link AppContext#onCreate(AppConfig)} starts from: the context, the debug and log
 * flags, the game Activity's class name and the exception handler.
 */
public class AppConfig {
    final Context context;
    final boolean isDebug;
    final boolean enableLog;
    /**
     * Stored as given, with no check that the named class exists.
     */
    private final String gameActivity;
    /**
     * Null until setExceptionHandler is called, so the getter may return null.
     */
    private ExceptionHandler exceptionHandler;

    public AppConfig(Context context, boolean isDebug, boolean enableLog, String gameActivity) {
        this.context = context;
        this.isDebug = isDebug;
        this.enableLog = enableLog;
        this.gameActivity = gameActivity;
    }

    public Context getContext() {
        return context;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    /** Nothing turns strict mode on, so exceptions always reach the handlers. */
    public boolean isStrictMode() {
        return false;
    }

    /** Fully qualified class name of the game Activity. */
    public String getGameActivity() {
        return gameActivity;
    }

    public ExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
