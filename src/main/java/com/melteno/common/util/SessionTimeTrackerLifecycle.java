/*
 * Drives a SessionTimeTracker from AppContext game lifecycle callbacks: a game resume sets a fresh
 * timing mark, and a game or app pause adds the time since that mark to the stored counters.
 * register and unregister add and remove this object from AppContext, and the isRegistered flag
 * makes repeated calls to either one harmless.
 */
package com.melteno.common.util;

import android.app.Activity;
import android.content.Context;

import com.melteno.common.AppContext;

public class SessionTimeTrackerLifecycle extends AppContext.GameLifecycleCallbacks {
    private final SessionTimeTracker tracker;
    private boolean isRegistered = false;

    public SessionTimeTrackerLifecycle(String storagePrefix) {
        tracker = new SessionTimeTracker(storagePrefix);
    }

    public SessionTimeTracker getTracker() {
        return tracker;
    }

    public void register() {
        if (!isRegistered) {
            AppContext.getInstance().registerAppLifecycleCallbacks(this);
            isRegistered = true;
        }
    }

    public void unregister() {
        if (isRegistered) {
            AppContext.getInstance().unregisterAppLifecycleCallbacks(this);
            isRegistered = false;
        }
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    @Override
    public void onGameDidResume(Activity context) {
        // Restarting the mark on resume leaves time spent paused out of the totals, because update
        // counts only from the latest mark.
        tracker.start();
    }

    @Override
    public void onGameDidPause(Activity context) {
        // If an app pause follows this within a second, its update falls under the one-second
        // floor and adds nothing.
        tracker.update();
    }

    @Override
    public void onAppDidPause(Context context) {
        tracker.update();
    }
}
