/*
 * Decides whether tracking is on from a server configuration. The first isOn scans the rules,
 * skips any not yet valid or failing a user tag, country or app version filter, and keeps the one
 * with the highest filter priority, the newest by creation time on ties. A match turns tracking
 * on, reports the rule's per-type rates and results as a global event and notifies the listener.
 * Event types are then sampled once each against a fixed bucket from 1 to 100 hashed from the
 * UUID, capped by an install-day factor. Whitelisted account or device ids bypass every check.
 */
package com.melteno.analytics.thinkingdata.control;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.melteno.analytics.thinkingdata.Info;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.analytics.thinkingdata.control.config.ServerConfiguration;
import com.melteno.analytics.thinkingdata.control.config.rule.AppVersion;
import com.melteno.analytics.thinkingdata.control.config.rule.EventTypeConfig;
import com.melteno.analytics.thinkingdata.control.config.rule.Rule;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.common.util.DeviceUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 全局取样规则：
 * 根据服务端配置，在首次判断时从 rules 中选出匹配的 Rule，匹配到 Rule 即可埋点
 *      1. 每个 Rule 按 userTag、appVersion、country 过滤，优先级依次从大到小，任一过滤不通过则该 Rule 不匹配
 *      2. 取优先级最高的 Rule，优先级相同时取创建时间最新的 Rule
 * 全局取样根据取样结果结合用户白名单获取是否能埋点
 * 事件取样规则：
 *      一个 Rule 有 eventType 字段，根据事件类型取样获取结果，判断是否能埋点；未配置的事件类型不能埋点
 * 根据事件取样结果结合用户白名单获取是否能埋点
 *
 */
public class ServerControl implements IRateControl {
    private TALabel label;
    private static final String TA_USER_ENABLED_KEY = "TA_USER_ENABLED";
    /**
     * Per-type sampling results, filled lazily from the selected rule; a type absent here is
     * refused.
     */
    private final Map<String, Boolean> eventOnMap = new HashMap<>();
    private ServerConfiguration config = null;
    private Rule rule = null;
    private RateControlListener listener = null;
    /**
     * Cached after the first isOn. userEnable sets it directly, after making sure rule
     * selection has run.
     */
    private Boolean isTAOn = null;
    /**
     * Bucket from 1 to 100 taken from the UUID hash and computed once, so every type and the match
     * report compare against one fixed number for this user.
     */
    private Integer hashModNumber = null;
    private String ta_user_enabled_key = "";

    public ServerControl(TALabel label, ServerConfiguration configuration, RateControlListener listener) {
        this.label = label;
        this.config = configuration;
        this.listener = listener;
        initKey(label);
    }

    @Override
    public boolean isOn() {
        if (isTAOn == null) {
            //全局取样
            globalSampling();

            // A null rule means none passed; a rule with no filters at all still matches, since
            // its priority 0 ties the starting best.
            isTAOn = rule != null;

            // 匹配到取样规则，上报匹配到的字段
            if (rule != null) {
                createMatchParams();
            }
        }

        // The whitelist is checked on every call and overrides both a failed match and
        // userEnable(false).
        return isTAOn || isWhitelistUser();
    }

    @Override
    public boolean isEventOnWithName(String event) {
        return true;
    }

    @Override
    public boolean isEventOnWithType(String eventType) {
        if (isWhitelistUser()) {
            return true;
        }

        // Before isOn has picked a rule the map stays empty and every type is refused; once filled
        // it is never rebuilt, so results stay fixed for this object.
        if (eventOnMap.isEmpty()){
            if (rule != null) {
                //根据取样规则生成需要埋点或不埋点的事件 map
                for (EventTypeConfig typeConfig : rule.getEventType()) {
                    eventOnMap.put(typeConfig.getType(), isTrackingWithLc(typeConfig.getRate()));
                }
            }
        }
        //eventOnMap 中不包括的事件类型返回 false
        return eventOnMap.containsKey(eventType) && Boolean.TRUE.equals(eventOnMap.get(eventType));
    }

    @Override
    public boolean isUserEnabled() {
        return UserPrefs.getBoolForKey(ta_user_enabled_key, true);
    }

