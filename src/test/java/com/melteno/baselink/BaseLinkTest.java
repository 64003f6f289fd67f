/*
 * Checks BaseLink sessions and event tracking against a real Activity lifecycle under Robolectric.
 * Before each test, BaseLink is initialised with GameActivity as the game activity, a reporter
 * that collects each flushed event as a JSON string, and a listener that collects forwarded event
 * names and super-property objects. Sessions follow GameActivity's resume and pause through
 * AppContext. Tracked events wait in a cache until flush hands them to the reporter. events()
 * parses the collected strings and filters them by event name.
 */
package com.melteno.baselink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.melteno.baselink.analytics.BaseLinkAnalytics;
import com.melteno.baselink.monitor.SnapshotCollector;
import com.melteno.baselink.session.SessionConfig;
import com.melteno.baselink.session.SessionInfo;
import com.melteno.baselink.session.SessionState;
import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BaseLinkTest {

    /**
     * Its class name is given to AppConfig, which makes its lifecycle the one that drives
     * sessions.
     */
    public static class GameActivity extends Activity {}

    /**
     * Copy-on-write lists, because the reporter and listener can be called from background threads
     * while a test iterates, as the heartbeat test does.
     */
    private final List<String> reported = new CopyOnWriteArrayList<>();
    private final List<String> forwarded = new CopyOnWriteArrayList<>();
    private final List<JSONObject> sessionProperties = new CopyOnWriteArrayList<>();

    @Before
    public void startApp() {
        // Installs a printing handler only when none is set, so an error on a background thread is
        // printed and an existing handler is left in place.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        }
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().onCreate(new AppConfig(app, false, false, GameActivity.class.getName()));
        MeltenoGameShow.setContext(app);
        // The reporter is set before init so events produced during init are captured too.
        BaseLinkAnalytics.setEventReporter(eventJson -> reported.add(eventJson));
        // onTrack receives the names of tracked events; onSetSuperProperties receives session
        // properties such as dgSessionId and thisSessionDuration, which the heartbeat test reads.
        BaseLinkHelper.initBaseLink("test-app-id", "test-sign-key", new BaseLinkHelper.AnalyticsEventListener() {
            @Override
            public void onTrack(String eventName, JSONObject properties) {
                forwarded.add(eventName);
            }

            @Override
            public void onSetSuperProperties(JSONObject properties) {
                sessionProperties.add(properties);
            }
        });
    }

    /**
     * Keeps the reporting order. A reported string that is not JSON throws JSONException and fails
     * the test.
     */
    private List<JSONObject> events(String name) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (String json : reported) {
            JSONObject event = new JSONObject(json);
            // optString returns "" for a missing key, so an event without "event" never matches a
            // non-empty name.
            if (name.equals(event.optString("event"))) {
                found.add(event);
            }
        }
        return found;
    }

    @Test
    public void trackedEventReachesReporterWithSuperPropertiesAndSessionAndIsMarkedUploaded() throws Exception {
        List<String> uploaded = new CopyOnWriteArrayList<>();
        BaseLinkAnalytics.setOnEventUploadListener((event, properties) -> uploaded.add(event));
        // setup creates, starts and resumes the activity, which opens the session; the id is only
        // non-empty after that.
        Robolectric.buildActivity(GameActivity.class).setup();
        String sessionId = BaseLink.getSessionId();
        assertFalse(sessionId.isEmpty());

        BaseLinkHelper.track("level_up", new JSONObject().put("level", 3));
        // track only caches the event; a count above zero before flush shows nothing has been sent
        // yet.
        assertTrue(BaseLinkAnalytics.getCachedEventCount() > 0);
        BaseLinkAnalytics.flush();

        List<JSONObject> levelUps = events("level_up");
        assertEquals(1, levelUps.size());
        // app_id sits at the top level, while the properties combine the tracked level with the
        // super properties dgSessionId, sdk_version and platform.
        assertEquals("test-app-id", levelUps.get(0).getString("app_id"));
        JSONObject properties = levelUps.get(0).getJSONObject("properties");
        assertEquals(3, properties.getInt("level"));
        assertEquals(sessionId, properties.getString("dgSessionId"));
        assertEquals("3.0.11.fix3", properties.getString("sdk_version"));
        assertEquals("android", properties.getString("platform"));
        assertTrue(uploaded.contains("level_up"));
        // Flush calls the upload listener for each event and empties the cache.
        assertEquals(0, BaseLinkAnalytics.getCachedEventCount());
    }

    @Test
    public void sessionStartsPausesInBackgroundAndResumes() throws Exception {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        String first = BaseLink.getSessionId();
        assertEquals(SessionState.ACTIVE, BaseLink.getSessionState());

        // Pausing the game makes the session INACTIVE and the app state "background". Resuming
        // within the session interval keeps the same id.
        game.pause();
        assertEquals(SessionState.INACTIVE, BaseLink.getSessionState());
        assertEquals("background", SnapshotCollector.getAppState());
        game.resume();
        assertEquals(SessionState.ACTIVE, BaseLink.getSessionState());
        assertEquals(first, BaseLink.getSessionId());

        // Back after longer than the session interval, a new session starts.
        BaseLink.configure(new SessionConfig().setSessionInterval(0));
        game.pause();
        // With an interval of 0, a few milliseconds between pause and resume is enough to exceed
        // it and start a new session.
        Thread.sleep(5);
        game.resume();
        String second = BaseLink.getSessionId();
        assertNotEquals(first, second);
        BaseLinkAnalytics.flush();
        List<JSONObject> starts = events("dg_session_start");
        // The last start event belongs to the new session and carries lastSessionDuration for the
        // previous one; it is also forwarded to the listener.
        JSONObject start = starts.get(starts.size() - 1).getJSONObject("properties");
        assertEquals(second, start.getString("dgSessionId"));
        assertTrue(start.has("lastSessionDuration"));
        assertTrue(forwarded.contains("dg_session_start"));
    }

    @Test
    public void controlledTrackDropsEventsTheRateControlConfigExcludes() throws Exception {
        BaseLinkHelper.controlTrack("dg_session_start", new JSONObject().put("via", "control"));
        BaseLinkHelper.controlTrack("level_up", new JSONObject().put("via", "control"));
        BaseLinkAnalytics.flush();

        // controlTrack lets level_up through but drops a dg_session_start that the rate-control
        // config excludes.
        assertEquals(1, events("level_up").size());
        // Any session-start events present come from the session tracking itself, so none of them
        // may carry the "via" property that controlTrack added.
        for (JSONObject start : events("dg_session_start")) {
            assertFalse(start.getJSONObject("properties").has("via"));
        }
    }

    @Test
    public void heartbeatSetsTheSessionDurationNotTheIdleTime() throws Exception {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // A zero session interval together with the pause, sleep and resume forces a fresh
        // session, which then beats every second and updates every 0.05 s.
        BaseLink.configure(new SessionConfig().setSessionInterval(0).setHeartbeatInterval(1).setUpdateInterval(0.05));
        game.pause();
        Thread.sleep(5);
        game.resume();
        String sessionId = BaseLink.getSessionId();
        // This drops the zero interval so the pause and resume after the sleep keep the same
        // session.
        BaseLink.configure(new SessionConfig().setHeartbeatInterval(1).setUpdateInterval(0.05));
        // 2.5 s into the session the player is active again, so later beats see less idle time.
        Thread.sleep(2_500);
        game.pause();
        game.resume();

        // Polls at most 30 times at 100 ms, stopping once any super-property object for this
        // session reports a duration of at least 3 s. That needs the full time since the session
        // began, about 2.5 s plus polling, not the time since the player came back.
        long longest = 0;
        for (int i = 0; i < 30 && longest < 3; i++) {
            Thread.sleep(100);
            for (JSONObject properties : sessionProperties) {
                if (sessionId.equals(properties.optString("dgSessionId"))) {
                    longest = Math.max(longest, properties.optLong("thisSessionDuration"));
                }
            }
        }
        assertTrue("thisSessionDuration " + longest, longest >= 3);
    }

    @Test
    public void gameSessionCallsLoginAndHttpMockAnswerFromTheNativeState() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        BaseLink.startNewSession();
        String id = BaseLink.getSessionId();
        // After 1.1 s the duration reads 1, so it counts whole seconds.
        Thread.sleep(1_100);
        BaseLink.onGamePause();
        SessionInfo paused = BaseLink.getCurrentSessionInfo();
        assertEquals(id, paused.sessionId);
        assertEquals(SessionState.INACTIVE, paused.state);
        assertEquals(1, paused.duration);
        BaseLink.onGameResume();
        assertEquals(SessionState.ACTIVE, BaseLink.getSessionState());
        assertEquals(id, BaseLink.getSessionId());
        // Ending the session clears the id to "" and the duration to 0.
        BaseLink.endCurrentSession();
        assertEquals("", BaseLink.getSessionId());
        assertEquals(0, BaseLink.getSessionDuration());
        assertEquals("3.0.11.fix3", BaseLink.getVersion());

        // Without a reporter, mock mode logs what each flush would have sent.
        BaseLinkAnalytics.setEventReporter(null);
        BaseLink.setHttpMockMode(true);
        // level_up is tracked while logged in and level_down after logout, and both are flushed
        // together, so account_id is stamped at track time, not at flush time.
        BaseLinkAnalytics.login("player-7");
        BaseLinkHelper.track("level_up");
        BaseLinkAnalytics.logout();
        BaseLinkHelper.track("level_down");
        BaseLinkAnalytics.flush();
        Map<String, JSONObject> sent = new HashMap<>();
        // Each log line is a method, a URL and the event JSON. Splitting into at most three parts
        // keeps any spaces inside the JSON. A repeated event name would overwrite an earlier entry
        // in the map.
        for (String line : BaseLink.getHttpMockLog().split("\n")) {
            String[] request = line.split(" ", 3);
            assertEquals("POST https://ingest.example/event/add", request[0] + " " + request[1]);
            JSONObject event = new JSONObject(request[2]);
            sent.put(event.optString("event"), event);
        }
        assertEquals("player-7", sent.get("level_up").getString("account_id"));
        assertFalse(sent.get("level_down").has("account_id"));
        assertEquals(0, BaseLinkAnalytics.getCachedEventCount());
        BaseLink.clearHttpMockLog();
        assertEquals("", BaseLink.getHttpMockLog());
        // Mock mode is switched back off after its log has been cleared.
        BaseLink.setHttpMockMode(false);
    }
}
