/*
 * Drives UnityAppsFlyer's static Unity calls after DGAppsFlyerHelper.INSTANCE.init has started
 * AppsFlyer, and reads back what reached AppsFlyer: events(name) gives each logged event's values
 * as JSON, and messages() lists the other AppsFlyer calls as text. With the official ad-revenue
 * call turned on at init, ad revenue goes only there. Otherwise it is logged as the af_iaa_revenue
 * event, and is also sent to the official call when the install's media source is on the list
 * passed to init.
 */
package com.melteno.unityappsflyer;

import static com.melteno.appsflyer.AppsFlyerTestSupport.events;
import static com.melteno.appsflyer.AppsFlyerTestSupport.idle;
import static com.melteno.appsflyer.AppsFlyerTestSupport.login;
import static com.melteno.appsflyer.AppsFlyerTestSupport.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.melteno.appsflyer.AppsFlyerTestSupport;
import com.melteno.appsflyerhelper.DGAppsFlyerHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The Unity-facing calls, after DGAppsFlyerHelper has started AppsFlyer, as they reach the
 * AppsFlyer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnityAppsFlyerTest {

    /**
     * Holds the conversion-data file for the media-source test; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AppsFlyerTestSupport.setUp();
    }

    @Test
    public void logEventCarriesAFreshEventIdAndTheSessionExtras() throws Exception {
        DGAppsFlyerHelper.INSTANCE.init(false, true, null);

        UnityAppsFlyer.logEvent("level_up", "{\"level\":3}");
        // A null value JSON is allowed and leaves only the fields the code adds itself, such as
        // event_id.
        UnityAppsFlyer.logEvent("level_up", null);

        JSONObject first = events("level_up").get(0);
        JSONObject second = events("level_up").get(1);
        assertEquals(3, first.getInt("level"));
        assertFalse(second.has("level"));
        // Every logEvent call gets its own event_id, even for the same event name.
        assertNotEquals(first.getString("event_id"), second.getString("event_id"));
        for (String extra : new String[] {"daily_open_times", "current_session_time", "last_event_session_time"}) {
            assertTrue(extra, first.has(extra));
        }
    }

    @Test
    public void revenueAndAdRevenueCarryRevenueCurrencyAndNetworkInTheirFields() throws Exception {
        DGAppsFlyerHelper.INSTANCE.init(false, true, null);

        UnityAppsFlyer.logRevenueEvent("iaa_revenue", 0.5, "USD", null);
        // In the order GrowthIAA passes a paid ad.
        UnityAppsFlyer.logAdRevenue(0.01, "EUR", "APPLOVIN", "Max", "Interstitial", "unit-1", "net-unit-1",
                "{\"id\":\"scene_1\"}", null);

        JSONObject revenue = events("iaa_revenue").get(0);
        assertEquals(0.5, revenue.getDouble("af_revenue"), 1e-9);
        assertEquals("USD", revenue.getString("af_currency"));
        JSONObject ad = events("af_iaa_revenue").get(0);
        assertEquals(0.01, ad.getDouble("af_revenue"), 1e-9);
        assertEquals("EUR", ad.getString("af_currency"));
        assertEquals("APPLOVIN", ad.getString("af_adrev_network_name"));
        assertEquals("Max", ad.getString("median_name"));
        // The mediated name is derived from the network and mediation arguments rather than
        // copied, and not by a plain join, as the next test's pair shows.
        assertEquals("APPLOVIN_MAX", ad.getString("af_adrev_mediated_network_name"));
        assertEquals("Interstitial", ad.getString("ad_type"));
        assertEquals("unit-1", ad.getString("ad_unit"));
        assertEquals("net-unit-1", ad.getString("ad_network_unit_id"));
        // The placement is the id field of the JSON passed just before the last argument.
        assertEquals("scene_1", ad.getString("placement"));
        // Without the official ad revenue turned on, and with no listed media source, only the event goes.
        for (String msg : messages()) {
            assertFalse(msg, msg.startsWith("logAdRevenue"));
        }
    }

    @Test
    public void adRevenueGoesToTheOfficialCallWhenTurnedOn() {
        // The first argument true turns the official ad-revenue call on, so the af_iaa_revenue
        // event is not logged at all.
        DGAppsFlyerHelper.INSTANCE.init(true, true, null);

        UnityAppsFlyer.logAdRevenue(0.01, "EUR", "ADMOB", "AdMob", "Banner", "unit-2", "net-unit-2", null, null);

        assertTrue(events("af_iaa_revenue").isEmpty());
        // With no placement JSON the placement is an empty string, and the fields follow in the
        // order ad type, unit, network unit, placement.
        assertTrue(messages().contains("logAdRevenue monetizationNetwork=ADMOB mediationNetwork=GOOGLE_ADMOB "
                + "currency=EUR revenue=0.01 {\"ad_type\":\"Banner\",\"ad_unit\":\"unit-2\","
                + "\"ad_network_unit_id\":\"net-unit-2\",\"placement\":\"\"}"));
    }

    @Test
    public void adRevenueAlsoGoesToTheOfficialCallForAListedMediaSource() throws Exception {
        File file = folder.newFile("conversion.json");
        Files.write(file.toPath(), "{\"media_source\":\"UnityAds_Int\"}".getBytes(StandardCharsets.UTF_8));
        // The file's path reaches AppsFlyerLib through this property, and the install's media
        // source comes from it.
        System.setProperty(AppsFlyerLib.CONVERSION_DATA_PROPERTY, file.getPath());
        // The listed source differs in case from the file's and has surrounding spaces, yet it
        // must match, so the comparison ignores both.
        DGAppsFlyerHelper.INSTANCE.init(false, true, "local-dev-key", "1", "key",
                Collections.singletonList(" unityads_int "), null, null);
        UnityAppsFlyer.disableRequestServer();
        DGAppsFlyerHelper.INSTANCE.setDMAStatus(RuntimeEnvironment.getApplication(), false);
        login("player-1");
        // After login, idle() lets the queued start-up work finish, so the media source is known
        // before logAdRevenue.
        idle();

        UnityAppsFlyer.logAdRevenue(0.02, "USD", "APPLOVIN", "Max", "Rewarded", "unit-3", "net-unit-3", null, null);

        // The event is still logged; the official call comes in addition to it.
        assertEquals("APPLOVIN", events("af_iaa_revenue").get(0).getString("af_adrev_network_name"));
        boolean official = false;
        for (String msg : messages()) {
            // Only the prefix is matched, since the rest of the message carries the ad fields.
            official |= msg.startsWith("logAdRevenue monetizationNetwork=APPLOVIN mediationNetwork=APPLOVIN_MAX currency=USD revenue=0.02");
        }
        assertTrue(official);
    }

    @Test
    public void theUninstallTokenIsPassedOnOnceStarted() {
        // A token given before init is dropped rather than held until start, as the assertion on
        // token-0 shows.
        UnityAppsFlyer.updateUninstallToken("token-0");
        DGAppsFlyerHelper.INSTANCE.init(false, true, null);

        UnityAppsFlyer.updateUninstallToken("token-1");

        assertFalse(messages().contains("updateServerUninstallToken token-0"));
        assertTrue(messages().contains("updateServerUninstallToken token-1"));
    }
}
