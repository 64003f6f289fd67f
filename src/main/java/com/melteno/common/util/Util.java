/*
 * Reads the app's manifest meta-data once into a cache, looks up values in it, and converts
 * between Bundle and org.json objects. initMetaDataCache fills the cache early, but every getter
 * also fills it on first use, so calling it is optional.
 */
package com.melteno.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.melteno.common.AppContext;
import com.melteno.common.callback.Callback0;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public final class Util {

    /** The application's manifest meta-data, read once. */
    private static volatile Bundle metaData;

    private Util() {}

    /** Reads the manifest meta-data into the cache, then calls the callback (which may be null). */
    public static void initMetaDataCache(Callback0 callback) {
        metaData();
        if (callback != null) {
            callback.call();
        }
    }

    /**
     * Copies the volatile field into a local so one call works on a single Bundle; only the first
     * call does the package lookup and stores its result.
     */
    private static Bundle metaData() {
        Bundle data = metaData;
        if (data == null) {
            // Starts as the empty Bundle, so a failed lookup or a manifest without meta-data still
            // gives a usable Bundle. That Bundle is then cached, and the lookup is never retried.
            data = Bundle.EMPTY;
            try {
                Context context = AppContext.getContext();
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    data = info.metaData;
                }
            } catch (PackageManager.NameNotFoundException e) {
                AppContext.recordException(e);
            }
            metaData = data;
        }
        return data;
    }

    /** The meta-data value as text, or null when the manifest has no such key. */
    public static String getMetaData(String key) {
        // Numbers and booleans in the manifest come back as their text; for example, an integer 5
        // comes back as "5".
        Object value = metaData().get(key);
        return value == null ? null : String.valueOf(value);
    }

    public static boolean getMetaDataBoolean(String key, boolean defaultValue) {
        Object value = metaData().get(key);
        // A Boolean is used as is, and a String is true only for "true" in any case. Any other
        // type, such as an Integer, gives the default.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    /** Copies a Bundle into JSON; nested Bundles become nested objects. */
    public static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Nested Bundles recurse; all other values go through JSONObject.wrap.
            json.put(key, value instanceof Bundle ? bundleToJson((Bundle) value) : JSONObject.wrap(value));
        }
        return json;
    }

    /**
     * Copies JSON into a Bundle: strings, whole numbers as long, other numbers as double, booleans,
     * nested objects as Bundles and arrays as their JSON text.
     */
    public static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer || value instanceof Long) {
                bundle.putLong(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof JSONObject) {
                bundle.putBundle(key, jsonToBundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                bundle.putString(key, value.toString());
            } else if (value != JSONObject.NULL) {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
