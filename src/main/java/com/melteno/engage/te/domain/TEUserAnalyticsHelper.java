/*
 * Builds snapshot objects and JSON strings of a user's analytics for pay, level clearing, ads and
 * activation. Each group getter reads the current values from the ClientDataAnalytics singleton
 * and copies them into a model object. The activate group instead takes them from the client
 * activate data held by TeInfo. Each AsJson variant serializes that object with one shared Gson.
 * The ads getter nests the revenue, RV, FS and banner groups, and the user getter nests pay, clear
 * level, ads and activate, so the composites re-run every group getter and nothing is cached
 * between calls.
 */
package com.melteno.engage.te.domain;

import com.melteno.engage.te.model.TEActivateAnalyticsData;
import com.melteno.engage.te.model.TEAdsAnalyticsData;
import com.melteno.engage.te.model.TEAdsBannerData;
import com.melteno.engage.te.model.TEAdsFSData;
import com.melteno.engage.te.model.TEAdsRVData;
import com.melteno.engage.te.model.TEAdsRevenueData;
import com.melteno.engage.te.model.TEClearLevelAnalyticsData;
import com.melteno.engage.te.model.TEPayAnalyticsData;
import com.melteno.engage.te.model.TEUserAnalyticsData;
import com.google.gson.Gson;

/**
 * Helper that builds JSON payloads for user analytics
 * (pay / clear level / ads / activate) entities.
 */
public class TEUserAnalyticsHelper {

    /**
     * Eager singleton created at class load. The gson field initializer runs as part of this
     * constructor call, so gson is set even though it is declared below INSTANCE.
     */
    private static final TEUserAnalyticsHelper INSTANCE = new TEUserAnalyticsHelper();

    /**
     * Private so that getInstance is the only way to obtain the helper.
     */
    private TEUserAnalyticsHelper() {
    }

    public static TEUserAnalyticsHelper getInstance() {
        return INSTANCE;
    }

    /**
     * One Gson is reused by every AsJson method; Gson keeps no per-call state, so sharing it
     * across calls and threads is supported by the library.
     */
    private final Gson gson = new Gson();

    public TEPayAnalyticsData getPayAnalyticsData() {
        ClientDataAnalytics clientData = ClientDataAnalytics.getInstance();
        // Arguments are positional and alternate amount and count for each window: total, max
        // daily, active-day average, today, max weekly, active-week average, weekly, last 7 days
        // and 7-day average. The 7-day average amount per time comes last, so any reordering here
        // must mirror the constructor's parameter order.
        TEPayAnalyticsData payAnalyticsData = new TEPayAnalyticsData(
                clientData.getTotalPayAmount(), clientData.getTotalPayNum(),
                clientData.getMaxDailyPayAmount(), clientData.getMaxDailyPayNum(),
                clientData.getAvgActiveDaysPayAmount(), clientData.getAvgActiveDaysPayNum(),
                clientData.getTodayPayAmount(), clientData.getTodayPayNum(),
                clientData.getMaxWeeklyPayAmount(), clientData.getMaxWeeklyPayNum(),
                clientData.getAvgActiveWeeksPayAmount(), clientData.getAvgActiveWeeksPayNum(),
                clientData.getWeeklyPayAmount(), clientData.getWeeklyPayNum(),
                clientData.getRecent7DaysPayAmount(), clientData.getRecent7DaysPayNum(),
                clientData.getAvgRecent7DaysPayAmount(), clientData.getAvgRecent7DaysPayNum(),
                clientData.getAvgRecent7DaysPayAmountPerTime()
        );
        return payAnalyticsData;
    }

    public String getPayAnalyticsDataAsJson() {
        TEPayAnalyticsData payAnalyticsData = getPayAnalyticsData();
        // Gson serializes the model's fields by reflection; under default settings, null fields
        // are left out of the output rather than written as null.
        return gson.toJson(payAnalyticsData);
    }

