/*
 * Lets UnityPlayerActivity receive its IP lookup with country DE and then the same settings result
 * twice. It checks that the ad start still runs just once, judged by a single Version log line
 * naming the ad manager version. It also checks that the shared settings now hold DE and zero
 * install hours.
 */
package solitaire.spider.card.free.mania;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static solitaire.spider.card.free.mania.AppStartTest.count;

import android.os.Looper;

import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.googlead.common.model.DataTransferStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class AdCountDownTest {

    @Test
    public void adsStartOnceAfterSettingsAndCountry() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        activity.onIP("10.0.2.15", "DE", false);
        activity.onComplete(true, false);
        // The repeated onComplete is what the count of 1 below guards against.
        activity.onComplete(true, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, count("Version", "melteno_ad_manager_version"));
        assertEquals("DE", DataTransferStation.INSTANCE.getSettings().getCountryCode());
        assertEquals(0, DataTransferStation.INSTANCE.getSettings().getInstallHours());
    }
}
