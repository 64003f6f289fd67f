/*
 * Starts the local server, waits for ThinkingData, then inits the customer-service manager with a
 * player JSON and polls until it says it is available. Opening support must then show the
 * spider_support entrance for player-1 once and track feedback_click with ai_help_is_open true.
 * The server must also have answered the controller config request with 200.
 */
package solitaire.spider.card.free.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solitaire.spider.card.free.mania.AppStartTest.awaitTA;
import static solitaire.spider.card.free.mania.AppStartTest.count;

import android.os.Looper;

import com.melteno.techhub.customerservice.CustomerServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StandInServerProcess;

/** Support as the game opens it: the served controller config offers this player AIHelp. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class SupportTest {

    @Test
    public void theServedConfigChoosesAIHelpWhichShowsItsEntrance() throws Exception {
        StandInServerProcess.start();
        awaitTA();
        CustomerServiceManager.setDebugMode(true, true);
        CustomerServiceManager manager = CustomerServiceManager.getInstance();
        manager.init("{\"userId\":\"player-1\",\"userLevel\":5,\"emailRecipient\":\"support@game.example\"}");
        // Up to 200 polls 50 ms apart, about 10 s, idling the main looper each time; openSupport
        // runs even on timeout, and the asserts then fail.
        for (int i = 0; i < 200 && !manager.isAvailable(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        manager.openSupport(null);

        assertTrue(StandInServerProcess.log().contains(
                "GET https://res.bigcakegame.com/platform/kf_control/solitaire.spider.card.free.mania.test.json -> 200"));
        assertEquals(1, count("AIHelp", "show entranceId=spider_support userId=player-1 "));
        assertEquals(1, count("ThinkingAnalyticsSDK", "track feedback_click ", "\"ai_help_is_open\":true"));
    }
}
