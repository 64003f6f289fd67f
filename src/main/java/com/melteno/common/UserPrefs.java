/*
 * Static helpers over one SharedPreferences file, fetched through AppContext's context on every
 * call, so AppContext must be set up before any use. Setters use apply, which updates the
 * in-memory values at once and writes to disk in the background. Daily booleans keep a second
 * entry holding the local day, and doubles are stored as long bit patterns.
 */
package com.melteno.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's persistent key-value store, kept in the app's shared preferences file
 * {@value #PREFS_NAME}. Getters return the default when the key is absent.
 */
public final class UserPrefs {

    public static final String PREFS_NAME = "melteno_user_prefs";
    /**
     * Appended to a key to name the entry that records the day a daily value was set.
     */
    private static final String DAILY_DATE_SUFFIX = "_daily_date";

    private UserPrefs() {}

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean contains(String key) {
        return prefs().contains(key);
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void setBoolForKey(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** A value set today; on any other day the default is returned. */
    public static boolean getBoolForKeyDaily(String key, boolean defaultValue) {
        // A missing date entry is null and never equals today's text, so a value never set daily
        // returns the default.
        if (!today().equals(prefs().getString(key + DAILY_DATE_SUFFIX, null))) {
            return defaultValue;
        }
        return prefs().getBoolean(key, defaultValue);
    }

    /** Stores the value for today only. */
    public static void setBoolForKeyDaily(String key, boolean value) {
        // Value and date go in one edit, so the two are applied together.
        prefs().edit().putBoolean(key, value).putString(key + DAILY_DATE_SUFFIX, today()).apply();
    }

    public static int getIntegerForKey(String key, int defaultValue) {
        // SharedPreferences throws ClassCastException when the key holds another type, such as a
        // double that setDoubleForKey stored as a long.
        return prefs().getInt(key, defaultValue);
    }

    public static void setIntegerForKey(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLongForKey(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void setLongForKey(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static float getFloatForKey(String key, float defaultValue) {
        return prefs().getFloat(key, defaultValue);
    }

    public static void setFloatForKey(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    /** Doubles are kept as their 64-bit pattern, so no precision is lost. */
    public static double getDoubleForKey(String key, double defaultValue) {
        SharedPreferences prefs = prefs();
        // The contains check returns the default for a missing key, so the 0L fallback is never
        // used.
        if (!prefs.contains(key)) {
            return defaultValue;
        }
        return Double.longBitsToDouble(prefs.getLong(key, 0L));
    }

    public static void setDoubleForKey(String key, double value) {
        prefs().edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public static String getStringForKey(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private static String today() {
        // Uses the device's local time zone in yyyyMMdd form, so daily values reset at local
        // midnight.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
