/*
 * Sets up AnalyticsFirebase the way the application does and routes UnityFirebase through a new
 * FirebaseImpl. The listener keeps the messaging token and adds revenue 1.5 to every event. The
 * tests read events back from the "FirebaseAnalytics" log with firebaseEvents and check
 * parameters, super and user properties, and ad revenue. Revenue is summed until it reaches a cent
 * and then sent with a split event, and attribution and per-level eCPM events are checked last.
 * setUp must reset the two private fields before setListener and init, or the first test's
 * listener and initialization would carry over.
 */
package com.melteno.analytics.firebase;

import static com.melteno.analytics.TestSupport.firebaseEvents;
import static com.melteno.analytics.TestSupport.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.cocos2d.melteno.template.UnityFirebase;
import com.melteno.analytics.TestSupport;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Firebase as the Application sets it up: AnalyticsFirebase with a listener, then FirebaseImpl
 * behind the UnityFirebase facade.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseImplTest {

    private String token;

    @Before
    public void setUp() throws Exception {
        TestSupport.startCommonSdk();
        // AnalyticsFirebase keeps its first listener and starts once per process: start it afresh.
        AnalyticsFirebase firebase = AnalyticsFirebase.getInstance();
        // Clearing mListener lets setListener install this test's listener instead of keeping one
        // from an earlier test.
        TestSupport.setField(AnalyticsFirebase.class, firebase, "mListener", null);
        // Clearing mIsInitialized lets init run again.
        TestSupport.setField(AnalyticsFirebase.class, firebase, "mIsInitialized", false);
        firebase.setListener(new FirebaseListener() {
            @Override
            public void onGetTokenDidComplete(String token) {
                FirebaseImplTest.this.token = token;
            }

            @Override
            public JSONObject onWillTrackEvent(String eventName, JSONObject props) {
                // props is null when the event had no parameters, so a new object is made and
                // revenue is still added, as the no_params check shows.
                JSONObject sent = props != null ? props : new JSONObject();
                try {
                    sent.put("revenue", 1.5);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                return sent;
            }
        });
        firebase.setLog(true);
        firebase.init();
        // Firebase hands the token to its listener on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // From here the UnityFirebase calls in the tests go to this FirebaseImpl.
        UnityFirebase.setImpl(new FirebaseImpl());
    }

    @Test
    public void eventsAndUserPropertiesReachFirebaseThroughTheListener() throws Exception {
        // The token is set by the looper idle in setUp, so it is compared right away with the
        // result of FirebaseMessaging's token task.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token);

        Bundle params = new Bundle();
        params.putInt("level", 3);
        UnityFirebase.logEvent("level_up", params);
        JSONObject sent = last(firebaseEvents("level_up"));
        assertEquals(3, sent.getInt("level"));
        assertEquals(1.5, sent.getDouble("revenue"), 1e-9);
        // revenue appears in the sent parameters but not in the caller's Bundle.
        assertFalse(params.containsKey("revenue"));

        UnityFirebase.logEvent("no_params", null);
        assertEquals(1.5, last(firebaseEvents("no_params")).getDouble("revenue"), 1e-9);

        // A super property is added to every later event, so the next level_up carries user_level.
        UnityFirebase.setSuperProperty(new JSONObject().put("user_level", 5));
        UnityFirebase.logEvent("level_up", params);
        assertEquals(5, last(firebaseEvents("level_up")).getInt("user_level"));

        UnityFirebase.setUserProperty("ab_group", "B");
        // The user property is checked against the exact log line "setUserProperty ab_group B".
        assertTrue(TestSupport.messages("FirebaseAnalytics").contains("setUserProperty ab_group B"));
    }

    @Test
    public void adRevenueIsReportedOnceItAddsUpToACent() throws Exception {
        // The values work out as the amount divided by 1000: 5.0 gives 0.005, under a cent, so
        // nothing is sent yet and it is kept as a running sum.
        UnityFirebase.logAdImpressionEvent(5.0, "USD", "AppLovin", "interstitial", "unit-1", "Max", null);
        assertTrue(firebaseEvents("Total_Ads_Revenue_001").isEmpty());
        assertTrue(firebaseEvents("Total_Ads_Revenue_001split002").isEmpty());

        UnityFirebase.logAdImpressionEvent(6.0, "USD", "AppLovin", "interstitial", "unit-1", "Max", "iaa_extra");
        // 5.0 + 6.0 = 11.0 gives 0.011, which reaches a cent, so the total is sent once and
        // iaa_extra, the last argument, gets the same value.
        JSONObject total = last(firebaseEvents("Total_Ads_Revenue_001"));
        assertEquals(0.011, total.getDouble("value"), 1e-6);
        assertEquals("unit-1", total.getString("ad_placementId"));
        assertEquals(0.011, last(firebaseEvents("iaa_extra")).getDouble("value"), 1e-6);
        // Under 0.02 the split event carries the remainder once it reaches a cent.
        assertEquals(0.011, last(firebaseEvents("Total_Ads_Revenue_001split002")).getDouble("value"), 1e-9);

        // 25.0 alone gives 0.025, and the total at the next line is 0.025, not 0.036, so the sum
        // started again after the 0.011 was sent.
        UnityFirebase.logAdImpressionEvent(25.0, "USD", "AppLovin", "interstitial", "unit-1", "Max", null);
        assertEquals(0.025, last(firebaseEvents("Total_Ads_Revenue_001")).getDouble("value"), 1e-6);
        List<JSONObject> splits = firebaseEvents("Total_Ads_Revenue_001split002");
        assertEquals(2, splits.size());
        // The second split event carries 0.02 of that 0.025.
        assertEquals(0.02, last(splits).getDouble("value"), 1e-9);
    }

    @Test
    public void attributionAndLevelEcpmReachFirebaseThroughTheFacade() throws Exception {
        // network comes from the "Organic" argument, while the adgroup checked below is
        // test_abtest, which none of the arguments carries.
        UnityFirebase.setAttribution("guest-1", "Organic", "spring", "", null, null, null);
        JSONObject attribution = last(firebaseEvents("adjust_attr"));
        assertEquals("Organic", attribution.getString("network"));
        assertEquals("test_abtest", attribution.getString("adgroup"));

        // "level_7" gives ad_level 7, and value is the eCPM unchanged, not divided like ad
        // revenue.
        UnityFirebase.logAdEcpmEvent(12.5, "USD", "AppLovin", "rewarded", "level_7");
        JSONObject ecpm = last(firebaseEvents("Once_Ads_Ecpm"));
        assertEquals(12.5, ecpm.getDouble("value"), 1e-9);
        assertEquals(7, ecpm.getInt("ad_level"));

        // A level past 9 keeps all its digits.
        UnityFirebase.logAdEcpmEvent(3.0, "USD", "AppLovin", "rewarded", "level_12");
        assertEquals(12, last(firebaseEvents("Once_Ads_Ecpm")).getInt("ad_level"));
    }
}
