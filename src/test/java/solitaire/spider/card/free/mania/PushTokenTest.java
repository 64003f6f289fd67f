/*
 * Checks that, after the main looper has run, AppsFlyer has logged one uninstall-token update
 * carrying the current Firebase messaging token.
 */
package solitaire.spider.card.free.mania;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static solitaire.spider.card.free.mania.AppStartTest.count;

import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Firebase hands the messaging token on through the main thread, once the app's start has set AppsFlyer up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PushTokenTest {

    @Test
    public void theMessagingTokenBecomesAppsFlyersUninstallToken() {
        shadowOf(Looper.getMainLooper()).idle();
        // getResult() needs a completed task and throws otherwise, so the token must be ready by
        // the idle above.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(1, count("AppsFlyer", "updateServerUninstallToken " + token));
    }
}
