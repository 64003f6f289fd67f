/*
 * Holds per-template A/B test and campaign state in memory, keyed by template id, and mirrors most
 * of it into TeUserPrefs so it survives restarts. getInfoFromPrefs reloads the persisted maps and
 * the client activation data, so it should run before the getters are relied on. setABTestConfig
 * is the main entry point: it stores the config and derives the server activation conditions and
 * the duration in hours from it. isInABTest combines the config status, the hours elapsed since
 * entry and the over flag. getStrategyInfo uses that verdict to choose between the A/B strategy
 * JSON and the ordinary activity strategy JSON.
 */
package com.melteno.engage.te.domain;

import android.util.Log;

import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.model.TEStrategyInfo;
import com.melteno.engage.te.util.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TeInfoData {
    // AB实验配置数据
    private Map<String, TEABtestConfig> abTestConfig = new ConcurrentHashMap<>();
    // 保存活动下发策略
    private Map<String, String> activityStrategyInfo = new ConcurrentHashMap<>();
    // 保存AB实验下发活动策略
    private Map<String, String> abTestStrategyInfo = new ConcurrentHashMap<>();
    // Templates marked finished by setAbTestOver; values are only ever set to true here, and
    // cleanABTest does not remove them.
    private Map<String, Boolean> abTestOver = new ConcurrentHashMap<>();
    // Templates whose activation has finished; set and persisted by setActivateFinish.
    private Map<String, Boolean> abTestActivateState = new ConcurrentHashMap<>();
    // In-progress activation flags; unlike the other maps this one is never written to or read
    // from prefs, so it starts empty in each new instance.
    private Map<String, Boolean> abTestActivating = new ConcurrentHashMap<>();
    // 记录进入ab实验的时间
    private Map<String, Long> enterTimestamp = new ConcurrentHashMap<>();
    // 记录ab实验持续时间,小时单位
    private Map<String, Integer> timeDuration = new ConcurrentHashMap<>();
    // 配置接口返回的激活条件
    private Map<String, TeActivateData> serverActivateData = new ConcurrentHashMap<>();
    // 客户端上报的激活条件
    private TeActivateData clientActivateData;
    // 上报的UserId
    private String userId;

    // Backing store for every persisted map, supplied by the caller rather than looked up.
    private final TeUserPrefs userPrefs;
    // Shared Gson used to turn strategy and activation objects into JSON strings and back.
    private final Gson gson = new Gson();

    public TeInfoData(TeUserPrefs userPrefs) {
        this.userPrefs = userPrefs;
    }

    // Each map field is replaced by the map the prefs return for its key, discarding whatever was
    // held in memory.
    public void getInfoFromPrefs() {
        Type type = new TypeToken<Map<String, TEABtestConfig>>() {}.getType();
        abTestConfig = userPrefs.getMap("abTestConfig", type);

        type = new TypeToken<Map<String, String>>() {}.getType();
        activityStrategyInfo = userPrefs.getMap("activityStrategyInfo", type);

        type = new TypeToken<Map<String, String>>() {}.getType();
        abTestStrategyInfo = userPrefs.getMap("abTestStrategyInfo", type);

        type = new TypeToken<Map<String, Boolean>>() {}.getType();
        abTestOver = userPrefs.getMap("abTestOver", type);

        // Reuses the Map<String, Boolean> type from the previous step, since both flag maps share
        // it.
        abTestActivateState = userPrefs.getMap("abTestActivateState", type);

        type = new TypeToken<Map<String, Long>>() {}.getType();
        enterTimestamp = userPrefs.getMap("enterTimestamp", type);

        type = new TypeToken<Map<String, Integer>>() {}.getType();
        timeDuration = userPrefs.getMap("timeDuration", type);

        type = new TypeToken<Map<String, TeActivateData>>() {}.getType();
        serverActivateData = userPrefs.getMap("serverActivateData", type);

        // Client activation data is stored as a single JSON string rather than a map, so it is
        // restored separately.
        clientActivateDataGetPrefs();
    }

    public void setUserId(String userId) {
        this.userId = userId;
        CommonUtils.debugLog("客户端上报的UserId：" + this.userId);
    }

    public String getUserId() {
        return this.userId;
    }

    public void setABTestConfig(TEABtestConfig config) {
        if (config == null) {
            return;
        }

        // Configs are keyed by template id; a config without one is dropped silently.
        String tplId = config.getExperimentTplId();
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return;
        }

        abTestConfig.put(tplId, config);

        // The derived activation data and duration are each persisted inside their own setters
        // before the config map itself is saved.
        setServerActivateData(tplId, config);
        setTimeDuration(tplId, config.getTimeDuration());

        userPrefs.putMap("abTestConfig", abTestConfig);
    }

    public Map<String, TEABtestConfig> getABTestConfig() {
        return abTestConfig;
    }

    public TEABtestConfig getABTestConfig(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return null;
        }
        return abTestConfig.get(tplId);
    }

    public void setClientActivateData(TeActivateData data) {
        this.clientActivateData = data;

        clientActivateDataPutPrefs();
    }

    // Linear scan mapping an A/B test id back to its template id; it returns the first match in
    // the map's iteration order, or null when nothing matches or the id is empty.
    public String getTplId(String AbtestId) {
        if (CommonUtils.isNullOrEmpty(AbtestId)) {
            return null;
        }

        for (Map.Entry<String, TEABtestConfig> entry: abTestConfig.entrySet()) {
            String tplId = entry.getKey();
            TEABtestConfig config = entry.getValue();

            if (config == null) {
                continue;
            }

            String id = config.getId();
            if (AbtestId.equals(id)) {
                return tplId;
            }
        }

        return null;
    }

    // Creates an empty TeActivateData on first use so callers never get null; the new object is
    // not persisted until setClientActivateData is called.
    public TeActivateData getClientActivateData() {
        if (clientActivateData == null) {
            clientActivateData = new TeActivateData();
        }
        return clientActivateData;
    }

    public void setServerActivateData(String tplId, TEABtestConfig config) {
        if (config == null) {
            return;
        }

        if (CommonUtils.isNullOrEmpty(tplId)) {
            return;
        }

        if (config.getActivateConditions() == null) {
            return;
        }

        // Round-trips the activation conditions through JSON to copy them into a TeActivateData,
        // which is then stamped with the config's id.
        String data = gson.toJson(config.getActivateConditions());

        if (CommonUtils.isNullOrEmpty(data)) {
            return;
        }

        TeActivateData acData = gson.fromJson(data, TeActivateData.class);

        if (acData == null) {
            return;
        }

        acData.setId(config.getId());

        serverActivateData.put(tplId, acData);

        userPrefs.putMap("serverActivateData", serverActivateData);
        CommonUtils.debugLog("客户端激活条件：" + data);
    }

    public Map<String, TeActivateData> getServerActivateData() {
        return serverActivateData;
    }

    public TeActivateData getServerActivateData(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return null;
        }
        return serverActivateData.get(tplId);
    }

    /**
     * 保存活动下发策略
     *
     * @param data
     */
    public void setActivityStrategyInfo(TEStrategyInfo data) {
        // A null or id-less strategy is ignored, but the unchanged map is still written to prefs.
        if (data != null && !CommonUtils.isNullOrEmpty(data.getTplId())) {
            String info = gson.toJson(data);
            if (info != null) {
                activityStrategyInfo.put(data.getTplId(), info);
            }
        }

        userPrefs.putMap("activityStrategyInfo", activityStrategyInfo);
    }

    public String getActivityStrategyInfo(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return null;
        }
        return activityStrategyInfo.get(tplId);
    }

    /**
     * 保存AB实验下发策略
     *
     * @param data
     */
    public void setABTestStrategyInfo(TEStrategyInfo data) {
        if (data != null && !CommonUtils.isNullOrEmpty(data.getTplId())) {
            String tplId = data.getTplId();
            String info = gson.toJson(data);
            if (info != null) {
                abTestStrategyInfo.put(tplId, info);
            }
        }

        userPrefs.putMap("abTestStrategyInfo", abTestStrategyInfo);
    }

    public String getABTestStrategyInfo(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return null;
        }
        return abTestStrategyInfo.get(tplId);
    }

    public void setAbTestOver(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return;
        }

        abTestOver.put(tplId, true);
        userPrefs.putMap("abTestOver", abTestOver);
    }

    // An empty template id counts as over, so callers treat it as a finished test.
    public boolean getAbTestOver(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return true;
        }

        if (Boolean.TRUE.equals(abTestOver.get(tplId))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 记录AB实验开始时间
     *
     * @param tplId
     */
    public void setCurrTimestamp(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return;
        }

        // Only the first entry is recorded, in seconds since the epoch; later calls keep the
        // original time, so the duration is measured from first entry.
        Long timestamp = enterTimestamp.get(tplId);
        if (timestamp == null) {
            long currTime = System.currentTimeMillis() / 1000;
            enterTimestamp.put(tplId, currTime);

            userPrefs.putMap("enterTimestamp", enterTimestamp);
        }
    }

    // Returns 0 when no entry time is stored, which makes the elapsed time computed in isOutOfTime
    // very large.
    public long getEnterTimestamp(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return 0;
        }
        Long timestamp = enterTimestamp.get(tplId);
        if (timestamp != null) {
            return timestamp;
        } else {
            return 0;
        }
    }

    /**
     * 保存ab实验持续时间,小时单位
     *
     * @param tplId
     * @param time
     */
    public void setTimeDuration(String tplId, int time) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return;
        }
        timeDuration.put(tplId, time);

        userPrefs.putMap("timeDuration", timeDuration);

        CommonUtils.debugLog("模板ID为 " + tplId + " 的AB实验持续时间（小时）：" + time);
    }

    // Widens the stored hour count to long; returns 0 when none is stored.
    public long getTimeDuration(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return 0;
        }

        Integer time = timeDuration.get(tplId);
        if (time != null) {
            return time;
        }

        return 0;
    }

    /**
     * ab实验是否过期
     *
     * @param tplId
     */
    public boolean isOutOfTime(String tplId) {
        // A missing config counts as expired.
        TEABtestConfig config = getABTestConfig(tplId);
        if (config == null) {
            return true;
        }

        long currTime = System.currentTimeMillis() / 1000;
        long enterTime = getEnterTimestamp(config.getId());
        long keepTime = getTimeDuration(tplId);

        // 计算实验时间过了几小时
        int duration = (int) ((currTime - enterTime) / 3600);
        // Elapsed time is in whole hours, rounded down. Example: entered at 1000 s and now 11800 s
        // gives 10800 / 3600 = 3; with keepTime 3, 3 < 3 is false, so the test is expired, while
        // with keepTime 4 it is still running.
        if (duration < keepTime) {
            return false;
        }

        return true;
    }

    /**
     * 是AB实验的用户
     *
     * @param tplId
     */
    public boolean isInABTest(String tplId) {
        // The user is in the test only when a config exists, its experiment status is 0, it has
        // not run past its duration and it has not been marked over.
        TEABtestConfig config = getABTestConfig(tplId);
        if (config == null) {
            return false;
        }

        int experStatus = config.getExperimentStatus();
        boolean isOutOfTime = isOutOfTime(tplId);
        boolean isABTestOver = getAbTestOver(tplId);

        boolean isABTest = true;
        if (isOutOfTime || (experStatus != 0) || isABTestOver) {
            isABTest = false;
        }

        CommonUtils.debugLog("模板ID为 " + tplId + " 的AB实验状态为：" + isABTest);

        return isABTest;
    }

    public String getStrategyInfo(String tplId) {
        String abStrategy = getABTestStrategyInfo(tplId);
        // The A/B strategy wins only when the user is still in the test and a non-empty A/B
        // strategy is stored; otherwise the ordinary activity strategy is returned, which may be
        // null.
        if (isInABTest(tplId) && abStrategy != null && !abStrategy.isEmpty()) {
            // ab实验中
            return abStrategy;
        } else {
            // 普通活动
            return getActivityStrategyInfo(tplId);
        }
    }

    // Parses the chosen strategy JSON and returns its strategy id; the result is an empty string
    // when no strategy is stored, the id is null or parsing fails.
    public String getStrategyId(String tplId) {
        String info = getStrategyInfo(tplId);

        String strategyId = "";
        if (!CommonUtils.isNullOrEmpty(info)) {
            try {
                TEStrategyInfo data = new Gson().fromJson(info, TEStrategyInfo.class);
                if (data != null) {
                    if (data.getStrategyId() != null) {
                        strategyId = data.getStrategyId();

                    }
                }
            } catch (Exception e) {
                Log.e("TEABTest", "Error", e);
            }
        }

        return strategyId;
    }

    /**
     * 实验相关信息
     * @param tplId
     *
     */
    public String getExpInfo(String tplId) {
        try {
            JSONObject resultJson = new JSONObject();

            TEABtestConfig config = getABTestConfig(tplId);

            // With no config the result is an empty JSON object "{}"; the empty string is returned
            // only when building the JSON throws.
            if (config != null) {
                resultJson.put("expId", config.getExpId());
                resultJson.put("treatmentId", getStrategyId(tplId));
                resultJson.put("isInABTest", isInABTest(tplId));

                if (config.getAbGroup() != null) {
                    resultJson.put("abGroupId", config.getAbGroup().getAbGroupId());
                }
            }

            return resultJson.toString();
        } catch (Exception e) {
            Log.e("TEABTest", "Error", e);
        }

        return "";
    }

    // Removes activity strategies for the given templates and saves the map once after the loop;
    // null or empty ids are skipped.
    public void cleanActivity(String[] tplIdArray) {
        if (tplIdArray == null) {
            return;
        }

        for (String tplId : tplIdArray) {
            if (CommonUtils.isNullOrEmpty(tplId)) {
                continue;
            }
            activityStrategyInfo.remove(tplId);
        }
        userPrefs.putMap("activityStrategyInfo", activityStrategyInfo);
    }

    /**
     * 清除一批AB实验模板
     *
     * @param tplIdArray
     */
    public void cleanABTest(String[] tplIdArray) {
        // Clears each template in memory, then persists the four affected maps once rather than
        // once per template.
        if (tplIdArray == null) {
            return;
        }

        for (String tplId : tplIdArray) {
            cleanABTest(tplId);
        }
        setCleanABTest2Prefs();
    }

    /**
     * 清除AB实验模板
     *
     * @param tplId
     */
    public void cleanABTest(String tplId) {
        // Only clears in-memory entries, so the caller must call setCleanABTest2Prefs to persist
        // the change. Over flags, entry timestamps and activation state are left in place.
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return;
        }

        abTestConfig.remove(tplId);
        abTestStrategyInfo.remove(tplId);
        timeDuration.remove(tplId);
        serverActivateData.remove(tplId);
    }

    // Writes exactly the four maps that cleanABTest(String) changes.
    public void setCleanABTest2Prefs() {
        userPrefs.putMap("abTestConfig", abTestConfig);
        userPrefs.putMap("abTestStrategyInfo", abTestStrategyInfo);
        userPrefs.putMap("timeDuration", timeDuration);
        userPrefs.putMap("serverActivateData", serverActivateData);
    }

    public void setActivateFinish(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return;
        }

        abTestActivateState.put(tplId, true);

        userPrefs.putMap("abTestActivateState", abTestActivateState);
    }

    public boolean getAbTestActivateState(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return false;
        }

        return Boolean.TRUE.equals(abTestActivateState.get(tplId));
    }

    public void setActivating(String tplId, boolean isActivating) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return;
        }

        abTestActivating.put(tplId, isActivating);
    }

    public boolean getActivating(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return false;
        }

        return Boolean.TRUE.equals(abTestActivating.get(tplId));
    }

    // Nothing is written when the data is null, so any stored value is kept.
    private void clientActivateDataPutPrefs() {
        if (clientActivateData != null) {
            String info = gson.toJson(clientActivateData);
            userPrefs.putString("clientActivateData", info);
        }
    }

    // A missing or empty stored string leaves the current field untouched. Unreadable JSON resets
    // it to null, and getClientActivateData later replaces that null with an empty object.
    private void clientActivateDataGetPrefs() {
        String info = userPrefs.getString("clientActivateData", null);
        if (info != null && !info.isEmpty()) {
            try {
                clientActivateData = gson.fromJson(info, TeActivateData.class);
            } catch (Exception e) {
                Log.e("TEABTest", "Error", e);
                clientActivateData = null;
            }
        }
    }
}
