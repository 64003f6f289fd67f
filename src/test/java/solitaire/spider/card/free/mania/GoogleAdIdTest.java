/*
 * Replaces BaseLink's event reporter with a list and launches the activity. It then keeps tracking
 * level_up until the newest report's properties hold advertising_id, which must equal the id
 * AdvertisingIdClient returns.
 */
package solitaire.spider.card.free.mania;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.baselink.BaseLinkHelper;
import com.melteno.baselink.analytics.BaseLinkAnalytics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's start looks the Google ad id up in the background; BaseLink's later events carry it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class GoogleAdIdTest {

    @Test
    public void baseLinkEventsCarryTheGoogleAdId() throws Exception {
        // CopyOnWriteArrayList because the reporter may run on another thread while the loop below
        // reads the list.
        List<String> reported = new CopyOnWriteArrayList<>();
        BaseLinkAnalytics.setEventReporter(reported::add);
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        JSONObject properties = new JSONObject();
        // Up to 200 tries 20 ms apart, and only the newest report is read; if no report has come
        // at all, get(-1) throws.
        for (int i = 0; i < 200 && !properties.has("advertising_id"); i++) {
            Thread.sleep(20);
            BaseLinkHelper.track("level_up");
            BaseLinkAnalytics.flush();
            properties = new JSONObject(reported.get(reported.size() - 1)).getJSONObject("properties");
        }
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId();
        // When the id never arrived, getString throws JSONException for the missing key.
        assertEquals(adId, properties.getString("advertising_id"));
    }
}