    public TEClearLevelAnalyticsData getClearLevelAnalyticsData() {
        ClientDataAnalytics clientData = ClientDataAnalytics.getInstance();
        // Same window layout as the pay data, pairing a cleared-level value with a level-consume
        // value for each window, but with no trailing per-time average.
        TEClearLevelAnalyticsData clearLevelAnalyticsData = new TEClearLevelAnalyticsData(
                clientData.getTotalClearLevel(), clientData.getTotalLevelConsume(),
                clientData.getMaxDailyClearLevel(), clientData.getMaxDailyLevelConsume(),
                clientData.getAvgActiveDaysClearLevel(), clientData.getAvgActiveDaysLevelConsume(),
                clientData.getTodayClearLevel(), clientData.getTodayLevelConsume(),
                clientData.getMaxWeeklyClearLevel(), clientData.getMaxWeeklyLevelConsume(),
                clientData.getAvgActiveWeeksClearLevel(), clientData.getAvgActiveWeeksLevelConsume(),
                clientData.getWeeklyClearLevel(), clientData.getWeeklyLevelConsume(),
                clientData.getRecent7DaysClearLevel(), clientData.getRecent7DaysLevelConsume(),
                clientData.getAvgRecent7DaysClearLevel(), clientData.getAvgRecent7DaysLevelConsume()
        );
        return clearLevelAnalyticsData;
    }

    public String getClearLevelAnalyticsDataAsJson() {
        TEClearLevelAnalyticsData clearLevelAnalyticsData = getClearLevelAnalyticsData();
        return gson.toJson(clearLevelAnalyticsData);
    }

    public TEAdsRevenueData getAdsRevenueData() {
        ClientDataAnalytics clientData = ClientDataAnalytics.getInstance();
        // Revenue is a single value per window, so there are nine arguments here instead of amount
        // and count pairs.
        TEAdsRevenueData adsRevenueData = new TEAdsRevenueData(
                clientData.getTotalAdsRevenue(),
                clientData.getMaxDailyAdsRevenue(), clientData.getAvgActiveDaysAdsRevenue(),
                clientData.getTodayAdsRevenue(), clientData.getMaxWeeklyAdsRevenue(),
                clientData.getAvgActiveWeeksAdsRevenue(), clientData.getWeeklyAdsRevenue(),
                clientData.getRecent7DaysAdsRevenue(), clientData.getAvgRecent7DaysAdsRevenue()
        );
        return adsRevenueData;
    }

    public String getAdsRevenueDataAsJson() {
        TEAdsRevenueData adsRevenueData = getAdsRevenueData();
        return gson.toJson(adsRevenueData);
    }

    public TEAdsRVData getAdsRVData() {
        ClientDataAnalytics clientData = ClientDataAnalytics.getInstance();
        // RV counts per window, with the 7-day average revenue per time last; the FS and banner
        // builders below follow the same ten-argument layout.
        TEAdsRVData adsRVData = new TEAdsRVData(
                clientData.getTotalRVCount(), clientData.getMaxDailyRVNum(),
                clientData.getAvgActiveDaysRVNum(),
                clientData.getTodayRVNum(), clientData.getMaxWeeklyRVNum(),
                clientData.getAvgActiveWeeksRVNum(), clientData.getWeeklyRVNum(),
                clientData.getRecent7DaysRVNum(), clientData.getAvgRecent7DaysRVNum(),
                clientData.getAvgRecent7DaysRVAdsRevenuePerTime()
        );
        return adsRVData;
    }

    public String getAdsRVDataAsJson() {
        TEAdsRVData adsRVData = getAdsRVData();
        return gson.toJson(adsRVData);
    }

    public TEAdsFSData getAdsFSData() {
        ClientDataAnalytics clientData = ClientDataAnalytics.getInstance();
        TEAdsFSData adsFSData = new TEAdsFSData(
                clientData.getTotalFSCount(), clientData.getMaxDailyFSNum(),
                clientData.getAvgActiveDaysFSNum(),
                clientData.getTodayFSNum(), clientData.getMaxWeeklyFSNum(),
                clientData.getAvgActiveWeeksFSNum(), clientData.getWeeklyFSNum(),
                clientData.getRecent7DaysFSNum(), clientData.getAvgRecent7DaysFSNum(),
                clientData.getAvgRecent7DaysFSAdsRevenuePerTime()
        );
        return adsFSData;
    }

