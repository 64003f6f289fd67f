/*
 * Wraps one private SharedPreferences file so the game module can read and write booleans, strings
 * and longs by key. Writes use apply, which updates the in-memory copy at once and saves to disk
 * in the background, so a read right after a set already sees the new value.
 */
package com.lanvavo.diguogameshow;

import android.content.Context;
import android.content.SharedPreferences;

import com.melteno.common.AppContext;

/**
 * The game module's persistent key-value store, kept in its own shared preferences file
 * {@value #PREFS_NAME}. Getters return the default when the key is absent.
 */
public final class FGUserDefault {

    private static final String PREFS_NAME = "fg_user_default";

    private FGUserDefault() {}

    private static SharedPreferences prefs() {
        // Fetched per call; Android caches the object per file name, so the file is not reopened
        // each time.
        return AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // instead of returning the default.
        return prefs().getBoolean(key, defaultValue);
    }

    public static void setBoolForKey(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getStringForKey(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static long getLongForKey(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void setLongForKey(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
