/*
 * Checks AppContext's three roles under Robolectric. It turns Activity transitions into app- and
 * game-level lifecycle callbacks, sends exceptions, logs and custom keys to every
 * ExceptionHandler, and runs tasks on the main or a background thread. Before each test,
 * AppContext.onCreate gets a config that names GameActivity as the game activity and carries a
 * handler recording under "config". A recorder is then registered for lifecycle callbacks and
 * removed after the test. The tests compare the recorded strings, in order, against the expected
 * lists.
 */
package com.melteno.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.melteno.common.handler.ExceptionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppContextTest {

    public static class GameActivity extends Activity {}

    public static class OtherActivity extends Activity {}

    /**
     * Plain lists are enough because every addition the tests assert on happens on the main
     * thread.
     */
    private final List<String> events = new ArrayList<>();
    private final List<String> handled = new ArrayList<>();

    private final AppContext.AppLifecycleCallbacks recorder = new AppContext.AppLifecycleCallbacks() {
        @Override public void onAppDidResume(Context context) { events.add("appResume"); }
        @Override public void onAppDidPause(Context context) { events.add("appPause"); }
        @Override public void onGameDidCreate(Activity activity) { events.add("gameCreate"); }
        @Override public void onGameDidDestroy(Activity activity) { events.add("gameDestroy"); }
        @Override public void onGameDidResume(Activity activity) { events.add("gameResume"); }
        @Override public void onGameDidPause(Activity activity) { events.add("gamePause"); }
    };

    /**
     * Prefixes each entry with the handler's name and the kind of call, so the assertions can
     * check which handler got what and in which order.
     */
    private ExceptionHandler recordingHandler(String name) {
        return new ExceptionHandler() {
            @Override public void onException(Throwable e) { handled.add(name + ":exception:" + e.getMessage()); }
            @Override public void log(String tag) { handled.add(name + ":log:" + tag); }
            @Override public void setExceptionCustomKey(String key, String value) { handled.add(name + ":key:" + key + "=" + value); }
            @Override public void setExceptionCustomKeys(Map<String, String> map) { handled.add(name + ":keys:" + map); }
        };
    }

    @Before
    public void setUp() {
        AppConfig config = new AppConfig(RuntimeEnvironment.getApplication(), false, true,
                GameActivity.class.getName());
        config.setExceptionHandler(recordingHandler("config"));
        AppContext.getInstance().onCreate(config);
        AppContext.getInstance().registerAppLifecycleCallbacks(recorder);
    }

    @After
    public void tearDown() {
        // AppContext is a single shared instance, so without this the recorder would keep
        // receiving the next test's events.
        AppContext.getInstance().unregisterAppLifecycleCallbacks(recorder);
    }

    @Test
    public void activityTransitionsReachLifecycleCallbacksForTheGameActivityOnly() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // Starting the game gives gameCreate, then appResume before gameResume: app-level events
        // enclose the game's.
        assertEquals(List.of("gameCreate", "appResume", "gameResume"), events);
        assertSame(game.get(), AppContext.getInstance().getActivity());

        // Another Activity in front of the game: no app transition, only the game pauses.
        events.clear();
        // Built but not yet created, so the calls that follow can match the platform's order: the
        // old Activity pauses, the new one comes up, then the old one stops.
        ActivityController<OtherActivity> other = Robolectric.buildActivity(OtherActivity.class);
        game.pause();
        other.setup();
        game.stop();
        // The app stays resumed because another Activity is visible, so only the game pauses.
        assertEquals(List.of("gamePause"), events);

        // Leaving the app from the other Activity pauses the app but sends no game events.
        events.clear();
        // No Activity is left in front, so the app pauses; the other Activity is not the game, so
        // no game events are sent.
        other.pause().stop();
        assertEquals(List.of("appPause"), events);
        assertTrue(AppContext.getInstance().isAppDidPause());

        events.clear();
        other.destroy();
        // The other Activity is destroyed first without events. Bringing the game back sends
        // appResume before gameResume and appPause after gamePause, and after destroy getActivity
        // returns null.
        game.restart().resume().pause().stop().destroy();
        assertEquals(List.of("appResume", "gameResume", "gamePause", "appPause", "gameDestroy"), events);
        assertEquals(null, AppContext.getInstance().getActivity());
    }

    @Test
    public void exceptionsLogsAndCustomKeysReachEveryHandler() {
        ExceptionHandler added = recordingHandler("added");
        AppContext.addExceptionHandler(added);
        try {
            AppContext.recordException("boom");
            // The tag is formatted from the pattern and arguments, so "level %d" with 3 becomes
            // "level 3".
            AppContext.crashlyticsLog("level %d", 3);
            AppContext.setExceptionCustomKey("k", "v");
            AppContext.setCrashlyticsCustomKeys(Collections.singletonMap("a", "b"));
        } finally {
            // Removed in finally so the added handler does not stay on the shared AppContext if a
            // call throws.
            AppContext.removeExceptionHandler(added);
        }
        // Each call reaches the config handler first and the added handler second, in the order
        // they were registered.
        assertEquals(List.of(
                "config:exception:boom", "added:exception:boom",
                "config:log:level 3", "added:log:level 3",
                "config:key:k=v", "added:key:k=v",
                "config:keys:{a=b}", "added:keys:{a=b}"), handled);
    }

    @Test
    public void threadHelpersRunOnMainAndBackgroundThreads() throws Exception {
        Thread main = Thread.currentThread();
        AtomicReference<Thread> ranOn = new AtomicReference<>();

        // Called on the main thread, run executes the task immediately, before it returns.
        AppContext.run(() -> ranOn.set(Thread.currentThread()));
        assertSame(main, ranOn.get());

        CountDownLatch asyncDone = new CountDownLatch(1);
        AtomicReference<Thread> asyncThread = new AtomicReference<>();
        AppContext.async(() -> {
            asyncThread.set(Thread.currentThread());
            // From a background thread, run hands the work to the main thread.
            AppContext.run(() -> ranOn.set(Thread.currentThread()));
            asyncDone.countDown();
        });
        // Waits at most 5 s for the background task, so a task that never runs fails the test
        // instead of hanging it.
        assertTrue(asyncDone.await(5, TimeUnit.SECONDS));
        assertNotSame(main, asyncThread.get());

        CountDownLatch submitted = new CountDownLatch(2);
        // submit runs work off the main thread, both without a delay and with a delay of 10; the
        // latch needs both to count down.
        AppContext.submit(submitted::countDown);
        AppContext.submit(submitted::countDown, 10);
        assertTrue(submitted.await(5, TimeUnit.SECONDS));

        ranOn.set(null);
        List<String> posted = new ArrayList<>();
        AppContext.post(() -> posted.add("post"));
        AppContext.postDelayed(() -> posted.add("delayed"), 1000);
        // idle runs the main-looper tasks that are already due: the run handed over from the
        // background and the post. The task delayed by 1000 waits until idleFor moves the clock
        // forward 1 s.
        shadowOf(Looper.getMainLooper()).idle();
        // The run handed over from the background thread ran on the main thread too.
        assertSame(main, ranOn.get());
        assertEquals(List.of("post"), posted);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(List.of("post", "delayed"), posted);
    }

    @Test
    public void failingTaskIsRecordedInsteadOfThrown() {
        // run catches the task's exception and passes it to the config handler's onException
        // instead of letting it reach the caller.
        AppContext.run(() -> {
            throw new IllegalStateException("task failed");
        });
        assertEquals(List.of("config:exception:task failed"), handled);
    }
}
