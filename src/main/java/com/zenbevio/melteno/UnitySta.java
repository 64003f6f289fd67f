/*
 * Counts app opens, ad revenue and ad displays in UserPrefs and answers queries from the stored
 * values. onAppOpen does its work once per process: it fixes sFirstOpen, stamps the activation
 * time, rolls the daily count over when the local date changes and notifies listeners, and
 * addListener replays that result to later listeners. Ad figures are counted only after
 * setAdRevenueEnabled(true), which registers two DGAdMediationManager listeners the first time and
 * afterwards only flips the flag they check. Read-then-write updates are synchronized on the
 * class, so concurrent calls don't lose increments.
 */
package com.zenbevio.melteno;

import com.lanvavo.diguogameshow.FGHelper;
import com.melteno.common.DGLog;
import com.melteno.common.Event;
import com.melteno.common.UserPrefs;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.listener.DGAdManagerListener;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's usage figures, kept in {@link UserPrefs}: when it was first opened, how often and on
 * how many days it was opened, its total ad revenue and its rewarded video and interstitial counts.
 */
public class UnitySta {

    static final String TAG = "UnitySta";
    /**
     * Milliseconds in a day, used to cut epoch times into whole UTC days.
     */
    private static final long DAY_MS = 86_400_000L;

    private static final String KEY_ACTIVATE_TIME = "sta_activate_time";
    /**
     * The local date of the last recorded open as yyyyMMdd, compared as text with today().
     */
    private static final String KEY_LAST_OPEN_DAY = "sta_last_open_day";
    private static final String KEY_OPEN_TIMES_DAILY = "sta_open_times_daily";
    private static final String KEY_OPEN_DAYS = "sta_open_days";
    private static final String KEY_TOKEN_ID_PREFIX = "sta_token_id_";
    private static final String KEY_NEXT_TOKEN_ID = "sta_next_token_id";
    /** Total ad revenue; the TE client data also reads it as its historical revenue. */
    private static final String KEY_AD_REVENUE = "ad_revenue";
    /** Total rewarded videos and interstitials displayed; the TE client data reads them. */
    private static final String KEY_RV_ALL_COUNT = "rewardedVideo_all_count";
    private static final String KEY_FS_ALL_COUNT = "interstitial_all_count";

    /** Told about the app open, on the thread that recorded it. */
    public interface Listener {
        void onAppOpen(boolean isFirstOpen);
    }

    private static final Event<Listener> sListeners = new Event<>();
    /** Null until this launch's app open is recorded, then whether it was the first ever. */
    private static Boolean sFirstOpen;
    /**
     * Volatile because the ad listeners read it without holding the class lock.
     */
    private static volatile boolean sAdRevenueEnabled;
    /**
     * Guarded by the class lock; keeps repeated enabling from registering the ad listeners again.
     */
    private static boolean sAdRevenueListening;

    /**
     * Records this launch's app open, once per process: the activation time on the first open,
     * and today's open count and the number of days opened.
     */
    public static synchronized void onAppOpen(String versionName, int versionCode) {
        if (sFirstOpen != null) {
            return;
        }
        // Read before getAppActivateTime, because that call stores the key, and after it every
        // launch would look like a repeat open.
        sFirstOpen = !UserPrefs.contains(KEY_ACTIVATE_TIME);
        getAppActivateTime();
        String today = today();
        // A new local date resets today's count and adds a day. For example, opens on the 3rd, the
        // 3rd again and the 5th leave open days at 2 and the daily count at 1 on the 5th.
        if (!today.equals(UserPrefs.getStringForKey(KEY_LAST_OPEN_DAY, ""))) {
            UserPrefs.setStringForKey(KEY_LAST_OPEN_DAY, today);
            UserPrefs.setIntegerForKey(KEY_OPEN_TIMES_DAILY, 0);
            UserPrefs.setIntegerForKey(KEY_OPEN_DAYS, UserPrefs.getIntegerForKey(KEY_OPEN_DAYS, 0) + 1);
        }
        UserPrefs.setIntegerForKey(KEY_OPEN_TIMES_DAILY, UserPrefs.getIntegerForKey(KEY_OPEN_TIMES_DAILY, 0) + 1);
        DGLog.i(TAG, "onAppOpen " + versionName + " (" + versionCode + ") first=" + sFirstOpen);
        boolean firstOpen = sFirstOpen;
        // Listeners run inside this synchronized method, on the caller's thread, while the class
        // lock is held.
        sListeners.notifyListeners(l -> l.onAppOpen(firstOpen));
    }

    /** Adds a listener; one added after the app open was recorded hears about it at once. */
    public static synchronized void addListener(Listener listener) {
        sListeners.addListener(listener);
        if (sFirstOpen != null) {
            // Both methods hold the class lock, so a listener hears about the open exactly once:
            // from onAppOpen if added before it, or from here if added after.
            listener.onAppOpen(sFirstOpen);
        }
    }

    /** True when this launch is the app's first; before the open is recorded, when none was. */
    public static synchronized boolean isFirstOpen() {
        return sFirstOpen != null ? sFirstOpen : !UserPrefs.contains(KEY_ACTIVATE_TIME);
    }

    /** Epoch milliseconds of the first open; set to now when it is first asked for. */
    public static synchronized long getAppActivateTime() {
        // Calling this before onAppOpen stores the key early, and onAppOpen then records the
        // launch as not the first.
        if (!UserPrefs.contains(KEY_ACTIVATE_TIME)) {
            UserPrefs.setLongForKey(KEY_ACTIVATE_TIME, System.currentTimeMillis());
        }
        return UserPrefs.getLongForKey(KEY_ACTIVATE_TIME, 0L);
    }

