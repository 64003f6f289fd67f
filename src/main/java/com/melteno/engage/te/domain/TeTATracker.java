/*
 * Builds event payloads and super properties from the A/B test configs held in infoData and hands
 * them to TA. It also mirrors group assignments into Crashlytics keys. Configs are looked up by
 * template id. The once-only flags in taData are keyed by the config's own id (config.getId()),
 * while the strategy-change record is keyed by template id. TA_stateDetailProperty keeps the last
 * sent JSON in lastStateDetailJson so an unchanged snapshot is not sent again, and
 * TA_setConfigTAProperty always ends by calling putFirebase. Payload building and sending run
 * inside try blocks that log any exception under the "TEABTest" tag and return normally.
 */
package com.melteno.engage.te.domain;

import android.util.Log;

import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.model.TEABtestGroup;
import com.melteno.engage.te.model.TEStrategyInfo;
import com.melteno.sdk.TA;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.melteno.engage.te.util.CommonUtils.debugLog;
import static com.melteno.engage.te.util.CommonUtils.isNullOrEmpty;
import static com.melteno.engage.te.util.CommonUtils.showToast;

public class TeTATracker {
    /**
     * Source of configs, strategy info, enter timestamps, user id and activation data; it is only
     * read here, never written.
     */
    private final TeInfoData infoData;
    /**
     * Holds the per-config once-only flags and, per template, the last recorded strategy id and
     * state; the event methods here both read and update it.
     */
    private final TeTAData taData;

    /**
     * Last state-detail JSON passed to TA. It starts empty, and the array built in
     * TA_stateDetailProperty always has at least one element (at minimum "[{}]"), so the first
     * call always sends.
     */
    private String lastStateDetailJson = "";

    public TeTATracker(TeInfoData infoData, TeTAData taData) {
        this.infoData = infoData;
        this.taData = taData;
    }

