/*
 * Checks that initBaseLink throws IllegalStateException when the sign key is empty or the app id
 * is null. It also checks that the failed call leaves BaseLink fully inactive: starting the game
 * activity opens no session, and a flush caches and reports nothing.
 */
package com.melteno.baselink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.Application;

import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.melteno.baselink.analytics.BaseLinkAnalytics;
import com.melteno.baselink.session.SessionState;
import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BaseLinkMissingKeyTest {

    public static class GameActivity extends Activity {}

    @Test
    public void missingAppIdOrSignKeyStopsInitBeforeAnythingIsTracked() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().onCreate(new AppConfig(app, false, false, GameActivity.class.getName()));
        MeltenoGameShow.setContext(app);
        List<String> reported = new CopyOnWriteArrayList<>();
        // The reporter is set before the init attempts, so any event that got through would appear
        // in reported.
        BaseLinkAnalytics.setEventReporter(reported::add);

        assertThrows(IllegalStateException.class, () -> BaseLinkHelper.initBaseLink("test-app-id", "", null));
        assertThrows(IllegalStateException.class, () -> BaseLinkHelper.initBaseLink(null, "test-sign-key", null));
        // With a successful init, starting the configured game activity would begin a session, so
        // the UNINITIALIZED state proves init stopped before anything was set up.
        Robolectric.buildActivity(GameActivity.class).setup();
        BaseLinkAnalytics.flush();

        assertEquals(SessionState.UNINITIALIZED, BaseLink.getSessionState());
        assertEquals(0, BaseLinkAnalytics.getCachedEventCount());
        assertEquals(0, reported.size());
    }
}
