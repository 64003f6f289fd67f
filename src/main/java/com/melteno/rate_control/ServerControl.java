/*
 * Decides whether telemetry is sent for this user from a server rule set: the first isOn call runs
 * globalSampling to pick one rule, and each category rate in that rule is turned into a yes/no
 * flag by hashing the uuid into a bucket from 1 to 100. Each rule is scored on three filters (user
 * tag, country, app version) through MatchPriority; a failed filter rejects the rule, higher
 * priority wins, and ties go to the later creation time. The chosen rule, the global flag, the
 * bucket and the category flags are cached in fields, so later calls on the same instance reuse
 * them. Whitelisted account or device ids bypass every check, and userEnable overrides the global
 * flag after forcing rule matching first.
 */
package com.melteno.rate_control;

import android.content.Context;
import android.util.Log;

import com.melteno.common.UserPrefs;
import com.melteno.common.util.DeviceUtil;
import com.melteno.rate_control.config.ServerConfiguration;
import com.melteno.rate_control.config.rule.AppVersion;
import com.melteno.rate_control.config.rule.EventTypeConfig;
import com.melteno.rate_control.config.rule.Rule;
import com.melteno.rate_control.util.ConfigHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Evaluates server-side rate-control rules for the local user.
 */
public class ServerControl implements RateControl {

  /**
   * 服务端配置。
   */
  private final ServerConfiguration config;

  /**
   * 当前 app 上下文，用来提供版本、国家、分桶主键等规则输入。
   */
  private final RateControlContext context;

  /**
   * 抽样后的元数据回调，供 BI 上报“到底命中了哪条规则”。
   */
  private final RateControlReporter reporter;

  /**
   * 提供持久化键名与 Android Context 的配置。
   */
  private final ConfigHelper.Configuration helperConfig;

  /**
   * 缓存全局规则命中的最终结果，避免同一进程内重复解析规则。
   */
  private Boolean isControlOn;

  /**
   * 由 `uuid` 经 `floorMod(hashCode, 100) + 1` 生成的抽样分桶。
   */
  private Integer hashModNumber;

  /**
   * 按事件类型缓存的抽样结果。
   */
  private final Map<String, Boolean> eventOnMap = new HashMap<>();

  /**
   * 用户本地开关的内存缓存。
   */
  private Boolean userEnabled;

  /**
   * 缓存最终胜出的 rule，后续事件判断直接基于该 rule 继续解释。
   */
  private Rule rule;

  /**
   * 未传入 reporter 时使用的 no-op reporter。
   */
  private static final RateControlReporter NO_OP_REPORTER = (eventName, metadata) -> {
  };

  /**
   * Creates a rate-control evaluator for the supplied remote configuration.
   */
  public ServerControl(ServerConfiguration config,
      RateControlContext context,
      RateControlReporter reporter,
      ConfigHelper.Configuration helperConfig) {
    // A null helperConfig only throws in debug; otherwise construction goes on, and
    // getUserEnableKey and resolveCountryCode fall back to the default key and an empty device
    // country.
    if (helperConfig == null) {
      logError(context, "helperConfig must not be null", null);
      if (isDebug(context)) {
        throw new IllegalArgumentException("helperConfig must not be null");
      }
    }
    this.config = config;
    this.context = context;
    // A null reporter is replaced by the no-op lambda, so createMatchParams can call it
    // unconditionally.
    this.reporter = reporter == null ? NO_OP_REPORTER : reporter;
    this.helperConfig = helperConfig;
  }

  /**
   * Creates a rate-control evaluator with the default no-op metadata reporter.
   */
  public ServerControl(ServerConfiguration config,
      RateControlContext context,
      ConfigHelper.Configuration helperConfig) {
    this(config, context, null, helperConfig);
  }

  /**
   * Resolves the remote matching result for the local user only.
   */
  @Override
  public boolean isOn() {
    // 首次调用时进行规则匹配并缓存结果；白名单用户不受匹配结果限制。
    if (this.isControlOn == null) {
      // Runs at most once per instance because the result is cached; rule stays null when every
      // rule fails a filter or is not yet valid, which turns the switch off.
      globalSampling();
      this.isControlOn = (this.rule != null);
      if (this.rule != null) {
        // Metadata is reported only when a rule was chosen; computing the per-category results
        // there also initializes hashModNumber.
        createMatchParams();
      }
    }
    // The whitelist is checked on every call, so it applies even when the cached flag is false.
    return this.isControlOn || isWhitelistUser();
  }