    @Override
    public void userEnable(boolean enabled) {
        if (isTAOn == null) {
            // Forces rule selection and the match report first; setting isTAOn without it would
            // make isOn skip globalSampling for good, leaving rule null so event types are refused
            // and getEventType falls back to biz.
            isOn();
        }
        isTAOn = enabled;
        UserPrefs.setBoolForKey(ta_user_enabled_key, isTAOn);
    }

    @Override
    public String getEventType(String event) {

        // Before a rule is chosen, and for names in no configured type, the type is biz; otherwise
        // the first type listing the name wins.
        if(rule == null){
            return "biz";
        }else {
            for (EventTypeConfig eventTypeConfig: rule.getEventType()){
                if(eventTypeConfig.getEvents().contains(event)){
                    return eventTypeConfig.getType();
                }
            }
        }
        return "biz";
    }

    /**
     * 判断用户是否在白名单里
     *
     * @return boolean
     */
    private boolean isWhitelistUser() {
        if (config == null) {
            return false;
        }
        // A match on either the account id or the device id is enough; with no configuration
        // nobody is whitelisted.
        return config.getWhitelist().contains(Info.getAccountId()) || config.getWhitelist().contains(Info.getDeviceId());
    }

    enum MatchPriority {
        MATCH_FAIL(-1),  // 匹配失败，优先级设为 -1（最低）
        NULL_CONFIG_SUCCESS(0),  // Case 1：无具体配置 → 优先级 0（次低）
        COUNTRY_SUCCESS(1),      // Case 2：国家成功 → 优先级 1
        VERSION_SUCCESS(2),      // Case 3：版本成功 → 优先级 2
        USER_TAG_SUCCESS(3);     // Case 4：用户标签成功 → 优先级 3（最高）

        private final int priority;

        MatchPriority(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }

    static class MatchResult {
        int matchSuccessTimes;
        int maxPriority;

        MatchResult(int matchSuccessTimes, int maxPriority) {
            this.matchSuccessTimes = matchSuccessTimes;
            this.maxPriority = maxPriority;
        }
    }


    /**
     * 全局取样
     *
     */
    private void globalSampling() {
        // The best starts at priority 0, so failed rules (-1) are always skipped while rules
        // without filters (0) can still win on creation time.
        MatchResult bestMatchResult = new MatchResult(0, 0); // maxPriority = 0
        long maxCreateTime = 0;

        for (Rule rule : config.getRules()) {
            // 校验规则是否有效（比如时间限制）
            if (!isRuleValid(rule.getValidFrom())) {
                continue;
            }

            List<MatchPriority> priorities = getFilterResults(rule);

            MatchResult result = matchCalculate(priorities);

            if (result.maxPriority < bestMatchResult.maxPriority) {
                continue;
            }

            // Rules rank by their single highest filter priority, not by how many filters matched:
            // a rule matching only the user tag (3) beats one matching country and version (max
            // 2). On equal priority a later rule replaces the current one if its created time is
            // equal or newer.
            if (result.maxPriority > bestMatchResult.maxPriority) {
                bestMatchResult = result;
                maxCreateTime = rule.getCreatedTime();
                this.rule = rule;
            } else {
                if (rule.getCreatedTime() >= maxCreateTime) {
                    bestMatchResult = result;
                    maxCreateTime = rule.getCreatedTime();
                    this.rule = rule;
                }
            }
        }
    }


    private boolean isRuleValid(long validFrom) {
        long currentTime = System.currentTimeMillis();
        // A rule whose validFrom lies in the future, in milliseconds, is skipped and logged.
        if (currentTime < validFrom) {
            Log.e(ThinkingData.sharedInstance(label).TAG, "ValidFrom: " + validFrom);
            return false; // 规则尚未生效
        }
        return true;
    }

    private List<MatchPriority> getFilterResults(Rule rule) {
        return Arrays.asList(
                userTagFiltering(rule.getUserTag()),
                countryFiltering(rule.getCountries()),
                versionFiltering(rule.getAppVersion())
        );
    }

    private MatchResult matchCalculate(List<MatchPriority> priorities) {
        MatchResult result = new MatchResult(0, 0);

        for (MatchPriority p : priorities) {
            if (p == MatchPriority.MATCH_FAIL) {
                return new MatchResult(p.getPriority(), p.getPriority());
            }

            // 只有非无效配置时才增加成功次数
            if (p != MatchPriority.NULL_CONFIG_SUCCESS) {
                result.matchSuccessTimes++;
            }

            // 更新最大优先级（仅当优先级更高时）
            result.maxPriority = Math.max(result.maxPriority, p.getPriority());
        }

        return result;
    }