    /** Opens today; 0 when the app has not been opened today. */
    public static int getAppOpenTimesDaily() {
        // A stored day other than today means the count is stale, so 0 is returned without
        // resetting it; only onAppOpen resets it.
        if (!today().equals(UserPrefs.getStringForKey(KEY_LAST_OPEN_DAY, ""))) {
            return 0;
        }
        return UserPrefs.getIntegerForKey(KEY_OPEN_TIMES_DAILY, 0);
    }

    /** The number of days the app was opened on. */
    public static int getAppOpenDays() {
        return UserPrefs.getIntegerForKey(KEY_OPEN_DAYS, 0);
    }

    /** Days since activation, counting the activation day as day 1 (whole UTC days). */
    public static int getAppTotalDays() {
        long activate = getAppActivateTime();
        long now = System.currentTimeMillis();
        // Compares UTC day numbers, not elapsed time: activated at 23:00 UTC and asked at 01:00
        // UTC the next day gives 1 + 1 = 2. The max keeps a clock set before the activation time
        // at 1.
        return (int) Math.max(0, now / DAY_MS - activate / DAY_MS) + 1;
    }

    /** The game module's country code, or "" when it is not known. */
    public static String getCountryCode() {
        return FGHelper.getCountryCode();
    }

    /** Total ad revenue counted while counting is enabled. */
    public static double getAdRevenue() {
        return UserPrefs.getDoubleForKey(KEY_AD_REVENUE, 0.0);
    }

    /**
     * While enabled, each paid ad's revenue is added to the total, and each displayed rewarded
     * video and interstitial to its count.
     */
    public static synchronized void setAdRevenueEnabled(boolean enabled) {
        sAdRevenueEnabled = enabled;
        if (enabled && !sAdRevenueListening) {
            sAdRevenueListening = true;
            // Reads the flag on each event and skips ads with null revenue, so disabling stops the
            // counting while the listeners stay registered.
            DGAdMediationManager.INSTANCE.addAdRevenueListener(adInfo -> {
                Double revenue = adInfo.getRevenue();
                if (sAdRevenueEnabled && revenue != null) {
                    addAdRevenue(revenue);
                }
            });
            DGAdMediationManager.INSTANCE.addAdManagerListener(new AdDisplayCounter());
        }
    }

    private static synchronized void addAdRevenue(double revenue) {
        // Synchronized read-then-write, so two payments reported at once are both added.
        UserPrefs.setDoubleForKey(KEY_AD_REVENUE, getAdRevenue() + revenue);
    }

    private static synchronized void addOne(String key) {
        UserPrefs.setIntegerForKey(key, UserPrefs.getIntegerForKey(key, 0) + 1);
    }

    /** A small number standing for an ad token, the same for the same token on every launch. */
    public static synchronized int getTokenId(String token) {
        // Each unseen token takes the next number, starting at 0, so tokens "a", "b", "a" get 0,
        // 1, 0. The key is set just below when missing, so the stored id is what is returned.
        String key = KEY_TOKEN_ID_PREFIX + token;
        if (!UserPrefs.contains(key)) {
            int id = UserPrefs.getIntegerForKey(KEY_NEXT_TOKEN_ID, 0);
            UserPrefs.setIntegerForKey(key, id);
            UserPrefs.setIntegerForKey(KEY_NEXT_TOKEN_ID, id + 1);
        }
        return UserPrefs.getIntegerForKey(key, -1);
    }

    private static String today() {
        // Formatted in the device's default time zone, so open days follow local midnight, unlike
        // the UTC days of getAppTotalDays.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * Counts only displays of RewardedVideo and Interstitial ads while counting is enabled; every
     * other callback does nothing.
     */
    private static class AdDisplayCounter implements DGAdManagerListener {
        @Override
        public void onAdDisplayed(DGAdInfo adInfo) {
            if (!sAdRevenueEnabled) {
                return;
            }
            if (adInfo.getAdType() == DGAdType.RewardedVideo) {
                addOne(KEY_RV_ALL_COUNT);
            } else if (adInfo.getAdType() == DGAdType.Interstitial) {
                addOne(KEY_FS_ALL_COUNT);
            }
        }

        @Override
        public void onSdkInitStart(String name) {
        }

        @Override
        public void onSdkInitComplete(String name) {
        }

        @Override
        public void onAdStartLoad(DGAdType dgAdType, String dgAdMediation) {
        }

        @Override
        public void onBidResponse(DGAdInfo adInfo) {
        }

        @Override
        public void onBidResponseFailure(DGAdInfo adInfo) {
        }

        @Override
        public void onAdLoaded(DGAdInfo adInfo) {
        }

        @Override
        public void onAdLoadFailed(String unitId, String error) {
        }

        @Override
        public void onAdDisplayFailed(DGAdInfo adInfo) {
        }

        @Override
        public void onAdHidden(DGAdInfo adInfo) {
        }

        @Override
        public void onAdClicked(DGAdInfo adInfo) {
        }

        @Override
        public void onUserRewarded(DGAdInfo adInfo, DGAdReward reward) {
        }

        @Override
        public void onRewardedVideoStarted(DGAdInfo adInfo) {
        }

        @Override
        public void onRewardedVideoCompleted(DGAdInfo adInfo) {
        }
    }
}
