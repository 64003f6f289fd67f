/*
 * Checks how the BaseLink exception monitor handles ANR records and low-memory warnings. Before
 * each test, AppContext is set up with GameActivity, a remote-config cache that turns low-memory
 * collection on is written to UserPrefs, and BaseLink is initialised with a reporter that collects
 * flushed events as JSON strings. The ANR test stores one SIGQUIT and one watchdog record, syncs
 * twice, and expects each record to be reported exactly once as dg_anr_event. properties() selects
 * the property objects of events that match an event name and one property value.
 */
package com.melteno.baselink.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.anr.AnrManager;
import com.lanvavo.diguogameshow.anr.sigquit.SigQuitRecord;
import com.lanvavo.diguogameshow.anr.watchdog.WatchDogStorage;
import com.melteno.baselink.BaseLinkHelper;
import com.melteno.baselink.analytics.BaseLinkAnalytics;
import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExceptionMonitorTest {

    public static class GameActivity extends Activity {}

    private final List<String> reported = new CopyOnWriteArrayList<>();

    @Before
    public void startApp() {
        // Installs a printing handler only when none is set, leaving an existing handler in place.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        }
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().onCreate(new AppConfig(app, false, false, GameActivity.class.getName()));
        // The game settings turn low-memory collection on (it is off by default).
        UserPrefs.setStringForKey("com.melteno.engage.growth.core.remote_config_cache", "{\"bl_low_memory_open\":true}");
        MeltenoGameShow.setContext(app);
        BaseLinkAnalytics.setEventReporter(reported::add);
        BaseLinkHelper.initBaseLink("test-app-id", "test-sign-key", null);
    }

    /**
     * Uses getJSONObject, so a reported event without properties throws; optString makes a missing
     * key read as "", which never matches a non-empty value.
     */
    private List<JSONObject> properties(String name, String key, String value) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (String json : reported) {
            JSONObject event = new JSONObject(json);
            JSONObject properties = event.getJSONObject("properties");
            if (name.equals(event.optString("event")) && value.equals(properties.optString(key))) {
                found.add(properties);
            }
        }
        return found;
    }

    @Test
    public void storedSigquitAndWatchdogRecordsAreReportedOnce() throws Exception {
        AnrManager manager = MeltenoGameShow.getAnrManager();
        // Both storages are cleared first so records left from earlier runs do not add to the
        // counts.
        manager.getSigQuitStorage().clearAllRecords();
        manager.getWatchDogStorage().clearAllRecords();
        long now = System.currentTimeMillis();
        SigQuitRecord sigquit = new SigQuitRecord(now - 1_000, 3, "\"main\" prio=5\n  at game.Board.deal", "sigquit", "sigquit_1_42");
        WatchDogStorage.WatchDogRecord stall = new WatchDogStorage.WatchDogRecord(
                now - 2_000, 5_200, "Main Thread Stack Trace:\n    at game.Board.render", "watchdog", "watchdog_1_42");
        // Storing the same record a second time returns false, so the storage keeps one copy per
        // record.
        assertTrue(manager.getSigQuitStorage().storeRecord(sigquit));
        assertFalse(manager.getSigQuitStorage().storeRecord(sigquit));
        assertTrue(manager.getWatchDogStorage().storeRecord(stall));
        assertFalse(manager.getWatchDogStorage().storeRecord(stall));

        // Flushing after each sync sends that sync's events to the reporter; the second sync must
        // add nothing.
        MonitorManager.syncPendingAnrRecords();
        BaseLinkAnalytics.flush();
        // Uploaded records are not sent again.
        MonitorManager.syncPendingAnrRecords();
        BaseLinkAnalytics.flush();

        // The report key is the record type and id joined with "|".
        List<JSONObject> sigquits = properties("dg_anr_event", "anr_report_key", "sigquit|sigquit_1_42");
        assertEquals(1, sigquits.size());
        assertEquals("anr", sigquits.get(0).getString("exception_type"));
        // The brief joins the stack lines, trimmed, with " | ": "\"main\" prio=5\n  at
        // game.Board.deal" becomes "\"main\" prio=5 | at game.Board.deal".
        assertEquals("\"main\" prio=5 | at game.Board.deal", sigquits.get(0).getString("stack_brief"));
        assertEquals("URGENT", sigquits.get(0).getString("priority"));
        List<JSONObject> stalls = properties("dg_anr_event", "anr_report_key", "watchdog|watchdog_1_42");
        assertEquals(1, stalls.size());
        // The reason is built from the watchdog record's 5200 ms duration.
        assertEquals("Main thread blocked over 5200 ms", stalls.get(0).getString("exception_reason"));
    }

    @Test
    public void lowMemoryWarningIsTracked() throws Exception {
        // Calls onLowMemory directly on the monitor's Application, as the platform would, and
        // collection is on because of the config written in startApp.
        ExceptionMonitor.getApp().onLowMemory();
        BaseLinkAnalytics.flush();

        List<JSONObject> lowMemory = properties("dg_app_exception", "exception_type", "low_memory");
        assertEquals(1, lowMemory.size());
        assertEquals("LowMemory", lowMemory.get(0).getString("exception_name"));
    }
}
