/*
 * Drives DGAppsFlyerHelper through the app's start sequence under Robolectric and checks the
 * results through DGAppsFlyer's status, the messages AppsFlyerTestSupport records and
 * UnityAppsFlyer's queries. AppsFlyer starts only once three things are in place: an enabling
 * init, a DMA choice made after init, and a customer user id. The user id comes from login or from
 * UnityAppsFlyer.setCustomerUserId. Conversion data is read from a JSON file whose path is put in
 * a system property. The listener queues each update, and the tests poll those queues after
 * letting queued work run.
 */
package com.melteno.appsflyerhelper;

import static com.melteno.appsflyer.AppsFlyerTestSupport.DEV_KEY;
import static com.melteno.appsflyer.AppsFlyerTestSupport.idle;
import static com.melteno.appsflyer.AppsFlyerTestSupport.login;
import static com.melteno.appsflyer.AppsFlyerTestSupport.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.melteno.appsflyer.AppsFlyerTestSupport;
import com.melteno.appsflyer.DGAFStatus;
import com.melteno.appsflyer.DGAppsFlyer;
import com.melteno.appsflyer.DMAStatus;
import com.melteno.unityappsflyer.UnityAppsFlyer;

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
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServerProcess;

/**
 * DGAppsFlyerHelper as the app starts it: enabling on a first install, the DMA choice and the
 * ThinkingData login that together let AppsFlyer start, and the conversion data that follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DGAppsFlyerHelperTest {

    /**
     * Gives each test a fresh directory for the conversion file, which JUnit deletes after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The listener fills these from callbacks that may run off the test thread, so blocking queues
     * let a test poll with a timeout. Each success adds one entry to both queues, which keeps them
     * in step.
     */
    private final LinkedBlockingQueue<JSONObject> updates = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Map<String, ?>> rawData = new LinkedBlockingQueue<>();
    private final DGAppsFlyerHelper.Listener listener = new DGAppsFlyerHelper.Listener() {
        @Override
        public void onAFConversionSuccess(JSONObject updateData, Map<String, ?> raw) {
            updates.add(updateData);
            rawData.add(raw);
        }

        // Failures are not recorded, so a test expecting an update sees poll return null and fails
        // on assertNotNull.
        @Override
        public void onAFConversionFailure(String error) {
        }
    };

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Resets the shared AppsFlyer state before each test. Without it, the status one test's
        // init decides would carry over, because a decided status does not change on a later init.
        AppsFlyerTestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes the JSON into the temporary folder and points AppsFlyerLib.CONVERSION_DATA_PROPERTY
     * at it. The tests call it before init. The file name is fixed, and TemporaryFolder.newFile
     * throws if the file exists, so a test can call this only once.
     */
    private void conversionData(String json) throws Exception {
        File file = folder.newFile("conversion.json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty(AppsFlyerLib.CONVERSION_DATA_PROPERTY, file.getPath());
    }

    @Test
    public void firstInstallEnablesAppsFlyerWhichStartsOnceDmaAndLoginAreKnown() {
        // With the second argument true, the status becomes Enable and the SDK is initialised with
        // DEV_KEY right away, but it is not started yet.
        DGAppsFlyerHelper.INSTANCE.init(false, true, listener);

        assertEquals(DGAFStatus.Enable, DGAppsFlyer.shared().getStatus());
        assertTrue(messages().contains("init devKey=" + DEV_KEY));
        // A false DMA choice sets gdpr=false and leaves the three consent flags null.
        DGAppsFlyerHelper.INSTANCE.setDMAStatus(app, false);
        assertTrue(messages().contains("setConsentData gdpr=false dataUsage=null adsPersonalization=null adStorage=null"));
        // Start waits for a customer user id, which the ThinkingData login hands on.
        assertFalse(messages().contains("start devKey=" + DEV_KEY));

        login("player-1");

        // Login passes the id on as the customer user id; that was the last missing condition, so
        // start follows.
        assertEquals("player-1", DGAppsFlyer.shared().getCustomerUserId());
        assertTrue(messages().contains("setCustomerUserId player-1"));
        assertTrue(messages().contains("start devKey=" + DEV_KEY));
    }

    @Test
    public void anUpgradedInstallStaysOff() {
        // With the second argument false, the status is Disable and no init message is logged.
        DGAppsFlyerHelper.INSTANCE.init(false, false, listener);
        assertEquals(DGAFStatus.Disable, DGAppsFlyer.shared().getStatus());

        // The status is decided once: a later first-install flag does not turn it on.
        DGAppsFlyerHelper.INSTANCE.init(false, true, listener);
        assertEquals(DGAFStatus.Disable, DGAppsFlyer.shared().getStatus());
        assertFalse(messages().contains("init devKey=" + DEV_KEY));
    }

    @Test
    public void dmaConsentOfAnEeaUserIsSetAndStartRetried() {
        // Before init the choice is not recorded.
        DGAppsFlyerHelper.INSTANCE.setDMAStatus(app, true);
        assertEquals(DMAStatus.UnKnown, DGAppsFlyer.shared().getDMAConsentStatus());

        DGAppsFlyerHelper.INSTANCE.init(false, true, listener);
        // Setting the id directly counts the same as a login, so only the DMA choice is still
        // missing and start must not have happened yet.
        UnityAppsFlyer.setCustomerUserId("player-1");
        assertFalse(messages().contains("start devKey=" + DEV_KEY));

        // Repeated after init, the choice is now recorded, and because the user id is already set,
        // start is tried again and succeeds.
        DGAppsFlyerHelper.INSTANCE.setDMAStatus(app, true);

        assertEquals(DMAStatus.Yes, DGAppsFlyer.shared().getDMAConsentStatus());
        // A true choice sets gdpr and all three consent flags to true, where a false choice left
        // them null.
        assertTrue(messages().contains("setConsentData gdpr=true dataUsage=true adsPersonalization=true adStorage=true"));
        assertTrue(messages().contains("start devKey=" + DEV_KEY));
    }

    @Test
    public void conversionDataIsStoredReportedAndQueried() throws Exception {
        conversionData("{\"af_status\":\"Non-organic\",\"media_source\":\"unityads_int\","
                + "\"campaign\":\"Spring_OWL_02\",\"install_time\":\"2024-05-01 10:00:00.000\"}");
        // Before any conversion data arrives, isOrganic reports true.
        assertTrue(UnityAppsFlyer.isOrganic());
        DGAppsFlyerHelper.INSTANCE.init(false, true, listener);
        // The server lookup that completes missing data in the next test is turned off here, so
        // the only update comes from the file.
        UnityAppsFlyer.disableRequestServer();
        DGAppsFlyerHelper.INSTANCE.setDMAStatus(app, false);
        login("player-1");
        // Lets queued work run so the conversion callback has fired before the queues are polled.
        idle();

        JSONObject update = updates.poll();
        assertNotNull(update);
        assertEquals("unityads_int", update.getString("media_source"));
        // install_time reaches the update as af_install_time. A key the data lacks, such as
        // click_time, is left out rather than set empty.
        assertEquals("2024-05-01 10:00:00.000", update.getString("af_install_time"));
        assertFalse(update.has("click_time"));
        // The raw map keeps the keys exactly as the conversion data had them.
        assertEquals("Non-organic", rawData.poll().get("af_status"));

        assertFalse(UnityAppsFlyer.isOrganic());
        assertEquals("unityads_int", UnityAppsFlyer.getAttrNetwork());
        assertEquals("Spring_OWL_02", new JSONObject(UnityAppsFlyer.getConversionData()).getString("campaign"));
        // isOwl reports true for this conversion data.
        assertTrue(DGAppsFlyerHelper.INSTANCE.isOwl());
        // Stored: a new instance in the same install reads it back.
        AppsFlyerTestSupport.setUp();
        assertEquals("unityads_int", UnityAppsFlyer.getAttrNetwork());
    }

    @Test
    public void conversionWithoutMediaSourceIsCompletedByTheServerLookup() throws Exception {
        // The server process must be running before init so it can answer the attribution lookup.
        StandInServerProcess.start();
        conversionData("{\"af_status\":\"Organic\"}");
        DGAppsFlyerHelper.INSTANCE.init(false, true, listener);
        DGAppsFlyerHelper.INSTANCE.setDMAStatus(app, false);
        login("player-1");
        idle();
        // The first update, built from the file alone, has no media_source; that gap is what
        // triggers the lookup.
        assertFalse(updates.poll().has("media_source"));

        // The first lookup runs 10 s after the conversion data.
        JSONObject update = updates.poll(30, TimeUnit.SECONDS);

        assertNotNull(update);
        assertEquals("unityads_int", update.getString("media_source"));
        assertEquals("spider_local_campaign", update.getString("campaign"));
        assertEquals("unityads_int", UnityAppsFlyer.getAttrNetwork());
        // The server's media_source and campaign are merged into the stored data, while af_status
        // from the file is kept, so the lookup adds to the data rather than replacing it.
        assertEquals("Organic", new JSONObject(UnityAppsFlyer.getConversionData()).getString("af_status"));
        // The lookup request carries the package name and the customer user id from login, and the
        // server answered 200.
        assertTrue(StandInServerProcess.log().contains("GET https://attribution.example/attribution"
                + "?package_name=solitaire.spider.card.free.mania&customer_user_id=player-1 -> 200"));
    }
}
