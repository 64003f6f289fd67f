/*
 * Stores each value under "abtest_" plus its key, then posts the change to listeners through
 * AppContext.run. Because the value is written first, a listener that calls getString sees the new
 * value. A null value is stored as "", but listeners still receive the null.
 */
package com.zenbevio.melteno;

import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.Event;
import com.melteno.common.UserPrefs;

/**
 * The A/B test values the game hands in (such as "group" and "instanceId"), kept in
 * {@link UserPrefs} so they hold across launches. {@link #setString} is what the game calls; no
 * Java code here calls it.
 */
public class ABTest {

    static final String TAG = "ABTest";
    private static final String KEY_PREFIX = "abtest_";

    /** Told each value the game sets, on the main thread. */
    public interface Listener {
        void onValue(String key, String value);
    }

    private static final Event<Listener> sListeners = new Event<>();

    public static void addListener(Listener listener) {
        sListeners.addListener(listener);
    }

    /** The stored value, or "" when the game has set none. */
    public static String getString(String key) {
        return UserPrefs.getStringForKey(KEY_PREFIX + key, "");
    }

    @SuppressWarnings("unused")
    public static void setString(String key, String value) {
        DGLog.d(TAG, "setString " + key + "=" + value);
        UserPrefs.setStringForKey(KEY_PREFIX + key, value == null ? "" : value);
        AppContext.run(() -> sListeners.notifyListeners(l -> l.onValue(key, value)));
    }
}
