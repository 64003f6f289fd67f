/*
 * Runs the app under Robolectric for about twelve seconds of wall time, against the local server
 * that is started once for the class before the test. Robolectric keeps the main looper paused, so
 * the run helper moves its clock forward by the real time that has passed. Delayed posts therefore
 * fire roughly when they would on a device.
 */
package solitaire.spider.card.free.mania;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import com.ixnotia.android.unity.UnityPlayerActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.StandInServerProcess;

/**
 * The start command of the README (not part of the test suite): Robolectric creates the app's
 * Application from the manifest, then the launcher activity runs through its lifecycle while the
 * app's log is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class AppRun {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServerProcess.start();
    }

    /** Runs the main looper for {@code millis} of real time, its clock advancing in step, as on a device. */
    private static void run(long millis) throws InterruptedException {
        // Each pass sleeps about 50 ms and then advances the looper by exactly the measured gap,
        // so run(1_000) takes about 20 passes and may overshoot by one pass.
        for (long end = System.currentTimeMillis() + millis, now = System.currentTimeMillis(); now < end; ) {
            Thread.sleep(50);
            long before = now;
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - before));
        }
    }

    @Test
    public void run() throws Exception {
        run(1_000); // the system launches the activity once the app has started
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class);
        controller.create().start().resume().visible().windowFocusChanged(true);
        run(10_000);
        controller.pause().stop().destroy();
        run(1_000);
    }
}
