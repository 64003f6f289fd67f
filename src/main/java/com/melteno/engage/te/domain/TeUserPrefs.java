/*
 * Singleton wrapper over UserPrefs that prefixes keys with "TE_" and stores objects, maps, lists
 * and sets as Gson JSON strings. The typed put/get methods pass an already prefixed key to
 * putString/getString, which prefix it again. So they read and write "TE_TE_" + key, while the
 * plain String and int methods use "TE_" + key, and a value stored with putJson("x") is not seen
 * by getString("x"). Object readers return null on a missing or unparsable value, and collection
 * readers return an empty collection.
 */
package com.melteno.engage.te.domain;

import android.util.Log;

import com.melteno.common.UserPrefs;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TeUserPrefs {
    private static final String TAG = "TEABTest";
    private static TeUserPrefs INSTANCE;

    private final Gson gson = new Gson();

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot create
     * two.
     */
    public static synchronized TeUserPrefs getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TeUserPrefs();
        }
        return INSTANCE;
    }

    // ----------------- 基础 String/int 读写 -----------------
    public void putString(String key, String value) {
        UserPrefs.setStringForKey(formatKey(key), value);
    }

    public String getString(String key, String defaultValue) {
        return UserPrefs.getStringForKey(formatKey(key), defaultValue);
    }

    public void putInt(String key, int value) {
        UserPrefs.setIntegerForKey(formatKey(key), value);
    }

    public int getInt(String key, int defaultValue) {
        return UserPrefs.getIntegerForKey(formatKey(key), defaultValue);
    }

    // ----------------- JSON 对象 -----------------
    public void putJson(String key, Object obj) {
        String json = gson.toJson(obj);
        putString(formatKey(key), json);
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON cannot be parsed into clz,
     * logging the latter under "TEABTest", so callers cannot tell the two apart.
     */
    public <T> T getJson(String key, Class<T> clz) {
        String json = getString(formatKey(key), null);
        if (json == null) return null;
        try {
            return gson.fromJson(json, clz);
        } catch (Exception e) {
            Log.e(TAG, "getJson parse error, key=" + key, e);
            return null;
        }
    }

    // ----------------- Map (ConcurrentHashMap) -----------------
    public <K, V> void putMap(String key, Map<K, V> map) {
        String json = gson.toJson(map);
        putString(formatKey(key), json);
    }

    /**
     * Never returns null: a missing key, a parse error or a JSON null all give an empty
     * ConcurrentHashMap. The copy filters nulls because ConcurrentHashMap throws on a null key or
     * value, so an entry whose value deserialized to null is dropped instead.
     */
    public <K, V> Map<K, V> getMap(String key, Type type) {
        String json = getString(formatKey(key), null);
        if (json != null) {
            try {
                Map<K, V> map = gson.fromJson(json, type);
                if (map != null) {
                    // 复制到 ConcurrentHashMap，跳过 null 键和值
                    ConcurrentHashMap<K, V> concurrentMap = new ConcurrentHashMap<>();
                    for (Map.Entry<K, V> entry : map.entrySet()) {
                        if (entry.getKey() != null && entry.getValue() != null) {
                            concurrentMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                    return concurrentMap;
                }
            } catch (Exception e) {
                Log.e(TAG, "getMap parse error, key=" + key, e);
            }
        }
        return new ConcurrentHashMap<>();
    }

    // ----------------- List -----------------
    public <V> void putList(String key, List<?> list) {
        String json = gson.toJson(list);
        putString(formatKey(key), json);
    }

    /**
     * Returns whatever list instance Gson builds for the given type. A missing key, a JSON null or
     * a parse failure gives a new empty ArrayList instead.
     */
    public <V> List<V> getList(String key, Type type) {
        String json = getString(formatKey(key), null);
        if (json != null) {
            try {
                List<V> list = gson.fromJson(json, type);
                if (list == null) list = new ArrayList<>();
                return (list);
            } catch (Exception e) {
                Log.e(TAG, "getList parse error, key=" + key, e);
            }
        }
        return new ArrayList<>();
    }


    // ----------------- 自定义类 -----------------
    public <T> void putClass(String key, T obj) {
        String json = gson.toJson(obj);
        putString(formatKey(key), json);
    }

    /**
     * Same contract as getJson but takes a Type, so generic targets can be read; null on missing
     * or unparsable data.
     */
    public <T> T getClass(String key, Type type) {
        String json = getString(formatKey(key), null);
        if (json == null) return null;
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            Log.e(TAG, "getClass parse error, key=" + key, e);
            return null;
        }
    }

    // ----------------- Set -----------------
    public <T> void putSet(String key, Set<T> set) {
        String json = gson.toJson(set);
        putString(formatKey(key), json);
    }

    /**
     * Same contract as getList, falling back to an empty HashSet.
     */
    public <T> Set<T> getSet(String key, Type type) {
        String json = getString(formatKey(key), null);
        if (json != null) {
            try {
                Set<T> set = gson.fromJson(json, type);
                if (set == null)  set = new HashSet<>();
                return set;
            } catch (Exception e) {
                Log.e(TAG, "getSet parse error, key=" + key, e);
            }
        }
        return new HashSet<>();
    }

    /**
     * Every key reaching UserPrefs passes through here at least once; the typed methods pass
     * through twice.
     */
    private String formatKey(String key) {
        return "TE_" + key;
    }
}
