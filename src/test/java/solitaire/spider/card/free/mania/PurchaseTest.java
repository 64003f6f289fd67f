/*
 * Launches the activity and buys gems_100 through UnityIap, expecting the store to refuse. One
 * idle must bring the whole failure path: one iap_started and one iap_failed in Firebase
 * Analytics, and recharge with the SKU as pay_reason plus recharge_fail with pay_error_code 3 in
 * ThinkingData. It must also leave a showing dialog with the error title and tips strings.
 */
package solitaire.spider.card.free.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solitaire.spider.card.free.mania.AppStartTest.awaitTA;
import static solitaire.spider.card.free.mania.AppStartTest.count;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.billing.UnityIap;
import com.melteno.iap.googleplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game buys a SKU through the Google Play backend, whose stand-in store answers unavailable. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PurchaseTest {

    @Test
    public void anUnavailableStoreFailsThePurchaseWithTheErrorDialog() throws Exception {
        // Waiting first keeps the recharge events, tracked during the purchase, from being missed.
        awaitTA();
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityIap.getInstance().purchase("gems_100");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, count("FirebaseAnalytics", "logEvent iap_started "));
        assertEquals(1, count("FirebaseAnalytics", "logEvent iap_failed "));
        assertEquals(1, count("ThinkingAnalyticsSDK", "track recharge ", "\"pay_reason\":\"gems_100\""));
        assertEquals(1, count("ThinkingAnalyticsSDK", "track recharge_fail ", "\"pay_error_code\":3"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The expected texts are read through the activity, so they match whatever resources it
        // resolves for this configuration.
        assertEquals(activity.getString(R.string.dlg_iab_error_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.dlg_iab_error_tips), shadowOf(dialog).getMessage().toString());
    }
}