    public String getAdsFSDataAsJson() {
        TEAdsFSData adsRVData = getAdsFSData();
        return gson.toJson(adsRVData);
    }

    public TEAdsBannerData getAdsBannerData() {
        ClientDataAnalytics clientData = ClientDataAnalytics.getInstance();
        TEAdsBannerData adsBannerData = new TEAdsBannerData(
                clientData.getTotalBannerCount(), clientData.getMaxDailyBannerNum(),
                clientData.getAvgActiveDaysBannerNum(),
                clientData.getTodayBannerNum(), clientData.getMaxWeeklyBannerNum(),
                clientData.getAvgActiveWeeksBannerNum(), clientData.getWeeklyBannerNum(),
                clientData.getRecent7DaysBannerNum(), clientData.getAvgRecent7DaysBannerNum(),
                clientData.getAvgRecent7DaysBannerAdsRevenuePerTime()
        );
        return adsBannerData;
    }

    public String getAdsBannerDataAsJson() {
        TEAdsBannerData adsFSData = getAdsBannerData();
        return gson.toJson(adsFSData);
    }

    public TEAdsAnalyticsData getAdsAnalyticsData() {
        // Calls the four ads builders in turn, and each one fetches ClientDataAnalytics again. No
        // lock is held across them, so the four parts are separate reads rather than one atomic
        // snapshot.
        TEAdsAnalyticsData adsAnalyticsData = new TEAdsAnalyticsData(
                getAdsRevenueData(), getAdsRVData(), getAdsFSData(), getAdsBannerData()
        );
        return adsAnalyticsData;
    }

    public String getAdsAnalyticsDataAsJson() {
        TEAdsAnalyticsData adsAnalyticsData = getAdsAnalyticsData();
        // Produces one JSON object holding a nested object per ads group, keyed by the
        // TEAdsAnalyticsData field names.
        return gson.toJson(adsAnalyticsData);
    }

    public TEUserAnalyticsData getUserAnalyticsData() {
        // Combines every group, so this mixes ClientDataAnalytics values with TeInfo's activate
        // data. Calling it may also create the TeInfo singleton on first use.
        TEUserAnalyticsData analyticsData = new TEUserAnalyticsData(
                getPayAnalyticsData(), getClearLevelAnalyticsData(), getAdsAnalyticsData(), getActivateAnalyticsData()
        );
        return analyticsData;
    }

    public String getUserAnalyticsDataAsJson() {
        TEUserAnalyticsData analyticsData = getUserAnalyticsData();
        return gson.toJson(analyticsData);
    }

    public TEActivateAnalyticsData getActivateAnalyticsData() {
        // TeInfo.getInstance creates TeInfo on first use, which also builds its data, tracker and
        // check objects. A null return from getClientActivateData would throw NullPointerException
        // at the first getter call below.
        TeActivateData clientActivateData = TeInfo.getInstance().getClientActivateData();
        TEActivateAnalyticsData activateAnalyticsData = new TEActivateAnalyticsData(
                clientActivateData.getCurrLevel(), clientActivateData.getAdNetwork(),
                clientActivateData.getCountrycode(), clientActivateData.getAppVersion(),
                clientActivateData.getBundleId(), clientActivateData.getMedia_source(),
                clientActivateData.getCampaign(), clientActivateData.getCurrActiveDays(),
                clientActivateData.getCurrCohortDays()
        );
        return activateAnalyticsData;
    }

    public String getActivateAnalyticsDataAsJson() {
        TEActivateAnalyticsData activateAnalyticsData = getActivateAnalyticsData();
        return gson.toJson(activateAnalyticsData);
    }


}
