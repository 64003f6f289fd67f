/*
 * Decides, for each server-supplied activation entry, whether the client now meets every targeting
 * condition of its A/B test, and if so marks it activating, records an enter-group event and asks
 * the network manager to activate the group. checkActivateData drives a chain of per-key checks;
 * each one reads the server entry for the key from TeInfoData and compares it with client data
 * from TeInfoData or with counters from ClientDataAnalytics. Several range checks also send a
 * one-time "out" event through TeTATracker, remembered per activate id in TeTAData, when the
 * client is above the upper bound, even though activation then fails. An absent or empty server
 * criterion passes its check, while missing client data fails the checks that read it.
 */
package com.melteno.engage.te.domain;

import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.util.CommonUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 信息验证（实验激活分组条件检查）
 */
public class TeInfoCheck {
    /**
     * Supplies the server activation map, A/B configs, client profile data and the per-activate-id
     * activating and finished flags that every check reads.
     */
    private final TeInfoData infoData;
    /**
     * Receives the enter-group events: the successful activation in checkActivateData and the
     * one-time "out" events from the range checks.
     */
    private final TeTATracker taTracker;
    /**
     * Holds a per-activate-id flag recording that an "out" event was already sent, so each id
     * reports at most one such event.
     */
    private final TeTAData taData;
    /**
     * Used only after every check has passed, to activate the A/B test group by activate id.
     */
    private final TeNetworkManager networkManager;
    /**
     * Source of the ad-view totals and recent 7-day pay and view counts; unlike the profile
     * checks, the checks reading it do not require client activate data.
     */
    private final ClientDataAnalytics clientDataAnalytics;

    /**
     * Stores the collaborators as given; no null checks, so a null here only fails later when a
     * check first uses it.
     */
    public TeInfoCheck(TeInfoData infoData, TeTATracker taTracker,TeTAData taData,TeNetworkManager networkManager, ClientDataAnalytics clientDataAnalytics) {
        this.infoData = infoData;
        this.taTracker = taTracker;
        this.taData = taData;
        this.networkManager = networkManager;
        this.clientDataAnalytics = clientDataAnalytics;
    }

    /**
     * 检查激活数据并处理符合条件的活动。
     *
     */
    public void checkActivateData() {
        // 遍历当前激活数据映射中的每一项
        for (Map.Entry<String, TeActivateData> entry : infoData.getServerActivateData().entrySet()) {
            // The map key is the experiment key used for config and per-check lookups, while
            // value.getId() is the activate id used for state flags and the network call.
            String key = entry.getKey(); // 获取键
            // The conditions below run left to right and stop at the first false, so the "out"
            // tracking inside later checks (level, range, cohort, active days, pay amount, counts)
            // only happens when every earlier check passed; an ended test or a non-zero status
            // never logs.
            TeActivateData value = entry.getValue(); // 获取对应的激活数据

            // 条件：A/B 测试未结束并且实验状态有效，且满足其他条件
            if (!checkABTestOver(key) && checkEXPStatus(key)&& !checkActivating(value.getId()) && !checkIsFinish(value.getId()) &&
                    checkActivateMod(key) &&  checkLevel(key) && checkLevel_gte(key) &&
                    checkLevel_gt(key) && checkBundleId(key) && checkCountrycode(key) &&
                    checkAdNetwork(key) && checkMedia_source(key) && checkCampaign(key) &&
                    checkAppVersion(key) && checkLevel_range(key) && checkCohortDays(key) &&
                    checkActiveDays(key) && checkPayAmount(key) && checkPayAmount_7Days(key) &&
                    checkVideoCount(key) && checkVideoCount_7Days(key) && checkInterCount(key) &&
                    checkInterCount_7Days(key) && checkSystemActivate(key)) {

                // Setting the flag first makes checkActivating true on the next pass, so the same
                // activate id is not tracked or activated a second time.
                infoData.setActivating(value.getId(),true);
                taTracker.TA_enterGroupActivate(key); // 进入分组
                networkManager.activateAbtestGroup(value.getId()); // 激活 A/B 测试分组
            }
        }
    }