    /**
     * Publishes "abtest_object" as a super property with one object per non-null config whose key
     * passes infoData.isInABTest. The AbGroup fields are added only when the group is non-null, so
     * an entry may carry just the two experiment id fields.
     */
    public void TA_setConfigTAProperty() {
        try {
            JSONArray abtestArray = new JSONArray();
            for (Map.Entry<String, TEABtestConfig> entry : infoData.getABTestConfig().entrySet()) {
                String id = entry.getKey();
                TEABtestConfig config = entry.getValue();
                if (!infoData.isInABTest(id)) continue;

                JSONObject abtestObject = new JSONObject();

                if (config != null) {
                    abtestObject.put("experimentId", config.getExpId());
                    abtestObject.put("experimentId_str", String.valueOf(config.getExpId()));
                    // 添加对AbGroup的判空
                    if (config.getAbGroup() != null) {
                        abtestObject.put("abTreatmentId", config.getAbGroup().getAbTreatmentId());
                        abtestObject.put("abTreatmentName", config.getAbGroup().getAbTreatmentName());
                        abtestObject.put("abGroupID", config.getAbGroup().getAbGroupId());
                        abtestObject.put("abGroupName", config.getAbGroup().getAbGroupName());
                        abtestObject.put("reverseTreatmentId", config.getAbGroup().getReverseTreatmentId());
                    }

                    abtestArray.put(abtestObject);
                }
            }
            // With no qualifying configs the array becomes "[{}]", a single placeholder object,
            // rather than "[]".
            if (abtestArray.length() == 0) {
                abtestArray.put(new JSONObject());
            }

            JSONObject superProperties = new JSONObject();
            superProperties.put("abtest_object", abtestArray);
            TA.setSuperProperties(superProperties.toString());
            debugLog("abtest_object:"+abtestArray.toString());
        } catch (Exception e) {
            Log.e("TEABTest", "Error", e);
        }
        // Called after the try/catch, so the Crashlytics keys are refreshed even if building or
        // sending the super property threw.
        putFirebase();
    }
    //Template_state_detail
    public void TA_stateDetailProperty() {
        // Publishes "template_state_detailObject" with one entry per non-null config: its current
        // strategy id, experiment ids and a state_details object. state_details stays empty when
        // getState_detail() is null and no enter timestamp exists.
        try {
            JSONArray stateDetailArray = new JSONArray();

            // Copies the map and sorts its keys so the same configs always serialize to the same
            // string; otherwise iteration order alone could make the comparison below see a change
            // and resend.
            Map<String, TEABtestConfig> configMap = new HashMap<>(infoData.getABTestConfig());
            List<String> sortedKeys = new ArrayList<>(configMap.keySet());
            Collections.sort(sortedKeys);

            for (String templateId : sortedKeys) {
                TEABtestConfig config = configMap.get(templateId);

                JSONObject templateObject = new JSONObject();

                if (config != null) {
                    templateObject.put("templateId", templateId);
                    templateObject.put("current_strategy_id", infoData.getStrategyId(templateId));
                    templateObject.put("experiment_id", config.getExpId());
                    templateObject.put("experiment_id_str", String.valueOf(config.getExpId()));

                    JSONObject detailObject = new JSONObject();

                    if (config.getState_detail() != null) {
                        detailObject.put("zk_state", config.getState_detail().getZk_state());
                        detailObject.put("zk_switch", config.getState_detail().getZk_switch());
                        detailObject.put("zk_exp_switch", config.getState_detail().getZk_exp_switch());
                        detailObject.put("exp_state", config.getState_detail().getExp_state());
                        detailObject.put("exp_ban_state", config.getState_detail().getExp_ban_state());
                        detailObject.put("acv_switch", config.getState_detail().getAcv_switch());
                        detailObject.put("acv_state", config.getState_detail().getAcv_state());
                    }

                    // Only written once an enter timestamp is recorded under the config's id. The
                    // value is isOutOfTime for the template id.
                    if (infoData.getEnterTimestamp(config.getId()) != 0L) {
                        detailObject.put("exp_acv_durationExpired", infoData.isOutOfTime(templateId));
                    }

                    templateObject.put("state_details", detailObject);
                    stateDetailArray.put(templateObject);
                }
            }
            if (stateDetailArray.length() == 0) {
                stateDetailArray.put(new JSONObject());
            }

            String currentJson = stateDetailArray.toString();
            if (currentJson == null) currentJson = "";

            // Sends only when the snapshot string differs from the previous send; for example, two
            // calls with identical configs send once, and the second only logs the skip. If the
            // send throws, lastStateDetailJson keeps its old value, so the next call tries again.
            if (!currentJson.equals(lastStateDetailJson)) {
                JSONObject superProperties = new JSONObject();
                superProperties.put("template_state_detailObject", stateDetailArray);
                TA.setSuperProperties(superProperties.toString());
                debugLog("template_state_detailObject:"+currentJson);
                lastStateDetailJson = currentJson;
            } else {
                debugLog("template_state_detailObject: 数据未变化，跳过setSuperProperty调用");
            }
        } catch (Exception e) {
            Log.e("TEABTest", "Error", e);
        }
    }

    /**
     * Overload with no abtest id; the four-argument form then falls back to the config's id.
     */
    public void TA_enterGroup(String templateId,boolean result,
                              String error_code) {
        TA_enterGroup(templateId,null,result,
                error_code);
    }

