/*
 * Checks DGEventTracking against a recording listener. Events reach the listener's onTrack only
 * when the install is sampled. trackSdk runs an SDK set-up block and reports it as an sdk_init
 * event with a success flag, whether or not the block throws. The sample value is kept in
 * UserPrefs, so setUp creates AppContext on the Robolectric application before each test.
 */
package com.melteno.unityeventtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.eventtracking.EventTrackingListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DGEventTrackingTest {

    /**
     * Each entry is the event name followed by its properties as JSON text, in call order.
     */
    private final List<String> tracked = new ArrayList<>();
    private final EventTrackingListener listener = new EventTrackingListener() {
        @Override public String platformName() { return "test"; }
        @Override public void onTrack(String event, JSONObject properties) { tracked.add(event + " " + properties); }
        @Override public void onSetSuperProperty(JSONObject superProperties) {}
        @Override public void onClearSuperProperty() {}
        @Override public void onUnsetSuperProperty(String[] properties) {}
    };

    @Before
    public void setUp() {
        AppContext.getInstance().onCreate(new AppConfig(RuntimeEnvironment.getApplication(), false, false, null));
    }

    @Test
    public void eventsReachThePlatformOnlyForSampledInstalls() throws Exception {
        UserPrefs.setIntegerForKey("dg_event_tracking_sample", 40);
        DGEventTracking tracking = DGEventTracking.shared();

        // The install is sampled when its stored value is below the threshold given to init: 40
        // against 41 tracks, while 40 against 40, after re-initialising the shared instance, does
        // not.
        tracking.init(RuntimeEnvironment.getApplication(), true, 41, "test", listener);
        tracking.trackGameLevelStarted(new JSONObject().put("level", 3));
        // Null properties reach the listener as null and are recorded as the text null.
        tracking.trackIapFailed(null);
        assertEquals(List.of("game_level_started {\"level\":3}", "iap_failed null"), tracked);

        tracked.clear();
        tracking.init(RuntimeEnvironment.getApplication(), true, 40, "test", listener);
        tracking.trackGameLevelCompleted(new JSONObject().put("level", 3));
        assertTrue(tracked.isEmpty());
    }

    @Test
    public void sdkSetUpRunsAndIsReportedEvenWhenItFails() {
        UserPrefs.setIntegerForKey("dg_event_tracking_sample", 0);
        // A stored 0 against a threshold of 100 makes this install sampled, so both sdk_init
        // events are recorded.
        DGEventTracking.shared().init(RuntimeEnvironment.getApplication(), true, 100, "test", listener);
        List<String> ran = new ArrayList<>();

        DGEventTracking.shared().trackSdk("ok", () -> ran.add("ok"));
        // The exception stays inside trackSdk: the test goes on, and the failure is reported with
        // success false.
        DGEventTracking.shared().trackSdk("broken", () -> {
            throw new IllegalStateException("no sdk");
        });

        assertEquals(List.of("ok"), ran);
        assertEquals(2, tracked.size());
        assertTrue(tracked.get(0).startsWith("sdk_init {\"sdk_name\":\"ok\""));
        assertTrue(tracked.get(0).endsWith("\"success\":true}"));
        assertTrue(tracked.get(1).endsWith("\"success\":false}"));
    }
}
