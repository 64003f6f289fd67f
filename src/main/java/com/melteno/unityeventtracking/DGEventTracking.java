/*
 * Sends named funnel events with their JSON properties to a single EventTrackingListener held by a
 * process-wide singleton. init must run first, because until then listener is null and enabled is
 * false, so every event is dropped. The sampling number is stored once per install and compared
 * with the rate on each init, so an install stays in or out of the sample while the rate is
 * unchanged. The public track methods only choose the event name, and the private track does all
 * the gating.
 */
package com.melteno.unityeventtracking;

import android.content.Context;
import android.os.SystemClock;

import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.UserPrefs;
import com.melteno.eventtracking.EventTrackingListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

/**
 * The game's funnel events (levels, purchases, SDK start-up) sent to one analytics platform.
 *
 * <p>Each install draws a number from 0 to 99 once; the events are sent only while tracking is
 * enabled and that number is below the sampling rate, so a rate of 100 keeps every install.</p>
 */
public class DGEventTracking {
    private static final String TAG = "DGEventTracking";
    private static final String SAMPLE_KEY = "dg_event_tracking_sample";
    private static final DGEventTracking INSTANCE = new DGEventTracking();

    /**
     * Volatile because init and the track calls may run on different threads.
     */
    private volatile EventTrackingListener listener;
    private volatile boolean enabled;

    private DGEventTracking() {}

    public static DGEventTracking shared() {
        return INSTANCE;
    }

    /**
     * Sets the platform the events go to. {@code rate} is the percentage of installs that track.
     */
    public void init(Context context, boolean enable, int rate, String platform, EventTrackingListener listener) {
        // Drawn only when absent, so the install keeps its number across launches. For example, a
        // stored 37 tracks with rate 50 but not with rate 30.
        if (!UserPrefs.contains(SAMPLE_KEY)) {
            UserPrefs.setIntegerForKey(SAMPLE_KEY, new Random().nextInt(100));
        }
        // A rate of 0 or less turns tracking off on every install, and a rate of 100 or more keeps
        // every install, since the stored number is 0 to 99.
        this.enabled = enable && UserPrefs.getIntegerForKey(SAMPLE_KEY, 0) < rate;
        this.listener = listener;
        DGLog.i(TAG, "init platform=" + platform + " rate=" + rate + " enabled=" + enabled);
    }

    /**
     * Runs an SDK's set-up and reports it as {@code sdk_init} with the SDK's name, how long it took
     * and whether it finished. A failing set-up is recorded and does not stop the caller.
     */
    public void trackSdk(String sdkName, Runnable action) {
        // elapsedRealtime is monotonic, so changes to the wall clock don't skew duration_ms.
        long start = SystemClock.elapsedRealtime();
        boolean success = true;
        try {
            action.run();
        } catch (Exception e) {
            // The exception is recorded and swallowed, so the caller goes on to its next set-up
            // step.
            success = false;
            AppContext.recordException(e);
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("sdk_name", sdkName);
            properties.put("duration_ms", SystemClock.elapsedRealtime() - start);
            properties.put("success", success);
        } catch (JSONException ignored) {
        }
        track("sdk_init", properties);
    }

    public void trackGameLevelStarted(JSONObject properties) {
        track("game_level_started", properties);
    }

    public void trackGameLevelCompleted(JSONObject properties) {
        track("game_level_completed", properties);
    }

    public void trackGameLevelFailed(JSONObject properties) {
        track("game_level_failed", properties);
    }

    public void trackGameLevelQuit(JSONObject properties) {
        track("game_level_quit", properties);
    }

    public void trackIapStarted(JSONObject properties) {
        track("iap_started", properties);
    }

    public void trackIapSucceed(JSONObject properties) {
        track("iap_succeed", properties);
    }

    public void trackIapFailed(JSONObject properties) {
        track("iap_failed", properties);
    }

    private void track(String event, JSONObject properties) {
        // Reads the volatile field once, so a concurrent init cannot swap the listener between the
        // null check and the call.
        EventTrackingListener target = listener;
        if (target == null || !enabled) {
            return;
        }
        target.onTrack(event, properties);
    }
}