    /**
     * Tracks "enter_group". result and error_code are always present, template_id only when
     * non-empty, and the experiment ids only when a config exists for the template. The AbGroup
     * ids and the activation attributes in extra_info are added only when result is true and the
     * group is non-null; otherwise extra_info is sent as an empty object.
     */
    public void TA_enterGroup(String templateId,String abtestId,boolean result,
                              String error_code) {
        TEABtestConfig config = infoData.getABTestConfig(templateId);
        try {
            JSONObject properties = new JSONObject();

            properties.put("result", result);
            properties.put("error_code", error_code);

            if (!isNullOrEmpty(templateId)) properties.put("template_id", templateId);
            JSONObject extsObject = new JSONObject();
            if (config != null) {
                // A null or empty abtestId is replaced by the config id here; with no config it
                // stays empty and abtest_id is omitted below.
                if (isNullOrEmpty(abtestId)) abtestId = config.getId();
                properties.put("experiment_id", config.getExpId());
                properties.put("experiment_id_str", String.valueOf(config.getExpId()));

                if (config.getAbGroup()!=null && result){
                    properties.put("ab_treatment_id", config.getAbGroup().getAbTreatmentId());
                    properties.put("ab_group_id",config.getAbGroup().getAbGroupId());
                    //extsObject
                    TeActivateData activateData = infoData.getClientActivateData();
                    if (activateData != null){
                        if (!isNullOrEmpty(activateData.getAdNetwork()))    extsObject.put("channel",activateData.getAdNetwork());
                        if (!isNullOrEmpty(activateData.getCountrycode()))    extsObject.put("country_code",activateData.getCountrycode());
                        if (!isNullOrEmpty(activateData.getMedia_source())) extsObject.put("media_source",activateData.getMedia_source());
                        if (!isNullOrEmpty(activateData.getCampaign()))    extsObject.put("campaign",activateData.getCampaign());
                        // The string attributes above are skipped when empty, but the paid amount
                        // is written whenever activation data exists.
                        extsObject.put("total_paid_amount",activateData.getTotalPaidAmount());
                    }

                    debugLog("模版id为："+templateId+"；进组成功，当前用户为："+config.getAbGroup().getAbTreatmentName()+"组；具体分组为："+config.getAbGroup().getAbGroupName());

                    showToast("模版id："+templateId+ "分组为："+config.getAbGroup().getAbGroupName());
                }
                if (config.getOpsReceiptProperties() != null && !config.getOpsReceiptProperties().isEmpty()) {
                    // Wrapped in a JSONObject under the "#ops_receipt_properties" key, and only
                    // when present and non-empty; this applies whether result is true or false.
                    properties.put("#ops_receipt_properties", new JSONObject(config.getOpsReceiptProperties()));
                }
            }
            if (!isNullOrEmpty(abtestId)) properties.put("abtest_id", abtestId);
            properties.put("extra_info",  extsObject);

            TA.track("enter_group", properties.toString());

            debugLog("enter_group:"+properties);
        } catch (Exception e) {
            Log.e("TEABTest", "Error", e);
        }
    }

    /**
     * Tracks "enter_group_activate" only for a known config whose activateMod is non-zero. The
     * activation conditions go into extra_info.server as a Gson JSON string, not as a nested
     * object.
     */
    public void TA_enterGroupActivate(String templateId) {
        TEABtestConfig config = infoData.getABTestConfig(templateId);
        if (config == null || config.getActivateMod() == 0) return;
        try {
            JSONObject properties = new JSONObject();
            properties.put("template_id", templateId);
            properties.put("experiment_id", config.getExpId());
            properties.put("experiment_id_str", String.valueOf(config.getExpId()));
            properties.put("enter_group_ratio", config.getEnterGroupRatio());
            properties.put("dayLimitNum", config.getDayLimitNum());
            Gson gson = new Gson();
            String activateConditionsJson = gson.toJson(config.getActivateConditions());

            JSONObject extsObject = new JSONObject();
            if (!isNullOrEmpty(activateConditionsJson))  extsObject.put("server", activateConditionsJson); // 附加参数
            properties.put("extra_info", extsObject);
            TA.track("enter_group_activate", properties.toString());
            debugLog("enter_group_activate:"+properties);
        } catch (Exception e) {
            Log.e("TEABTest", "Error", e);
        }
    }

