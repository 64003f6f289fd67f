/*
 * Keeps the last ten page enter/leave events in memory and, after each change, rewrites them as a
 * JSON array in SharedPreferences, so the trail survives a process death. init binds the
 * application context and drops the stored copy unless a native crash record is pending. When the
 * copy is kept, getPersistedCrashTrailSnapshot can read the previous run's trail back. Until init
 * succeeds no context is available, so events are still kept in memory but nothing is written to
 * or read from disk.
 */
package com.melteno.baselink.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvavo.diguogameshow.MeltenoGameShow;

import java.util.LinkedList;

import org.json.JSONArray;

/**
 * 用户操作轨迹记录器。
 * <p>
 * 以进入/离开页面事件追加记录，只保留最近的若干条并持久化，
 * 用于在异常发生时快速回溯“刚刚访问了哪些页面”。
 */
public class UITrailHelp {
    /**
     * Oldest entry first; its size never exceeds MAX_TRAIL_SIZE because addTrail evicts before
     * appending.
     */
    private static final LinkedList<String> TRAIL_LIST = new LinkedList<>();
    private static final int MAX_TRAIL_SIZE = 10;

    private static final String PREFS_NAME = "baselink_monitor_ui_trail";
    private static final String KEY_TRAILS = "trails";

    private static boolean sInitialized = false;
    private static Context sAppContext;

    public synchronized static void init(Context appContext, boolean hasPendingCrashRecord) {
        if (appContext == null) {
            return;
        }
        // If getApplicationContext returns null, getContext later falls back to the SDK-level
        // context getter because sInitialized is true.
        sAppContext = appContext.getApplicationContext();
        sInitialized = true;
        // Without a pending crash record the stored trail is treated as stale and removed; the
        // in-memory list is left as it is.
        if (!hasPendingCrashRecord) {
            clearPersistedCrashTrail();
        }
    }

    /**
     * 页面进入时调用
     */
    public synchronized static void onPageViewEnter(String pageName) {
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        // e.g. enter "Home", leave "Home", enter "Shop" yields Home[in]→Home[out]→Shop[in] from
        // getUITrailSnapshot.
        addTrail(pageName + "[in]");
    }

    /**
     * 页面离开时调用
     */
    public synchronized static void onPageViewLeave(String pageName) {
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        addTrail(pageName + "[out]");
    }

    /**
     * 将当前页面轨迹记录拼接成箭头分隔的字符串
     */
    public synchronized static String getUITrailSnapshot() {
        if (TRAIL_LIST.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < TRAIL_LIST.size(); i++) {
            sb.append(TRAIL_LIST.get(i));
            if (i < TRAIL_LIST.size() - 1) {
                sb.append("→");
            }
        }
        return sb.toString();
    }

    public synchronized static void clearTrails() {
        // Writes an empty JSON array rather than removing the key; the persisted snapshot then
        // reads as "".
        TRAIL_LIST.clear();
        persistTrails();
    }

    public synchronized static String getPersistedCrashTrailSnapshot() {
        Context context = getContext();
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String rawJson = prefs.getString(KEY_TRAILS, "");
        if (TextUtils.isEmpty(rawJson)) {
            return "";
        }
        try {
            JSONArray array = new JSONArray(rawJson);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                // Non-string entries are turned into text by optString, and empty ones are skipped
                // so no doubled arrows appear; a malformed JSON string yields "".
                String trail = array.optString(i, "");
                if (TextUtils.isEmpty(trail)) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append("→");
                }
                builder.append(trail);
            }
            return builder.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    public synchronized static void clearPersistedCrashTrail() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_TRAILS).apply();
    }

    private static void addTrail(String event) {
        // With ten entries already stored the oldest is dropped, so an eleventh event leaves
        // entries two to eleven.
        if (TRAIL_LIST.size() >= MAX_TRAIL_SIZE) {
            TRAIL_LIST.removeFirst();
        }
        TRAIL_LIST.addLast(event);
        persistTrails();
    }

    private static void persistTrails() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        sAppContext = context.getApplicationContext();
        JSONArray array = new JSONArray();
        for (String trail : TRAIL_LIST) {
            array.put(trail);
        }
        SharedPreferences prefs = sAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The whole list is rewritten on every change; apply() writes to disk asynchronously.
        prefs.edit().putString(KEY_TRAILS, array.toString()).apply();
    }

    private static Context getContext() {
        if (sAppContext != null) {
            return sAppContext;
        }
        if (!sInitialized) {
            return null;
        }
        Context sdkContext = MeltenoGameShow.getContext();
        if (sdkContext != null) {
            sAppContext = sdkContext.getApplicationContext();
        }
        return sAppContext;
    }
}
