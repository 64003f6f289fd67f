/*
 * Generic listener list, used by UnityIap to fan out billing reports.
 */
package com.melteno.common;

import com.melteno.common.callback.Callback1;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of listeners. Listeners may be added or removed from any thread, also while they are
 * being notified.
 */
public class Event<T> {
    private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();

    public void addListener(T listener) {
        if (listener != null) {
            // Null is ignored and a listener already present is not added again, so each listener
            // is called at most once per notification.
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(T listener) {
        listeners.remove(listener);
    }

    /** Calls the callback once for each listener, in the order they were added. */
    public void notifyListeners(Callback1<T> callback) {
        // Iterates a snapshot, so a listener added or removed during the loop counts from the next
        // call. An exception from one listener stops the rest.
        for (T listener : listeners) {
            callback.call(listener);
        }
    }
}