    /**
     * Tracks "fetch_abtreatment_result" at most once per config id. taData's flag is checked first
     * and set only after the event is tracked, so an early return or an exception before the flag
     * is set leaves it unset and a later call retries.
     */
    public void TA_firstGetStrategy(String templateId) {
        TEABtestConfig config = infoData.getABTestConfig(templateId);
        if (config == null) {
            return;
        }
        boolean firstRequest = taData.getAbTreatmentResult(config.getId());
        if (firstRequest) {
            return;
        }

        String strategyStr = infoData.getABTestStrategyInfo(templateId);

        // 策略空，不触发埋点
        if (strategyStr == null) {
            return;
        }

        try {
            Gson gson = new Gson();
            TEStrategyInfo strategyInfo = gson.fromJson(strategyStr, TEStrategyInfo.class);

            // Success requires the parsed strategy to name this template. A strategy with tplId
            // "t2" fetched for "t1" gives result false and error_code "NO StrategyInfo"; an empty
            // string parses to null in Gson, which also gives false.
            boolean result = strategyInfo != null && templateId.equals(strategyInfo.getTplId());

            String error_code = "";
            if (!result) error_code = "NO StrategyInfo";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", result);
            jsonObject.put("error_code", error_code);
            jsonObject.put("template_id", templateId);
            jsonObject.put("experiment_id", config.getExpId());
            jsonObject.put("experiment_id_str", String.valueOf(config.getExpId()));
            if (config.getAbGroup() != null) {
                jsonObject.put("ab_treatment_id", config.getAbGroup().getAbTreatmentId());
                jsonObject.put("ab_group_id", config.getAbGroup().getAbGroupId());
            }

            TA.track("fetch_abtreatment_result", jsonObject.toString());

            taData.setAbTreatmentResult(config.getId(), true);
            debugLog("fetch_abtreatment_result:"+jsonObject);
        } catch (Exception e) {
            Log.e("TEABTest", "Error", e);
        }
    }

    /**
     * Tracks "template_treatment_change" when the template's state or strategy id differs from the
     * pair last stored in taData for this template id, then stores the new pair. The state is
     * "exp" while in an A/B test, else "zk" when a strategy id exists, else the literal "null".
     */
    public void TA_strategyChange(String templateId) {
        try {
            String strategyStr = infoData.getStrategyInfo(templateId);
            String newStrategyId = "";
            TEStrategyInfo strategyInfo = null;

            if (strategyStr != null && !strategyStr.isEmpty()) {
                Gson gson = new Gson();
                strategyInfo = gson.fromJson(strategyStr, TEStrategyInfo.class);
                newStrategyId = strategyInfo.getStrategyId();
                if (newStrategyId == null) newStrategyId = "";
            }

            String oldStrategyId = taData.getTemplateTreatmentChange(templateId);
            if (oldStrategyId == null) oldStrategyId = "";

            String oldState = taData.getTemplateTreatmentChangeType(templateId);
            // A missing stored state counts as "null", so a template that never had a strategy and
            // still has none produces no event on its first call.
            if (oldState == null || oldState.isEmpty()) oldState = "null";

            String newState = "null";
            if (infoData.isInABTest(templateId)) {
                newState = "exp";
            } else if (!newStrategyId.isEmpty()) {
                newState = "zk";
            }

            debugLog("oldState:" + oldState + " newState:" + newState + " oldStrategyId:" + oldStrategyId + " newStrategyId:" + newStrategyId);

            if (!oldState.equals(newState) || !oldStrategyId.equals(newStrategyId)) {
                JSONObject properties = new JSONObject();
                properties.put("template_id", templateId);

                TEABtestConfig config = infoData.getABTestConfig(templateId);
                if (config != null) {
                    properties.put("experiment_id", config.getExpId());
                    properties.put("experiment_id_str", String.valueOf(config.getExpId()));
                }

                properties.put("from_treatment_id", oldStrategyId);
                properties.put("to_treatment_id", newStrategyId);
                JSONObject extsObject = new JSONObject();
                extsObject.put("type", newState);
                properties.put("extra_info", extsObject);

                if (strategyInfo != null && strategyInfo.getOpsReceiptProperties() != null && !strategyInfo.getOpsReceiptProperties().isEmpty()) {
                    properties.put("#ops_receipt_properties", new JSONObject(strategyInfo.getOpsReceiptProperties()));
                }

                // The first matching branch wins. Old id "" and new id "s1" gives "normal" even
                // when the new state is "exp", and "s1" to "s2" inside the test gives "expgroup".
                // durationExpired, finish and error are reached only with a non-empty new id and
                // state "zk".
                if (oldStrategyId.isEmpty() && !newStrategyId.isEmpty()) {
                    properties.put("state", "normal");
                } else if (newStrategyId.isEmpty()) {
                    properties.put("state", "empty");
                } else if (newState.equals("exp")) {
                    properties.put("state", "expgroup");
                } else if (infoData.isOutOfTime(templateId)) {
                    properties.put("state", "durationExpired");
                } else if (config != null && config.getExperimentStatus() == 1) {
                    properties.put("state", "finish");
                } else {
                    properties.put("state", "error");
                }

                TA.track("template_treatment_change", properties.toString());

                // The pair is stored only after tracking; if anything above throws, the old pair
                // stays and the same change is reported on the next call.
                taData.setTemplateTreatmentChange(templateId, newStrategyId);
                taData.setTemplateTreatmentChangeType(templateId, newState);

                debugLog("template_treatment_change:"+properties);
            }
        } catch (Exception e) {
            Log.e("TEABTest", "Error", e);
        }
    }

