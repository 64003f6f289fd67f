/*
 * Keeps per-player counters for payments, cleared levels, level consumption, ad revenue and ad
 * impressions, bucketed by UTC day and UTC week, plus running totals, and writes every change back
 * through TeUserPrefs. Data comes in through the ad callbacks registered by addAdListener, the
 * public add and sync methods, and setPlayerActive, which grows the sets of active day and week
 * keys. Every add method updates the daily map, then the weekly map, then the totals object, and
 * persists each one under a fixed key. The getters read those stores to report totals, the current
 * bucket, the largest past bucket, averages over past active days or weeks, and seven-day sums and
 * averages. getDataFromPrefs must run before anything else, because it replaces the empty
 * structures built by the constructor with the stored ones.
 */
package com.melteno.engage.te.domain;

import com.melteno.common.UserPrefs;
import com.melteno.engage.te.model.TEPlayerData;
import com.melteno.engage.te.model.TEPlayerDataTotal;
import com.melteno.engage.te.util.CommonUtils;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.listener.DGAdManagerListener;
import com.melteno.googlead.common.listener.DGAdRevenueListener;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared instance holds all the state; its maps, sets and totals mirror the values kept under
 * the prefs keys used below, and every mutator writes its changes back right away.
 */
public class ClientDataAnalytics {

