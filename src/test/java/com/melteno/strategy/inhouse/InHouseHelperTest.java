package com.melteno.strategy.inhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.os.Looper;

import com.melteno.googlead.common.listener.DGAdManagerListener;
import com.melteno.googlead.common.listener.DGAdRevenueListener;
import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DGRouter;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.griffin.MediationManager;
import com.melteno.griffin.parse.GlobalConfigParse;
import com.melteno.strategy.inhouse.internal.DGAdAdapter;
import com.melteno.strategy.inhouse.internal.DGAdCacheDataBase;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InHouseHelperTest {

    /** Every event the mediation reports, as "event:adType:platform:grade:ecpm:token". */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<DGAdInfo> infos = Collections.synchronizedList(new ArrayList<>());
    private final Recorder recorder = new Recorder();
    private final DGAdRevenueListener revenue = info -> record("revenue", info);
    private Activity activity;
    private MediationManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DGAdHandler.INSTANCE.getAdManagerListener().add(recorder);
        DGAdHandler.INSTANCE.getAdRevenueListener().add(revenue);
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.disableAd(DGAdType.Interstitial);
            manager.disableAd(DGAdType.RewardedVideo);
        }
        DGAdHandler.INSTANCE.getAdManagerListener().getList().remove(recorder);
        DGAdHandler.INSTANCE.getAdRevenueListener().getList().remove(revenue);
        System.clearProperty("biddingkit.bid.app_bid");
    }

    @Test
    public void initBuildsBothPlacementsAndFillsTheCacheHighMiddleLow() throws Exception {
        JSONObject fullscreen = placement(
                "{'unity_1':{'platform_zone_id':'zone_high'},'unity_2':{'platform_zone_id':'zone_middle'},"
                        + "'facebook_1':{'platform_app_id':'app','platform_placement_id':'app_low'}}",
                "[{'platform':'unity_1','ecpm':5},{'platform':'unity_2','ecpm':3},{'platform':'facebook_1','ecpm':1}]",
                "[" + strategy(1, "[0]") + "," + strategy(2, "[1]") + "," + strategy(4, "[2]") + "]");
        JSONObject rewarded = placement(
                "{'facebook_2':{'platform_app_id':'app','platform_placement_id':'app_rv'}}",
                "[{'platform':'facebook_2','ecpm':4}]", "[" + strategy(1, "[0]") + "]");
        init(fullscreen, rewarded);

        assertTrue(pumpUntil(10000, () -> loaded(DGAdType.Interstitial) != null && loaded(DGAdType.RewardedVideo) != null));
        assertEquals("init:InHouse", events.get(0));
        assertTrue(events.contains("initComplete:InHouse"));
        // High and Middle (Unity, never initialized) come back empty, then Low fills.
        assertTrue(count("startLoad:Interstitial") >= 3);
        DGAdInfo interstitial = loaded(DGAdType.Interstitial);
        assertEquals(DGAdGrade.Low, interstitial.getAdGrade());
        assertEquals(DGAdPlatform.Facebook, interstitial.getPlatform());
        assertEquals(1.0, interstitial.getEcpm(), 1e-6);
        assertEquals(DGAdGrade.High, loaded(DGAdType.RewardedVideo).getAdGrade());
        assertTrue(DGAdCacheDataBase.getInstance().has(DGAdType.Interstitial, "app_low"));

        // Turning interstitials off leaves rewarded videos showing.
        manager.disableAd(DGAdType.Interstitial);
        events.clear();
        manager.showAd("token-1", null, DGAdType.RewardedVideo);
        assertTrue(events.contains("displayed:RewardedVideo:Facebook:High:4.0:token-1"));
    }

    @Test
    public void facebookBidAboveTheCachedFloorWinsAndLoadsWithItsPayload() throws Exception {
        JSONObject fullscreen = placement(
                "{'facebook_1':{'platform_app_id':'app','platform_placement_id':'app_5'},"
                        + "'facebook_3':{'platform_app_id':'app','platform_placement_id':'app_4'},"
                        + "'facebook_9':{'platform_app_id':'app','platform_placement_id':'app_bid'}}",
                "[{'platform':'facebook_1','ecpm':5},{'platform':'facebook_3','ecpm':4}]",
                "[" + strategy(1, "[0,1]").replace("'saturation':1", "'saturation':2") + "]");
        fullscreen.getJSONObject("options").put("bid_launch_time", 0).put("bid_start_time", 1);
        fullscreen.put("bids", new JSONObject("{'countries':{'all':[{'platform':'facebook_9','ecpm':0}]}}"));
        // The bidder answers 3.00 first: below the cheapest High ad (4.0), so the bid loses.
        System.setProperty("biddingkit.bid.app_bid", "300");
        init(fullscreen, null);

        assertTrue(pumpUntil(15000, () -> biddingLog("notifyLoss app_bid 300.0")));
        assertFalse(DGAdCacheDataBase.getInstance().has(DGAdType.Interstitial, "app_bid"));

        System.setProperty("biddingkit.bid.app_bid", "800");
        assertTrue(pumpUntil(15000, () -> DGAdCacheDataBase.getInstance().has(DGAdType.Interstitial, "app_bid")));
        assertTrue(biddingLog("notifyWin app_bid 800.0"));
        DGAdAdapter won = null;
        for (DGAdAdapter adapter : DGAdCacheDataBase.getInstance().get(DGAdType.Interstitial)) {
            if ("app_bid".equals(adapter.getNetworkUnitId())) {
                won = adapter;
            }
        }
        assertTrue(((String) won.getInfo().get("bid_payload")).startsWith("app_bid:"));
        assertEquals(8.0, won.getPrice(), 1e-6);
        assertEquals(DGAdGrade.High, won.getGrade());
        assertEquals(8.0, won.getAdInfo().getEcpm(), 1e-6);
        // The best ad comes first.
        ArrayList<DGAdAdapter> cached = DGAdCacheDataBase.getInstance().get(DGAdType.Interstitial);
        DGAdCacheDataBase.sort(cached);
        assertEquals("app_bid", cached.get(0).getNetworkUnitId());
    }

    @Test
    public void showingFromTheCachePicksTheBestAdAndRelaysItsCallbacks() throws Exception {
        JSONObject rewarded = placement(
                "{'facebook_2':{'platform_app_id':'app','platform_placement_id':'app_rv4'},"
                        + "'facebook_4':{'platform_app_id':'app','platform_placement_id':'app_rv6'}}",
                "[{'platform':'facebook_2','ecpm':4},{'platform':'facebook_4','ecpm':6}]",
                "[" + strategy(1, "[0,1]").replace("'saturation':1", "'saturation':2") + "]");
        init(null, rewarded);
        assertTrue(pumpUntil(10000, () -> count("loaded:RewardedVideo") >= 2));
        events.clear();

        manager.showAd("token-1", null, DGAdType.RewardedVideo);
        assertFalse(DGAdCacheDataBase.getInstance().has(DGAdType.RewardedVideo, "app_rv6"));
        assertTrue(DGAdCacheDataBase.getInstance().has(DGAdType.RewardedVideo, "app_rv4"));
        assertTrue(DGAdAdapter.isIdInUse("app_rv6"));
        assertEquals(List.of("displayed:RewardedVideo:Facebook:High:6.0:token-1",
                "rvStarted:RewardedVideo:Facebook:High:6.0:token-1",
                "revenue:RewardedVideo:Facebook:High:6.0:token-1"), events);

        closeAd();
        assertEquals(List.of("rewarded", "rvCompleted", "hidden"), List.of(events.get(3).split(":")[0],
                events.get(4).split(":")[0], events.get(5).split(":")[0]));
        assertFalse(DGAdAdapter.isIdInUse("app_rv6"));
    }

    @Test
    public void aUnitThatKeepsFailingIsFrozenForItsRequestSleep() throws Exception {
        JSONObject fullscreen = placement("{'unity_1':{'platform_zone_id':'zone_frozen'}}",
                "[{'platform':'unity_1','ecpm':2}]",
                "[" + strategy(1, "[0]").replace("'unfilled_times':10", "'unfilled_times':2") + "]");
        init(fullscreen, null);

        assertTrue(pumpUntil(10000, () -> count("startLoad:Interstitial") >= 2));
        assertTrue(pumpUntil(2000, () -> DGAdAdapter.getSdkFrozenMs("zone_frozen") > 0));
        assertTrue(DGAdAdapter.getSdkFrozenMs("zone_frozen") <= 30000);
        pumpUntil(1500, () -> false);
        assertEquals(2, count("startLoad:Interstitial"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, DGAdAdapter.getSdkFrozenMs("zone_frozen"));
        assertTrue(pumpUntil(5000, () -> count("startLoad:Interstitial") >= 3));
    }

    @Test
    public void aTypeDisabledByConfigPostsItsRouterKeySoMaxStartsInstead() throws Exception {
        List<Object> routed = new ArrayList<>();
        List<Object> rvRouted = new ArrayList<>();
        DGRouter.INSTANCE.addObserver("max_fs_start_router", routed::add);
        DGRouter.INSTANCE.addObserver("max_rv_start_router", rvRouted::add);
        routed.clear();
        rvRouted.clear();
        JSONObject fullscreen = placement("{'facebook_1':{'platform_app_id':'app','platform_placement_id':'app_off'}}",
                "[{'platform':'facebook_1','ecpm':2}]", "[" + strategy(1, "[0]") + "]");
        fullscreen.getJSONObject("options").put("isDisable", true);
        JSONObject rewarded = placement(
                "{'facebook_2':{'platform_app_id':'app','platform_placement_id':'app_on'}}",
                "[{'platform':'facebook_2','ecpm':4}]", "[" + strategy(1, "[0]") + "]");
        init(fullscreen, rewarded);

        assertEquals(1, routed.size());
        assertTrue(rvRouted.isEmpty());
        assertTrue(pumpUntil(10000, () -> loaded(DGAdType.RewardedVideo) != null));
        assertEquals(0, count("startLoad:Interstitial"));
        DGRouter.INSTANCE.removeObserver("max_fs_start_router");
        DGRouter.INSTANCE.removeObserver("max_rv_start_router");
    }

    @Test
    public void anExpiredAdIsDroppedAndNotShown() throws Exception {
        JSONObject fullscreen = placement("{'facebook_1':{'platform_app_id':'app','platform_placement_id':'app_old'}}",
                "[{'platform':'facebook_1','ecpm':2}]", "[" + strategy(1, "[0]") + "]");
        init(fullscreen, null);
        assertTrue(pumpUntil(10000, () -> loaded(DGAdType.Interstitial) != null));
        DGAdInfo info = loaded(DGAdType.Interstitial);
        DGAdAdapter adapter = DGAdCacheDataBase.getInstance().get(DGAdType.Interstitial).get(0);

        // Audience Network ads expire 45 minutes after the load; paused, the unit doesn't load again.
        manager.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(46));
        assertTrue(adapter.isInvalidated());
        assertFalse(DGAdCacheDataBase.getInstance().get(DGAdType.Interstitial).contains(adapter));

        // Griffin let the expired ad go too, so nothing is handed out to show.
        events.clear();
        manager.showAd("token-3", null, DGAdType.Interstitial);
        assertTrue(events.isEmpty());
    }

    // region helpers

    private void init(JSONObject fullscreen, JSONObject rewarded) throws JSONException {
        JSONObject config = new JSONObject();
        if (fullscreen != null) {
            config.put("fullscreen_0", fullscreen);
        }
        if (rewarded != null) {
            config.put("rewardedvideo_0", rewarded);
        }
        JSONObject result = new JSONObject().put("globalConfig", new JSONObject()).put("mediation_InHouse", config);
        manager = new MediationManager(activity, new GlobalConfigParse(result));
    }

    private static String strategy(int level, String indexes) {
        return "{'level':" + level + ",'saturation':1,'start_interval':0,'request_interval':0.05,"
                + "'loop_interval':0.1,'delay':1,'unfilled_times':10,'request_sleep':30,'ad_ids':{'all':" + indexes + "}}";
    }

    private static JSONObject placement(String platforms, String countries, String strategies) throws JSONException {
        return new JSONObject("{'options':{'queue_time':150,'start_time':0},'platforms':" + platforms
                + ",'countries':{'all':" + countries + "},'strategies':" + strategies + "}");
    }

    /** Runs the main looper while the strategy's timers tick in real time. */
    private static boolean pumpUntil(long realMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + realMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.call();
    }

    private static void closeAd() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        findButton(dialog.getWindow().getDecorView()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button findButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    private DGAdInfo loaded(DGAdType adType) {
        synchronized (infos) {
            for (DGAdInfo info : infos) {
                if (info.getAdType() == adType) {
                    return info;
                }
            }
        }
        return null;
    }

    private int count(String prefix) {
        int count = 0;
        synchronized (events) {
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean biddingLog(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BiddingKit")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    private void record(String event, DGAdInfo info) {
        events.add(event + ":" + info.getAdType() + ":" + info.getPlatform() + ":" + info.getAdGrade() + ":"
                + info.getEcpm() + ":" + info.getToken());
    }

    private class Recorder implements DGAdManagerListener {
        @Override
        public void onSdkInitStart(String name) {
            events.add("init:" + name);
        }

        @Override
        public void onSdkInitComplete(String name) {
            events.add("initComplete:" + name);
        }

        @Override
        public void onAdStartLoad(DGAdType dgAdType, String dgAdMediation) {
            events.add("startLoad:" + dgAdType + ":" + dgAdMediation);
        }

        @Override
        public void onBidResponse(DGAdInfo adInfo) {
        }

        @Override
        public void onBidResponseFailure(DGAdInfo adInfo) {
        }

        @Override
        public void onAdLoaded(DGAdInfo adInfo) {
            infos.add(adInfo);
            record("loaded", adInfo);
        }

        @Override
        public void onAdLoadFailed(String unitId, String error) {
        }

        @Override
        public void onAdDisplayed(DGAdInfo adInfo) {
            record("displayed", adInfo);
        }

        @Override
        public void onAdDisplayFailed(DGAdInfo adInfo) {
            record("displayFailed", adInfo);
        }

        @Override
        public void onAdHidden(DGAdInfo adInfo) {
            record("hidden", adInfo);
        }

        @Override
        public void onAdClicked(DGAdInfo adInfo) {
        }

        @Override
        public void onUserRewarded(DGAdInfo adInfo, DGAdReward reward) {
            record("rewarded", adInfo);
        }

        @Override
        public void onRewardedVideoStarted(DGAdInfo adInfo) {
            record("rvStarted", adInfo);
        }

        @Override
        public void onRewardedVideoCompleted(DGAdInfo adInfo) {
            record("rvCompleted", adInfo);
        }
    }
    // endregion
}