  /**
   * Returns the current local opt-in flag stored by the host app.
   */
  @Override
  public boolean isUserEnabled() {
    // userEnabled is only set by userEnable; until then the stored preference is read on each
    // call, defaulting to true when unset.
    if (userEnabled != null) {
      return userEnabled;
    }

    try {
      // 未设置时默认开启。
      return UserPrefs.getBoolForKey(getUserEnableKey(), true);
    } catch (RuntimeException e) {
      // Outside debug the failure is only logged, and opt-in is assumed.
      handleException("isUserEnabled error", e);
      return true;
    }
  }

  /**
   * Stores the local opt-in flag and directly short-circuits future rule evaluation.
   */
  @Override
  public void userEnable(boolean enable) {
    // 用户开关直接决定总开关，之后不再执行规则匹配。
    // Rules are matched first if isOn has not run yet, so the event types still follow the rule.
    if (isControlOn == null) {
      // Rule selection must happen before isControlOn is overwritten: once it is non-null, isOn
      // never matches again, so rule would stay null and every event would map to biz and be
      // reported off.
      isOn();
    }
    userEnabled = enable;
    // From here on isOn returns this value, or true for whitelisted users, regardless of the rule
    // result.
    isControlOn = enable;
    try {
      // Memory is updated before persisting, so a failed write still leaves the new flag in effect
      // for this instance.
      UserPrefs.setBoolForKey(getUserEnableKey(), enable);
    } catch (RuntimeException e) {
      handleException("userEnable error", e);
    }
  }

  /**
   * Returns whether the event category should be sent for the local user.
   */
  @Override
  public boolean isEventOnWithType(String eventType) {
    // Whitelisted users get every category, even those the rule does not list.
    if (isWhitelistUser()) {
      return true;
    }

    // This does not run matching itself: before isOn or userEnable, rule is null and every type is
    // off. The map is filled once; if the rule lists no categories it stays empty, and every type
    // is still off.
    if (eventOnMap.isEmpty() && rule != null) {
      // rule 的 eventType 已经把事件分成单独的百分比，这里展开一次后后续直接按事件查。
      for (EventTypeConfig evenType : rule.getEventType()) {
        // If the rule repeats a category name, the later entry's result replaces the earlier one.
        eventOnMap.put(
            evenType.getType(), isTrackingWithLifecycle(evenType.getRate()));
      }
    }

    // Types missing from the rule return false, including the biz fallback unless the rule lists a
    // biz category.
    return eventOnMap.containsKey(eventType) && Boolean.TRUE.equals(eventOnMap.get(eventType));
  }

  /**
   * Checks the event by name by first mapping it to its configured business type.
   */
  @Override
  public boolean isEventOnWithName(String event) {
    // Names not listed in the rule become biz, so they are on only if the rule has a biz category
    // that sampled in.
    return isEventOnWithType(getEventType(event));
  }

  /**
   * Maps one event name to its configured category, defaulting to {@code biz}.
   */
  @Override
  public String getEventType(String event) {
    // Before a rule is selected, every event is classified as biz.
    if (rule == null) {
      return RateControlConstants.EVENT_TYPE_BIZ;
    }

    // The first category in rule order whose event list contains the name wins.
    for (EventTypeConfig eventType : rule.getEventType()) {
      if (eventType.getEvents().contains(event)) {
        return eventType.getType();
      }
    }

    return RateControlConstants.EVENT_TYPE_BIZ;
  }

  /**
   * Allows explicitly whitelisted users to bypass all remote throttling.
   */
  private boolean isWhitelistUser() {
    // Null ids are looked up as empty strings.
    return config.getWhitelist().contains(safe(context.getAccountId()))
        || config.getWhitelist().contains(safe(context.getDeviceId()));
  }