    private final String TAG = "TEABTest";
    private static ClientDataAnalytics INSTANCE;
    /**
     * Lazily creates the instance on the first call; synchronized so that two threads calling at
     * the same moment cannot both see null and build two instances.
     */
    public static synchronized ClientDataAnalytics getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ClientDataAnalytics();
        }
        return INSTANCE;
    }

    /**
     * Map<UTC day timestamp, info data>
     */
    private Map<Long, TEPlayerData> playerDailyData;
    /**
     * Map<UTC week timestamp, info data>
     */
    private Map<Long, TEPlayerData> playerWeeklyData;
    /**
     * Running totals across all buckets. Several values come in pairs: the plain one also takes
     * synced or externally counted values, while the Only one grows just from this class's add
     * methods. The averages read the Only values.
     */
    private TEPlayerDataTotal playerDataTotal;

    /**
     * active days timestamp
     */
    private Set<Long> dayTimestamp;
    /**
     * Distinct UTC week keys recorded by setPlayerActive; its size is the divisor base for every
     * active-weeks average, as dayTimestamp is for active days.
     */
    private Set<Long> weekTimestamp;

    /**
     * Makes sure getDataFromPrefs loads the stored data at most once per instance.
     */
    private boolean isDataFromPrefs;

    /**
     * Starts with empty stores and zeroed totals so that methods work before loading;
     * getDataFromPrefs replaces these objects outright rather than merging into them.
     */
    public ClientDataAnalytics() {
        playerDailyData = new ConcurrentHashMap<>();
        playerWeeklyData = new ConcurrentHashMap<>();
        playerDataTotal = new TEPlayerDataTotal();

        dayTimestamp = new HashSet<>();
        weekTimestamp = new HashSet<>();

        isDataFromPrefs = false;
    }

    /**
     * Before using ClientDataAnalytics, you must first read the user data from the local cache file.
     */
    public void getDataFromPrefs() {
        // A second call returns at once, so counts added in memory since the first load are not
        // overwritten by a reload.
        if (isDataFromPrefs) return;

        String unique_type_key = "playerDailyData";
        // The anonymous TypeToken subclass keeps the full generic type Map<Long, TEPlayerData>,
        // which a plain Class object loses to erasure; the same type is used for the daily and the
        // weekly map.
        Type type_key = new TypeToken<Map<Long, TEPlayerData>>(){}.getType();
        // This key, and the others below, must match the keys the update helpers pass to putMap
        // and putClass, or data would be read from one entry and written to another.
        playerDailyData = TeUserPrefs.getInstance().getMap(unique_type_key, type_key);

        unique_type_key = "playerWeeklyData";
        playerWeeklyData = TeUserPrefs.getInstance().getMap(unique_type_key, type_key);

        unique_type_key = "playerDataTotal";
        type_key = new TypeToken<TEPlayerDataTotal>(){}.getType();
        playerDataTotal = (TEPlayerDataTotal) TeUserPrefs.getInstance().getClass(unique_type_key, type_key);
        // When no total record is stored, this falls back to zeroed totals instead of null,
        // because every add method and many getters call playerDataTotal without a check.
        if(playerDataTotal == null) {
            playerDataTotal = new TEPlayerDataTotal();
        }

        /**
         * This part of the data is used to count the active days and weeks.
         */
        unique_type_key = "dayTimestamp";
        type_key = new TypeToken<Set<Long>>(){}.getType();
        // The stored sets replace the constructor's empty ones; their sizes drive every
        // active-days and active-weeks average.
        dayTimestamp = TeUserPrefs.getInstance().getSet(unique_type_key, type_key);

        unique_type_key = "weekTimestamp";
        weekTimestamp = TeUserPrefs.getInstance().getSet(unique_type_key, type_key);

        // Set only after all five stores are loaded, so the early return above never skips a
        // partial load.
        isDataFromPrefs = true;
    }

    /**
     * Records the current day and week as active (locally cached)
     */
    public void setPlayerActive() {
        // Both keys come from CommonUtils; a value of zero or less is not recorded.
        long dayTimestamp1970 = CommonUtils.getUtcTimestampAtDay();
        long weekTimestamp1970 = CommonUtils.getUtcTimestampAtWeek();

        // Only unseen keys are added, so the set holds distinct active days, and the prefs write
        // happens only when the set actually grew. Example: three calls on the same UTC day grow
        // the size once, on the first call.
        if(dayTimestamp1970 > 0 && !dayTimestamp.contains(dayTimestamp1970)) {
            dayTimestamp.add(dayTimestamp1970);

            String unique_type_key = "dayTimestamp";
            TeUserPrefs.getInstance().putSet(unique_type_key, dayTimestamp);
        }

        // The same rule holds for weeks: seven daily calls inside one UTC week add one week key
        // and six new day keys at most.
        if(weekTimestamp1970 > 0 && !weekTimestamp.contains(weekTimestamp1970)) {
            weekTimestamp.add(weekTimestamp1970);

            String unique_type_key = "weekTimestamp";
            TeUserPrefs.getInstance().putSet(unique_type_key, weekTimestamp);
        }
    }

    /**
     * player advertising income and quantity(locally cached)
     */
    public void addAdListener() {
        // The display callback counts impressions by ad type. Every other callback of this
        // listener has an empty body, so load, click and reward events change no counters.
        DGAdMediationManager.INSTANCE.addAdManagerListener(new DGAdManagerListener() {
            @Override
            public void onAdStartLoad(DGAdType dgAdType, String s) {

            }

            @Override
            public void onAdLoaded(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onAdLoadFailed(String unitId, String error) {

            }

            @Override
            public void onAdDisplayed(DGAdInfo dgAdInfo) {
                // An ad with no type is dropped here. Types other than the three below also fall
                // through every branch without counting.
                if(dgAdInfo.getAdType() == null) return;
                // Each branch goes through the public add method, so one impression lands in
                // today's bucket, this week's bucket and the totals together.
                if(dgAdInfo.getAdType() == DGAdType.RewardedVideo) { // rewarded video ads count
                    ClientDataAnalytics.this.addPlayerDataByRVCount();
                    CommonUtils.debugLog("视频广告计数+1");
                } else if(dgAdInfo.getAdType() == DGAdType.Interstitial) { // interstitial ads count
                    ClientDataAnalytics.this.addPlayerDataByFSCount();
                    CommonUtils.debugLog("插屏广告计数+1");
                } else if(dgAdInfo.getAdType() == DGAdType.Banner) { // banner ads count
                    ClientDataAnalytics.this.addPlayerDataByBannerCount();
                    CommonUtils.debugLog("Banner广告计数+1");
                }
            }

            @Override
            public void onAdDisplayFailed(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onAdClicked(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onAdHidden(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onSdkInitStart(String s) {

            }

            @Override
            public void onSdkInitComplete(String s) {

            }

            @Override
            public void onRewardedVideoStarted(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onRewardedVideoCompleted(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onUserRewarded(DGAdInfo dgAdInfo, DGAdReward dgAdReward) {

            }

            @Override
            public void onBidResponse(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onBidResponseFailure(DGAdInfo dgAdInfo) {

            }
        });

        // Each paid revenue event is recorded with its ad type. The amount goes to the overall
        // revenue for any type, and to a per-format sum only for the three known formats.
        DGAdMediationManager.INSTANCE.addAdRevenueListener(new DGAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(DGAdInfo dgAdInfo) {
                double revenue = dgAdInfo.getRevenue();
                DGAdType adType = dgAdInfo.getAdType();

                ClientDataAnalytics.this.addPlayerDataByAdsRevenue(revenue, adType);
                CommonUtils.debugLog("广告收入"+ BigDecimal.valueOf(revenue).toPlainString() + " 类型:"+adType);
            }
        });

        /**
         * One-time sync of the historical advertising revenue stored under "ad_revenue"
         */
        String unique_type_key = "ad_revenue";
        // Historical revenue read from UserPrefs under a separate key; 0.0 when nothing is stored.
        double ad_revenue = UserPrefs.getDoubleForKey(unique_type_key, 0.0);

        unique_type_key = "syncAdsRevenueData";
        // A stored 0, or no value, means the history has not yet been folded in. After the sync, 1
        // is stored so later calls skip this block and the amount is not added twice.
        int revenueDataStatus = TeUserPrefs.getInstance().getInt(unique_type_key, 0);
        if(revenueDataStatus == 0) {
            // syncAdsRevenueData adds only to adsRevenueTotal, so this history appears in
            // getTotalAdsRevenue but not in the per-bucket figures or the averages.
            syncAdsRevenueData(ad_revenue);
            CommonUtils.debugLog("历史广告收入"+ad_revenue);
            // The flag is written after the sync, so if the sync throws, a later call tries again.
            TeUserPrefs.getInstance().putInt(unique_type_key, 1);
        }

    }

    /**
     * Add player payment data
     * @param payAmount Cash transaction payAmount
     */
    public void addPlayerDataByPay(float payAmount) {
        // Both bucket keys are computed before either map changes; the daily and weekly helpers
        // then each persist their own map, and the totals are written last.
        long dayTimestamp1970 = CommonUtils.getUtcTimestampAtDay();
        long weekTimestamp1970 = CommonUtils.getUtcTimestampAtWeek();

        updateDataByPay(dayTimestamp1970, playerDailyData, "playerDailyData", payAmount);
        updateDataByPay(weekTimestamp1970, playerWeeklyData, "playerWeeklyData", payAmount);

        // Only payNumTotal and payAmountTotalOnly grow here; payAmountTotal is left to
        // syncPaidData. Example: two payments of 4.99 raise payNumTotal by 2 and
        // payAmountTotalOnly by 9.98.
        playerDataTotal.setPayNumTotal(playerDataTotal.getPayNumTotal() + 1);
        playerDataTotal.setPayAmountTotalOnly(playerDataTotal.getPayAmountTotalOnly()+payAmount);

        String unique_type_key = "playerDataTotal";
        TeUserPrefs.getInstance().putClass(unique_type_key, playerDataTotal);
    }

    /**
     * Fetches or creates the record for one bucket key, adds payAmount to pa and 1 to pn, puts the
     * record back and writes the whole map under uniqueTypeKey.
     */
    private void updateDataByPay(long utcTimestamp, Map<Long, TEPlayerData> mapData, String uniqueTypeKey, float payAmount) {
        TEPlayerData playerData;
        if(mapData.containsKey(utcTimestamp)) {
            playerData = mapData.get(utcTimestamp);
        } else {
            playerData = new TEPlayerData();
        }

        // Also covers a key that is present with a null value, so the increments below never run
        // on null.
        if(playerData == null){
            playerData = new TEPlayerData();
        }

        playerData.setPa(playerData.getPa()+payAmount);
        playerData.setPn(playerData.getPn()+1);

        // Needed for a newly created record; for an existing one it stores the same object again.
        mapData.put(utcTimestamp, playerData);

        String unique_type_key = uniqueTypeKey;
        // The whole map is handed to TeUserPrefs under the same key that getDataFromPrefs reads.
        TeUserPrefs.getInstance().putMap(unique_type_key, mapData);
    }

    /**
     * Sync payment data
     */
    public void syncPaidData(float payAmount) {
        // Sets payAmountTotal to the given value instead of adding to it, and makes no prefs write
        // itself; the stored totals pick it up at the next putClass from another add method.
        // getTotalPayAmount returns this value.
        playerDataTotal.setPayAmountTotal(payAmount);
    }

    /**
     * Add level passing data
     */
    public void addPlayerDataByClearLevel(int num) {
        // num is added as given, so zero changes nothing and a negative value lowers the day, week
        // and total counts.
        long dayTimestamp1970 = CommonUtils.getUtcTimestampAtDay();
        long weekTimestamp1970 = CommonUtils.getUtcTimestampAtWeek();

        updateDataByClearLevel(dayTimestamp1970, playerDailyData, "playerDailyData", num);
        updateDataByClearLevel(weekTimestamp1970, playerWeeklyData, "playerWeeklyData", num);

        // The total grows by the same num as both buckets, so the total equals the sum of all
        // daily cl values as long as every change passes through here.
        playerDataTotal.setClearLevelTotal(playerDataTotal.getClearLevelTotal() + num);

        String unique_type_key = "playerDataTotal";
        TeUserPrefs.getInstance().putClass(unique_type_key, playerDataTotal);
    }

    /**
     * Same fetch-or-create, add, put and persist sequence as updateDataByPay, here adding num to
     * cl.
     */
    private void updateDataByClearLevel(long utcTimestamp, Map<Long, TEPlayerData> mapData, String uniqueTypeKey, int num) {
        TEPlayerData playerData;
        if(mapData.containsKey(utcTimestamp)) {
            playerData = mapData.get(utcTimestamp);
        } else {
            playerData = new TEPlayerData();
        }

        if(playerData == null){
            playerData = new TEPlayerData();
        }

        playerData.setCl(playerData.getCl()+num);

        mapData.put(utcTimestamp, playerData);

        String unique_type_key = uniqueTypeKey;
        TeUserPrefs.getInstance().putMap(unique_type_key, mapData);
    }

    /**
     * Add level consumption data
     */
    public void addPlayerDataByLevelConsume(int num) {
        // Same flow as the clear-level method, feeding lc in both buckets and levelConsumeTotal.
        long dayTimestamp1970 = CommonUtils.getUtcTimestampAtDay();
        long weekTimestamp1970 = CommonUtils.getUtcTimestampAtWeek();

        updateDataByLevelConsume(dayTimestamp1970, playerDailyData, "playerDailyData", num);
        updateDataByLevelConsume(weekTimestamp1970, playerWeeklyData, "playerWeeklyData", num);

        playerDataTotal.setLevelConsumeTotal(playerDataTotal.getLevelConsumeTotal() + num);

        String unique_type_key = "playerDataTotal";
        TeUserPrefs.getInstance().putClass(unique_type_key, playerDataTotal);
    }

    /**
     * Fetch-or-create the bucket record, add num to lc, put it back and persist the whole map
     * under uniqueTypeKey.
     */
    private void updateDataByLevelConsume(long utcTimestamp, Map<Long, TEPlayerData> mapData, String uniqueTypeKey, int num) {
        TEPlayerData playerData;
        if(mapData.containsKey(utcTimestamp)) {
            playerData = mapData.get(utcTimestamp);
        } else {
            playerData = new TEPlayerData();
        }

        if(playerData == null){
            playerData = new TEPlayerData();
        }

        playerData.setLc(playerData.getLc()+num);

        mapData.put(utcTimestamp, playerData);

        String unique_type_key = uniqueTypeKey;
        TeUserPrefs.getInstance().putMap(unique_type_key, mapData);
    }

    /**
     * Add player advertising data
     * @param admoney ad revenue
     * @param adFormat ad type
     */
    public void addPlayerDataByAdsRevenue(double admoney, DGAdType adFormat) {
        // Called by the revenue listener for each paid event, and callable directly with any
        // amount and type.
        long dayTimestamp1970 = CommonUtils.getUtcTimestampAtDay();
        long weekTimestamp1970 = CommonUtils.getUtcTimestampAtWeek();

        updateDataByAdsRevenue(dayTimestamp1970, playerDailyData, "playerDailyData", admoney, adFormat);
        updateDataByAdsRevenue(weekTimestamp1970, playerWeeklyData, "playerWeeklyData", admoney, adFormat);

        // Both revenue totals grow here, while syncAdsRevenueData touches only adsRevenueTotal.
        // Example: a history sync of 1.0 followed by one event of 0.02 gives adsRevenueTotal 1.02
        // and adsRevenueTotalOnly 0.02.
        playerDataTotal.setAdsRevenueTotal(playerDataTotal.getAdsRevenueTotal()+admoney);
        playerDataTotal.setAdsRevenueTotalOnly(playerDataTotal.getAdsRevenueTotalOnly()+admoney);

        String unique_type_key = "playerDataTotal";
        TeUserPrefs.getInstance().putClass(unique_type_key, playerDataTotal);
    }

    /**
     * Fetch-or-create the bucket record, split the amount by format, put it back and persist the
     * map.
     */
    private void updateDataByAdsRevenue(long utcTimestamp, Map<Long, TEPlayerData> mapData, String uniqueTypeKey, double admoney, DGAdType adFormat) {
        TEPlayerData playerData;
        if(mapData.containsKey(utcTimestamp)) {
            playerData = mapData.get(utcTimestamp);
        } else {
            playerData = new TEPlayerData();
        }

        if(playerData == null){
            playerData = new TEPlayerData();
        }

        // ar takes every amount whatever the type, a null type included. Only the three known
        // formats also feed rva, fsa or ba, so ar can be larger than their sum.
        playerData.setAr(playerData.getAr()+admoney);
        if(adFormat == DGAdType.RewardedVideo) {
            playerData.setRva(playerData.getRva()+admoney);
        } else if(adFormat == DGAdType.Interstitial) {
            playerData.setFsa(playerData.getFsa()+admoney);
        } else if(adFormat == DGAdType.Banner) {
            playerData.setBa(playerData.getBa()+admoney);
        }

        mapData.put(utcTimestamp, playerData);

        String unique_type_key = uniqueTypeKey;
        TeUserPrefs.getInstance().putMap(unique_type_key, mapData);
    }

    /**
     * Sync ads revenue data
     */
    public void syncAdsRevenueData(double admoney) {
        // Adds to adsRevenueTotal only; the Only total and the day and week buckets stay
        // untouched, so the added amount affects getTotalAdsRevenue but no maxima, averages or
        // seven-day figures.
        playerDataTotal.setAdsRevenueTotal(playerDataTotal.getAdsRevenueTotal()+admoney);

        String unique_type_key = "playerDataTotal";
        TeUserPrefs.getInstance().putClass(unique_type_key, playerDataTotal);
    }

    /**
     * Add player rewarded video ads data
     */
    public void addPlayerDataByRVCount() {
        // Called from the display callback for each rewarded-video impression.
        long dayTimestamp1970 = CommonUtils.getUtcTimestampAtDay();
        long weekTimestamp1970 = CommonUtils.getUtcTimestampAtWeek();

        updateDataByRVCount(dayTimestamp1970, playerDailyData, "playerDailyData");
        updateDataByRVCount(weekTimestamp1970, playerWeeklyData, "playerWeeklyData");

        // rvWatchTotal is copied from the counter stored in UserPrefs under kAllRvCount rather
        // than incremented, while rvWatchTotalOnly counts the impressions seen by this class; the
        // averages use the latter.
        playerDataTotal.setRvWatchTotal(getTotalRVCount());

        playerDataTotal.setRvWatchTotalOnly(playerDataTotal.getRvWatchTotalOnly()+1);

        String unique_type_key = "playerDataTotal";
        TeUserPrefs.getInstance().putClass(unique_type_key, playerDataTotal);
    }

    /**
     * Fetch-or-create the bucket record, add one to rw, put it back and persist the map.
     */
    private void updateDataByRVCount(long utcTimestamp, Map<Long, TEPlayerData> mapData, String uniqueTypeKey) {
        TEPlayerData playerData;
        if(mapData.containsKey(utcTimestamp)) {
            playerData = mapData.get(utcTimestamp);
        } else {
            playerData = new TEPlayerData();
        }

        if(playerData == null){
            playerData = new TEPlayerData();
        }

        playerData.setRw(playerData.getRw()+1);

        mapData.put(utcTimestamp, playerData);

        String unique_type_key = uniqueTypeKey;
        TeUserPrefs.getInstance().putMap(unique_type_key, mapData);
    }

    /**
     * Add player interstitial ads data
     */
    public void addPlayerDataByFSCount() {
        // Called from the display callback for each interstitial impression.
        long dayTimestamp1970 = CommonUtils.getUtcTimestampAtDay();
        long weekTimestamp1970 = CommonUtils.getUtcTimestampAtWeek();

        updateDataByFSCount(dayTimestamp1970, playerDailyData, "playerDailyData");
        updateDataByFSCount(weekTimestamp1970, playerWeeklyData, "playerWeeklyData");

        // As with rewarded videos, fsWatchTotal mirrors the UserPrefs counter under kAllFsCount
        // and fsWatchTotalOnly counts impressions locally.
        playerDataTotal.setFsWatchTotal(getTotalFSCount());

        playerDataTotal.setFsWatchTotalOnly(playerDataTotal.getFsWatchTotalOnly()+1);

        String unique_type_key = "playerDataTotal";
        TeUserPrefs.getInstance().putClass(unique_type_key, playerDataTotal);
    }

    /**
     * Fetch-or-create the bucket record, add one to fw, put it back and persist the map.
     */
    private void updateDataByFSCount(long utcTimestamp, Map<Long, TEPlayerData> mapData, String uniqueTypeKey) {
        TEPlayerData playerData;
        if(mapData.containsKey(utcTimestamp)) {
            playerData = mapData.get(utcTimestamp);
        } else {
            playerData = new TEPlayerData();
        }

        if(playerData == null){
            playerData = new TEPlayerData();
        }

        playerData.setFw(playerData.getFw()+1);

        mapData.put(utcTimestamp, playerData);

        String unique_type_key = uniqueTypeKey;
        TeUserPrefs.getInstance().putMap(unique_type_key, mapData);
    }

    /**
     * Add player banner ads data
     */
    public void addPlayerDataByBannerCount() {
        long dayTimestamp1970 = CommonUtils.getUtcTimestampAtDay();
        long weekTimestamp1970 = CommonUtils.getUtcTimestampAtWeek();

        updateDataByBannerCount(dayTimestamp1970, playerDailyData, "playerDailyData");
        updateDataByBannerCount(weekTimestamp1970, playerWeeklyData, "playerWeeklyData");

        // Banners have a single total, incremented here, which serves both getTotalBannerCount and
        // the banner averages.
        playerDataTotal.setBannerWatchTotal(playerDataTotal.getBannerWatchTotal()+1);

        String unique_type_key = "playerDataTotal";
        TeUserPrefs.getInstance().putClass(unique_type_key, playerDataTotal);
    }

    /**
     * Fetch-or-create the bucket record, add one to bw, put it back and persist the map.
     */
    private void updateDataByBannerCount(long utcTimestamp, Map<Long, TEPlayerData> mapData, String uniqueTypeKey) {
        TEPlayerData playerData;
        if(mapData.containsKey(utcTimestamp)) {
            playerData = mapData.get(utcTimestamp);
        } else {
            playerData = new TEPlayerData();
        }

        if(playerData == null){
            playerData = new TEPlayerData();
        }

        playerData.setBw(playerData.getBw()+1);

        mapData.put(utcTimestamp, playerData);

        String unique_type_key = uniqueTypeKey;
        TeUserPrefs.getInstance().putMap(unique_type_key, mapData);
    }

    /**
     * The total number of days the player has played
     */
    public int getActiveDays() {
        // Counts the distinct UTC day keys recorded by setPlayerActive; 0 before the first call or
        // load.
        return dayTimestamp.size();
    }

    /**
     * Get the total payment amount
     */
    public float getTotalPayAmount() {
        // Returns the value last set by syncPaidData, which may differ from the sum of amounts
        // passed to addPlayerDataByPay.
        return playerDataTotal.getPayAmountTotal();
    }

    /**
     * Obtain the maximum transaction amount of the player for a single day and the maximum transaction amount of a single week
     * (the maximum of single day and single week does not include the payment amount of the current day or week)
     */
    public float getMaxDailyPayAmount() {
        // The current day's key is passed so the scan below leaves today out.
        long today = CommonUtils.getUtcTimestampAtDay();

        return getMaxPayAmount(today, playerDailyData);
    }

    public float getMaxWeeklyPayAmount() {
        long thisWeek = CommonUtils.getUtcTimestampAtWeek();

        return getMaxPayAmount(thisWeek, playerWeeklyData);
    }

    /**
     * Scans every bucket except the current one and keeps the largest pa, starting from 0, so an
     * empty map, or one holding only the current bucket, returns 0. Example: buckets {D1: 5, D2:
     * 12, today: 20} give 12.
     */
    private float getMaxPayAmount(long todayOrThisWeek, Map<Long, TEPlayerData> mapData) {
        float maxDailyPayAmount = 0.0f;

        for (Map.Entry<Long, TEPlayerData> entry : mapData.entrySet()) {
            long mapTimestamp = entry.getKey();
            // Skipping the current bucket keeps a day or week that is still running out of the
            // maximum.
            if(mapTimestamp == todayOrThisWeek) continue;

            TEPlayerData mapData1 = entry.getValue();

            /**
             * Maximum payment
             */
            maxDailyPayAmount = Math.max(maxDailyPayAmount, mapData1.getPa());
        }

        return maxDailyPayAmount;
    }

    /**
     * Average active days payment amount
     */
    public float getAvgActiveDaysPayAmount() {
        // Uses past days only: today's pa is taken off the local total and the count of active
        // days is reduced by one, which assumes setPlayerActive has already recorded today.
        // Example: payAmountTotalOnly 30, today 10 and three active days give (30 − 10) / 2 = 10.
        // One or zero active days return 0 to avoid dividing by zero.
        if(dayTimestamp.size() <= 1) {
            return 0.0f;
        }

        /**
         * The total payment amount of the players minus the payment amount of the day, then divide it by the number of other active days.
         */
        return (playerDataTotal.getPayAmountTotalOnly() - getTodayPayAmount())/(dayTimestamp.size()-1);
    }

    public float getAvgActiveWeeksPayAmount() {
        // Week version of the same average: this week's pa is taken off and the week count is
        // reduced by one. Example: 50 total, 20 this week and 4 weeks give 30 / 3 = 10.
        if(weekTimestamp.size() <= 1) {
            return 0.0f;
        }

        return (playerDataTotal.getPayAmountTotalOnly() - getWeeklyPayAmount())/(weekTimestamp.size()-1);
    }

    /**
     * @return Payment amount on the same day.
     */
    public float getTodayPayAmount() {
        long today = CommonUtils.getUtcTimestampAtDay();

        return getCurrPayAmount(today, playerDailyData);
    }

    /**
     * @return Payment amount of the week.
     */
    public float getWeeklyPayAmount() {
        long thisWeek = CommonUtils.getUtcTimestampAtWeek();

        return getCurrPayAmount(thisWeek, playerWeeklyData);
    }

    /**
     * Returns pa of the given bucket, or 0 when the bucket is absent or its value is null.
     */
    private float getCurrPayAmount(long todayOrThisWeek, Map<Long, TEPlayerData> mapData) {
        if(mapData.containsKey(todayOrThisWeek)) {
            TEPlayerData todayData = mapData.get(todayOrThisWeek);
            if(todayData != null) {
                return todayData.getPa();
            }
        }

        return 0.0f;
    }

    /**
     * @return Payment amount of the past seven days.
     */
    public float getRecent7DaysPayAmount() {
        // Only daily buckets are summed, and which of them fall inside the window is decided
        // entirely by CommonUtils.isWithinDays for today and 7.
        long today = CommonUtils.getUtcTimestampAtDay();

        float paySum7Days = 0.0f;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            /**
             * Payment amount of the past seven days.
             */
            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                paySum7Days += mapData.getPa();
            }
        }

        return paySum7Days;
    }

    public float getAvgRecent7DaysPayAmount() {
        long today = CommonUtils.getUtcTimestampAtDay();

        float paySum7Days = 0.0f;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                paySum7Days += mapData.getPa();
            }
        }

        // Always divides by 7, whether or not the player was active on all seven days. Example:
        // 14.0 paid in the window gives 2.0.
        return paySum7Days/7.0f;
    }

    /**
     * Last Seven Days Average Transaction Amount Per Time.
     */
    public float getAvgRecent7DaysPayAmountPerTime() {
        long today = CommonUtils.getUtcTimestampAtDay();

        int payNums7Days = 0;
        float paySum7Days = 0.0f;
        float avgPayAmount7Days = 0.0f;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                paySum7Days += mapData.getPa();
                payNums7Days += mapData.getPn();
            }
        }

        // Divides the window's amount by its payment count, leaving 0 when there were no payments.
        // Example: pa 30 over pn 4 gives 7.5.
        if(payNums7Days > 0) {
            avgPayAmount7Days = paySum7Days/payNums7Days;
        }

        return avgPayAmount7Days;
    }

    /**
     * Number of transactions
     */
    public int getTotalPayNum() {
        // Counts every addPlayerDataByPay call; syncPaidData does not touch it.
        return playerDataTotal.getPayNumTotal();
    }

    public int getMaxDailyPayNum() {
        long today = CommonUtils.getUtcTimestampAtDay();

        return getMaxPayNum(today, playerDailyData);
    }

    public int getMaxWeeklyPayNum() {
        long thisWeek = CommonUtils.getUtcTimestampAtWeek();

        return getMaxPayNum(thisWeek, playerWeeklyData);
    }

    /**
     * Largest pn among all buckets except the current one, with 0 when no other bucket exists.
     */
    private int getMaxPayNum(long todayOrThisWeek, Map<Long, TEPlayerData> mapData) {
        int maxDailyPayNum = 0;

        for (Map.Entry<Long, TEPlayerData> entry : mapData.entrySet()) {
            long mapTimestamp = entry.getKey();
            if(mapTimestamp == todayOrThisWeek) continue;

            TEPlayerData mapData1 = entry.getValue();

            maxDailyPayNum = Math.max(maxDailyPayNum, mapData1.getPn());
        }

        return maxDailyPayNum;
    }

    public float getAvgActiveDaysPayNum() {
        if(dayTimestamp.size() <= 1) {
            return 0.0f;
        }

        // The casts to float keep the fraction that integer division would drop. Example:
        // payNumTotal 7, today 1 and four active days give 6 / 3 = 2.0; with five days, 6 / 4 =
        // 1.5 instead of 1.
        return ((float)(playerDataTotal.getPayNumTotal() - getTodayPayNum()))/((float)(dayTimestamp.size()-1));
    }

    public float getAvgActiveWeeksPayNum() {
        if(weekTimestamp.size() <= 1) {
            return 0.0f;
        }

        // Week version: the current week's pn is taken off and the week count is reduced by one,
        // returning 0 with fewer than two weeks.
        return (float)(playerDataTotal.getPayNumTotal() - getWeeklyPayNum())/(float)(weekTimestamp.size()-1);
    }

    public int getTodayPayNum() {
        long today = CommonUtils.getUtcTimestampAtDay();

        return getCurrPayNum(today, playerDailyData);
    }

    public int getWeeklyPayNum() {
        long thisWeek = CommonUtils.getUtcTimestampAtWeek();

        return getCurrPayNum(thisWeek, playerWeeklyData);
    }

    /**
     * Returns pn of the given bucket, or 0 when it is absent or null.
     */
    private int getCurrPayNum(long todayOrThisWeek, Map<Long, TEPlayerData> mapData) {
        if(mapData.containsKey(todayOrThisWeek)) {
            TEPlayerData todayData = mapData.get(todayOrThisWeek);
            if(todayData != null) {
                return todayData.getPn();
            }
        }

        return 0;
    }

    /**
     * Integer sum of pn over the daily buckets accepted by isWithinDays with a window of 7.
     */
    public int getRecent7DaysPayNum() {
        long today = CommonUtils.getUtcTimestampAtDay();

        int payNums7Days = 0;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                payNums7Days += mapData.getPn();
            }
        }

        return payNums7Days;
    }

    public float getAvgRecent7DaysPayNum() {
        long today = CommonUtils.getUtcTimestampAtDay();

        int payNums7Days = 0;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                payNums7Days += mapData.getPn();
            }
        }

        // The float literal forces float division. Example: 10 payments in the window give about
        // 1.43 rather than 1.
        return payNums7Days/7.0f;
    }

    /**
     * Clear level Num.
     */
    public int getTotalClearLevel() {
        // Sum of every num passed to addPlayerDataByClearLevel.
        return playerDataTotal.getClearLevelTotal();
    }

    public int getMaxDailyClearLevel() {
        long today = CommonUtils.getUtcTimestampAtDay();

        return getMaxClearLevel(today, playerDailyData);
    }

    public int getMaxWeeklyClearLevel() {
        long thisWeek = CommonUtils.getUtcTimestampAtWeek();

        return getMaxClearLevel(thisWeek, playerWeeklyData);
    }

    /**
     * Largest cl among all buckets except the current one; 0 when the map holds nothing else.
     */
    private int getMaxClearLevel(long todayOrThisWeek, Map<Long, TEPlayerData> mapData) {
        int maxDailyClearLevel = 0;

        for (Map.Entry<Long, TEPlayerData> entry : mapData.entrySet()) {
            long mapTimestamp = entry.getKey();
            if(mapTimestamp == todayOrThisWeek) continue;

            TEPlayerData mapData1 = entry.getValue();

            maxDailyClearLevel = Math.max(maxDailyClearLevel, mapData1.getCl());
        }

        return maxDailyClearLevel;
    }

    public float getAvgActiveDaysClearLevel() {
        if(dayTimestamp.size() <= 1) {
            return 0.0f;
        }

        // Example: clearLevelTotal 10, today 3 and three active days give 7 / 2 = 3.5, which the
        // float casts keep.
        return ((float)(playerDataTotal.getClearLevelTotal() - getTodayClearLevel()))/((float)(dayTimestamp.size()-1));
    }

    public float getAvgActiveWeeksClearLevel() {
        if(weekTimestamp.size() <= 1) {
            return 0.0f;
        }

        // Week version, returning 0 with fewer than two recorded weeks.
        return (float)(playerDataTotal.getClearLevelTotal() - getWeeklyClearLevel())/(float)(weekTimestamp.size()-1);
    }

    public int getTodayClearLevel() {
        long today = CommonUtils.getUtcTimestampAtDay();

        return getCurrClearLevel(today, playerDailyData);
    }

    public int getWeeklyClearLevel() {
        long thisWeek = CommonUtils.getUtcTimestampAtWeek();

        return getCurrClearLevel(thisWeek, playerWeeklyData);
    }

    /**
     * Returns cl of the given bucket, or 0 when it is absent or null.
     */
    private int getCurrClearLevel(long todayOrThisWeek, Map<Long, TEPlayerData> mapData) {
        if(mapData.containsKey(todayOrThisWeek)) {
            TEPlayerData todayData = mapData.get(todayOrThisWeek);
            if(todayData != null) {
                return todayData.getCl();
            }
        }

        return 0;
    }

    /**
     * Sums cl over the daily buckets accepted by isWithinDays with a window of 7.
     */
    public int getRecent7DaysClearLevel() {
        long today = CommonUtils.getUtcTimestampAtDay();

        int clearLevelNums7Days = 0;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                clearLevelNums7Days += mapData.getCl();
            }
        }

        return clearLevelNums7Days;
    }

    public float getAvgRecent7DaysClearLevel() {
        long today = CommonUtils.getUtcTimestampAtDay();

        int clearLevelNums7Days = 0;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                clearLevelNums7Days += mapData.getCl();
            }
        }

        // Fixed divisor of 7. Example: 20 levels in the window give about 2.86.
        return clearLevelNums7Days/7.0f;
    }

    /**
     * Level Consume Num.
     */
    public int getTotalLevelConsume() {
        // Sum of every num passed to addPlayerDataByLevelConsume.
        return playerDataTotal.getLevelConsumeTotal();
    }

    public int getMaxDailyLevelConsume() {
        long today = CommonUtils.getUtcTimestampAtDay();

        return getMaxLevelConsume(today, playerDailyData);
    }

    public int getMaxWeeklyLevelConsume() {
        long thisWeek = CommonUtils.getUtcTimestampAtWeek();

        return getMaxLevelConsume(thisWeek, playerWeeklyData);
    }

    /**
     * Largest lc among all buckets except the current one; 0 when there is none.
     */
    private int getMaxLevelConsume(long todayOrThisWeek, Map<Long, TEPlayerData> mapData) {
        int maxDailyLevelConsume = 0;

        for (Map.Entry<Long, TEPlayerData> entry : mapData.entrySet()) {
            long mapTimestamp = entry.getKey();
            if(mapTimestamp == todayOrThisWeek) continue;

            TEPlayerData mapData1 = entry.getValue();

            maxDailyLevelConsume = Math.max(maxDailyLevelConsume, mapData1.getLc());
        }

        return maxDailyLevelConsume;
    }

    public float getAvgActiveDaysLevelConsume() {
        if(dayTimestamp.size() <= 1) {
            return 0.0f;
        }

        // Past-day average of lc: the total minus today's lc, divided by the active days minus
        // one. Example: 12 total, 2 today and 6 days give 10 / 5 = 2.0.
        return ((float)(playerDataTotal.getLevelConsumeTotal() - getTodayLevelConsume()))/((float)(dayTimestamp.size()-1));
    }

    public float getAvgActiveWeeksLevelConsume() {
        if(weekTimestamp.size() <= 1) {
            return 0.0f;
        }

        // Week version, returning 0 with fewer than two recorded weeks.
        return (float)(playerDataTotal.getLevelConsumeTotal() - getWeeklyLevelConsume())/(float)(weekTimestamp.size()-1);
    }

    public int getTodayLevelConsume() {
        long today = CommonUtils.getUtcTimestampAtDay();

        return getCurrLevelConsume(today, playerDailyData);
    }

    public int getWeeklyLevelConsume() {
        long thisWeek = CommonUtils.getUtcTimestampAtWeek();

        return getCurrLevelConsume(thisWeek, playerWeeklyData);
    }

    /**
     * Returns lc of the given bucket, or 0 when it is absent or null.
     */
    private int getCurrLevelConsume(long todayOrThisWeek, Map<Long, TEPlayerData> mapData) {
        if(mapData.containsKey(todayOrThisWeek)) {
            TEPlayerData todayData = mapData.get(todayOrThisWeek);
            if(todayData != null) {
                return todayData.getLc();
            }
        }

        return 0;
    }

    /**
     * Sums lc over the daily buckets accepted by isWithinDays with a window of 7.
     */
    public int getRecent7DaysLevelConsume() {
        long today = CommonUtils.getUtcTimestampAtDay();

        int levelConsumeNums7Days = 0;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                levelConsumeNums7Days += mapData.getLc();
            }
        }

        return levelConsumeNums7Days;
    }

    public float getAvgRecent7DaysLevelConsume() {
        long today = CommonUtils.getUtcTimestampAtDay();

        int levelConsumeNums7Days = 0;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                levelConsumeNums7Days += mapData.getLc();
            }
        }

        // Fixed divisor of 7, as in the other seven-day averages.
        return levelConsumeNums7Days/7.0f;
    }

    /**
     * @return Total Ads Revenue
     */
    public double getTotalAdsRevenue() {
        // Includes history added by syncAdsRevenueData, which none of the per-bucket revenue
        // figures contain.
        return playerDataTotal.getAdsRevenueTotal();
    }

    public double getMaxDailyAdsRevenue() {
        long today = CommonUtils.getUtcTimestampAtDay();

        return getMaxAdsRevenue(today, playerDailyData);
    }

    public double getMaxWeeklyAdsRevenue() {
        long thisWeek = CommonUtils.getUtcTimestampAtWeek();

        return getMaxAdsRevenue(thisWeek, playerWeeklyData);
    }

    /**
     * Largest ar among all buckets except the current one, starting from 0.
     */
    private double getMaxAdsRevenue(long todayOrThisWeek, Map<Long, TEPlayerData> mapData) {
        double maxDailyAdsRevenue = 0.0f;

        for (Map.Entry<Long, TEPlayerData> entry : mapData.entrySet()) {
            long mapTimestamp = entry.getKey();
            if(mapTimestamp == todayOrThisWeek) continue;

            TEPlayerData mapData1 = entry.getValue();

            maxDailyAdsRevenue = Math.max(maxDailyAdsRevenue, mapData1.getAr());
        }

        return maxDailyAdsRevenue;
    }

    public double getAvgActiveDaysAdsRevenue() {
        if(dayTimestamp.size() <= 1) {
            return 0.0f;
        }

        // Uses adsRevenueTotalOnly, so the synced history stays out of the average. Example: 0.9
        // total, 0.3 today and four active days give 0.6 / 3 = 0.2.
        return (playerDataTotal.getAdsRevenueTotalOnly() - getTodayAdsRevenue())/((double)(dayTimestamp.size()-1));
    }

    public double getAvgActiveWeeksAdsRevenue() {
        if(weekTimestamp.size() <= 1) {
            return 0.0f;
        }

        // Week version, returning 0 with fewer than two recorded weeks.
        return (playerDataTotal.getAdsRevenueTotalOnly() - getWeeklyAdsRevenue())/((double)(weekTimestamp.size()-1));
    }

    public double getTodayAdsRevenue() {
        long today = CommonUtils.getUtcTimestampAtDay();

        return getCurrAdsRevenue(today, playerDailyData);
    }

    public double getWeeklyAdsRevenue() {
        long thisWeek = CommonUtils.getUtcTimestampAtWeek();

        return getCurrAdsRevenue(thisWeek, playerWeeklyData);
    }

    /**
     * Returns ar of the given bucket, or 0 when it is absent or null.
     */
    private double getCurrAdsRevenue(long todayOrThisWeek, Map<Long, TEPlayerData> mapData) {
        if(mapData.containsKey(todayOrThisWeek)) {
            TEPlayerData todayData = mapData.get(todayOrThisWeek);
            if(todayData != null) {
                return todayData.getAr();
            }
        }

        return 0.0f;
    }

    /**
     * Daily buckets only, selected by isWithinDays with a window of 7.
     */
    public double getRecent7DaysAdsRevenue() {
        long today = CommonUtils.getUtcTimestampAtDay();

        double adsRevenueNums7Days = 0.0f;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            /**
             * Total advertising revenue of the past seven days.
             */
            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                adsRevenueNums7Days += mapData.getAr();
            }
        }

        return adsRevenueNums7Days;
    }

    public double getAvgRecent7DaysAdsRevenue() {
        long today = CommonUtils.getUtcTimestampAtDay();

        double adsRevenueNums7Days = 0.0f;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                adsRevenueNums7Days += mapData.getAr();
            }
        }

        // Fixed divisor of 7, in double precision.
        return adsRevenueNums7Days/7.0d;
    }

    /**
     * Rewarded-video revenue per rewarded impression in the window: the rva sum over the rw sum,
     * or 0 when rw sums to 0. The two sums come from different callbacks, revenue and display, so
     * they need not pair up one to one. Example: rva 0.05 over rw 10 gives 0.005.
     */
    public double getAvgRecent7DaysRVAdsRevenuePerTime() {
        long today = CommonUtils.getUtcTimestampAtDay();

        int rvNums7Days = 0;
        double rvAdsRevenueSum7Days = 0.0f;
        double avgRVAdsRevenue7Days = 0.0f;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                rvAdsRevenueSum7Days += mapData.getRva();
                rvNums7Days += mapData.getRw();
            }
        }

        if(rvNums7Days > 0) {
            avgRVAdsRevenue7Days = rvAdsRevenueSum7Days/rvNums7Days;
        }

        return avgRVAdsRevenue7Days;
    }

    /**
     * Same ratio for interstitials: the fsa sum over the fw sum in the window, or 0 without
     * impressions. Example: 0.06 over 3 gives 0.02.
     */
    public double getAvgRecent7DaysFSAdsRevenuePerTime() {
        long today = CommonUtils.getUtcTimestampAtDay();

        int fsNums7Days = 0;
        double fsAdsRevenueSum7Days = 0.0f;
        double avgFSAdsRevenue7Days = 0.0f;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                fsAdsRevenueSum7Days += mapData.getFsa();
                fsNums7Days += mapData.getFw();
            }
        }

        if(fsNums7Days > 0) {
            avgFSAdsRevenue7Days = fsAdsRevenueSum7Days/fsNums7Days;
        }

        return avgFSAdsRevenue7Days;
    }

    /**
     * Same ratio for banners: the ba sum over the bw sum in the window, or 0 without impressions.
     */
    public double getAvgRecent7DaysBannerAdsRevenuePerTime() {
        long today = CommonUtils.getUtcTimestampAtDay();

        int bannerNums7Days = 0;
        double bannerAdsRevenueSum7Days = 0.0f;
        double avgBannerAdsRevenue7Days = 0.0f;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                bannerAdsRevenueSum7Days += mapData.getBa();
                bannerNums7Days += mapData.getBw();
            }
        }

        if(bannerNums7Days > 0) {
            avgBannerAdsRevenue7Days = bannerAdsRevenueSum7Days/bannerNums7Days;
        }

        return avgBannerAdsRevenue7Days;
    }

    /**
     * UserPrefs key for the rewarded-video counter; this class only reads it.
     */
    public static final String kAllRvCount = "rewardedVideo_all_count";

    /**
     * Returns 0 when the key is missing; addPlayerDataByRVCount copies this value into
     * rvWatchTotal.
     */
    public int getTotalRVCount() {
        return UserPrefs.getIntegerForKey(kAllRvCount, 0);
    }

    public int getMaxDailyRVNum() {
        long today = CommonUtils.getUtcTimestampAtDay();

        return getMaxRVNum(today, playerDailyData);
    }

    public int getMaxWeeklyRVNum() {
        long thisWeek = CommonUtils.getUtcTimestampAtWeek();

        return getMaxRVNum(thisWeek, playerWeeklyData);
    }

    /**
     * Largest rw among all buckets except the current one; 0 when there is none.
     */
    private int getMaxRVNum(long todayOrThisWeek, Map<Long, TEPlayerData> mapData) {
        int maxDailyRVNum = 0;

        for (Map.Entry<Long, TEPlayerData> entry : mapData.entrySet()) {
            long mapTimestamp = entry.getKey();
            if(mapTimestamp == todayOrThisWeek) continue;

            TEPlayerData mapData1 = entry.getValue();

            maxDailyRVNum = Math.max(maxDailyRVNum, mapData1.getRw());
        }

        return maxDailyRVNum;
    }

    public float getAvgActiveDaysRVNum() {
        if(dayTimestamp.size() <= 1) {
            return 0.0f;
        }

        // Uses rvWatchTotalOnly, the locally counted impressions, so the numerator matches the rw
        // values in the buckets rather than the UserPrefs counter.
        return ((float)(playerDataTotal.getRvWatchTotalOnly() - getTodayRVNum()))/((float)(dayTimestamp.size()-1));
    }

    public float getAvgActiveWeeksRVNum() {
        if(weekTimestamp.size() <= 1) {
            return 0.0f;
        }

        // Week version, returning 0 with fewer than two recorded weeks.
        return ((float)(playerDataTotal.getRvWatchTotalOnly() - getWeeklyRVNum()))/((float)(weekTimestamp.size()-1));
    }

    public int getTodayRVNum() {
        long today = CommonUtils.getUtcTimestampAtDay();

        return getCurrRVNum(today, playerDailyData);
    }

    public int getWeeklyRVNum() {
        long thisWeek = CommonUtils.getUtcTimestampAtWeek();

        return getCurrRVNum(thisWeek, playerWeeklyData);
    }

    /**
     * Returns rw of the given bucket, or 0 when it is absent or null.
     */
    private int getCurrRVNum(long todayOrThisWeek, Map<Long, TEPlayerData> mapData) {
        if(mapData.containsKey(todayOrThisWeek)) {
            TEPlayerData todayData = mapData.get(todayOrThisWeek);
            if(todayData != null) {
                return todayData.getRw();
            }
        }

        return 0;
    }

    /**
     * Sums rw over the daily buckets accepted by isWithinDays with a window of 7.
     */
    public int getRecent7DaysRVNum() {
        long today = CommonUtils.getUtcTimestampAtDay();

        int rvNums7Days = 0;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                rvNums7Days += mapData.getRw();
            }
        }

        return rvNums7Days;
    }

    public float getAvgRecent7DaysRVNum() {
        long today = CommonUtils.getUtcTimestampAtDay();

        int rvNums7Days = 0;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                rvNums7Days += mapData.getRw();
            }
        }

        // Fixed divisor of 7. Example: 21 impressions give 3.0.
        return rvNums7Days/7.0f;
    }

    /**
     * UserPrefs key for the interstitial counter; this class only reads it.
     */
    public static final String kAllFsCount = "interstitial_all_count";

    /**
     * Returns 0 when the key is missing; addPlayerDataByFSCount copies this value into
     * fsWatchTotal.
     */
    public int getTotalFSCount() {
        return UserPrefs.getIntegerForKey(kAllFsCount, 0);
    }

    public int getMaxDailyFSNum() {
        long today = CommonUtils.getUtcTimestampAtDay();

        return getMaxFSNum(today, playerDailyData);
    }

    public int getMaxWeeklyFSNum() {
        long thisWeek = CommonUtils.getUtcTimestampAtWeek();

        return getMaxFSNum(thisWeek, playerWeeklyData);
    }

    /**
     * Largest fw among all buckets except the current one; 0 when there is none.
     */
    private int getMaxFSNum(long todayOrThisWeek, Map<Long, TEPlayerData> mapData) {
        int maxDailyFSNum = 0;

        for (Map.Entry<Long, TEPlayerData> entry : mapData.entrySet()) {
            long mapTimestamp = entry.getKey();
            if(mapTimestamp == todayOrThisWeek) continue;

            TEPlayerData mapData1 = entry.getValue();

            maxDailyFSNum = Math.max(maxDailyFSNum, mapData1.getFw());
        }

        return maxDailyFSNum;
    }

    public float getAvgActiveDaysFSNum() {
        if(dayTimestamp.size() <= 1) {
            return 0.0f;
        }

        // Uses fsWatchTotalOnly, the local count, minus today's fw, over the active days minus
        // one.
        return ((float)(playerDataTotal.getFsWatchTotalOnly() - getTodayFSNum()))/((float)(dayTimestamp.size()-1));
    }

    public float getAvgActiveWeeksFSNum() {
        if(weekTimestamp.size() <= 1) {
            return 0.0f;
        }

        // Week version, returning 0 with fewer than two recorded weeks.
        return ((float)(playerDataTotal.getFsWatchTotalOnly() - getWeeklyFSNum()))/((float)(weekTimestamp.size()-1));
    }

    public int getTodayFSNum() {
        long today = CommonUtils.getUtcTimestampAtDay();

        return getCurrFSNum(today, playerDailyData);
    }

    public int getWeeklyFSNum() {
        long thisWeek = CommonUtils.getUtcTimestampAtWeek();

        return getCurrFSNum(thisWeek, playerWeeklyData);
    }

    /**
     * Returns fw of the given bucket, or 0 when it is absent or null.
     */
    private int getCurrFSNum(long todayOrThisWeek, Map<Long, TEPlayerData> mapData) {
        if(mapData.containsKey(todayOrThisWeek)) {
            TEPlayerData todayData = mapData.get(todayOrThisWeek);
            if(todayData != null) {
                return todayData.getFw();
            }
        }

        return 0;
    }

    /**
     * Sums fw over the daily buckets accepted by isWithinDays with a window of 7.
     */
    public int getRecent7DaysFSNum() {
        long today = CommonUtils.getUtcTimestampAtDay();

        int fsNums7Days = 0;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                fsNums7Days += mapData.getFw();
            }
        }

        return fsNums7Days;
    }

    public float getAvgRecent7DaysFSNum() {
        long today = CommonUtils.getUtcTimestampAtDay();

        int fsNums7Days = 0;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                fsNums7Days += mapData.getFw();
            }
        }

        // Fixed divisor of 7, as in the other seven-day averages.
        return fsNums7Days/7.0f;
    }

    /**
     * Banners keep no UserPrefs counter, so this is the local count that
     * addPlayerDataByBannerCount increments.
     */
    public int getTotalBannerCount() {
        return playerDataTotal.getBannerWatchTotal();
    }

    public int getMaxDailyBannerNum() {
        long today = CommonUtils.getUtcTimestampAtDay();

        return getMaxBannerNum(today, playerDailyData);
    }

    public int getMaxWeeklyBannerNum() {
        long thisWeek = CommonUtils.getUtcTimestampAtWeek();

        return getMaxBannerNum(thisWeek, playerWeeklyData);
    }

    /**
     * Largest bw among all buckets except the current one; 0 when there is none.
     */
    private int getMaxBannerNum(long todayOrThisWeek, Map<Long, TEPlayerData> mapData) {
        int maxDailyBannerNum = 0;

        for (Map.Entry<Long, TEPlayerData> entry : mapData.entrySet()) {
            long mapTimestamp = entry.getKey();
            if(mapTimestamp == todayOrThisWeek) continue;

            TEPlayerData mapData1 = entry.getValue();

            maxDailyBannerNum = Math.max(maxDailyBannerNum, mapData1.getBw());
        }

        return maxDailyBannerNum;
    }

    public float getAvgActiveDaysBannerNum() {
        if(dayTimestamp.size() <= 1) {
            return 0.0f;
        }

        // bannerWatchTotal minus today's bw, over the active days minus one. Example: 40 total, 10
        // today and four days give 30 / 3 = 10.0.
        return ((float)(playerDataTotal.getBannerWatchTotal() - getTodayBannerNum()))/((float)(dayTimestamp.size()-1));
    }

    public float getAvgActiveWeeksBannerNum() {
        if(weekTimestamp.size() <= 1) {
            return 0.0f;
        }

        // Week version, returning 0 with fewer than two recorded weeks.
        return ((float)(playerDataTotal.getBannerWatchTotal() - getWeeklyBannerNum()))/((float)(weekTimestamp.size()-1));
    }

    public int getTodayBannerNum() {
        long today = CommonUtils.getUtcTimestampAtDay();

        return getCurrBannerNum(today, playerDailyData);
    }

    public int getWeeklyBannerNum() {
        long thisWeek = CommonUtils.getUtcTimestampAtWeek();

        return getCurrBannerNum(thisWeek, playerWeeklyData);
    }

    /**
     * Returns bw of the given bucket, or 0 when it is absent or null.
     */
    private int getCurrBannerNum(long todayOrThisWeek, Map<Long, TEPlayerData> mapData) {
        if(mapData.containsKey(todayOrThisWeek)) {
            TEPlayerData todayData = mapData.get(todayOrThisWeek);
            if(todayData != null) {
                return todayData.getBw();
            }
        }

        return 0;
    }

    /**
     * Sums bw over the daily buckets accepted by isWithinDays with a window of 7.
     */
    public int getRecent7DaysBannerNum() {
        long today = CommonUtils.getUtcTimestampAtDay();

        int bannerNums7Days = 0;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                bannerNums7Days += mapData.getBw();
            }
        }

        return bannerNums7Days;
    }

    public float getAvgRecent7DaysBannerNum() {
        long today = CommonUtils.getUtcTimestampAtDay();

        int bannerNums7Days = 0;

        for (Map.Entry<Long, TEPlayerData> entry : playerDailyData.entrySet()) {
            long mapTimestamp = entry.getKey();

            TEPlayerData mapData = entry.getValue();

            if(CommonUtils.isWithinDays(today, mapTimestamp, 7)) {
                bannerNums7Days += mapData.getBw();
            }
        }

        // Fixed divisor of 7, whatever the number of active days in the window.
        return bannerNums7Days/7.0f;
    }
}