    /**
     * 用户标签过滤
     *
     * @param userTags List
     * @return MatchPriority
     */
    private MatchPriority userTagFiltering(List<String> userTags) {

        if (userTags == null || userTags.isEmpty()) {
            return MatchPriority.NULL_CONFIG_SUCCESS;
        }

        String userTag = Info.getUserTag();
        if (AppContext.getInstance().isEnableLog()) {
            Log.i(ThinkingData.sharedInstance(label).TAG, "userTag: " + userTag + " userTags: " + userTags);
        }
        // Exact, case-sensitive match of the current user tag against the list.
        return userTags.contains(userTag) ? MatchPriority.USER_TAG_SUCCESS : MatchPriority.MATCH_FAIL;
    }

    /**
     * 国家标签过滤
     *
     * @param countries List
     * @return MatchPriority
     */
    private MatchPriority countryFiltering(List<String> countries) {
        if (countries == null || countries.isEmpty()) {
            return MatchPriority.NULL_CONFIG_SUCCESS;
        }
        String countryCode = Info.getCountryCode();

        // Falls back to the device's country when Info has none; country codes then match ignoring
        // case, and a still-missing code matches nothing.
        if (countryCode == null || countryCode.isEmpty()){
            countryCode = DeviceUtil.getCountryCode(AppContext.getContext());
        }

        if (AppContext.getInstance().isEnableLog()) {
            Log.i(ThinkingData.sharedInstance(label).TAG, "countryCode: " + countryCode + " countries: " + countries);
        }

        for (String country: countries){
            if(country.equalsIgnoreCase(countryCode)){
                return MatchPriority.COUNTRY_SUCCESS;
            }
        }

        return MatchPriority.MATCH_FAIL;
    }


    /**
     * 版本标签过滤
     *
     * @param appVersion AppVersion
     * @return MatchPriority
     */
    private MatchPriority versionFiltering(AppVersion appVersion) {
        if (appVersion == null) {
            return MatchPriority.NULL_CONFIG_SUCCESS;
        }

        String versionMax = appVersion.getMaxVersion();
        String versionMin = appVersion.getMinVersion();
        List<String> versionList = appVersion.getVersionList();

        // An AppVersion whose three fields are all empty counts as unconfigured, like a null one.
        if ((versionMax == null || versionMax.isEmpty())
                && (versionMin == null || versionMin.isEmpty())
                && (versionList == null || versionList.isEmpty())) {
            return MatchPriority.NULL_CONFIG_SUCCESS;
        }

        try {
            PackageInfo pInfo = AppContext.getContext().getPackageManager().
                    getPackageInfo(AppContext.getContext().getPackageName(), 0);
            String version = pInfo.versionName;

            if (AppContext.getInstance().isEnableLog()) {
                Log.i(ThinkingData.sharedInstance(label).TAG, "version: " + version + " max: " + versionMax +
                        " min: " + versionMin + " list: " + versionList);
            }

            // Every configured constraint must hold and bounds are inclusive: with min 1.2 and max
            // 2.0, versions 1.2 and 2.0 pass while 2.0.1 fails.
            if (versionMax != null && !versionMax.isEmpty() && compareVersions(version, versionMax) > 0) {
                return MatchPriority.MATCH_FAIL;
            }

            if (versionMin != null && !versionMin.isEmpty() && compareVersions(version, versionMin) < 0) {
                return MatchPriority.MATCH_FAIL;
            }

            // The list is compared as exact strings, so 1.2 does not match 1.2.0 here even though
            // compareVersions treats them as equal.
            if (versionList != null && !versionList.isEmpty() && !versionList.contains(version)) {
                return MatchPriority.MATCH_FAIL;
            }

        } catch (Exception e) {
            // A versionName that is not purely dotted digits throws in validateAndSplit and lands
            // here, failing the rule.
            Log.e(ThinkingData.sharedInstance(label).TAG, "versionFiltering error: " + e);
            return MatchPriority.MATCH_FAIL;
        }

        return MatchPriority.VERSION_SUCCESS;
    }