  private void globalSampling() {
    // Starting at priority 0 skips every rule with a failed filter (-1). A rule with no filters
    // configured (0) can still win if its createdTime is at least 0.
    long createdTime = 0L;
    MatchResult bestMatch = new MatchResult(0, 0);
    // 在已生效的规则中挑选最高匹配优先级的一条；优先级相同时取创建时间较晚者。
    for (Rule rule : config.getRules()) {
      if (!isRuleValid(rule.getValidFrom())) {
        continue;
      }
      List<MatchPriority> priorityList = getFilterResults(rule);
      MatchResult currentResult = matchCalculate(priorityList);
      // Example: rule A scores 2 (version match) and rule B scores 3 (user tag match), so B wins
      // whatever its creation time. Two rules that both score 1 are decided by createdTime.
      if (currentResult.maxPriority < bestMatch.maxPriority) {
        continue;
      }
      if (currentResult.maxPriority > bestMatch.maxPriority) {
        bestMatch = currentResult;
        this.rule = rule;
        createdTime = rule.getCreatedTime();
        continue;
      }
      // Because the comparison is >=, a later rule in the list wins when creation times are equal.
      if (rule.getCreatedTime() >= createdTime) {
        bestMatch = currentResult;
        this.rule = rule;
        createdTime = rule.getCreatedTime();
      }
    }
  }

  private boolean isRuleValid(long validFromMs) {
    // Rules whose validFrom lies in the future are skipped; the comparison uses epoch
    // milliseconds.
    if (System.currentTimeMillis() < validFromMs) {
      logDebug("ValidFrom: " + validFromMs);
      return false;
    }
    return true;
  }

  private List<MatchPriority> getFilterResults(Rule rule) {
    // All three filters are evaluated even when one fails; their order does not change the score.
    return Arrays.asList(
        userTagFiltering(rule.getUserTag()),
        countryFiltering(rule.getCountries()),
        versionFiltering(rule.getAppVersion()));
  }

  /**
   * Any MATCH_FAIL ends scoring with -1 for both fields. Otherwise maxPriority is the highest of
   * the three: country 1, no version config 0 and tag 3 give 3.
   */
  private MatchResult matchCalculate(List<MatchPriority> priorityList) {
    MatchResult result = new MatchResult(0, 0);
    for (MatchPriority priority : priorityList) {
      if (priority == MatchPriority.MATCH_FAIL) {
        return new MatchResult(priority.getPriority(), priority.getPriority());
      } else if (priority != MatchPriority.NULL_CONFIG_SUCCESS) {
        result.matchSuccessTimes++;
      }
      result.maxPriority = Math.max(result.maxPriority, priority.getPriority());
    }
    return result;
  }

  private MatchPriority userTagFiltering(List<String> userTags) {
    // A null or empty tag list is neutral (priority 0) rather than a failure.
    if (userTags == null || userTags.isEmpty()) {
      return MatchPriority.NULL_CONFIG_SUCCESS;
    }
    String currentUserTag = safe(context.getUserTag());
    logDebug("userTag: " + currentUserTag + " userTags: " + userTags);
    return userTags.contains(currentUserTag)
        ? MatchPriority.USER_TAG_SUCCESS
        : MatchPriority.MATCH_FAIL;
  }

  private MatchPriority countryFiltering(List<String> countries) {
    if (countries == null || countries.isEmpty()) {
      return MatchPriority.NULL_CONFIG_SUCCESS;
    }

    // The country from the context is used first, and the device country is only the fallback.
    String currentCountyAbbr = resolveCountryCode();
    logDebug("countryCode: " + currentCountyAbbr + " countries: " + countries);
    for (String country : countries) {
      // 忽略大小写比对国家码。
      if (country.equalsIgnoreCase(currentCountyAbbr)) {
        return MatchPriority.COUNTRY_SUCCESS;
      }
    }

    return MatchPriority.MATCH_FAIL;
  }

