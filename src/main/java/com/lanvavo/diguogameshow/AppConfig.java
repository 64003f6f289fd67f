/*
 * Reads the game settings that another component stores as a JSON string in the shared UserPrefs
 * preferences, parsing the whole string on every lookup so each read sees the latest stored copy.
 * Three typed getters share that lookup and coerce the value to a boolean, float or string, else
 * fall back to the caller's default; getTARate and isTAOn build on them. addListener lets callers
 * wait until the settings string is first written, using a self-referencing preference listener
 * that sWaiting pins until it fires.
 */
package com.lanvavo.diguogameshow;

import android.content.Context;
import android.content.SharedPreferences;

import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.common.callback.Callback1;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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

    /** Listeners waiting for the settings, kept here as the preferences hold them weakly. */
    private static final Set<SharedPreferences.OnSharedPreferenceChangeListener> sWaiting =
            ConcurrentHashMap.newKeySet();

    private AppConfig() {}

    /**
     * Same file UserPrefs uses, so SETTINGS_KEY is read from where it is written.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(UserPrefs.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Empty and unparsable strings both give an empty object, so every key falls back to its
     * default rather than throwing.
     */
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
        // opt gives null for a missing key, which falls through to the default.
        Object value = settings(context).opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero number is true, e.g. 2.5 gives true and 0.0 gives false.
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            // Locale.US keeps the lowercasing stable in locales such as Turkish; e.g. "TRUE" gives
            // true, while "yes" falls through to the default.
            String s = ((String) value).toLowerCase(Locale.US);
            if (s.equals("true") || s.equals("1")) return true;
            if (s.equals("false") || s.equals("0")) return false;
        }
        return defaultValue;
    }

    public static float getGameFunctionSetting(Context context, String key, float defaultValue) {
        Object value = settings(context).opt(key);
        if (value instanceof Number) {
            // Integers and doubles both convert, e.g. 50 gives 50.0f.
            return ((Number) value).floatValue();
        }
        if (value instanceof String) {
            try {
                // Accepts numeric text such as "12.5"; other text, and a boolean value, return the
                // default.
                return Float.parseFloat((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    public static String getGameFunctionSetting(Context context, String key, String defaultValue) {
        Object value = settings(context).opt(key);
        // Numbers and booleans become text, e.g. 3 gives "3"; JSON null counts as absent.
        return value == null || value == JSONObject.NULL ? defaultValue : String.valueOf(value);
    }

    /** Percentage of users that ThinkingData samples; 100 unless the settings say otherwise. */
    public static float getTARate(Context context) {
        return getGameFunctionSetting(context, TA_RATE_KEY, 100f);
    }

    /** Whether ThinkingData tracks users from this country; on unless the settings turn it off. */
    public static boolean isTAOn(Context context, String countryCode) {
        // The country is uppercased before building the key, so "us" reads ta_on_US; countryCode
        // must not be null.
        return getGameFunctionSetting(context, TA_ON_PREFIX + countryCode.toUpperCase(Locale.US), true);
    }

    /**
     * Calls the listener with true once the game settings are there: at once if they are already
     * stored, else when they are first stored.
     */
    public static void addListener(Callback1<Boolean> listener) {
        SharedPreferences prefs = prefs(AppContext.getContext());
        // Only presence is checked: a stored but empty or broken string still reports true, and
        // the getters then return defaults.
        if (prefs.contains(SETTINGS_KEY)) {
            listener.call(true);
            return;
        }
        // The one-element array lets the lambda refer to itself so it can unregister and drop
        // itself.
        SharedPreferences.OnSharedPreferenceChangeListener[] waiting = {null};
        waiting[0] = (changed, key) -> {
            // remove succeeds only once, so the caller hears at most once even if the key changes
            // again before the unregister takes effect.
            if (SETTINGS_KEY.equals(key) && sWaiting.remove(waiting[0])) {
                changed.unregisterOnSharedPreferenceChangeListener(waiting[0]);
                // Preference change callbacks are delivered on the main thread.
                listener.call(true);
            }
        };
        // Pinned in the set before registering, so a strong reference exists before any change can
        // arrive.
        sWaiting.add(waiting[0]);
        prefs.registerOnSharedPreferenceChangeListener(waiting[0]);
    }
}
