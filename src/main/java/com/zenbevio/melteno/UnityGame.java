/*
 * Each on... method logs the report and posts it through AppContext.run to every listener of the
 * matching kind. Account, user level, game level and named events go to Listener, while level
 * start, complete, fail and exit go to ListenerEx. The two kinds are held in separate Event lists,
 * and the overloaded addListener picks the list by the argument's static type. An object
 * implementing both interfaces must be registered once per interface, with a cast, because a call
 * with its own type is ambiguous.
 */
package com.zenbevio.melteno;

import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.Event;

/**
 * The game's progress as the game reports it. The static {@code on...} methods are what the game
 * calls; no Java code here calls them. Listeners are told on the main thread.
 */
public class UnityGame {

    static final String TAG = "UnityGame";

    public interface Listener {
        void onGameAccountDidChange(String id);

        void onUserLevelDidChange(int level);

        void onGameLevelDidChange(int level);

        /**
         * Free-form events; param is passed through exactly as the game sent it.
         */
        void onGameEvent(String eventName, String param);
    }

    /**
     * Level lifecycle; each call carries the number of the level it concerns.
     */
    public interface ListenerEx {
        void onLevelStart(int level);

        void onLevelComplete(int level);

        void onLevelFail(int level);

        void onLevelExit(int level);
    }

    /**
     * Kept apart from sListenersEx, so each list holds only objects of its own interface.
     */
    private static final Event<Listener> sListeners = new Event<>();
    private static final Event<ListenerEx> sListenersEx = new Event<>();

    public static void addListener(Listener listener) {
        sListeners.addListener(listener);
    }

    public static void addListener(ListenerEx listener) {
        sListenersEx.addListener(listener);
    }

    @SuppressWarnings("unused")
    public static void onGameAccountDidChange(String id) {
        DGLog.d(TAG, "onGameAccountDidChange " + id);
        AppContext.run(() -> sListeners.notifyListeners(l -> l.onGameAccountDidChange(id)));
    }

    @SuppressWarnings("unused")
    public static void onUserLevelDidChange(int level) {
        DGLog.d(TAG, "onUserLevelDidChange " + level);
        AppContext.run(() -> sListeners.notifyListeners(l -> l.onUserLevelDidChange(level)));
    }

    @SuppressWarnings("unused")
    public static void onGameLevelDidChange(int level) {
        DGLog.d(TAG, "onGameLevelDidChange " + level);
        AppContext.run(() -> sListeners.notifyListeners(l -> l.onGameLevelDidChange(level)));
    }

    @SuppressWarnings("unused")
    public static void onGameEvent(String eventName, String param) {
        // Only the event name is logged; param reaches listeners but not the log.
        DGLog.d(TAG, "onGameEvent " + eventName);
        AppContext.run(() -> sListeners.notifyListeners(l -> l.onGameEvent(eventName, param)));
    }

    @SuppressWarnings("unused")
    public static void onLevelStart(int level) {
        DGLog.d(TAG, "onLevelStart " + level);
        AppContext.run(() -> sListenersEx.notifyListeners(l -> l.onLevelStart(level)));
    }

    @SuppressWarnings("unused")
    public static void onLevelComplete(int level) {
        DGLog.d(TAG, "onLevelComplete " + level);
        AppContext.run(() -> sListenersEx.notifyListeners(l -> l.onLevelComplete(level)));
    }

    @SuppressWarnings("unused")
    public static void onLevelFail(int level) {
        DGLog.d(TAG, "onLevelFail " + level);
        AppContext.run(() -> sListenersEx.notifyListeners(l -> l.onLevelFail(level)));
    }

    @SuppressWarnings("unused")
    public static void onLevelExit(int level) {
        DGLog.d(TAG, "onLevelExit " + level);
        AppContext.run(() -> sListenersEx.notifyListeners(l -> l.onLevelExit(level)));
    }
}