    /**
     * Tracks "SDK_getConfig_request" with the ids sorted. Arrays.sort works in place, so the
     * caller's array is reordered too. A null or empty array sends nothing.
     */
    public void TA_ConfigRequest(String[] templateIds,String cfgType){
        try {
            if (templateIds == null || templateIds.length == 0) return;
            Arrays.sort(templateIds);

            JSONArray configTemplateList = new JSONArray(Arrays.asList(templateIds));

            JSONObject properties = new JSONObject();
            properties.put("config_template_list", configTemplateList);
            properties.put("cfg_type", cfgType);

            TA.track("SDK_getConfig_request", properties.toString());

            debugLog("SDK_getConfig_request: " + properties.toString());
        } catch (Exception e) {
            Log.e("TEABTest", "Error", e);
        }
    }

    /**
     * Tracks "SDK_getConfig_response"; each id list is sent sorted and omitted when null or empty.
     * The request array is sorted in place, while the response list is copied to an array first
     * and stays untouched. error_code and error_msg appear only when result is false and the value
     * is non-null.
     */
    public void TA_ConfigResponse(String[] templateIds,List<String> reponseIds,boolean result, String errorCode, String errorMsg,String cfgType){
        try {
            JSONObject properties = new JSONObject();
            if (templateIds != null && templateIds.length > 0) {
                Arrays.sort(templateIds);

                properties.put("config_template_list", new JSONArray(Arrays.asList(templateIds)));
            }

            if (reponseIds != null && !reponseIds.isEmpty()) {
                String[] responseArray = reponseIds.toArray(new String[0]);
                Arrays.sort(responseArray);

                properties.put("config_template_list_reponse", new JSONArray(Arrays.asList(responseArray)));
            }

            properties.put("cfg_type", cfgType);
            properties.put("result", result);
            if (!result){
                if (errorCode != null)
                    properties.put("error_code", errorCode);

                if (errorMsg != null)
                    properties.put("error_msg", errorMsg);
            }
            TA.track("SDK_getConfig_response", properties.toString());
            debugLog("SDK_getConfig_response: " + properties.toString());
        } catch (Exception e) {
            Log.e("TEABTest", "Error", e);
        }
    }

    public void TA_NoConfig(String templateId) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("template_id", templateId);

            TA.track("warning_tpl_no_config_fetched", properties.toString());

