/*
 * Static facade over the TE A/B test and activity SDK. initTEApi loads stored TeInfo, TeTAData and
 * ClientDataAnalytics state, starts TEClient against the test or production server and sets the
 * initialized flag. Most other methods check that flag first and quietly return, or return an
 * empty string, false or true, when it is unset. Player attributes go through a read-modify-write
 * of TeInfo's client activate data, while level clears, consumption and payments go to
 * ClientDataAnalytics, and strategy lookups turn stored strategy JSON into its config parameters.
 */
package com.melteno.engage.te.domain;

import android.util.Log;

import com.melteno.common.AppContext;
import com.melteno.engage.te.api.TEClient;
import com.melteno.engage.te.api.TESDKCallback;
import com.melteno.engage.te.model.TEStrategyInfo;
import com.melteno.engage.te.util.CommonUtils;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ABTestHelper {
    /**
     * Set only at the end of initTEApi and never cleared, so initialization runs at most once.
     */
    private static boolean isInitialized = false;
    private static final String URL_TEST = "https://cb-conf-svr-test.example";
    private static final String URL_PROD = "https://cb-conf-svr.example";

    private static final Gson gson = new Gson();
    /**
     * Captured once at class initialization and used by every analytics call in this class.
     */
    private static final ClientDataAnalytics clientDataAnalytics = ClientDataAnalytics.getInstance();
    public static void initTEApi(String gameKey, String appKey, String callback, long endTimeStamp, boolean isTest) {
        // A later call is ignored entirely, even one with different keys or a different isTest.
        if (isInitialized) {
            return;
        }
        TeInfo.getInstance().getInfoFromPrefs();
        TeTAData.getInstance().getDataFromPrefs();
        clientDataAnalytics.getDataFromPrefs();
        // The test server is chosen only when the caller passes isTest and AppContext also reports
        // debug mode; isTest alone still selects production.
        boolean sdkDebug = isTest && AppContext.getInstance().isDebug();
        String baseUrl = sdkDebug ? URL_TEST : URL_PROD;
        TEClient.INSTANCE.initialize(baseUrl, gameKey, appKey, callback, endTimeStamp);
        clientDataAnalytics.setPlayerActive();
        // Set last, so if a call above throws, the flag stays false and a later initTEApi can run
        // the whole sequence again.
        isInitialized = true;
        CommonUtils.debugLog("TEABTest SDK版本号：1.0.21-fix2");
        CommonUtils.debugLog("TEABTest初始化完成，当前Debug模式为："+sdkDebug);
    }

    /**
     * Loads the stored counters first (once per process, as initTEApi does), so the first ad event
     * does not write empty counters over them.
     */
    public static void TEAddAdListener(){
        clientDataAnalytics.getDataFromPrefs();
        clientDataAnalytics.addAdListener();
    }

    public static void requestABTest(String[] modelIdsArray, String userId, String params) {
        // Both checks return before any state changes, so an empty userId leaves the previously
        // stored user id in place.
        if (!isInitialized) {
            CommonUtils.debugLog("初始化玩家请求参数失败，sdk未初始化");
            return;
        }
        if (CommonUtils.isNullOrEmpty(userId)) {
            CommonUtils.debugLog("请求ABTest服务失败，原因：userId为空");
            return;
        }
        // The user id and any attributes in params are written to TeInfo before the network
        // request is made.
        TeInfo.getInstance().setUserId(userId);
        setInitParams(params);
        TeNetworkManager.getInstance().requestABTest(modelIdsArray, userId);
        CommonUtils.debugLog("客户端上报的模版ID为："+ Arrays.toString(modelIdsArray));
    }

    public static void requestActivity(String[] modelIdsArray, String instanceId, String userId, final TESDKCallback<List<TEStrategyInfo>> callback){
        if (isInitialized) {
            // The manager takes (tplIds, userId, version): the instance id goes as the version.
            TeNetworkManager.getInstance().requestActivity(modelIdsArray, userId, instanceId, callback);
        } else {
            // When not initialized the callback is never invoked, so a caller waiting on it gets
            // no result.
            CommonUtils.debugLog("调用活动接口失败，sdk未初始化");
        }
    }

    public static boolean isOutOfTime(String strategyInstanceId) {
        // Before initialization every strategy is reported as out of time.
        return isInitialized ? TeInfo.getInstance().isOutOfTime(strategyInstanceId) : true;
    }

    public static boolean isInABTest(String modelId) {
        // Before initialization every model is reported as not in a test.
        return isInitialized ? TeInfo.getInstance().isInABTest(modelId) : false;
    }

    public static String getStrategyInfo(String modelId) {
        if (!isInitialized) {
            return "";
        }
        // The two TA_ calls run on every lookup, even when the stored strategy turns out to be
        // empty.
        TeInfo.getInstance().TA_stateDetailProperty();
        TeInfo.getInstance().TA_strategyChange(modelId);
        return TeInfo.getInstance().getStrategyInfo(modelId);
    }

    public static String getConfigParams(String modelId) {
        if (!isInitialized) {
            return "";
        }
        String strategyInfo = TeInfo.getInstance().getStrategyInfo(modelId);
        TeInfo.getInstance().TA_stateDetailProperty();
        TeInfo.getInstance().TA_strategyChange(modelId);
        // A missing or empty strategy, JSON that Gson cannot parse, and a stored JSON null all end
        // in an empty string.
        if (strategyInfo != null && !strategyInfo.isEmpty()) {
            try {
                TEStrategyInfo teStrategyInfo = gson.fromJson(strategyInfo, TEStrategyInfo.class);
                if (teStrategyInfo != null) {
                    // Only the configParams part is returned, serialized back to JSON; a null
                    // configParams comes out as the string "null".
                    String params = gson.toJson(teStrategyInfo.getConfigParams());
                    CommonUtils.debugLog("客户端拉取到的功能结果是" + params);
                    return params;
                }
            } catch (Exception e){
                Log.e("TEABTest", "Error", e);
            }
        }
        return "";
    }

    public static String getActivityConfigParams(String strategyInstanceId){
        if (!isInitialized) {
            return "";
        }
        // Same flow as getConfigParams, but reads the activity strategy stored under the instance
        // id.
        String activityStrategyInfo = TeInfo.getInstance().getActivityStrategyInfo(strategyInstanceId);
        TeInfo.getInstance().TA_stateDetailProperty();
        TeInfo.getInstance().TA_strategyChange(strategyInstanceId);
        if (activityStrategyInfo != null && !activityStrategyInfo.isEmpty()) {
            try {
                TEStrategyInfo teStrategyInfo = gson.fromJson(activityStrategyInfo, TEStrategyInfo.class);
                if (teStrategyInfo != null) {
                    String params = gson.toJson(teStrategyInfo.getConfigParams());
                    CommonUtils.debugLog("客户端拉取到的活动配置结果是" + params);
                    return params;
                }
            } catch (Exception e){
                Log.e("TEABTest", "Error", e);
            }
        }
        return "";
    }

    public static String getExpInfo(String modelId){
        if (!isInitialized) {
            return "";
        }
        // Returned as stored, without parsing.
        String info = TeInfo.getInstance().getExpInfo(modelId);
        CommonUtils.debugLog("客户端拉取到的实验信息为：" + info);
        return info;
    }

    public static void setABTestOver(String modelId){
        if (!isInitialized) {
            return;
        }
        TeInfo.getInstance().setAbTestOver(modelId);
        CommonUtils.debugLog("客户端主动跳过实验");
    }

    public static void setInitParams(String json){
        // Each of the six keys is applied only when present and non-empty, so omitted keys keep
        // their stored values.
        if (!isInitialized) {
            return;
        }
        try {
            // Malformed JSON throws here, before any field is set, and is only logged.
            JSONObject jsonObj = new JSONObject(json);
            String bundleId = CommonUtils.getJsonString(jsonObj, "bundleId");
            if(!CommonUtils.isNullOrEmpty(bundleId)){
                setBundleId(bundleId);
            }
            String countryCode = CommonUtils.getJsonString(jsonObj, "countryCode");
            if(!CommonUtils.isNullOrEmpty(countryCode)){
                setCountrycode(countryCode);
            }
            String adNetwork = CommonUtils.getJsonString(jsonObj, "adNetwork");
            if(!CommonUtils.isNullOrEmpty(adNetwork)){
                setAdNetwork(adNetwork);
            }
            String appVersion = CommonUtils.getJsonString(jsonObj, "appVersion");
            if(!CommonUtils.isNullOrEmpty(appVersion)){
                setAppVersion(appVersion);
            }
            String media_source = CommonUtils.getJsonString(jsonObj, "media_source");
            if(!CommonUtils.isNullOrEmpty(media_source)){
                setMediaSource(media_source);
            }
            String campaign = CommonUtils.getJsonString(jsonObj, "campaign");
            if(!CommonUtils.isNullOrEmpty(campaign)){
                setCampaign(campaign);
            }
        } catch (Exception e){
            Log.e("TEABTest", "Error", e);
        }
    }

    public static void setBundleId(String bundleId){
        if (!isInitialized) {
            return;
        }
        // The changed object is always written back with setClientActivateData, here and in each
        // setter of this kind, so TeInfo receives the update whether or not the getter handed out
        // a copy.
        TeActivateData data = TeInfo.getInstance().getClientActivateData();
        data.setBundleId(bundleId);
        TeInfo.getInstance().setClientActivateData(data);
        CommonUtils.debugLog("客户端上报的bundleId："+ bundleId);
    }

    public static void setCountrycode(String countrycode){
        if (!isInitialized) {
            return;
        }
        TeActivateData data = TeInfo.getInstance().getClientActivateData();
        data.setCountrycode(countrycode);
        TeInfo.getInstance().setClientActivateData(data);
        CommonUtils.debugLog("客户端上报的国家："+ countrycode);
    }

    public static void setAdNetwork(String adNetwork){
        if (!isInitialized) {
            return;
        }
        TeActivateData data = TeInfo.getInstance().getClientActivateData();
        data.setAdNetwork(adNetwork);
        TeInfo.getInstance().setClientActivateData(data);
        CommonUtils.debugLog("客户端上报的渠道："+ adNetwork);
    }

    public static void setAppVersion(String appVersion){
        if (!isInitialized) {
            return;
        }
        TeActivateData data = TeInfo.getInstance().getClientActivateData();
        data.setAppVersion(appVersion);
        TeInfo.getInstance().setClientActivateData(data);
        CommonUtils.debugLog("客户端上报的版本号："+ appVersion);
    }

    public static void setMediaSource(String mediaSource){
        if (!isInitialized) {
            return;
        }
        TeActivateData data = TeInfo.getInstance().getClientActivateData();
        data.setMedia_source(mediaSource);
        TeInfo.getInstance().setClientActivateData(data);
        CommonUtils.debugLog("客户端上报的MediaSource："+ mediaSource);
    }

    public static void setCampaign(String campaign){
        if (!isInitialized) {
            return;
        }
        TeActivateData data = TeInfo.getInstance().getClientActivateData();
        data.setCampaign(campaign);
        TeInfo.getInstance().setClientActivateData(data);
        CommonUtils.debugLog("客户端上报的Campaign："+ campaign);
    }

    public static void setLevel(int level){
        if (!isInitialized) {
            return;
        }
        TeActivateData data = TeInfo.getInstance().getClientActivateData();
        data.setCurrLevel(level);
        TeInfo.getInstance().setClientActivateData(data);
        CommonUtils.debugLog("客户端上报的level："+ level);
    }

    public static void setClearLevel(int clearLevel){
        if (!isInitialized) {
            return;
        }
        // Level clears and consumption go to ClientDataAnalytics, not to the activate data.
        clientDataAnalytics.addPlayerDataByClearLevel(clearLevel);
        CommonUtils.debugLog("客户端上报的通关数："+ clearLevel);
    }

    public static void setLevelConsume(int consume){
        if (!isInitialized) {
            return;
        }
        clientDataAnalytics.addPlayerDataByLevelConsume(consume);
        CommonUtils.debugLog("客户端上报的关卡消耗："+ consume);
    }

    public static void setCohortDays(int cohortDays){
        if (!isInitialized) {
            return;
        }
        TeActivateData data = TeInfo.getInstance().getClientActivateData();
        data.setCurrCohortDays(cohortDays);
        TeInfo.getInstance().setClientActivateData(data);
        CommonUtils.debugLog("客户端上报的CohortDays："+ cohortDays);
    }

    public static void setActiveDays(int activeDays){
        if (!isInitialized) {
            return;
        }
        TeActivateData data = TeInfo.getInstance().getClientActivateData();
        data.setCurrActiveDays(activeDays);
        TeInfo.getInstance().setClientActivateData(data);
        CommonUtils.debugLog("客户端上报的ActiveDays："+ activeDays);
    }

    /**
     * Adds the amount to the stored total; setOldPayAmount replaces it. It then also syncs the stored total to analytics
     * and records payAmount as a payment.
     */
    public static void setSinglePayAmount(float payAmount){
        if (!isInitialized) {
            return;
        }
        TeActivateData data = TeInfo.getInstance().getClientActivateData();
        // E.g. a stored total of 10.0 and payAmount 2.5 store 12.5, and 12.5 is the value
        // syncPaidData receives.
        data.setTotalPaidAmount(data.getTotalPaidAmount() + payAmount);
        TeInfo.getInstance().setClientActivateData(data);
        clientDataAnalytics.syncPaidData(data.getTotalPaidAmount());
        clientDataAnalytics.addPlayerDataByPay(payAmount);
        CommonUtils.debugLog("客户端上报PayAmount："+ payAmount);
    }

    public static void setOldPayAmount(float payAmount){
        if (!isInitialized) {
            return;
        }
        TeActivateData data = TeInfo.getInstance().getClientActivateData();
        // Unlike setSinglePayAmount, nothing is sent to ClientDataAnalytics, so its paid total
        // stays unchanged until the next single payment syncs it.
        data.setTotalPaidAmount(payAmount);
        TeInfo.getInstance().setClientActivateData(data);
        CommonUtils.debugLog("客户端上报OldPayAmount："+ payAmount);
    }

    public static void setSystemActivate(String data){
        if (!isInitialized) {
            return;
        }
        TeActivateData activateData = TeInfo.getInstance().getClientActivateData();
        // The string is passed to an add method rather than a setter, then the data is written
        // back.
        activateData.addClient_system_activate(data);
        TeInfo.getInstance().setClientActivateData(activateData);
        CommonUtils.debugLog("客户端上报SystemActivate："+ data);
    }

    public static void setAppActive(){
        // Works before initialization too; stored analytics state is loaded first when initTEApi
        // has not already loaded it, so the active mark is applied on top of it.
        if (!isInitialized) {
            clientDataAnalytics.getDataFromPrefs();
        }
        clientDataAnalytics.setPlayerActive();
    }

    //禁用弹窗
    public static void setDisableDialog(){
        // No initialization check; the setting goes straight to CommonUtils.
        CommonUtils.setDisableDialog();
    }

    //强制开启日志输出
    public static void setForceOpenLog(){
        // No initialization check, so this can be called before initTEApi.
        CommonUtils.setForceOpenLog();
    }
}
