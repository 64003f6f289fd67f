/*
 * Static logging helpers for the customer-service classes under one tag. setDebugMode switches
 * debug output on or off, while warnings and errors are always written.
 */
package com.melteno.techhub.customerservice;

import android.util.Log;

/**
 * Log output of the customer-service module; debug lines only in debug mode.
 */
public final class CSLogger {
    private static final String TAG = "CustomerService";
    /**
     * False until setDebugMode(true) is called, so debug lines are dropped by default.
     */
    private static boolean debugMode = false;

    private CSLogger() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void d(String msg) {
        if (debugMode) {
            Log.d(TAG, msg);
        }
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
