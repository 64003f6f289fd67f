/*
 * Checks both crash paths of the BaseLink crash monitor. A native crash record left in the files
 * directory is read at init, reported as a native_crash exception event, and then deleted. An
 * uncaught Java exception is cached as an event, handed on to the default handler set before init,
 * and reported only when BaseLinkAnalytics.init runs again, as it would at the next start.
 * crashes() selects the properties of dg_app_exception events with a given exception_type.
 */
package com.melteno.baselink.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.melteno.baselink.BaseLinkHelper;
import com.melteno.baselink.analytics.BaseLinkAnalytics;
import com.melteno.baselink.analytics.BaseLinkAnalyticsConfig;
import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrashMonitorTest {

    public static class GameActivity extends Activity {}

    private final List<String> reported = new CopyOnWriteArrayList<>();

    /**
     * Uses getJSONObject, so a reported event without properties throws and fails the test.
     */
    private List<JSONObject> crashes(String type) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (String json : reported) {
            JSONObject event = new JSONObject(json);
            JSONObject properties = event.getJSONObject("properties");
            if ("dg_app_exception".equals(event.optString("event")) && type.equals(properties.optString("exception_type"))) {
                found.add(properties);
            }
        }
        return found;
    }

    @Test
    public void crashesAreRecordedAndReportedAtTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().onCreate(new AppConfig(app, false, false, GameActivity.class.getName()));
        // The native module left the record of a native crash of the last run.
        File record = new File(app.getFilesDir(), "baselink_native_crash_v1.bin");
        try (FileWriter writer = new FileWriter(record)) {
            writer.write("{\"signal_name\":\"SIGSEGV\",\"signal_number\":11,\"signal_code\":1,\"fault_address\":48879,"
                    + "\"timestamp_ms\":1700000000000,\"process_id\":4242,\"thread_id\":4243}");
        }
        // The platform's handler, which the crash monitor hands each crash on to.
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // Set before init so the crash monitor wraps this handler; handedOn then shows each crash
        // is passed on after being recorded.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        MeltenoGameShow.setContext(app);
        BaseLinkAnalytics.setEventReporter(reported::add);
        BaseLinkHelper.initBaseLink("test-app-id", "test-sign-key", null);
        BaseLinkAnalytics.flush();

        List<JSONObject> nativeCrashes = crashes("native_crash");
        assertEquals(1, nativeCrashes.size());
        assertEquals("SIGSEGV", nativeCrashes.get(0).getString("exception_name"));
        // The report key joins timestamp_ms, signal_number and thread_id with "|", giving
        // 1700000000000|11|4243; process_id is not part of it.
        assertEquals("1700000000000|11|4243", nativeCrashes.get(0).getString("native_crash_report_key"));
        // The record is deleted once read, so the next start cannot report it again.
        assertFalse(record.exists());

        int cached = BaseLinkAnalytics.getCachedEventCount();
        Thread game = new Thread(() -> {
            throw new IllegalStateException("board state lost");
        }, "game-logic");
        game.start();
        // join returns only after the thread has died, and the uncaught handler runs on the dying
        // thread before that, so the counts below are final.
        game.join();
        assertEquals(1, handedOn.size());
        // Exactly one more cached event while no "crash" event has been reported shows the crash
        // is kept for the next start rather than sent now.
        assertEquals(cached + 1, BaseLinkAnalytics.getCachedEventCount());
        assertTrue(crashes("crash").isEmpty());

        // The next start sends what the last run recorded.
        BaseLinkAnalytics.init(app, new BaseLinkAnalyticsConfig("test-app-id"));
        List<JSONObject> javaCrashes = crashes("crash");
        assertEquals(1, javaCrashes.size());
        assertEquals("java.lang.IllegalStateException", javaCrashes.get(0).getString("exception_name"));
        assertEquals("board state lost", javaCrashes.get(0).getString("exception_reason"));
        assertEquals("game-logic", javaCrashes.get(0).getString("thread_name"));
        // The re-init sends what was cached, leaving the cache empty.
        assertEquals(0, BaseLinkAnalytics.getCachedEventCount());
    }
}