    /**
     * 检查是否结束
     * @param key key
     * @return boolean
     */
    private boolean checkABTestOver(String key) {
        // True means the test is over; the caller negates it so only running tests continue.
        return infoData.getAbTestOver(key);
    }

    /**
     * 检查激活模式
     * @param key key
     * @return boolean
     */
    private boolean checkActivateMod(String key){
        TEABtestConfig config = infoData.getABTestConfig(key);
        if(config==null){
            return false;
        }
        // Missing config fails the check; only activate mode 1 qualifies, any other value blocks
        // activation.
        return config.getActivateMod() == 1;
    }

    /**
     * 检查实验状态
     * @param key key
     * @return boolean
     */
    private boolean checkEXPStatus(String key){
        TEABtestConfig config = infoData.getABTestConfig(key);
        if(config==null){
            return false;
        }
        // Only experiment status 0 passes; a missing config fails, so an entry without config
        // never activates.
        return config.getExperimentStatus() == 0;
    }

    private boolean checkActivating(String activateId){
        // True once checkActivateData has marked this id; the caller negates it to skip ids
        // already being activated.
        return infoData.getActivating(activateId);
    }


    /**
     * 检查是否完成
     * @param activateId activateId
     * @return boolean
     */
    private boolean checkIsFinish(String activateId){
        // A null activate id counts as finished, so the caller's negation blocks that entry.
        if(activateId == null){
            return true;
        }
        // The stored state is true for finished ids, which the caller negates to exclude them.
        return infoData.getAbTestActivateState(activateId);
    }


    /**
     * 检查等级
     * @param key key
     * @return boolean
     */
    private boolean checkLevel(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }

        // 检查等级是否为 0
        if (activateData.getCheckLevel() == 0) {
            // A required level of 0 means no exact-level condition is set, so every client passes.
            return true;
        }

        int clientLevel = infoData.getClientActivateData().getCurrLevel();
        // A client already above the exact required level gets a single "Client Level Out" event;
        // the taData flag set right after keeps later passes from repeating it.
        if(clientLevel>activateData.getCheckLevel()){

            String activateId = activateData.getId();
            if(activateId != null && !activateId.isEmpty() && !taData.getEnterGroupData(activateId)){

                taTracker.TA_enterGroup(key, false,"Client Level Out");
                taData.setEnterGroup(activateId, true);
            }
        }