    private static int compareVersions(String v1, String v2) {
        String[] s1 = validateAndSplit(v1);
        String[] s2 = validateAndSplit(v2);
        // Missing parts count as 0, so 1.2 equals 1.2.0, and parts compare as numbers: 1.10 is
        // greater than 1.9 because 10 > 9.
        int maxLength = Math.max(s1.length, s2.length);

        for (int i = 0; i < maxLength; i++) {
            int part1 = (i < s1.length) ? Integer.parseInt(s1[i]) : 0;
            int part2 = (i < s2.length) ? Integer.parseInt(s2[i]) : 0;
            if (part1 != part2) {
                return Integer.compare(part1, part2);
            }
        }
        return 0;
    }


    private static String[] validateAndSplit(String version) {
        if (version == null || version.isEmpty()) {
            throw new IllegalArgumentException("版本号不能为空");
        }

        // split drops trailing empty strings, so 1.2. becomes [1, 2] and a lone dot gives no
        // parts; an inner empty part, as in 1..2, fails the digit check.
        String[] parts = version.split("\\.");
        if (parts.length == 0) {
            throw new IllegalArgumentException("无效版本格式: ");
        }

        // 验证所有部分为数字
        for (String part : parts) {
            if (!part.matches("\\d+")) {
                throw new IllegalArgumentException("非数字版本部分: " + part + " 在版本号中: " + version);
            }
        }
        return parts;
    }

    private void initKey(TALabel label) {
        String prefix = "";
        if (label != TALabel.DEFAULT) {
            prefix = String.format("%s_", label.toString());
        }

        // Non-default labels get their own key, prefixed with the label name and an underscore.
        this.ta_user_enabled_key = String.format("%s%s", prefix, TA_USER_ENABLED_KEY);
    }

    //上报匹配到的取样字段
    private void createMatchParams() {
        try {
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("rule_id", rule.getRuleId());
            for(EventTypeConfig item: rule.getEventType()){
                // Properties are named after each type, so a type x yields x_rate and x_result;
                // the result uses the same sampling as the per-type map.
                eventProperties.put(String.format("%s_%s", item.getType(), "rate"), item.getRate());
                eventProperties.put(String.format("%s_%s", item.getType(), "result"), isTrackingWithLc(item.getRate()));
            }

            ThinkingData.sharedInstance(label).trackGlobalEvent("event_meta_cfg", eventProperties);

            listener.onMatchingSuccess();
        } catch (Exception e) {
            // A failure while building or sending the report is only logged; the selected rule and
            // isTAOn still stand.
            Log.e(ThinkingData.sharedInstance(label).TAG, "createMatchParams: " + e);
        }
    }

    //计算是否能够埋点，根据 hash 后获取的随机值与取样比例动态生成
    private boolean isTracking(float rate) {
        if (hashModNumber == null) {
            hashModNumber = AccountHashMod.hashAndMod100(Info.getUUId());
            if (AppContext.getInstance().isEnableLog()) {
                Log.i(ThinkingData.sharedInstance(label).TAG, "isTracking hashModNumber: " + hashModNumber);
            }
        }
        // rate is a fraction: 0.3 gives 30 and buckets 1 to 30 track, about 30% of users; 0 tracks
        // nobody and 1.0 tracks everyone.
        int trackingRate = (int) (rate * 100);
        return trackingRate >= hashModNumber;
    }

    private boolean isTrackingWithLc(float rate) {
        final int days;
        // Install days come from the default label's listener whatever this instance's label, and
        // are 0 when none is set.
        if (ThinkingData.sharedInstance(TALabel.DEFAULT).getListener() != null) {
            days = ThinkingData.sharedInstance(TALabel.DEFAULT).getListener().getUserInstallDay();
        } else {
            days = 0;
        }
        float licensingFactor;
        if (this.rule != null && this.rule.hasRateSpecialLc()) {
            // rule 存在且 hasRateSpecialLc() 返回 true
            licensingFactor = this.rule.getRateSpecialLc(days);
        } else if (this.config != null && this.config.hasRateWholeLc()) {
            // config 存在且 hasRateWholeLc() 返回 true
            licensingFactor = this.config.getRateWholeLc(days);
        } else {
            // 默认值
            licensingFactor = 1.0f;
        }

        // 取事件取样比例和按安装天数得到的比例中的较小值
        float effectiveRate = Math.min(rate, licensingFactor);

        // Example: a type rate of 0.5 with an install-day factor of 0.2 gives 0.2, so only buckets
        // 1 to 20 track.
        return isTracking(effectiveRate);
    }

}