  private MatchPriority versionFiltering(AppVersion appVersionObj) {
    if (appVersionObj == null) {
      return MatchPriority.NULL_CONFIG_SUCCESS;
    }
    String maxVersion = appVersionObj.getMaxVersion();
    String minVersion = appVersionObj.getMinVersion();
    List<String> appVersionList = appVersionObj.getVersionList();

    // An AppVersion with no bound and no list set is treated like no version rule.
    if (isEmpty(maxVersion) && isEmpty(minVersion) && (appVersionList == null || appVersionList.isEmpty())) {
      return MatchPriority.NULL_CONFIG_SUCCESS;
    }

    try {
      String currentVersion = safe(context.getAppVersion());
      logDebug(
          "version: " + currentVersion + " max: " + maxVersion + " min: " + minVersion + " list: " + appVersionList);
      // Bounds are inclusive: current 1.2 with max 1.2.0 compares equal and passes.
      if (!isEmpty(maxVersion) && compareVersions(currentVersion, maxVersion) > 0) {
        return MatchPriority.MATCH_FAIL;
      }
      if (!isEmpty(minVersion) && compareVersions(currentVersion, minVersion) < 0) {
        return MatchPriority.MATCH_FAIL;
      }
      // The list uses exact string equality, so 1.2 does not match a listed 1.2.0, although the
      // range checks treat the two as equal.
      if (appVersionList != null && !appVersionList.isEmpty() && !appVersionList.contains(currentVersion)) {
        return MatchPriority.MATCH_FAIL;
      }
    } catch (Exception e) {
      // Malformed versions, including an empty current version, throw from validateAndSplit and
      // make the rule fail; in debug the exception is rethrown instead.
      handleException("versionFiltering error", e);
      return MatchPriority.MATCH_FAIL;
    }

    return MatchPriority.VERSION_SUCCESS;
  }

  /**
   * Compares numerically part by part, padding the shorter version with zeros: 1.10 against 1.9
   * gives 10 > 9, so the result is positive, and 1.2 against 1.2.0 gives 0.
   */
  private static int compareVersions(String a, String b) {
    String[] parts1 = validateAndSplit(a);
    String[] parts2 = validateAndSplit(b);
    int length = Math.max(parts1.length, parts2.length);

    for (int i = 0; i < length; i++) {
      // A digit run too long for int makes parseInt throw, which versionFiltering turns into a
      // failed match.
      int v1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
      int v2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
      if (v1 != v2) {
        return Integer.compare(v1, v2);
      }
    }
    return 0;
  }

  private static String[] validateAndSplit(String version) {
    if (isEmpty(version)) {
      throw new IllegalArgumentException("version is empty");
    }
    // split drops trailing empty parts, so "1.2." passes as two parts and "." yields zero parts
    // and is rejected. An inner empty part, as in "1..2", fails the digit check.
    String[] parts = version.split("\\.");
    if (parts.length == 0) {
      throw new IllegalArgumentException("invalid version");
    }
    for (String part : parts) {
      if (!part.matches("\\d+")) {
        throw new IllegalArgumentException("non-numeric version part: " + part);
      }
    }
    return parts;
  }

  /**
   * Sends the rule id and, for each category, keys "<type>_rate" and "<type>_result" under the
   * match metadata event.
   */
  private void createMatchParams() {
    try {
      JSONObject params = new JSONObject();
      params.put("rule_id", rule.getRuleId());
      for (EventTypeConfig evenType : rule.getEventType()) {
        params.put(evenType.getType() + "_rate", evenType.getRate());
        // The result here comes from its own call, separate from eventOnMap; both use the same
        // cached bucket.
        params.put(evenType.getType() + "_result", isTrackingWithLifecycle(evenType.getRate()));
      }
      // JSON or reporter failures are caught below, so reporting never changes the isOn result
      // outside debug.
      reporter.onMatchMetadata(RateControlConstants.MATCH_METADATA_EVENT, params);
    } catch (Exception e) {
      handleException("createMatchParams error", e);
    }
  }

  /**
   * The bucket is computed once per instance from the uuid. Rate 0.3 gives (int)30, so buckets 1
   * to 30 are tracked. Rate 1 tracks every bucket, and rate 0 tracks none because buckets start at
   * 1.
   */
  private boolean isTracking(float val) {
    if (hashModNumber == null) {
      hashModNumber = AccountHashMod.hashAndMod100(context.getUuid());
      logDebug("isTracking hashModNumber: " + hashModNumber);
    }
    return (int) (val * 100) >= hashModNumber;
  }