        // Exact match only: with a required level of 5, level 5 passes, 6 fails and logs the out
        // event, 4 fails without logging.
        return clientLevel == activateData.getCheckLevel();
    }

    /**
     * 检查等级 >=
     * @param key key
     * @return boolean
     */
    private boolean checkLevel_gte(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }

        if (activateData.getCheckLevel_gte() == 0) {
            // A threshold of 0 disables the check, so a real condition of "level >= 0" cannot be
            // expressed and simply passes.
            return true;
        }
        // With a threshold of 3, level 3 passes and level 2 fails.
        return infoData.getClientActivateData().getCurrLevel() >= activateData.getCheckLevel_gte();
    }

    /**
     * 检查等级 >
     * @param key key
     * @return boolean
     */
    private boolean checkLevel_gt(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }

        if (activateData.getCheckLevel_gt() == 0) {
            return true;
        }
        // Strict comparison: with a threshold of 3, level 3 fails and level 4 passes; 0 disables
        // the check above.
        return infoData.getClientActivateData().getCurrLevel() > activateData.getCheckLevel_gt();
    }

    /**
     * 检查等级范围
     *
     * @param key key
     * @return boolean
     */
    private boolean checkLevel_range(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }

        int[] levelRange = activateData.getLevelRange();
        // 如果 levelRange 为 null 或数组长度为 0，直接返回 true
        if (levelRange == null || levelRange.length == 0) {
            // No range configured means no level condition.
            return true;
        }

        // 只有当 levelRange 长度为 2 时才进行检查
        if (levelRange.length == 2) {
            // Only a two-element [lower, upper] range is evaluated, both ends inclusive; any other
            // length fails. An upper bound of -1 means no upper limit, e.g. [2, -1] passes level
            // 100 without any out event.
            int lowerBound = levelRange[0];
            int upperBound = levelRange[1];
            int currentLevel = infoData.getClientActivateData().getCurrLevel();

            if (upperBound == -1) {
                return currentLevel >= lowerBound;
            }
            // Above the upper bound, e.g. level 6 for [2, 5], a single "Client Level Out" event is
            // sent per activate id before the check fails.
            if(currentLevel>upperBound){

                String activateId = activateData.getId();
                if(activateId != null && !activateId.isEmpty() && !taData.getEnterGroupData(activateId)){

                taTracker.TA_enterGroup(key, false,"Client Level Out");
                taData.setEnterGroup(activateId, true);
                }
            }

            // With [2, 5], levels 2 through 5 pass, 1 fails silently.
            return currentLevel >= lowerBound && currentLevel <= upperBound;
        }

        // 如果 levelRange 的长度不为 0 或 2，则返回 false
        return false;
    }

    /**
     * 检查包名
     *
     * @param key key
     * @return boolean
     */
    private boolean checkBundleId(String key){
        TeActivateData serverData = infoData.getServerActivateData(key);
        if(serverData == null || infoData.getClientActivateData() == null){
            return false;
        }
        String clientBundleId = infoData.getClientActivateData().getBundleId();
        // Exact, case-sensitive comparison; because an empty server value already returned true, a
        // null client bundle id always fails here.
        String serverBundleId = serverData.getBundleId();

        // 如果 serverBundleId 是 null 或空字符串，直接返回 true
        if (CommonUtils.isNullOrEmpty(serverBundleId)) {
            // No bundle id configured on the server means any client qualifies.
            return true;
        }

        // 使用 equals 方法进行精确匹配
        return clientBundleId == null ? "".equals(serverBundleId) : clientBundleId.equals(serverBundleId);
    }

    /**
     * 检查国家代码
     *
     * @param key key
     * @return boolean
     */
    private boolean checkCountrycode(String key){
        TeActivateData serverData = infoData.getServerActivateData(key);
        if(serverData == null || infoData.getClientActivateData() == null){
            return false;
        }

        // 获取客户端和服务器的国家代码
        String clientCountryCode = infoData.getClientActivateData().getCountrycode();
        // Server value may hold several codes in one string, matched below by substring.
        String serverCountryCode = serverData.getCountrycode();

        // 如果服务器端的 countryCode 为 null 或空字符串，直接返回 true
        if (CommonUtils.isNullOrEmpty(serverCountryCode)) {
            // No country restriction configured, so any client qualifies.
            return true;
        }

        // 如果客户端国家代码为 null 或空，返回 false
        if (CommonUtils.isNullOrEmpty(clientCountryCode)) {
            // A missing client code fails; otherwise the match is a case-insensitive substring of
            // the server value, e.g. server "US,CA" with client "ca" passes.
            return false;
        }

        // 将客户端国家代码和服务器端国家代码转换为小写，进行部分匹配
        return serverCountryCode.toLowerCase().contains(clientCountryCode.toLowerCase());
    }

    /**
     * 检查广告网络
     *
     * @param key key
     * @return boolean
     */
    private boolean checkAdNetwork(String key) {
        TeActivateData serverData = infoData.getServerActivateData(key);
        if (serverData == null || infoData.getClientActivateData() == null) {
            return false;
        }

        // 获取客户端和服务器的广告网络
        String clientAdNetwork = infoData.getClientActivateData().getAdNetwork();
        // Same substring rule as the country check: server value is searched for the client value,
        // ignoring case.
        String serverAdNetwork = serverData.getAdNetwork();

        // 如果服务器端的 adNetwork 为 null 或空字符串，直接返回 true
        if (CommonUtils.isNullOrEmpty(serverAdNetwork)) {
            // No ad network restriction configured, so any client qualifies.
            return true;
        }

        // 如果客户端广告网络为 null 或空，返回 false
        if (CommonUtils.isNullOrEmpty(clientAdNetwork)) {
            // With a restriction set, a client without an ad network cannot match.
            return false;
        }

        // 将客户端广告网络和服务器端广告网络转换为小写，进行部分匹配
        return serverAdNetwork.toLowerCase().contains(clientAdNetwork.toLowerCase());
    }

    /**
     * 检查媒体源
     *
     * @param key key
     * @return boolean
     */
    private boolean checkMedia_source(String key) {
        TeActivateData serverData = infoData.getServerActivateData(key);
        if (serverData == null || infoData.getClientActivateData() == null) {
            return false;
        }

        // 获取客户端和服务器的媒体源
        String clientMediaSource = infoData.getClientActivateData().getMedia_source();
        // Compared by case-insensitive substring of the server value, e.g. server "organic,ads"
        // with client "Ads" passes.
        String serverMediaSource = serverData.getMedia_source();

        // 如果服务器端的 mediaSource 为 null 或空字符串，直接返回 true
        if (CommonUtils.isNullOrEmpty(serverMediaSource)) {
            // No media source restriction configured, so any client qualifies.
            return true;
        }

        // 如果客户端媒体源为 null 或空，返回 false
        if (CommonUtils.isNullOrEmpty(clientMediaSource)) {
            // With a restriction set, a client without a media source cannot match.
            return false;
        }

        // 将客户端媒体源和服务器端媒体源转换为小写，进行部分匹配
        return serverMediaSource.toLowerCase().contains(clientMediaSource.toLowerCase());
    }

    /**
     * 检查活动
     *
     * @param key key
     * @return boolean
     */
    private boolean checkCampaign(String key) {
        TeActivateData serverData = infoData.getServerActivateData(key);
        if (serverData == null || infoData.getClientActivateData() == null) {
            return false;
        }

        // 获取客户端和服务器的活动信息
        String clientCampaign = infoData.getClientActivateData().getCampaign();
        // Same substring rule: the server campaign string must contain the client campaign,
        // ignoring case.
        String serverCampaign = serverData.getCampaign();

        // 如果服务器端的 campaign 为 null 或空字符串，直接返回 true
        if (CommonUtils.isNullOrEmpty(serverCampaign)) {
            // No campaign restriction configured, so any client qualifies.
            return true;
        }

        // 如果客户端活动信息为 null 或空，返回 false
        if (CommonUtils.isNullOrEmpty(clientCampaign)) {
            // With a restriction set, a client without a campaign cannot match.
            return false;
        }

        // 将客户端活动信息和服务器端活动信息转换为小写，进行部分匹配
        return serverCampaign.toLowerCase().contains(clientCampaign.toLowerCase());
    }

    /**
     * 检查应用版本
     *
     * @param key key
     * @return boolean
     */
    private boolean checkAppVersion(String key) {
        TeActivateData serverData = infoData.getServerActivateData(key);
        if (serverData == null || infoData.getClientActivateData() == null) {
            return false;
        }

        // 获取客户端和服务器的应用版本
        String clientAppVersion = infoData.getClientActivateData().getAppVersion();
        // The server value is a regular expression that the whole client version must match.
        String serverAppVersion = serverData.getAppVersion();

        // 如果服务器端的 appVersion 为 null 或空字符串，直接返回 true
        if (CommonUtils.isNullOrEmpty(serverAppVersion)) {
            // No version pattern configured, so any client qualifies.
            return true;
        }

        // The pattern is compiled on every call; an invalid pattern is caught below and fails the
        // check instead of throwing out of checkActivateData.
        try {
            // 判断客户端应用版本是否符合服务器端的正则表达式要求
            if (clientAppVersion == null) {
                // A null version becomes "", so only patterns that match the empty string can
                // pass.
                clientAppVersion = "";
            }
            // matches() needs the full string to match: "1\\.2\\..*" accepts "1.2.7" but not
            // "11.2.7" or "1.3.0".
            return Pattern.compile(serverAppVersion).matcher(clientAppVersion).matches();
        } catch (PatternSyntaxException e) {
            // 如果正则表达式非法，打印日志并返回 false
            CommonUtils.debugLog("客户端激活版本正则非法：" + serverAppVersion);
            // An invalid pattern logs its text and blocks activation for this key on every pass.
            return false;
        }
    }

    /**
     * 检查cohort天数
     * @param key key
     * @return boolean
     */
    public boolean checkCohortDays(String key) {
        // 获取对应的内容信息
        TeActivateData activateData = infoData.getServerActivateData(key);

        // 如果内容信息或客户端数据为空，则返回 false
        if (activateData == null || infoData.getClientActivateData() == null) {
            // Missing server entry or client data fails, so the entry cannot activate.
            return false;
        }

        // 获取 cohortDay 范围数组
        int[] cohortDays = activateData.getCohortDay();
        // 如果 cohortDays 数组为空，则返回 true
        if (cohortDays == null || cohortDays.length == 0) {
            // No cohort range configured means no cohort condition.
            return true;
        }

        // 确保数组长度为 2
        if (cohortDays.length == 2) {
            // Two-element inclusive [start, end] range of cohort days; other lengths fail.
            int start = cohortDays[0];
            int end = cohortDays[1];

            // 获取当前 cohort 天数
            int clientCohortDays = infoData.getClientActivateData().getCurrCohortDays();

            // End -1 means open-ended: [3, -1] passes any client with 3 or more cohort days and
            // never sends an out event.
            if(end == -1){
                return  clientCohortDays >= start;
            }

            // 检查当前 cohort 天数是否在范围内
            if(clientCohortDays>end){ // 是否超出
                // Past the end, e.g. day 8 for [0, 7], one "Client CohortDay Out" event is sent
                // per activate id, guarded by the taData flag.
                String activateId = activateData.getId();
                if(activateId != null && !activateId.isEmpty() && !taData.getEnterGroupData(activateId)){
                    taTracker.TA_enterGroup(key, false,"Client CohortDay Out");
                    taData.setEnterGroup(activateId, true);
                }
            }
            // With [0, 7], days 0 through 7 pass.
            return clientCohortDays >= start && clientCohortDays <= end;
        }

        // 如果数组长度不为 2，则返回 false
        return false;
    }
    /**
     * activeDay 检查
     * @param key key
     * @return boolean
     */
    public boolean checkActiveDays(String key) {
        // 获取对应的内容信息
        TeActivateData activateData = infoData.getServerActivateData(key);

        // 如果内容信息或客户端数据为空，则返回 false
        if (activateData == null || infoData.getClientActivateData() == null) {
            // Missing server entry or client data fails.
            return false;
        }

        // 获取 activeDay 范围数组
        int[] activeDays = activateData.getActiveDay();
        // 如果 activeDays 数组为空，则返回 true
        if (activeDays == null || activeDays.length == 0) {
            // No active-day range configured means no active-day condition.
            return true;
        }

        // 确保数组长度为 2
        if (activeDays.length == 2) {
            // Same [start, end] rules as cohort days: inclusive bounds, end -1 for no upper limit,
            // other lengths fail.
            int start = activeDays[0];
            int end = activeDays[1];

            // 获取当前 activeDays 天数
            int clientActiveDays = infoData.getClientActivateData().getCurrActiveDays();
            if(end == -1){
                return  clientActiveDays >= start;
            }

            // 检查当前 activeDays 天数是否在范围内
            if(clientActiveDays>end){ // 是否超出
                // Above the end, a single "Client ActiveDay Out" event is sent per activate id.
                String activateId = activateData.getId();
                if(activateId != null && !activateId.isEmpty() && !taData.getEnterGroupData(activateId)){
                taTracker.TA_enterGroup(key, false,"Client ActiveDay Out");
                taData.setEnterGroup(activateId, true);
                }
            }
            // With [1, 10], active days 1 through 10 pass.
            return clientActiveDays >= start && clientActiveDays <= end;
        }

        // 如果数组长度不为 2，则返回 false
        return false;
    }

    /**
     * 检查付费总金额
     * @param key key
     * @return boolean
     */
    public boolean checkPayAmount(String key) {
        // 获取对应的内容信息
        TeActivateData activateData = infoData.getServerActivateData(key);

        // 如果内容信息或客户端数据为空，则返回 false
        if (activateData == null || infoData.getClientActivateData() == null) {
            // Missing server entry or client data fails.
            return false;
        }

        // 获取 Total_paid_amount 范围数组
        float[] payAmountDays = activateData.getTotal_paid_amount();
        // 如果 payAmountDays 数组为空，则返回 true
        if (payAmountDays == null || payAmountDays.length == 0) {
            // No paid-amount range configured means no spending condition.
            return true;
        }

        // 确保数组长度为 2
        if (payAmountDays.length == 2) {
            // Float bounds compared with Float.compare; end must equal -1.0 exactly to mean no
            // upper limit.
            float start = payAmountDays[0];
            float end = payAmountDays[1];

            // 获取当前付费总金额
            float clientPaidAmount = infoData.getClientActivateData().getTotalPaidAmount();
            // 在调试环境下输出日志
            CommonUtils.debugLog("clientPaidAmount:" + clientPaidAmount + ";lower:" + start + ";upper:" + end);
            // Open-ended: [10.0, -1.0] passes any total of 10.0 or more and never sends an out
            // event.
            if(Float.compare(end, -1.0F) == 0){
                return  Float.compare(clientPaidAmount, start) >= 0;
            }

            // 检查当前付费总金额是否在范围内
            if(Float.compare(clientPaidAmount, end) > 0){ // 是否超出
                // Above the end, e.g. 60.5 for [10.0, 50.0], one "Client TotalPaidAmount Out"
                // event is sent per activate id before the check fails.
                String activateId = activateData.getId();
                if(activateId != null && !activateId.isEmpty() && !taData.getEnterGroupData(activateId)){
                taTracker.TA_enterGroup(key, false,"Client TotalPaidAmount Out");
                taData.setEnterGroup(activateId, true);
                }
            }
            // With [10.0, 50.0], totals 10.0 through 50.0 inclusive pass.
            return Float.compare(clientPaidAmount, start) >= 0 && Float.compare(clientPaidAmount, end) <= 0;
        }

        // 如果数组长度不为 2，则返回 false
        return false;
    }

    /**
     * 检查7日支付金额
     * @param key key
     * @return boolean
     */
    public boolean checkPayAmount_7Days(String key) {
        // 获取对应的内容信息
        TeActivateData activateData = infoData.getServerActivateData(key);

        // 如果内容信息为空，则返回 false
        if (activateData == null) {
            // Only the server entry is required; the amount comes from clientDataAnalytics, not
            // client activate data.
            return false;
        }

        // 获取 lastweek_paid_amount 范围数组
        float[] payAmountDays = activateData.getLastweek_paid_amount();
        // 如果 payAmountDays 数组为空，则返回 true
        if (payAmountDays == null || payAmountDays.length == 0) {
            // No 7-day amount range configured means no condition.
            return true;
        }

        // 确保数组长度为 2
        if (payAmountDays.length == 2) {
            // Same inclusive float range and -1.0 open end as the total amount check.
            float start = payAmountDays[0];
            float end = payAmountDays[1];

            // 获取最近 7 日付费金额
            float clientPaidAmount = clientDataAnalytics.getRecent7DaysPayAmount();
            // 在调试环境下输出日志
            CommonUtils.debugLog("clientWeekAmount:" + clientPaidAmount + ";lower:" + start + ";upper:" + end);
            // Open-ended: [5.0, -1.0] passes any recent 7-day amount of 5.0 or more.
            if(Float.compare(end, -1.0F) == 0){
                return  Float.compare(clientPaidAmount, start) >= 0;
            }

            // No out event is sent here, since a 7-day amount can drop back into range.
            return Float.compare(clientPaidAmount, start) >= 0 && Float.compare(clientPaidAmount, end) <= 0;
        }

        // 如果数组长度不为 2，则返回 false
        return false;
    }

    /**
     * 检查看广告总次数
     * @param key key
     * @return boolean
     */
    public boolean checkVideoCount(String key) {
        // 获取对应的内容信息
        TeActivateData activateData = infoData.getServerActivateData(key);

        // 如果内容信息为空，则返回 false
        if (activateData == null) {
            // Only the server entry is required; the count comes from clientDataAnalytics.
            return false;
        }

        // 获取 total_rv_watch_num 范围数组
        int[] payAmountDays = activateData.getTotal_rv_watch_num();
        // 如果 payAmountDays 数组为空，则返回 true
        if (payAmountDays == null || payAmountDays.length == 0) {
            // No rewarded-video range configured means no condition.
            return true;
        }

        // 确保数组长度为 2
        if (payAmountDays.length == 2) {
            // Inclusive [start, end] on the total rewarded-video count; end -1 means no upper
            // limit.
            int start = payAmountDays[0];
            int end = payAmountDays[1];

            // 获取当前看广告总次数
            int clientPaidAmount = clientDataAnalytics.getTotalRVCount();
            // 在调试环境下输出日志
            CommonUtils.debugLog("clientVideoCount:" + clientPaidAmount + ";lower:" + start + ";upper:" + end);
            // Open-ended: [20, -1] passes 20 or more views without an out event.
            if(end == -1){
                return  clientPaidAmount >= start;
            }

            // 检查当前看广告总次数是否在范围内
            if(clientPaidAmount>end){ // 是否超出
                // Above the end, a single "Client TotalVideoCount Out" event is sent per activate
                // id.
                String activateId = activateData.getId();
                if(activateId != null && !activateId.isEmpty() && !taData.getEnterGroupData(activateId)){
                taTracker.TA_enterGroup(key, false,"Client TotalVideoCount Out");
                taData.setEnterGroup(activateId, true);
                }
            }

            // With [5, 20], totals 5 through 20 pass.
            return clientPaidAmount >= start && clientPaidAmount <= end;
        }

        // 如果数组长度不为 2，则返回 false
        return false;
    }
    /**
     * 检查7日看广告次数
     * @param key key
     * @return boolean
     */
    public boolean checkVideoCount_7Days(String key) {
        // 获取对应的内容信息
        TeActivateData activateData = infoData.getServerActivateData(key);

        // 如果内容信息为空，则返回 false
        if (activateData == null) {
            // Only the server entry is required; the count comes from clientDataAnalytics.
            return false;
        }

        // 获取 lastweek_rv_watch_num 范围数组
        int[] payAmountDays = activateData.getLastweek_rv_watch_num();
        // 如果 payAmountDays 数组为空，则返回 true
        if (payAmountDays == null || payAmountDays.length == 0) {
            // No 7-day video range configured means no condition.
            return true;
        }

        // 确保数组长度为 2
        if (payAmountDays.length == 2) {
            // Inclusive [start, end] on the recent 7-day rewarded-video count; end -1 means no
            // upper limit.
            int start = payAmountDays[0];
            int end = payAmountDays[1];

            // 获取最近 7 日看广告次数
            int clientPaidAmount = clientDataAnalytics.getRecent7DaysRVNum();
            // 在调试环境下输出日志
            CommonUtils.debugLog("clientWeekVideoCount:" + clientPaidAmount + ";lower:" + start + ";upper:" + end);
            // Open-ended: [3, -1] passes 3 or more recent views.
            if(end == -1){
                return  clientPaidAmount >= start;
            }

            // No out event here, unlike the total count check, since a 7-day count can fall back
            // into range.
            return clientPaidAmount >= start && clientPaidAmount <= end;
        }

        // 如果数组长度不为 2，则返回 false
        return false;
    }
    /**
     * 检查看插屏总次数
     * @param key key
     * @return boolean
     */
    public boolean checkInterCount(String key) {
        // 获取对应的内容信息
        TeActivateData activateData = infoData.getServerActivateData(key);

        // 如果内容信息为空，则返回 false
        if (activateData == null) {
            // Only the server entry is required; the count comes from clientDataAnalytics.
            return false;
        }


        // 获取 total_fs_watch_num 范围数组
        int[] payAmountDays = activateData.getTotal_fs_watch_num();
        // 如果 payAmountDays 数组为空，则返回 true
        if (payAmountDays == null || payAmountDays.length == 0) {
            // No interstitial range configured means no condition.
            return true;
        }

        // 确保数组长度为 2
        if (payAmountDays.length == 2) {
            // Inclusive [start, end] on the total interstitial count; end -1 means no upper limit.
            int start = payAmountDays[0];
            int end = payAmountDays[1];

            // 获取当前看插屏总次数
            int clientPaidAmount = clientDataAnalytics.getTotalFSCount();
            // 在调试环境下输出日志
            CommonUtils.debugLog("clientInterCount:" + clientPaidAmount + ";lower:" + start + ";upper:" + end);
            // Open-ended: [10, -1] passes 10 or more views without an out event.
            if(end == -1){
                return  clientPaidAmount >= start;
            }

            // 检查当前看插屏总次数是否在范围内
            if(clientPaidAmount>end){ // 是否超出
                // Above the end, a single "Client TotalInterCount Out" event is sent per activate
                // id.
                String activateId = activateData.getId();
                if(activateId != null && !activateId.isEmpty() && !taData.getEnterGroupData(activateId)){
                taTracker.TA_enterGroup(key, false,"Client TotalInterCount Out");
                taData.setEnterGroup(activateId, true);
                }
            }
            // With [0, 10], totals 0 through 10 pass.
            return clientPaidAmount >= start && clientPaidAmount <= end;
        }

        // 如果数组长度不为 2，则返回 false
        return false;
    }
    /**
     * 检查7日看插屏次数
     * @param key key
     * @return boolean
     */
    public boolean checkInterCount_7Days(String key) {
        // 获取对应的内容信息
        TeActivateData activateData = infoData.getServerActivateData(key);

        // 如果内容信息为空，则返回 false
        if (activateData == null) {
            // Only the server entry is required; the count comes from clientDataAnalytics.
            return false;
        }

        // 获取 lastweek_fs_watch_num 范围数组
        int[] payAmountDays = activateData.getLastweek_fs_watch_num();
        // 如果 payAmountDays 数组为空，则返回 true
        if (payAmountDays == null || payAmountDays.length == 0) {
            // No 7-day interstitial range configured means no condition.
            return true;
        }

        // 确保数组长度为 2
        if (payAmountDays.length == 2) {
            // Inclusive [start, end] on the recent 7-day interstitial count; end -1 means no upper
            // limit.
            int start = payAmountDays[0];
            int end = payAmountDays[1];

            // 获取最近 7 日看插屏次数
            int clientPaidAmount = clientDataAnalytics.getRecent7DaysFSNum();
            // 在调试环境下输出日志
            CommonUtils.debugLog("clientWeekInterCount:" + clientPaidAmount + ";lower:" + start + ";upper:" + end);
            // Open-ended: [2, -1] passes 2 or more recent views.
            if(end == -1){
                return  clientPaidAmount >= start;
            }

            // No out event is sent for this 7-day range.
            return clientPaidAmount >= start && clientPaidAmount <= end;
        }

        // 如果数组长度不为 2，则返回 false
        return false;
    }

    /**
     * 检查系统激活条件
     *
     * @param key 服务器端激活数据的唯一标识符
     * @return 如果系统激活条件满足则返回 true，否则返回 false
     */
    private boolean checkSystemActivate(String key) {
        // 获取服务器端的激活数据
        TeActivateData serverData = infoData.getServerActivateData(key);

        // 如果服务器数据或客户端数据为空，返回 false
        if (serverData == null || infoData.getClientActivateData() == null) {
            // Missing server entry or client data fails.
            return false;
        }

        // Client list of system activations, compared as given with no case change.
        List<String> activates = infoData.getClientActivateData().getClient_system_activate();

        // Server value is a comma-separated list of required activations.
        String system_activate = serverData.getSystem_activate();

        // 如果 system_activate 是 null 或空字符串，直接返回 true
        if (CommonUtils.isNullOrEmpty(system_activate)) {
            // No required system activations configured, so any client qualifies.
            return true;
        }

        // 如果客户端激活状态为 null 或空数组，返回 false
        if (activates == null || activates.isEmpty()) {
            // With requirements set, a client without activations cannot match.
            return false;
        }


        // 将逗号分隔的字符串转换为列表
        List<String> systemActivateList = Arrays.asList(system_activate.toLowerCase().split("\\s*,\\s*"));

        // 检查客户端激活状态是否包含服务器配置的激活状态
        Set<String> clientActivateSet = new HashSet<>(activates);
        // Every required entry must appear in the client list: ["push", "login", "x"] passes,
        // while ["Push", "login"] fails because client entries are not lowercased.
        return clientActivateSet.containsAll(systemActivateList);
    }


}
