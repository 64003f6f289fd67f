/*
 * Calls the level callbacks and the purchase listener directly, with no activity, and checks the
 * Firebase Analytics events they turn into. After one start come three failures: two for gems_100,
 * the second a repeat, and one for coins_50, which never started. Together they must still leave a
 * single iap_failed.
 */
package solitaire.spider.card.free.mania;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static solitaire.spider.card.free.mania.AppStartTest.count;

import android.os.Looper;

import com.melteno.billing.UnityBillingError;
import com.melteno.billing.UnityIap;
import com.zenbevio.melteno.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The game's level and purchase reports, as the app's listeners pass them to event tracking. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class GameEventsTest {

    @Test
    public void levelsAndAFailedPurchaseReachEventTracking() {
        UnityGame.onLevelStart(3);
        UnityGame.onLevelComplete(3);
        UnityIap.getInstance().onIapPurchaseDidStart("gems_100", null);
        UnityIap.getInstance().onIapPurchaseDidFail("gems_100", null, "cancelled", new UnityBillingError(1, "cancelled"));
        UnityIap.getInstance().onIapPurchaseDidFail("gems_100", null, "cancelled", new UnityBillingError(1, "cancelled"));
        UnityIap.getInstance().onIapPurchaseDidFail("coins_50", null, "cancelled", new UnityBillingError(1, "cancelled"));
        // Idles so listener work posted to the main thread is logged before the counts.
        shadowOf(Looper.getMainLooper()).idle();

        // The level is matched without its closing brace, so further fields may follow it in the
        // logged bundle.
        assertEquals(1, count("FirebaseAnalytics", "logEvent game_level_started {\"level\":3"));
        assertEquals(1, count("FirebaseAnalytics", "logEvent game_level_completed {\"level\":3"));
        assertEquals(1, count("FirebaseAnalytics", "logEvent iap_started "));
        assertEquals(1, count("FirebaseAnalytics", "logEvent iap_failed "));
    }
}
