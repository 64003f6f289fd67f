package com.melteno.helper.ta;

import static com.melteno.analytics.TestSupport.last;
import static com.melteno.analytics.TestSupport.taRecords;
import static com.melteno.analytics.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.melteno.analytics.TestSupport;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.billing.IUnityPurchase;
import com.melteno.billing.IUnitySkuDetails;
import com.melteno.billing.UnityIap;
import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdMedian;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.griffin.AdTestSupport;
import com.melteno.griffin.Recorder;
import com.melteno.sdk.TA;
import com.melteno.sdk.TAForwardingListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * TAHelper.init as the app calls it: ThinkingData started from the bundled server config, then TA
 * calls, ad revenue and purchases reaching the ThinkingData stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TAHelperTest {

    /** The app id in the manifest's meta-data. */
    private static final String APP_ID = "local-ta-app-id";

    private final RecordingListener forwarded = new RecordingListener();

    @Before
    public void setUp() throws Exception {
        TestSupport.startCommonSdk();
        // TAHelper and the ThinkingData instances start once per process: start them afresh here.
        ((AtomicBoolean) TestSupport.getStatic(TAHelper.class, "sInitialized")).set(false);
        TestSupport.setField(TAHelper.class, null, "isInitCompleted", false);
        ((Map<?, ?>) TestSupport.getStatic(ThinkingData.class, "sInstances")).clear();

        boolean[] initialized = {false};
        TAHelper.addListener(error -> initialized[0] = true);
        TAHelper.init();
        waitFor(() -> initialized[0]);
        TA.addForwardingListener(forwarded);
    }

    @After
    public void tearDown() {
        TA.removeForwardingListener(forwarded);
    }

    @Test
    public void trackReachesTheSdkWithSuperPropertiesAndForwardingListeners() throws Exception {
        assertTrue(TA.isInitialized());
        // The bundled config's only rule was chosen and reported.
        JSONObject matched = last(taRecords(APP_ID, "track event_meta_cfg"));
        assertEquals("default", matched.getString("rule_id"));
        assertTrue(matched.getBoolean("biz_result"));

        TA.setSuperProperties("{\"vip_level\":2}");
        TA.track("level_up", "{\"level\":3}");

        JSONObject sent = last(taRecords(APP_ID, "track level_up"));
        assertEquals(3, sent.getInt("level"));
        assertEquals(2, sent.getInt("vip_level"));
        assertTrue(sent.has("version_code"));
        assertTrue(sent.has("current_session_time"));
        assertEquals("biz", sent.getString("server_event_type"));

        assertEquals("level_up", forwarded.trackName);
        assertEquals(3, forwarded.trackProperties.getInt("level"));
        assertEquals("Android", forwarded.superProperties.getString("#os"));
    }

    @Test
    public void userPropertiesLoginAndLogoutReachTheSdk() throws Exception {
        TA.userSet("{\"coins\":10}");
        TA.userAdd(TALabel.DEFAULT.toString(), new JSONObject().put("coins", 5));
        TA.userUnset("[\"coins\"]");
        TA.login("account-1");

        assertEquals(10, last(taRecords(APP_ID, "user_set")).getInt("coins"));
        assertEquals(5, last(taRecords(APP_ID, "user_add")).getInt("coins"));
        assertTrue(last(taRecords(APP_ID, "user_unset")).has("coins"));
        assertEquals("account-1", forwarded.loginId);
        assertEquals("account-1", TA.getAccountId());

        TA.logout();
        assertTrue(forwarded.loggedOut);
        assertEquals("", TA.getAccountId());
        List<String> sdkLog = TestSupport.messages("ThinkingAnalyticsSDK");
        assertTrue(sdkLog.contains("[" + APP_ID + "] login account-1"));
        assertTrue(sdkLog.contains("[" + APP_ID + "] logout "));
    }

    @Test
    public void adRevenueIsTrackedWithAndWithoutAnEcpm() throws Exception {
        DGAdInfo ad = adInfo(DGAdType.Interstitial, 12.5);
        DGAdHandler.INSTANCE.getAdRevenueListener().onAdRevenuePaid(ad);

        JSONObject shown = last(taRecords(APP_ID, "track ad_show"));
        assertEquals(12.5, shown.getDouble("ad_ecpm"), 1e-9);
        assertEquals(0.0125, shown.getDouble("ad_revenue"), 1e-9);
        assertEquals("tx-1", shown.getString("last_ad_id"));
        assertEquals("Max", shown.getString("ad_mediation"));

        ad.setEcpm(null);
        ad.setTransactionId("tx-2");
        DGAdHandler.INSTANCE.getAdRevenueListener().onAdRevenuePaid(ad);

        shown = last(taRecords(APP_ID, "track ad_show"));
        assertEquals("tx-2", shown.getString("ad_id"));
        assertFalse(shown.has("ad_ecpm"));
        assertFalse(shown.has("ad_revenue"));
    }

    @Test
    public void bannerRevenueIsSentAsOneBatchWithEachImpressionsRoles() throws Exception {
        // Day windows "1:1,7:2" by default: a new user's batch is one impression.
        DGAdHandler.INSTANCE.getAdRevenueListener().onAdRevenuePaid(adInfo(DGAdType.Banner, 3.0));

        JSONArray list = last(taRecords(APP_ID, "track ad_show_banner")).getJSONArray("ad_list");
        assertEquals(1, list.length());
        JSONObject impression = list.getJSONObject(0);
        assertEquals(0.003, impression.getDouble("ad_revenue"), 1e-9);
        assertEquals("Max", impression.getString("ad_mediation"));
        assertEquals(DGAdPlatform.AppLovin.getName(), impression.getString("ad_platform"));
        assertEquals("unit-1", impression.getString("ad_unit_id"));
        assertEquals("network-unit-1", impression.getString("ad_network_id"));
    }

    @Test
    public void aTapOnAShownInterstitialIsTrackedAsAnAdClick() throws Exception {
        AdTestSupport ads = AdTestSupport.INSTANCE;
        Activity activity = ads.activity();
        ads.clearTestNetwork(activity);
        Recorder rec = ads.start(activity, ads.maxConfig("{\"fullscreen\": {\"unit_id\": [\"fs_a\"]}}", "{}"),
                ads.settings(false), r -> !r.getLoaded().isEmpty());
        DGAdMediationManager.INSTANCE.showAd("level_3", DGAdType.Interstitial, null);
        ads.pumpUntil(() -> !rec.getDisplayed().isEmpty());

        // The ad's body, above its close button.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();

        assertTrue(rec.getEvents().contains("clicked:Interstitial:fs_a"));
        JSONObject click = last(taRecords(APP_ID, "track ad_click"));
        assertEquals("fs_a", click.getString("ad_unit"));
        assertEquals("Interstitial", click.getString("ad_type"));
    }

    @Test
    public void purchaseStartAndFinishAreTrackedWithOneTransactionId() throws Exception {
        IUnitySkuDetails details = new IUnitySkuDetails() {
            @Override public long getPriceAmountMicros() { return 4_990_000; }
            @Override public String getPriceCurrencyCode() { return "USD"; }
        };
        IUnityPurchase purchase = new IUnityPurchase() {
            @Override public String getSku() { return "gems"; }
            @Override public String getOrderId() { return "order-1"; }
            @Override public int getQuantity() { return 2; }
            @Override public boolean isTestOrder() { return true; }
        };
        UnityIap.getInstance().onIapPurchaseDidStart("gems", details);
        UnityIap.getInstance().onIapPurchaseDidFinish(purchase, details);

        JSONObject started = last(taRecords(APP_ID, "track recharge"));
        assertEquals(4.99, started.getDouble("pay_amount"), 1e-9);
        assertTrue(started.getBoolean("is_first_pay"));
        JSONObject finished = last(taRecords(APP_ID, "track recharge_success"));
        assertEquals(started.getString("transaction_id"), finished.getString("transaction_id"));
        assertEquals(9.98, finished.getDouble("pay_amount"), 1e-9);
        assertEquals("order-1", finished.getString("order_id"));
        assertEquals(9.98, last(taRecords(APP_ID, "user_add")).getDouble("total_revenue"), 1e-9);
    }

    private static DGAdInfo adInfo(DGAdType type, double ecpm) {
        DGAdInfo ad = new DGAdInfo();
        ad.setTransactionId("tx-1");
        ad.setToken("{\"id\":7}");
        ad.setAdType(type);
        ad.setPlatform(DGAdPlatform.AppLovin);
        ad.setAdGrade(DGAdGrade.High);
        ad.setAdMedian(DGAdMedian.Max);
        ad.setNetworkName("AppLovin");
        ad.setUnitId("unit-1");
        ad.setNetworkUnitId("network-unit-1");
        ad.setEcpm(ecpm);
        ad.setRevenue(ecpm / 1000);
        ad.setCurrency("USD");
        return ad;
    }

    private static class RecordingListener implements TAForwardingListener {
        String trackName;
        JSONObject trackProperties;
        JSONObject superProperties;
        String loginId;
        boolean loggedOut;

        @Override public void onTrack(String eventName, JSONObject properties) {
            trackName = eventName;
            trackProperties = properties;
        }
        @Override public void onSetSuperProperties(JSONObject properties) { superProperties = properties; }
        @Override public void onUnsetSuperProperties(String[] keys) { }
        @Override public void onClearSuperProperties() { }
        @Override public void onUserSet(JSONObject properties) { }
        @Override public void onUserSetOnce(JSONObject properties) { }
        @Override public void onUserAdd(JSONObject properties) { }
        @Override public void onUserAppend(JSONObject properties) { }
        @Override public void onUserUnset(String[] propertyKeys) { }
        @Override public void onUserDelete() { }
        @Override public void onLogin(String distinctId) { loginId = distinctId; }
        @Override public void onLogout() { loggedOut = true; }
    }
}
