/*
 * Checks that exit records from ActivityManager dated after the stored collection anchor produce
 * one EXIT_INFO report, for the ANR exit only, carrying that exit's timestamp. It also checks that
 * after BaseLink starts and flushes, exactly one dg_anr_event is sent, from exit_info, even though
 * a watchdog record 5 s after the exit sits in storage. The exit helper builds foreground entries
 * with the fixed pid 4242, so the pid and the "PID: 4242" stack text can be checked. Reports are
 * awaited by sleeping and idling the main looper until the listener is called.
 */
package com.lanvavo.diguogameshow.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Looper;

import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.anr.watchdog.WatchDogStorage;
import com.melteno.baselink.BaseLinkHelper;
import com.melteno.baselink.analytics.BaseLinkAnalytics;
import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExitInfoReportTest {

    /**
     * An empty activity whose class name is passed to AppConfig as the fourth argument.
     */
    public static class GameActivity extends Activity {}

    /**
     * IMPORTANCE_FOREGROUND has the value 100, which is what the expected reason "ANR
     * (importance=100)" contains.
     */
    private static ApplicationExitInfo exit(long timestamp, int reason) {
        return ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setTimestamp(timestamp).setReason(reason)
                .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                .setProcessName("solitaire.spider.card.free.mania").setPid(4242).build();
    }

    @Test
    public void anrExitOfTheLastRunIsReportedAndSentOnce() throws Exception {
        // A default handler that prints is installed only if none is set, so an error thrown on a
        // background thread is printed.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        }
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().onCreate(new AppConfig(app, false, false, GameActivity.class.getName()));
        // The last run set the collection anchor; since then the system recorded an ANR and a crash.
        long anchor = System.currentTimeMillis() - 60_000;
        // commit writes synchronously, so the anchor is on disk before the manager starts and
        // reads it.
        app.getSharedPreferences("baselink_exit_monitor", Context.MODE_PRIVATE).edit()
                .putLong("last_exit_timestamp", anchor).commit();
        ShadowActivityManager activityManager = shadowOf(app.getSystemService(ActivityManager.class));
        activityManager.addApplicationExitInfo(exit(anchor + 10_000, ApplicationExitInfo.REASON_ANR));
        activityManager.addApplicationExitInfo(exit(anchor + 20_000, ApplicationExitInfo.REASON_CRASH));

        MeltenoGameShow.setContext(app);
        AnrManager manager = MeltenoGameShow.getAnrManager();
        List<AnrData> reports = new CopyOnWriteArrayList<>();
        manager.setListener(reports::add);
        // Up to 200 rounds of 50 ms, about 10 s; idling the main looper runs whatever the
        // collection posts there.
        for (int i = 0; i < 200 && reports.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Only the ANR exit is reported, not the crash at anchor + 20 000.
        assertEquals(1, reports.size());
        assertEquals(AnrType.EXIT_INFO, reports.get(0).type);
        assertEquals("ANR (importance=100)", reports.get(0).anrReason);
        assertEquals(anchor + 10_000, reports.get(0).timestamp);

        // A watchdog stall within 30 s of the exit is the same ANR; only the exit is sent.
        manager.getWatchDogStorage().storeRecord(new WatchDogStorage.WatchDogRecord(
                anchor + 15_000, 5_100, "Main Thread Stack Trace:", "watchdog", "watchdog_stall"));
        List<String> reported = new CopyOnWriteArrayList<>();
        // Each event sent is captured as a JSON string whose "event" and "properties" fields are
        // read below.
        BaseLinkAnalytics.setEventReporter(reported::add);
        BaseLinkHelper.initBaseLink("test-app-id", "test-sign-key", null);
        // flush sends the queued events through the reporter set above, so the list is filled
        // before the loop reads it.
        BaseLinkAnalytics.flush();

        List<JSONObject> anrEvents = new ArrayList<>();
        for (String json : reported) {
            JSONObject event = new JSONObject(json);
            if ("dg_anr_event".equals(event.getString("event"))) {
                anrEvents.add(event.getJSONObject("properties"));
            }
        }
        // One event despite two stored records: the exit at +10 000 and the stall at +15 000 are 5
        // s apart.
        assertEquals(1, anrEvents.size());
        assertEquals("exit_info", anrEvents.get(0).getString("anr_source"));
        assertEquals("Application Exit ANR", anrEvents.get(0).getString("exception_name"));
        assertEquals(4242, anrEvents.get(0).getInt("pid"));
        assertTrue(anrEvents.get(0).getString("exception_stacktrace").contains("PID: 4242"));
    }
}