            debugLog("warning_tpl_no_config_fetched: "+properties);
        } catch (Exception e) {
            Log.e("TEABTest", "Error", e);
        }
    }

    /**
     * Tracks "reverse_enter_group" once per config id, only while the template is in an A/B test
     * and its group has ifReverse non-zero. A reverse treatment id of -1 still sends the event,
     * reported as if_in_reverseRatio false.
     */
    public void TA_ReverseEnterGroup(String templateId) {
        TEABtestConfig config = infoData.getABTestConfig(templateId);
        if (config == null || !infoData.isInABTest(templateId)) return;

        if (taData.getReverseEnterGroup(config.getId())) {
            return; // 已经上报过
        }

        TEABtestGroup abGroup = config.getAbGroup();
        if (abGroup == null || abGroup.getIfReverse() == 0) return;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("experiment_id", config.getExpId());
            jsonObject.put("ab_treatment_id", abGroup.getConfigAbTreatmentId());

            jsonObject.put("if_in_reverseRatio", abGroup.getReverseTreatmentId() != -1);

            jsonObject.put("reverse_treatment_id", abGroup.getReverseTreatmentId());
            jsonObject.put("ab_group_id", abGroup.getAbGroupId());

            TA.track("reverse_enter_group", jsonObject.toString());

            taData.setReverseEnterGroup(config.getId(), true);
            debugLog("reverse_enter_group:"+jsonObject);
        } catch (Exception e) {
            Log.e("TEABTest", "Error", e);
        }
    }


    /**
     * Works like TA_ReverseEnterGroup but keeps its own once-only flag, and it is skipped entirely
     * when the reverse treatment id is -1, so it fires only when a reverse treatment id is set.
     */
    public void TA_ExpTreatmentReverse(String templateId) {
        TEABtestConfig config = infoData.getABTestConfig(templateId);

        if (config == null || !infoData.isInABTest(templateId)) return;

        if (taData.getExpTreatmentReverse(config.getId())) {
            return; // 已经上报过
        }

        TEABtestGroup abGroup = config.getAbGroup();
        if (abGroup == null || abGroup.getIfReverse() == 0) return;
        if (abGroup.getReverseTreatmentId() == -1) return;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("experiment_id", config.getExpId());
            jsonObject.put("ab_treatment_id", abGroup.getConfigAbTreatmentId());

            jsonObject.put("reverse_treatment_id", abGroup.getReverseTreatmentId());
            jsonObject.put("ab_group_id", abGroup.getAbGroupId());

            TA.track("exp_treatment_reverse", jsonObject.toString());

            taData.setExpTreatmentReverse(config.getId(), true);
            debugLog("exp_treatment_reverse:"+jsonObject);
        } catch (Exception e) {
            Log.e("TEABTest", "Error", e);
        }

    }

    /**
     * Sets the Crashlytics user id and the "abuserid" and "abtest" custom keys. Unlike
     * TA_setConfigTAProperty, it includes every non-null config regardless of isInABTest and uses
     * the map key, not the expId, as "experimentid". It adds no placeholder, so having no configs
     * gives "[]".
     */
    public void putFirebase(){
        try {
            JSONArray abtestArray = new JSONArray();
            for (Map.Entry<String, TEABtestConfig> entry : infoData.getABTestConfig().entrySet()) {
                String id = entry.getKey();
                TEABtestConfig config = entry.getValue();

                JSONObject abtestObject = new JSONObject();

                if (config != null) {
                    abtestObject.put("experimentid", id);

                    // 添加对AbGroup的判空
                    if (config.getAbGroup() != null) {
                        abtestObject.put("treatmentid", config.getAbGroup().getAbTreatmentId());
                        abtestObject.put("abgroupid", config.getAbGroup().getAbGroupId());
                    }

                    abtestArray.put(abtestObject);
                }
            }
            FirebaseCrashlytics.getInstance().setUserId(infoData.getUserId());
            FirebaseCrashlytics.getInstance().setCustomKey("abuserid", infoData.getUserId());
            FirebaseCrashlytics.getInstance().setCustomKey("abtest", abtestArray.toString());

        } catch (Exception e) {
            Log.e("TEABTest", "Error", e);
        }
    }
}
