/*
 * Fetches activity strategies and A/B test configurations from the remote config service,
 * activates single A/B test groups, stores what comes back in the TeInfo singleton and reports
 * each step as an analytics event. requestABTest builds one parameter object from stored
 * activation data and ClientDataAnalytics and sends both the activity and the abtest request with
 * it, while requestActivity sends only the activity request with a caller-supplied user id and
 * version. Every request carries a fresh UUID request id, and a response is applied only when its
 * error code is 0 and its tsn equals the server signature derived from that same id. Parse errors
 * that TEErrorCollectingGson collects per type name are reported and then cleared in a finally
 * block, so one response's errors do not carry into the next. The abtest and activation requests
 * are skipped until TeInfo holds a non-empty user id.
 */
package com.melteno.engage.te.domain;

import android.util.Log;

import com.melteno.engage.te.api.TEApiCallback;
import com.melteno.engage.te.api.TEClient;
import com.melteno.engage.te.api.TEClientHelper;
import com.melteno.engage.te.api.TESDKCallback;
import com.melteno.engage.te.gson.TEErrorCollectingGson;
import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.model.TEABtestGroup;
import com.melteno.engage.te.model.TEStrategyInfo;
import com.melteno.engage.te.model.request.TEActivateRequest;
import com.melteno.engage.te.model.request.TEConfigsRequest;
import com.melteno.engage.te.model.request.TERequestParams;
import com.melteno.engage.te.model.response.TEResponse;
import com.melteno.engage.te.model.type.SignatureType;
import com.melteno.engage.te.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * 网络请求管理类
 */

public class TeNetworkManager {
    /**
     * Log tag shared by every Log call in this class.
     */
    private final String TAG = "TEABTest";
    /**
     * Created lazily by getInstance; all callers share this one instance.
     */
    private static TeNetworkManager INSTANCE = null;

