package com.melteno.helper;

import static com.melteno.analytics.TestSupport.firebaseEvents;
import static com.melteno.analytics.TestSupport.last;
import static com.melteno.analytics.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.cocos2d.melteno.template.UnityFirebase;
import com.melteno.analytics.TestSupport;
import com.melteno.analytics.firebase.AnalyticsFirebase;
import com.melteno.analytics.firebase.FirebaseImpl;
import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdMedian;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.zenbevio.melteno.UnityGame;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServerProcess;

/**
 * The ToolKit and Taichi helpers as the game activity starts them: their SDKs' events reach
 * Firebase through UnityFirebase.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startCommonSdk();
        TestSupport.setField(AnalyticsFirebase.class, AnalyticsFirebase.getInstance(), "mIsInitialized", false);
        AnalyticsFirebase.getInstance().init();
        UnityFirebase.setImpl(new FirebaseImpl());
    }

    /**
     * The helpers' listeners stay on the process-wide ad and game hubs; marked uninitialized, they
     * leave the SDKs alone in later tests.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.setField(ToolKitHelper.class, null, "sInitialized", false);
        TestSupport.setField(TaichiHelper.class, null, "sInitialized", false);
    }

    @Test
    public void toolKitEventsAreSentToThePlatformsTheirConfigNames() throws Exception {
        ToolKitHelper.init(RuntimeEnvironment.getApplication(), "US", System.currentTimeMillis());
        // The bundled ToolKit config reports toolkit_player_level to Firebase at level 10.
        UnityGame.onUserLevelDidChange(10);
        waitFor(() -> !firebaseEvents("toolkit_player_level").isEmpty());
        assertEquals(1, last(firebaseEvents("toolkit_player_level")).getInt("event_count"));
    }

    @Test
    public void taichiMilestonesFromAdRevenueAreSentToFirebaseInDollars() throws Exception {
        StandInServerProcess.start();
        TaichiHelper.init(RuntimeEnvironment.getApplication(), "jp", System.currentTimeMillis());
        DGAdInfo ad = new DGAdInfo();
        ad.setAdType(DGAdType.Interstitial);
        ad.setPlatform(DGAdPlatform.AppLovin);
        ad.setAdGrade(DGAdGrade.High);
        ad.setAdMedian(DGAdMedian.Max);
        ad.setNetworkName("AppLovin");
        // 0.3 crosses the served config's 0.05 milestone and is split in whole 0.1 parts, so it
        // leaves no revenue behind in either.
        ad.setEcpm(300.0);
        ad.setRevenue(0.3);
        DGAdHandler.INSTANCE.getAdRevenueListener().onAdRevenuePaid(ad);

        waitFor(() -> !firebaseEvents("taichi_revenue_05").isEmpty() && !firebaseEvents("taichi_revenue_split").isEmpty());
        JSONObject milestone = last(firebaseEvents("taichi_revenue_05"));
        assertEquals("USD", milestone.getString("currency"));
        assertEquals(0.3, milestone.getDouble("value"), 1e-9);
        assertEquals(0.1, last(firebaseEvents("taichi_revenue_split")).getDouble("value"), 1e-9);
    }
}
