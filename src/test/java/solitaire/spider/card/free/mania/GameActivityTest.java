/*
 * Takes UnityPlayerActivity through one full lifecycle with a memory trim and a volume key in
 * between. It checks that the player logs the trim level and each lifecycle step once, and that
 * ThinkingData tracks one game_activity_ event per step.
 */
package solitaire.spider.card.free.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solitaire.spider.card.free.mania.AppStartTest.awaitTA;
import static solitaire.spider.card.free.mania.AppStartTest.count;

import android.content.ComponentCallbacks2;
import android.os.Looper;
import android.view.KeyEvent;

import com.ixnotia.android.unity.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class GameActivityTest {

    @Test
    public void forwardsToThePlayerAndTracksItsLifecycle() throws Exception {
        awaitTA();
        // setup() runs create, start, postCreate, resume and visible, so the later pause, stop and
        // destroy complete the six events checked below.
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // true means the activity reports the key as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, count("UnityPlayer", "UnityMessenger.onTrimMemory(" + ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW + ")"));
        for (String step : new String[]{"onStart", "onResume", "onPause", "onStop", "destroy"}) {
            // Matching is by substring, so each step name may occur in only one UnityPlayer line.
            assertEquals(step, 1, count("UnityPlayer", step));
        }
        for (String event : new String[]{"create", "start", "resume", "pause", "stop", "destroy"}) {
            assertEquals(event, 1, count("ThinkingAnalyticsSDK", "track game_activity_" + event + " "));
        }
    }
}