  /**
   * 按安装天数取规则或全局的生命周期采样率，与给定采样率取较小值后判定是否抽中。
   */
  private boolean isTrackingWithLifecycle(float val) {
    // A rule-specific lifecycle rate takes precedence over the config-wide one, and with neither
    // the cap is 1. The smaller value is used: rate 0.5 with cap 0.2 gives 0.2, so buckets 1 to 20
    // are tracked.
    int lifecycleDays = context.getUserInstallDay();
    float rateWithLc;
    if (rule != null && rule.hasRateSpecialLc()){
      rateWithLc = rule.getRateSpecialLc(lifecycleDays);
    } else if(config.hasRateWholeLc()){
      rateWithLc = config.getRateWholeLc(lifecycleDays);
    } else {
      rateWithLc = 1f;
    }
    float finalRate = Math.min(val, rateWithLc);
    return isTracking(finalRate);
  }

  private static String safe(String value) {
    return value == null ? "" : value;
  }

  private static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }

  private String resolveCountryCode() {
    String countryCode = safe(context.getCountryCode());
    if (!isEmpty(countryCode)) {
      return countryCode;
    }
    try {
      // helperConfig can be null here when the constructor did not throw in release.
      Context appContext = helperConfig == null ? null : helperConfig.getContext();
      return appContext == null ? "" : safe(DeviceUtil.getCountryCode(appContext));
    } catch (RuntimeException e) {
      handleException("resolveCountryCode error", e);
      return "";
    }
  }

  private String getUserEnableKey() {
    return helperConfig == null
        ? RateControlConstants.DEFAULT_USER_ENABLE_KEY
        : helperConfig.getUserEnableKey();
  }

  /**
   * 内部状态：多规则比较时的成功计数与最大优先级。
   */
  private static class MatchResult {
    /**
     * Counts filters that matched real configuration; globalSampling compares only maxPriority.
     */
    int matchSuccessTimes;
    int maxPriority;

    MatchResult(int matchSuccessTimes, int maxPriority) {
      this.matchSuccessTimes = matchSuccessTimes;
      this.maxPriority = maxPriority;
    }
  }

  /**
   * 规则优先级模型：失败优先级为 -1，越大表示越精确。
   */
  private enum MatchPriority {
    /**
     * Ranks filter precision: a user-tag match beats a version match, which beats a country match;
     * 0 marks an unconfigured filter and -1 a failed one.
     */
    MATCH_FAIL(-1),
    NULL_CONFIG_SUCCESS(0),
    COUNTRY_SUCCESS(1),
    VERSION_SUCCESS(2),
    USER_TAG_SUCCESS(3);

    private final int priority;

    MatchPriority(int priority) {
      this.priority = priority;
    }

    int getPriority() {
      return priority;
    }
  }

  private void logDebug(String msg) {
    logDebug(context, msg);
  }

  /**
   * In debug, runtime exceptions are rethrown as they are and checked ones are wrapped. In release
   * the exception is only logged, and each caller returns its own fallback.
   */
  private void handleException(String msg, Throwable e) {
    logError(context, msg, e);
    if (isDebug(context)) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new IllegalStateException(msg, e);
    }
  }

  private static void logDebug(RateControlContext context, String msg) {
    if (!isLogEnabled(context)) {
      return;
    }
    try {
      Log.d("ServerControl", msg);
    } catch (RuntimeException ignored) {
      // 日志失败不影响规则判断。
    }
  }

  private static void logError(RateControlContext context, String msg, Throwable e) {
    if (!isLogEnabled(context)) {
      return;
    }
    try {
      Log.e("ServerControl", msg, e);
    } catch (RuntimeException ignored) {
      // 日志失败不影响规则判断。
    }
  }

  /**
   * A null or throwing context disables logging instead of failing; the constructor relies on this
   * before the context field is set.
   */
  private static boolean isLogEnabled(RateControlContext context) {
    try {
      return context != null && context.isLogEnabled();
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  private static boolean isDebug(RateControlContext context) {
    try {
      return context != null && context.isDebug();
    } catch (RuntimeException ignored) {
      return false;
    }
  }

}
