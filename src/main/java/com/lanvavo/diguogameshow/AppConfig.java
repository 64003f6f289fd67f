package com.lanvavo.diguogameshow;

import android.content.Context;
import android.content.SharedPreferences;

import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.common.callback.Callback1;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The game function settings: the {@code game_function_setting} object of the remote game config,
 * as the growth config provider stores it in {@link UserPrefs}. A key that is absent, or whose
 * value has the wrong form, reads as the caller's default.
 */
public final class AppConfig {

    /** Where GrowthRemoteConfigProvider keeps the last fetched {@code game_function_setting}. */
    static final String SETTINGS_KEY = "com.melteno.engage.growth.core.remote_config_cache";
    /** TA sampling rate, a percentage. */
    private static final String TA_RATE_KEY = "ta_rate";
    /** Prefix of the per-country TA switch, e.g. {@code ta_on_US}. */
    private static final String TA_ON_PREFIX = "ta_on_";

    /** Listeners waiting for the first stored settings. */
    private static final List<Callback1<Boolean>> sPending = new ArrayList<>();
    /** Kept here because the preferences file holds its listeners weakly. */
    private static SharedPreferences.OnSharedPreferenceChangeListener sPrefsListener;

    private AppConfig() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(UserPrefs.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static JSONObject settings(Context context) {
        String raw = prefs(context).getString(SETTINGS_KEY, null);
        if (raw == null || raw.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static boolean getGameFunctionSetting(Context context, String key, boolean defaultValue) {
        Object value = settings(context).opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).toLowerCase(Locale.US);
            if (s.equals("true") || s.equals("1")) return true;
            if (s.equals("false") || s.equals("0")) return false;
        }
        return defaultValue;
    }

    public static float getGameFunctionSetting(Context context, String key, float defaultValue) {
        Object value = settings(context).opt(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value instanceof String) {
            try {
                return Float.parseFloat((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    public static String getGameFunctionSetting(Context context, String key, String defaultValue) {
        Object value = settings(context).opt(key);
        return value == null || value == JSONObject.NULL ? defaultValue : String.valueOf(value);
    }

    /** Percentage of users that ThinkingData samples; 100 unless the settings say otherwise. */
    public static float getTARate(Context context) {
        return getGameFunctionSetting(context, TA_RATE_KEY, 100f);
    }

    /** Whether ThinkingData tracks users from this country; on unless the settings turn it off. */
    public static boolean isTAOn(Context context, String countryCode) {
        return getGameFunctionSetting(context, TA_ON_PREFIX + countryCode.toUpperCase(Locale.US), true);
    }

    /**
     * Calls the listener with true once the game settings are there: at once if they are already
     * stored, else when they are first stored.
     */
    public static synchronized void addListener(Callback1<Boolean> listener) {
        Context context = AppContext.getContext();
        if (prefs(context).contains(SETTINGS_KEY)) {
            listener.call(true);
            return;
        }
        sPending.add(listener);
        if (sPrefsListener == null) {
            sPrefsListener = (prefs, key) -> {
                if (SETTINGS_KEY.equals(key)) {
                    notifyPending();
                }
            };
            prefs(context).registerOnSharedPreferenceChangeListener(sPrefsListener);
        }
    }

    private static void notifyPending() {
        List<Callback1<Boolean>> listeners;
        synchronized (AppConfig.class) {
            listeners = new ArrayList<>(sPending);
            sPending.clear();
        }
        for (Callback1<Boolean> listener : listeners) {
            listener.call(true);
        }
    }
}
