/*
 * Shows a real activity with a SessionTimeTrackerLifecycle registered, then checks the session
 * time it stores. AppConfig gets GameActivity's class name. The tracker is registered, and the
 * activity is kept in the foreground for just over a second and then paused. The stored counters
 * are read back through UserPrefs. Unregistering in finally keeps the lifecycle listener from
 * reaching later tests.
 */
package com.melteno.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionTimeTrackerLifecycleTest {

    /**
     * Empty activity; its class name is the one passed to AppConfig above.
     */
    public static class GameActivity extends Activity {}

    @Test
    public void foregroundGameTimeIsAddedToTheStoredCounters() throws InterruptedException {
        AppContext.getInstance().onCreate(new AppConfig(RuntimeEnvironment.getApplication(), false, false,
                GameActivity.class.getName()));
        // The "af" prefix is put in front of the stored keys, so the counters are read back as
        // afcurrent_session_time and aflast_event_session_time.
        SessionTimeTrackerLifecycle lifecycle = new SessionTimeTrackerLifecycle("af");
        lifecycle.register();
        try {
            ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
            // The tracker measures with System.nanoTime, which Robolectric's clock does not drive.
            Thread.sleep(1100);
            game.pause();

            long session = UserPrefs.getLongForKey("afcurrent_session_time", 0L);
            // The values are in milliseconds: the 1100 ms sleep sets the lower bound, and 5000
            // leaves room for a slow machine.
            assertTrue(session >= 1100 && session < 5000);
            assertEquals(session, UserPrefs.getLongForKey("aflast_event_session_time", 0L));

            // Stopping right after the pause adds nothing: gaps under a second wait for later.
            game.stop().destroy();
            assertEquals(session, lifecycle.getTracker().getSessionTime());
        } finally {
            lifecycle.unregister();
        }
    }
}