    /**
     * Synchronized so that two threads calling this for the first time at once still create only
     * one instance.
     */
    public static synchronized TeNetworkManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TeNetworkManager();
        }
        return INSTANCE;
    }

    /**
     * Builds the parameters once and passes the same object to both requests. The activity request
     * gets no callback here, so its outcome shows only in TeInfo state and analytics events. If
     * TeInfo has no user id yet, the activity request is still sent but the abtest request is
     * skipped.
     */
    public void requestABTest(String[] tplIds, String userId) {
        TERequestParams requestParams = getRequestParams(userId);
        getActivityConfigs(tplIds, requestParams, null);
        getABTestConfigs(tplIds, requestParams);
    }

    /**
     * Unlike requestABTest, the parameters carry only the user id and version and none of the
     * analytics totals. The outcome reaches the caller through callback.onSuccess with the
     * response data, or through callback.onError.
     */
    public void requestActivity(String[] tplIds, String userId, String version, TESDKCallback<List<TEStrategyInfo>> callback) {
        TERequestParams requestParams = new TERequestParams();
        requestParams.setUserId(userId);
        requestParams.setVersion(version);
        getActivityConfigs(tplIds, requestParams, callback);
    }


    /**
     * Sends the activity request and, on a verified response, replaces the stored strategies for
     * the requested templates. The callback may be null. When it is set, it is called exactly once
     * per response: onSuccess on the verified path, and onError on a tsn mismatch, an error code,
     * an exception or a transport failure.
     */
    private void getActivityConfigs(String[] tplIds, TERequestParams requestParams, TESDKCallback<List<TEStrategyInfo>> callback) {
        // This is the only guard in this path; no user id check is made here.
        if (requestParams == null) {
            Log.e(TAG, "TEInit must be called before request ActivityConfigs");
            return;
        }
        // Arrays.asList throws on a null tplIds array, so nothing is reported or sent in that
        // case.
        final TEConfigsRequest activityRequest = new TEConfigsRequest(TEClient.INSTANCE.getAppId(), Arrays.asList(tplIds), requestParams);
        // The id is captured by the callback below and used again there to compute the expected
        // server signature, so each request is verified against its own id.
        final String requestId = UUID.randomUUID().toString();
        // 上报网络请求开始
        TeInfo.getInstance().TA_ConfigRequest(tplIds, "activity");
        // Both callback methods clear the TEStrategyInfo parse errors in finally, so errors from
        // this response are not counted for a later one.
        TEClientHelper.INSTANCE.getConfigs(requestId, activityRequest, new TEApiCallback<TEResponse<List<TEStrategyInfo>>>() {
            @Override
            public void onSuccess(TEResponse<List<TEStrategyInfo>> response) {
                CommonUtils.debugLog("Activity onSuccess:" + response.toString());
                try {
                    // Objects.equals also covers a null tsn: a response without one fails the
                    // check unless the computed signature is null too.
                    String serverSignature = TEClient.INSTANCE.signature(requestId, SignatureType.Server);
                    if (response.getError() == 0 && Objects.equals(response.getTsn(), serverSignature)) {
                        // Old strategies for every requested template are removed first, so a
                        // template the server no longer returns is left with no strategy instead
                        // of a stale one.
                        TeInfo.getInstance().cleanActivity(tplIds);
                        List<String> parsedTplIds = new ArrayList<>();
                        if (response.getData() != null) {
                            for (TEStrategyInfo strategyInfo : response.getData()) {
                                // Null entries in the data list are skipped; they are neither
                                // stored nor counted as parsed.
                                if (strategyInfo != null) {
                                    TeInfo.getInstance().setActivityStrategyInfo(strategyInfo);
                                    parsedTplIds.add(strategyInfo.getTplId());
                                }
                            }
                        }
                        // Runs after all strategies are stored, so the state property reflects the
                        // new data.
                        TeInfo.getInstance().TA_stateDetailProperty();
                        // Iterates over the requested ids, not the returned ones. Example: request
                        // [a, b], response holds only a, so a gets strategyChange alone, while b
                        // gets strategyChange, a NoConfig event and the warning dialog.
                        for (String tplId : tplIds) {
                            TeInfo.getInstance().TA_strategyChange(tplId);
                            if (!parsedTplIds.contains(tplId)) {
                                TeInfo.getInstance().TA_NoConfig(tplId);
                                CommonUtils.showCommonDialog("警告", "模版id:" + tplId + "未下发策略，请联系相关人员排查配置", "OK");
                            }
                        }
                        
                        // 检查Activity配置解析是否存在错误
                        if (TEErrorCollectingGson.Companion.hasErrorsForTypes(Arrays.asList("TEStrategyInfo"))) {
                            // When parse errors exist, a failed PARSE_ERROR response event is sent
                            // first, and the success event below is still sent afterwards, so one
                            // request produces both.
                            String errorSummary = TEErrorCollectingGson.Companion.getErrorSummaryForTypes(Arrays.asList("TEStrategyInfo"));
                            Log.w(TAG, "Activity配置解析存在错误: " + errorSummary);
                            // 通过埋点上报解析错误
                            TeInfo.getInstance().TA_ConfigResponse(tplIds, parsedTplIds, false, "PARSE_ERROR", "JSON解析错误: " + errorSummary, "activity");
                        }
                        
                        // 上报网络请求成功
                        TeInfo.getInstance().TA_ConfigResponse(tplIds, parsedTplIds, true, "0", "", "activity");
                        
                        // Receives response.getData() unchanged, so it may be null and may contain
                        // the null entries that were skipped above.
                        if (callback != null) {
                            callback.onSuccess(response.getData());
                        }
                    } else if (response.getError() == 0) {
                        // Error code 0 with a tsn mismatch: nothing is stored and the old
                        // strategies stay in place, because cleanActivity is only reached on the
                        // verified path.
                        CommonUtils.debugLog("error:Server tsn verification failed");
                        // 上报网络请求失败
                        if (callback != null) {
                            callback.onError("", "error:Server tsn verification failed");
                        }
                        TeInfo.getInstance().TA_ConfigResponse(tplIds, null, false, "", "error:Server tsn verification failed", "activity");
                    } else {
                        // A non-zero error code is passed to the callback and the event as its
                        // decimal string.
                        CommonUtils.debugLog(response.getErrormsg());
                        // 上报网络请求失败
                        if (callback != null) {
                            callback.onError(String.valueOf(response.getError()), response.getErrormsg());
                        }
                        TeInfo.getInstance().TA_ConfigResponse(tplIds, null, false, String.valueOf(response.getError()), response.getErrormsg(), "activity");
                    }
                } catch (Exception e) {
                    // Reached by any exception thrown while verifying, storing or reporting.
                    // Strategies may already be partly replaced at that point, because
                    // cleanActivity runs before the loop.
                    if (callback != null) {
                        callback.onError("", e.toString());
                    }
                    // 上报网络请求失败
                    TeInfo.getInstance().TA_ConfigResponse(tplIds, null, false, "", e.getMessage(), "activity");
                    // The TeInfo.getInstance().TA_ConfigResponse call before this logs
                    // e.getMessage(), which can be null, while the callback receives e.toString().
                    Log.e(TAG, "Response have null", e);
                } finally {
                    // 清理错误信息
                    TEErrorCollectingGson.Companion.clearErrorsForTypes(Arrays.asList("TEStrategyInfo"));
                }
            }

            // Transport-level failure with no response body; stored strategies are not touched.
            @Override
            public void onError(Throwable th) {
                try {
                    if (callback != null) {
                        callback.onError("", th.toString());
                    }
                    // 上报网络请求失败
                    TeInfo.getInstance().TA_ConfigResponse(tplIds, null, false, "", th.getMessage(), "activity");
                    // Logged at debug level, unlike the exception path, which logs at error level.
                    Log.d(TAG, "error:" + th);
                } finally {
                    // 清理错误信息
                    TEErrorCollectingGson.Companion.clearErrorsForTypes(Arrays.asList("TEStrategyInfo"));
                }
            }
        });
    }

    /**
     * Same request and verification flow as getActivityConfigs, but for A/B test configs, with no
     * callback: results are observed only through TeInfo and analytics events. In auto activation
     * mode it also records group entry so that the enter-group event fires once per config id.
     */
    private void getABTestConfigs(String[] tplIds, TERequestParams requestParams) {
        if (!isInitialized()) {
            Log.e(TAG, "TEInit must be called before request ABTestConfigs");
            return;
        }
        // As with the activity request, a null tplIds array throws here before anything is sent.
        final TEConfigsRequest abTestConfig = new TEConfigsRequest(TEClient.INSTANCE.getAppId(), Arrays.asList(tplIds), requestParams);
        final String requestId = UUID.randomUUID().toString();
        // 上报网络请求开始
        TeInfo.getInstance().TA_ConfigRequest(tplIds, "abtest");
        // Both callback methods clear the TEABtestConfig parse errors in finally.
        TEClientHelper.INSTANCE.getABtests(requestId, abTestConfig, new TEApiCallback<TEResponse<List<TEABtestConfig>>>() {
            @Override
            public void onSuccess(TEResponse<List<TEABtestConfig>> response) {
                CommonUtils.debugLog("getABTest onSuccess:" + response.toString());
                try {
                    // The signature is derived from this request's own id, so a response cannot be
                    // matched against another request's id.
                    String serverSignature = TEClient.INSTANCE.signature(requestId, SignatureType.Server);
                    if (response.getError() == 0 && Objects.equals(response.getTsn(), serverSignature)) {
                        // Stored configs for the requested templates are cleared before the new
                        // ones are stored.
                        TeInfo.getInstance().cleanABTest(tplIds);
                        List<String> parsedTplIds = new ArrayList<>();
                        // 自动激活，需要上报用户进组数据
                        List<String> enterGroupList = new ArrayList<>();
                        if (response.getData() != null) {
                            for (TEABtestConfig config : response.getData()) {
                                // Each config is stored before its group is examined. A config
                                // without an abGroup is still stored and counted as parsed, but
                                // gets no group strategy.
                                TeInfo.getInstance().setABTestConfig(config);
                                TEABtestGroup group = config.getAbGroup();
                                String expTplId = config.getExperimentTplId();
                                if (group != null) {
                                    TeInfo.getInstance().setABTestStrategyInfo(group.getGroupStrategy());
                                }
                                // 0: 自动激活模式
                                if (config.getActivateMod() == 0) {
                                    // Auto activation records the timestamp for this config id
                                    // right away, without waiting for activateAbtestGroup.
                                    TeInfo.getInstance().setCurrTimestamp(config.getId());
                                    // The enter-group flag persists per config id through
                                    // TeTAData, so a config is added to enterGroupList only the
                                    // first time it is seen. Example: config 12 arrives on two
                                    // launches and queues one enter-group event in total.
                                    if (!TeTAData.getInstance().getEnterGroupData(config.getId())) {
                                        enterGroupList.add(expTplId);
                                        TeTAData.getInstance().setEnterGroup(config.getId(), true);
                                    }
                                    TeInfo.getInstance().TA_firstGetStrategy(expTplId);
                                    CommonUtils.debugLog("自动激活模式");
                                } else {
                                    CommonUtils.debugLog("客户端激活模式");
                                }
                                // Records the experiment template id from the response, which may
                                // differ from the requested ids used in the loop further below.
                                parsedTplIds.add(config.getExperimentTplId());
                                //上报用户试验反转埋点
                                TeInfo.getInstance().TA_ReverseEnterGroup(expTplId);
                                //上报用户试验反转埋点
                                TeInfo.getInstance().TA_ExpTreatmentReverse(expTplId);
                            }
                            // Runs once after every config in the list is stored, not once per
                            // config.
                            TeInfo.getInstance().checkActivateData();
                            // Sets the config properties before the queued enter-group events are
                            // sent, so those events carry the new properties.
                            TeInfo.getInstance().TA_setConfigTAProperty();
                            if (!enterGroupList.isEmpty()) {
                                for (String tplId : enterGroupList) {
                                    TeInfo.getInstance().TA_enterGroup(tplId, true, "");
                                }
                            }
                        }
                        // Runs even when the data is null, so the state property is refreshed on
                        // every verified response.
                        TeInfo.getInstance().TA_stateDetailProperty();
                        // Walks the requested ids. A template that was both requested and returned
                        // therefore gets the two reverse events twice in one response, once from
                        // the data loop and once here.
                        for(String tplId:tplIds){
                            TeInfo.getInstance().TA_strategyChange(tplId);
                            //上报用户试验反转埋点
                            TeInfo.getInstance().TA_ReverseEnterGroup(tplId);
                            //上报用户试验反转埋点
                            TeInfo.getInstance().TA_ExpTreatmentReverse(tplId);
                        }
                        
                        // 检查ABTest配置解析是否存在错误
                        if (TEErrorCollectingGson.Companion.hasErrorsForTypes(Arrays.asList("TEABtestConfig"))) {
                            String errorSummary = TEErrorCollectingGson.Companion.getErrorSummaryForTypes(Arrays.asList("TEABtestConfig"));
                            Log.w(TAG, "ABTest配置解析存在错误: " + errorSummary);
                            // 通过埋点上报解析错误
                            TeInfo.getInstance().TA_ConfigResponse(tplIds, parsedTplIds, false, "PARSE_ERROR", "JSON解析错误: " + errorSummary, "abtest");
                        }
                        
                        // 上报网络请求成功
                        TeInfo.getInstance().TA_ConfigResponse(tplIds, parsedTplIds, true, "0", "", "abtest");
                    } else {
                        // Both failure branches leave the stored configs untouched, because
                        // cleanABTest runs only on the verified path.
                        CommonUtils.debugLog("getABTest onFail:" + response.getError());
                        if (response.getError() == 0) {
                            CommonUtils.debugLog("error:Server tsn verification failed");
                            // 上报网络请求失败
                            TeInfo.getInstance().TA_ConfigResponse(tplIds, null, false, "", "error:Server tsn verification failed", "abtest");
                        } else {
                            CommonUtils.debugLog(response.getErrormsg());
                            // 上报网络请求失败
                            TeInfo.getInstance().TA_ConfigResponse(tplIds, null, false, String.valueOf(response.getError()), response.getErrormsg(), "abtest");
                        }
                    }
                } catch (Exception e) {
                    // 上报网络请求失败
                    TeInfo.getInstance().TA_ConfigResponse(tplIds, null, false, "", e.getMessage(), "abtest");
                    // Reached by any exception during verification, storage or reporting. Configs
                    // may already be partly replaced, and group entry flags may already be set for
                    // earlier configs in the list.
                    Log.e(TAG, "Response have null", e);
                } finally {
                    // 清理错误信息
                    TEErrorCollectingGson.Companion.clearErrorsForTypes(Arrays.asList("TEABtestConfig"));
                }
            }

            @Override
            public void onError(Throwable th) {
                try {
                    // 上报网络请求失败
                    TeInfo.getInstance().TA_ConfigResponse(tplIds, null, false, "", th.getMessage(), "abtest");
                    // Transport failure: a failed response event is reported and no stored data
                    // changes.
                    Log.d(TAG, "error:" + th);
                } finally {
                    // 清理错误信息
                    TEErrorCollectingGson.Companion.clearErrorsForTypes(Arrays.asList("TEABtestConfig"));
                }
            }
        });
    }

    /**
     * Activates the group for the config with this id and replaces that template's stored config
     * with the server's answer. The caller is expected to have marked the id as activating,
     * because both callback methods clear that flag. Failures are reported as enter-group events
     * with the template id looked up before the request is sent.
     */
    public void activateAbtestGroup(String id) {
        if (!isInitialized()) {
            Log.e(TAG, "TEInit must be called before request ActivateAbtest");
            return;
        }
        // Looked up before the request, so failure events can name the template even when the
        // response carries no config.
        String tplId = TeInfo.getInstance().getTplId(id);
        // Parameters are rebuilt from current stored data on every call, using the user id held in
        // TeInfo.
        TEActivateRequest activateRequest = new TEActivateRequest(TEClient.INSTANCE.getAppId(), id, getRequestParams(TeInfo.getInstance().getUserId()));
        final String requestId = UUID.randomUUID().toString();
        // Both callback methods clear the TEABtestConfig parse errors in finally.
        TEClientHelper.INSTANCE.activiateAbtestGroup(requestId, activateRequest, new TEApiCallback<TEResponse<TEABtestConfig>>() {
            @Override
            public void onSuccess(TEResponse<TEABtestConfig> response) {
                CommonUtils.debugLog("Activate onSuccess:" + response.toString());
                try {
                    String serverSignature = TEClient.INSTANCE.signature(requestId, SignatureType.Server);
                    if (response.getError() == 0 && Objects.equals(response.getTsn(), serverSignature)) {
                        // clean old data
                        TeInfo.getInstance().cleanABTest(tplId);
                        // Old data is cleared and persisted before the payload is checked, so a
                        // verified response with a null config or group still removes the previous
                        // config for this template.
                        TeInfo.getInstance().setCleanABTest2Prefs();
                        //set new data
                        TEABtestConfig config = response.getData();
                        // A config is applied only when it has a group; otherwise the activation
                        // is reported as failed with a reason naming the missing part.
                        if (config != null && config.getAbGroup() != null) {
                            TeInfo.getInstance().setABTestConfig(config);
                            TEABtestGroup group = config.getAbGroup();
                            TeInfo.getInstance().setABTestStrategyInfo(group.getGroupStrategy());
                            // Marks activation of this config id as done before the timestamp is
                            // recorded and the events are sent.
                            TeInfo.getInstance().setActivateFinish(config.getId());
                            TeInfo.getInstance().setCurrTimestamp(config.getId());
                            String expTplId = config.getExperimentTplId();
                            TeInfo.getInstance().TA_setConfigTAProperty();
                            TeInfo.getInstance().TA_stateDetailProperty();
                            TeInfo.getInstance().TA_enterGroup(expTplId, true, "");
                            TeInfo.getInstance().TA_strategyChange(expTplId);
                            TeInfo.getInstance().TA_firstGetStrategy(expTplId);
                            //上报用户进组埋点
                            TeInfo.getInstance().TA_ReverseEnterGroup(expTplId);
                            //上报用户试验反转埋点
                            TeInfo.getInstance().TA_ExpTreatmentReverse(expTplId);
                        } else {
                            // The message tells the two failure cases apart: a null config versus
                            // a config without an abGroup.
                            String errorMsg = config == null ? "config is null" : "abGroup is null";
                            CommonUtils.debugLog("Activate onFail: " + errorMsg);
                            //上报用户进组错误埋点
                            TeInfo.getInstance().TA_enterGroup(tplId, id, false, errorMsg);
                        }
                        
                        // 检查Activate配置解析是否存在错误
                        if (TEErrorCollectingGson.Companion.hasErrorsForTypes(Arrays.asList("TEABtestConfig"))) {
                            // Parse errors are reported under the response's experiment template
                            // id when a config exists, otherwise under the looked-up tplId.
                            String errorSummary = TEErrorCollectingGson.Companion.getErrorSummaryForTypes(Arrays.asList("TEABtestConfig"));
                            Log.w(TAG, "Activate配置解析存在错误: " + errorSummary);
                            // 通过埋点上报解析错误
                            String finalTplId = config != null ? config.getExperimentTplId() : tplId;
                            TeInfo.getInstance().TA_ConfigResponse(new String[]{finalTplId}, Arrays.asList(finalTplId), false, "PARSE_ERROR", "JSON解析错误: " + errorSummary, "activate");
                        }
                    } else {
                        // Covers both a non-zero error code and a tsn mismatch. The second case
                        // reports error code "0", and stored data is left untouched in both.
                        CommonUtils.debugLog("Activate onFail:" + response.getError());
                        TeInfo.getInstance().TA_enterGroup(tplId, id, false, String.valueOf(response.getError()));
                    }
                } catch (Exception e) {
                    // Reached by any exception; the enter-group failure event carries
                    // e.getMessage(), which may be null.
                    TeInfo.getInstance().TA_enterGroup(tplId, id, false, e.getMessage());
                    Log.e(TAG, "Response have null", e);
                } finally {
                    // 清理错误信息
                    TEErrorCollectingGson.Companion.clearErrorsForTypes(Arrays.asList("TEABtestConfig"));
                }
                // Placed after the try/finally, so the activating flag is cleared on every
                // onSuccess path, including after an exception.
                TeInfo.getInstance().setActivating(id, false);
            }

            @Override
            public void onError(Throwable th) {
                try {
                    Log.d(TAG, "error:" + th);
                    // Cleared before the event is reported, so the flag is reset even if reporting
                    // throws.
                    TeInfo.getInstance().setActivating(id, false);
                    //上报用户进组错误埋点
                    TeInfo.getInstance().TA_enterGroup(tplId, id, false, String.valueOf(th));
                } finally {
                    // 清理错误信息
                    TEErrorCollectingGson.Companion.clearErrorsForTypes(Arrays.asList("TEABtestConfig"));
                }
            }
        });
    }

    /**
     * Builds the request parameters from the stored activation data and the ClientDataAnalytics
     * counters. Each source is applied only when it is non-null, so with both null only the user
     * id is set.
     */
    private static TERequestParams getRequestParams(String userId) {
        TERequestParams requestParams = new TERequestParams();
        requestParams.setUserId(userId);
        TeActivateData activateData = TeInfo.getInstance().getClientActivateData();
        // Attribution, level and cohort fields come only from the activation data and stay unset
        // without it.
        if (activateData != null) {
            //user
            requestParams.setAd_network(activateData.getAdNetwork());
            requestParams.setCountry(activateData.getCountrycode());
            requestParams.setVersion(activateData.getAppVersion());
            requestParams.setMedia_source(activateData.getMedia_source());
            requestParams.setCampaign(activateData.getCampaign());
            requestParams.setLevel(activateData.getCurrLevel());
            //currCohortAge
            requestParams.setCohortDay(activateData.getCurrCohortDays());
            requestParams.setActiveDay(activateData.getCurrActiveDays());
        }

        ClientDataAnalytics clientDataAnalytics = ClientDataAnalytics.getInstance();
        // The aggregate fields below are filled only when analytics data is available.
        if (clientDataAnalytics != null) {
            requestParams.setNewActiveDay(clientDataAnalytics.getActiveDays());
            if (activateData != null) {
                // Paid data from the activation record is synced into the analytics before the
                // totals are read, so the paid total sent below includes it.
                clientDataAnalytics.syncPaidData(activateData.getTotalPaidAmount());
            }

            // Lifetime totals, followed by per-day maxima and averages over active days, today's
            // values, weekly maxima and averages, the current week and the last seven days, all
            // read from the same analytics instance.
            requestParams.setTotal_paid_amount(clientDataAnalytics.getTotalPayAmount());
            requestParams.setTotal_paid_num(clientDataAnalytics.getTotalPayNum());
            requestParams.setTotal_clearlevel(clientDataAnalytics.getTotalClearLevel());
            requestParams.setTotal_levelconsume_factual(clientDataAnalytics.getTotalLevelConsume());
            requestParams.setTotal_ads_revenue(clientDataAnalytics.getTotalAdsRevenue());
            requestParams.setTotal_rv_watch_num(clientDataAnalytics.getTotalRVCount());
            requestParams.setTotal_fs_watch_num(clientDataAnalytics.getTotalFSCount());
            requestParams.setTotal_banner_watch_num(clientDataAnalytics.getTotalBannerCount());

            requestParams.setMax_paid_amount_Day(clientDataAnalytics.getMaxDailyPayAmount());
            requestParams.setMax_paid_num_Day(clientDataAnalytics.getMaxDailyPayNum());
            requestParams.setMax_clearlevel_Day(clientDataAnalytics.getMaxDailyClearLevel());
            requestParams.setMax_levelconsume_Day(clientDataAnalytics.getMaxDailyLevelConsume());
            requestParams.setMax_ads_revenue_Day(clientDataAnalytics.getMaxDailyAdsRevenue());
            requestParams.setMax_rv_watch_num_Day(clientDataAnalytics.getMaxDailyRVNum());
            requestParams.setMax_fs_watch_num_Day(clientDataAnalytics.getMaxDailyFSNum());
            requestParams.setMax_banner_watch_num_Day(clientDataAnalytics.getMaxDailyBannerNum());
            requestParams.setAvg_paid_amount_Day(clientDataAnalytics.getAvgActiveDaysPayAmount());
            requestParams.setAvg_paid_num_Day(clientDataAnalytics.getAvgActiveDaysPayNum());
            requestParams.setAvg_clearlevel_Day(clientDataAnalytics.getAvgActiveDaysClearLevel());
            requestParams.setAvg_levelconsume_Day(clientDataAnalytics.getAvgActiveDaysLevelConsume());
            requestParams.setAvg_ads_revenue_Day(clientDataAnalytics.getAvgActiveDaysAdsRevenue());
            requestParams.setAvg_rv_watch_num_Day(clientDataAnalytics.getAvgActiveDaysRVNum());
            requestParams.setAvg_fs_watch_num_Day(clientDataAnalytics.getAvgActiveDaysFSNum());
            requestParams.setAvg_banner_watch_num_Day(clientDataAnalytics.getAvgActiveDaysBannerNum());

            requestParams.setPaid_amount_curDay(clientDataAnalytics.getTodayPayAmount());
            requestParams.setPaid_num_curDay(clientDataAnalytics.getTodayPayNum());
            requestParams.setClearlevel_curDay(clientDataAnalytics.getTodayClearLevel());
            requestParams.setLevelconsume_curDay(clientDataAnalytics.getTodayLevelConsume());
            requestParams.setAds_revenue_curDay(clientDataAnalytics.getTodayAdsRevenue());
            requestParams.setRv_watch_num_curDay(clientDataAnalytics.getTodayRVNum());
            requestParams.setFs_watch_num_curDay(clientDataAnalytics.getTodayFSNum());
            requestParams.setBanner_watch_num_curDay(clientDataAnalytics.getTodayBannerNum());

            requestParams.setMax_paid_amount_Week(clientDataAnalytics.getMaxWeeklyPayAmount());
            requestParams.setMax_paid_num_Week(clientDataAnalytics.getMaxWeeklyPayNum());
            requestParams.setMax_clearlevel_Week(clientDataAnalytics.getMaxWeeklyClearLevel());
            requestParams.setMax_levelconsume_Week(clientDataAnalytics.getMaxWeeklyLevelConsume());
            requestParams.setMax_ads_revenue_Week(clientDataAnalytics.getMaxWeeklyAdsRevenue());
            requestParams.setMax_rv_watch_num_Week(clientDataAnalytics.getMaxWeeklyRVNum());
            requestParams.setMax_fs_watch_num_Week(clientDataAnalytics.getMaxWeeklyFSNum());
            requestParams.setMax_banner_watch_num_Week(clientDataAnalytics.getMaxWeeklyBannerNum());

            requestParams.setAvg_paid_amount_Week(clientDataAnalytics.getAvgActiveWeeksPayAmount());
            requestParams.setAvg_paid_num_Week(clientDataAnalytics.getAvgActiveWeeksPayNum());
            requestParams.setAvg_clearlevel_Week(clientDataAnalytics.getAvgActiveWeeksClearLevel());
            requestParams.setAvg_levelconsume_Week(clientDataAnalytics.getAvgActiveWeeksLevelConsume());
            requestParams.setAvg_ads_revenue_Week(clientDataAnalytics.getAvgActiveWeeksAdsRevenue());
            requestParams.setAvg_rv_watch_num_Week(clientDataAnalytics.getAvgActiveWeeksRVNum());
            requestParams.setAvg_fs_watch_num_Week(clientDataAnalytics.getAvgActiveWeeksFSNum());
            requestParams.setAvg_banner_watch_num_Week(clientDataAnalytics.getAvgActiveWeeksBannerNum());

            requestParams.setPaid_amount_curWeek(clientDataAnalytics.getWeeklyPayAmount());
            requestParams.setPaid_num_curWeek(clientDataAnalytics.getWeeklyPayNum());
            requestParams.setClearlevel_curWeek(clientDataAnalytics.getWeeklyClearLevel());
            requestParams.setLevelconsume_curWeek(clientDataAnalytics.getWeeklyLevelConsume());
            requestParams.setAds_revenue_curWeek(clientDataAnalytics.getWeeklyAdsRevenue());
            requestParams.setRv_watch_num_curWeek(clientDataAnalytics.getWeeklyRVNum());
            requestParams.setFs_watch_num_curWeek(clientDataAnalytics.getWeeklyFSNum());
            requestParams.setBanner_watch_num_curWeek(clientDataAnalytics.getWeeklyBannerNum());

            requestParams.setPaid_amount_latest7day(clientDataAnalytics.getRecent7DaysPayAmount());
            requestParams.setPaid_num_latest7day(clientDataAnalytics.getRecent7DaysPayNum());
            requestParams.setClearlevel_latest7day(clientDataAnalytics.getRecent7DaysClearLevel());
            requestParams.setLevelconsume_latest7day(clientDataAnalytics.getRecent7DaysLevelConsume());
            requestParams.setAds_revenue_latest7day(clientDataAnalytics.getRecent7DaysAdsRevenue());
            requestParams.setRv_watch_num_latest7day(clientDataAnalytics.getRecent7DaysRVNum());
            requestParams.setFs_watch_num_latest7day(clientDataAnalytics.getRecent7DaysFSNum());
            requestParams.setBanner_watch_num_latest7day(clientDataAnalytics.getRecent7DaysBannerNum());
        }
        // Logs the whole parameter object after it is built.
        CommonUtils.debugLog("刷新玩家请求参数成功" + requestParams);
        return requestParams;
    }

    /**
     * Initialization is judged only by a non-empty user id in TeInfo; the abtest and activation
     * requests are skipped until one is set.
     */
    private boolean isInitialized() {
        return !CommonUtils.isNullOrEmpty(TeInfo.getInstance().getUserId());
    }

}
