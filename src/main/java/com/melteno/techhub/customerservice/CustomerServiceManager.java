/*
 * Chooses and runs the in-app customer support channel, either an AIHelpProvider or an
 * EmailRedirectProvider, behind a lazily created singleton. init parses the caller's JSON into a
 * CustomerServiceConfig. It then fetches a controller JSON on a single background thread, falling
 * back to a cached copy, merges that JSON into the same config, and posts provider selection to
 * the main looper. Selection checks the user's country, the level, active-day and cohort-day
 * ranges, and a percentage rollout bucket that is cached so the outcome stays stable. Later calls
 * such as openSupport, updateLanguage and fetchUnreadInfo act on the current provider, and
 * provider events are relayed to registered listeners on the main thread, switching to email when
 * AIHelp reports itself unavailable.
 */
package com.melteno.techhub.customerservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.common.AppContext;
import com.melteno.common.util.DeviceUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CustomerService Manager - 客服系统管理器（单例）
 */
public class CustomerServiceManager {
    private static final String TAG = "CustomerService";
    /**
     * Cache file name for the last controller JSON that arrived with HTTP 200 and parsed; it is
     * read only when every network attempt fails.
     */
    private static final String CONTROLLER_CONFIG_CACHE = "controller_config.json";
    /**
     * Cache file name for the rollout bucket in 0..99, so repeated selections for the same install
     * land on the same side of the ratio.
     */
    private static final String RANDOM_VALUE_CACHE = "aihelp_random_value.txt";
    /**
     * Base of the default controller URL; createProvider appends the package name and one of the
     * two suffixes below when the caller gives no controllerCdnUrl.
     */
    private static final String CDN_BIGCAKE = "https://res.bigcakegame.com/platform/kf_control/";
    /**
     * The test suffix is chosen when isTestEnv is true at the moment createProvider runs;
     * otherwise the result is base + package name + ".prod.json".
     */
    private static final String SUFFIX_TEST = ".test.json";
    private static final String SUFFIX_RELEASE = ".prod.json";
    
    /**
     * Volatile so the double-checked locking in getInstance does not hand another thread a
     * half-built instance.
     */
    private static volatile CustomerServiceManager instance;
    /**
     * Static and read only in createProvider, so setDebugMode must run before init for the test
     * suffix to take effect.
     */
    private static boolean isTestEnv = false;
    
    private Context appContext; // 应用Context，SDK统一初始化后注入
    
    // 配置
    private CustomerServiceConfig config;
    
    // Provider
    private ISupportProvider currentProvider;
    
    // 线程和回调
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; the posted provider selection and every listener callback go
     * through it, so they run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Plain ArrayList; the notify methods iterate it inside runnables posted to mainHandler.
     */
    private final List<CustomerServiceEventListener> eventListeners = new ArrayList<>();
    
    /**
     * Private so instances come only from getInstance.
     */
    private CustomerServiceManager() {}
    
    /**
     * 设置调试模式和环境
     * @param debugMode 是否为调试模式
     * @param isTestEnv 是否为测试环境
     */
    public static void setDebugMode(boolean debugMode, boolean isTestEnv) {
        // Stored statically for whichever instance later runs createProvider; changing it after
        // init does not change a URL already chosen.
        CustomerServiceManager.isTestEnv = isTestEnv;
        CSLogger.setDebugMode(debugMode);
        
        // 调试日志
        if (debugMode) {
            CSLogger.d("Debug mode enabled, Test Env: " + isTestEnv);
        }
    }
    
    /**
     * 设置调试模式（保持当前的环境设置）
     */
    public static void setDebugMode(boolean debugMode) {
        // Keeps the previously stored environment flag, which starts as false and so selects the
        // release suffix.
        setDebugMode(debugMode, isTestEnv);
    }
    
    /**
     * 获取单例实例
     */
    public static CustomerServiceManager getInstance() {
        // The first unsynchronized check avoids taking the class lock on every call once the
        // instance exists.
        if (instance == null) {
            synchronized (CustomerServiceManager.class) {
                if (instance == null) {
                    instance = new CustomerServiceManager();
                    try {
                        // Context injection is best effort: any Throwable from AppContext is
                        // swallowed, leaving appContext null until setContext is called
                        // explicitly.
                        if (AppContext.getContext() != null) {
                            instance.setContext(AppContext.getContext());
                        }
                    } catch (Throwable ignored) {
                        // 忽略
                    }
                }
            }
        }
        return instance;
    }
    
    /**
     * 设置 Context（SDK 初始化时注入）
     */
    public void setContext(Context context) {
        // Stores the application-wide context rather than the passed one, so an Activity handed in
        // here is not held by the singleton.
        this.appContext = context.getApplicationContext();
    }
    
    /**
     * 初始化客服系统
     * @param jsonConfig JSON格式的配置字符串
     */
    public void init(String jsonConfig) {
        // Only a selected provider blocks re-entry; after a failed parse, or while the controller
        // fetch is still running, currentProvider is null and a second call rebuilds config.
        if (currentProvider != null) {
            CSLogger.w("Already inited");
            return;
        }
        
        // Runs before any provider exists, so the analytics super property starts as
        // ai_help_is_open=false.
        setAiHelpProperty();
        
        // 获取国家代码
        String userCountry = DeviceUtil.getCountryCode(appContext);
        
        // 创建默认配置（使用用户国家）
        config = new CustomerServiceConfig.Builder()
            .setUserCountry(userCountry)
            .build();
        
        // 解析 JSON 配置（所有参数都在这里）
        try {
            // Caller JSON overrides the builder defaults, including userCountry. The enabled flag
            // below is set only when parsing finishes without an exception, so malformed JSON
            // leaves the config disabled and createProvider then clears the provider.
            parseConfig(config, jsonConfig);
            // 解析完成，标记为已就绪
            config.setGlobalEnabled(true);
        } catch (Exception e) {
            CSLogger.e("Failed to parse config json", e);
        }
        
        // 创建Provider（异步获取Controller配置）
        createProvider();
    }
    
    /**
     * 解析JSON配置到CustomerServiceConfig
     */
    private void parseConfig(CustomerServiceConfig config, String jsonConfig) throws JSONException {
        // Only keys present in the JSON are applied, so openSupport can pass a partial object and
        // leave other fields as they were. A wrong type, such as "userLevel":"ten", throws after
        // the earlier keys were already applied.
        JSONObject json = new JSONObject(jsonConfig);
        
        // 基本配置
        if (json.has("language")) config.setLanguage(json.getString("language"));
        if (json.has("emailRecipient")) config.setEmailRecipient(json.getString("emailRecipient"));
        if (json.has("emailSubject")) config.setEmailSubject(json.getString("emailSubject"));
        if (json.has("emailBody")) config.setEmailBody(json.getString("emailBody"));
        
        // 用户标识
        if (json.has("userId")) config.setUserId(json.getString("userId"));
        
        // 用户信息
        if (json.has("userCountry")) config.setUserCountry(json.getString("userCountry"));
        if (json.has("userInfo")) config.setUserInfo(json.getString("userInfo"));
        if (json.has("userLevel")) config.setUserLevel(json.getInt("userLevel"));
        if (json.has("userActiveDay")) config.setUserActiveDay(json.getInt("userActiveDay"));
        if (json.has("userCohortDay")) config.setUserCohortDay(json.getInt("userCohortDay"));
        
        // Controller CDN URL
        if (json.has("controllerCdnUrl")) {
            config.setControllerCdnUrl(json.getString("controllerCdnUrl"));
        }
    }
    
    /**
     * 创建Provider（异步获取Controller配置）
     */
    private void createProvider() {
        // A disabled or missing config means no provider at all, so isAvailable stays false and
        // openSupport goes to switchToEmail.
        if (config == null || !config.isGlobalEnabled()) {
            currentProvider = null;
            return;
        }
        
        // 构建 CDN URL 列表（只使用一个 URL）
        java.util.List<String> cdnUrls = new java.util.ArrayList<>();
        
        // 优先使用 JSON 配置中的 Controller CDN URL
        String controllerCdnUrl = config.getControllerCdnUrl();
        // An explicit controllerCdnUrl wins; otherwise the URL is built as base + package name +
        // the suffix picked by isTestEnv.
        if (controllerCdnUrl != null && !controllerCdnUrl.isEmpty()) {
            cdnUrls.add(controllerCdnUrl);
        } else {
            // 如果没有配置 CDN URL，使用默认 CDN URL 模板
            // 根据测试环境标志选择后缀
            String suffix = isTestEnv ? SUFFIX_TEST : SUFFIX_RELEASE;
            // Requires appContext to be set, by getInstance or setContext, before init reaches
            // this line.
            String cdnUrlTemplate = CDN_BIGCAKE + appContext.getPackageName() + suffix;
            cdnUrls.add(cdnUrlTemplate);
        }
        
        // 异步获取Controller配置
        if (!cdnUrls.isEmpty()) {
            // The list holds exactly one URL at this point, so the provider is chosen only after
            // the asynchronous fetch finishes.
            fetchControllerConfig(cdnUrls);
        } else {
            // 如果没有 CDN URL 配置，直接选择 Provider
            selectProvider();
        }
    }
    
    /**
     * 异步获取Controller配置
     * 尝试每个 CDN URL，第一个成功后跳过后续。所有网络请求都失败时使用本地缓存。
     * @param cdnUrls CDN URL 列表
     */
    private void fetchControllerConfig(final java.util.List<String> cdnUrls) {
        // Without URLs the provider is selected synchronously on the caller's thread instead of
        // being posted to mainHandler.
        if (cdnUrls == null || cdnUrls.isEmpty()) {
            selectProvider();
            return;
        }

        // Runs on the single background thread, so successive fetches queue rather than overlap;
        // config is changed on that thread before selectProvider reads it on the main thread.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;

                for (String url : cdnUrls) {
                    CSLogger.d("Fetching controller config from: " + url);

                    java.net.HttpURLConnection connection = null;
                    java.io.BufferedReader reader = null;

                    try {
                        java.net.URL cdnUrl = new java.net.URL(url);
                        connection = (java.net.HttpURLConnection) cdnUrl.openConnection();
                        connection.setRequestMethod("GET");
                        // Each attempt can wait up to 10 s to connect and 10 s per blocking read
                        // before the loop moves to the next URL.
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);

                        int responseCode = connection.getResponseCode();
                        // Any status other than 200 is logged and the next URL is tried.
                        if (responseCode == java.net.HttpURLConnection.HTTP_OK) {
                            reader = new java.io.BufferedReader(
                                new java.io.InputStreamReader(connection.getInputStream(), "UTF-8")
                            );

                            StringBuilder response = new StringBuilder();
                            String line;
                            // readLine drops line breaks, which JSON structure does not need, so
                            // the joined text parses the same.
                            while ((line = reader.readLine()) != null) {
                                response.append(line);
                            }

                            // Parsing runs before caching. A body that fails to parse throws into
                            // the catch below, is not saved, and leaves success false so the next
                            // URL or the cache is tried, though fields set before the failure stay
                            // set.
                            String jsonResponse = response.toString();

                            // 解析Controller配置
                            parseControllerConfig(jsonResponse);

                            // 保存到缓存
                            FileCache.save(appContext, CONTROLLER_CONFIG_CACHE, jsonResponse);

                            CSLogger.d("Controller config fetched successfully from network: " + url);
                            // break stops at the first URL that succeeds.
                            success = true;
                            break;
                        } else {
                            CSLogger.e("Controller config response not successful: " + responseCode + ", url: " + url);
                        }
                    } catch (Exception e) {
                        CSLogger.e("Failed to fetch controller config from network: " + url, e);
                    } finally {
                        // Closing per attempt in finally keeps a failed URL's stream and
                        // connection from carrying over into the next attempt.
                        if (reader != null) {
                            try { reader.close(); } catch (Exception e) { /* ignore */ }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
                
                // 如果所有网络请求都失败，尝试从缓存读取（兜底）
                if (!success) {
                    CSLogger.d("All network requests failed, trying to load from cache");
                    // The cache only ever holds a response that previously parsed, so this
                    // fallback reuses the last good controller settings; with an empty cache,
                    // config keeps only what the builder and caller set.
                    String cachedConfig = FileCache.load(appContext, CONTROLLER_CONFIG_CACHE);
                    if (cachedConfig != null && !cachedConfig.isEmpty()) {
                        CSLogger.d("Using cached controller config as fallback");
                        try {
                            parseControllerConfig(cachedConfig);
                        } catch (Exception e) {
                            CSLogger.e("Failed to parse cached config", e);
                        }
                    }
                }
                
                // 在主线程创建Provider
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Selection is posted whether or not any controller config was obtained,
                        // so each fetch ends with AIHelp or Email being chosen unless a provider
                        // already exists.
                        selectProvider();
                    }
                });
            }
        });
    }
    
    /**
     * 解析Controller配置
     */
    private void parseControllerConfig(String jsonConfig) throws JSONException {
        // Each key is optional; an absent key leaves the matching config field untouched.
        JSONObject json = new JSONObject(jsonConfig);
        
        if (json.has("aihelp_appid")) {
            config.setAiHelpAppId(json.getString("aihelp_appid"));
        }
        
        if (json.has("aihelp_entrance_id")) {
            config.setAiHelpEntranceId(json.getString("aihelp_entrance_id"));
        }
        
        // 国家列表
        if (json.has("countries")) {
            org.json.JSONArray countriesArray = json.getJSONArray("countries");
            java.util.List<String> countries = new java.util.ArrayList<>();
            for (int i = 0; i < countriesArray.length(); i++) {
                countries.add(countriesArray.getString(i));
            }
            config.setAiHelpCountries(countries);
        }
        
        // 灰度比例（rate 转换为百分比：0.3f -> 30）
        if (json.has("rate")) {
            double rate = json.getDouble("rate");
            // The fractional rate becomes a whole percentage by truncation: 0.3 gives 30, 1.0
            // gives 100, and 0.005 gives 0, which turns AIHelp off in shouldUseAIHelp.
            int ratio = (int) (rate * 100);
            config.setAiHelpRatio(ratio);
        }
        
        // 条件
        if (json.has("conditions")) {
            JSONObject conditions = json.getJSONObject("conditions");
            
            if (conditions.has("levelRange")) {
                // Each range needs at least two elements, because getInt(1) on a one-element array
                // throws JSONException and abandons the rest of the parse; elements past the
                // second are ignored.
                org.json.JSONArray levelRange = conditions.getJSONArray("levelRange");
                config.setAiHelpLevelRange(new int[]{
                    levelRange.getInt(0),
                    levelRange.getInt(1)
                });
            }
            
            if (conditions.has("activeDay")) {
                org.json.JSONArray activeDay = conditions.getJSONArray("activeDay");
                config.setAiHelpActiveDayRange(new int[]{
                    activeDay.getInt(0),
                    activeDay.getInt(1)
                });
            }
            
            if (conditions.has("cohortDay")) {
                org.json.JSONArray cohortDay = conditions.getJSONArray("cohortDay");
                config.setAiHelpCohortDayRange(new int[]{
                    cohortDay.getInt(0),
                    cohortDay.getInt(1)
                });
            }
        }
    }
    
    /**
     * 选择Provider（根据配置决定使用哪个Provider）
     */
    private void selectProvider() {
        // The guard keeps a provider already chosen, for example by switchToEmail, from being
        // replaced by a late fetch result.
        if (currentProvider != null) {
            CSLogger.d("Provider already created, skipping");
            return;
        }
        
        // 判断使用AIHelp还是Email
        if (shouldUseAIHelp()) {
            currentProvider = createAIHelpProvider();
        } else {
            currentProvider = createEmailProvider();
        }
        
        // Both create methods return a new object, so initialize runs once for each newly created
        // provider, using the shared config.
        if (currentProvider != null) {
            currentProvider.initialize(config);
            CSLogger.d("CustomerService initialized with provider: " + 
                (currentProvider instanceof AIHelpProvider ? "aihelp" : "email"));
        }
    }
    
    /**
     * 根据类型创建Provider
     */
    private void selectProvider(ProviderType type) {
        // Same guard as selectProvider(); switchToEmail clears currentProvider first so that this
        // call can proceed.
        if (currentProvider != null) {
            CSLogger.d("Provider already created, skipping");
            return;
        }
        
        // 根据类型创建Provider
        if (type == ProviderType.AIHelp) {
            currentProvider = createAIHelpProvider();
        } else if (type == ProviderType.Email) {
            currentProvider = createEmailProvider();
        }
        
        // A type other than AIHelp or Email leaves currentProvider null, and nothing is
        // initialized.
        if (currentProvider != null) {
            currentProvider.initialize(config);
            CSLogger.d("CustomerService initialized with provider: " + 
                (currentProvider instanceof AIHelpProvider ? "aihelp" : "email"));
        }
    }
    
    /**
     * 创建Email Provider
     */
    private ISupportProvider createEmailProvider() {
        EmailRedirectProvider provider = new EmailRedirectProvider();
        provider.setContext(appContext);
        return provider;
    }
    
    /**
     * 创建AIHelp Provider（设置事件监听器）
     */
    private ISupportProvider createAIHelpProvider() {
        AIHelpProvider provider = new AIHelpProvider();
        provider.setContext(appContext);
        // The listener routes provider events through notifyStatusChanged and onUnreadInfo, which
        // repost them to the main thread before listeners see them.
        provider.setEventListener(new AIHelpProvider.AIHelpEventListener() {
            @Override
            public void onStatusChanged(ProviderType type, boolean isAvailable) {
                notifyStatusChanged(type, isAvailable);
            }
            
            @Override
            public void onUnreadInfo(int unreadCount) {
                CustomerServiceManager.this.onUnreadInfo(unreadCount);
            }
        });
        return provider;
    }
    
    /**
     * 判断是否应该使用AIHelp
     */
    private boolean shouldUseAIHelp() {
        // Checks stop at the first failure, in this order: country list, user country, country
        // match, ranges, then rollout ratio; only the ratio step reads or writes the bucket cache.
        String userCountry = config.getUserCountry();
        java.util.List<String> aihelpCountries = config.getAiHelpCountries();
        
        // 检查国家是否支持
        if (aihelpCountries == null || aihelpCountries.isEmpty()) {
            CSLogger.d("AIHelp countries list is empty");
            return false;
        }
        
        if (userCountry == null || userCountry.isEmpty()) {
            CSLogger.d("User country is not set");
            return false;
        }
        
        boolean countrySupported = false;
        for (String country : aihelpCountries) {
            // Matching ignores case, so "us" in the list matches a user country of "US"; null
            // entries are skipped.
            if (country != null && country.equalsIgnoreCase(userCountry)) {
                countrySupported = true;
                break;
            }
        }
        
        if (!countrySupported) {
            CSLogger.d("User country " + userCountry + " is not in allowed list");
            return false;
        }
        
        // 检查条件
        if (!checkConditions()) {
            CSLogger.d("User does not meet conditions");
            return false;
        }
        
        // 检查灰度比例
        int ratio = config.getAiHelpRatio();
        // A ratio of 0 or less, or of 100 and above, decides the result without reading or writing
        // the random bucket.
        if (ratio <= 0) {
            CSLogger.d("AIHelp ratio is 0 or negative");
            return false;
        }
        if (ratio >= 100) {
            CSLogger.d("AIHelp ratio is 100, always use AIHelp");
            return true;
        }
        
        // 随机数缓存逻辑：优先从缓存获取
        int randomValue = -1;
        // A cached bucket is reused when it parses to a number in 0..99; anything else, including
        // text that fails to parse, leaves randomValue out of range and triggers regeneration.
        String cachedRandomStr = FileCache.load(appContext, RANDOM_VALUE_CACHE);
        if (cachedRandomStr != null && !cachedRandomStr.isEmpty()) {
            try {
                randomValue = Integer.parseInt(cachedRandomStr);
                CSLogger.d("Using cached random value: " + randomValue);
            } catch (NumberFormatException e) {
                CSLogger.e("Failed to parse cached random value", e);
            }
        }
        
        // 如果缓存不存在或无效，重新生成随机数
        if (randomValue < 0 || randomValue >= 100) {
            // 使用用户ID生成随机数，如果没有用户ID则使用随机数
            String userId = config.getUserId();
            // When a userId is known, the bucket comes from its hash: a hashCode of -1237 gives
            // -1237 % 100 = -37, and abs gives 37. Without an id, a value in 0..99 is drawn at
            // random.
            if (userId != null && !userId.isEmpty()) {
                // 使用用户ID的hashCode生成随机值（确保同一用户结果一致）
                randomValue = Math.abs(userId.hashCode() % 100);
            } else {
                // 生成随机值
                randomValue = (int) (Math.random() * 100);
            }
            
            // 缓存新生成的随机数
            FileCache.save(appContext, RANDOM_VALUE_CACHE, String.valueOf(randomValue));
            // Once saved, this bucket is what later calls read first, so a userId set after the
            // first selection does not change it.
            CSLogger.d("Generated and cached random value: " + randomValue);
        }
        
        // 判断是否在范围内
        boolean inRange = randomValue < ratio;
        
        // A bucket below the ratio selects AIHelp: with ratio 30, buckets 0..29 get AIHelp, and
        // bucket 37 gets Email.
        return inRange;
    }
    
    /**
     * 检查条件
     */
    private boolean checkConditions() {
        // 检查等级范围
        int[] levelRange = config.getAiHelpLevelRange();
        // Each range is checked only when present with exactly two entries; a missing range sets
        // no limit, and every present range must pass.
        if (levelRange != null && levelRange.length == 2) {
            int userLevel = config.getUserLevel();
            if (!checkRange(userLevel, levelRange[0], levelRange[1])) {
                CSLogger.d("User level " + userLevel + " not in range [" + levelRange[0] + ", " + levelRange[1] + "]");
                return false;
            }
        }
        
        // 检查活跃天数范围
        int[] activeDayRange = config.getAiHelpActiveDayRange();
        if (activeDayRange != null && activeDayRange.length == 2) {
            int userActiveDay = config.getUserActiveDay();
            if (!checkRange(userActiveDay, activeDayRange[0], activeDayRange[1])) {
                CSLogger.d("User active day " + userActiveDay + " not in range [" + activeDayRange[0] + ", " + activeDayRange[1] + "]");
                return false;
            }
        }
        
        // 检查Cohort天数范围
        int[] cohortDayRange = config.getAiHelpCohortDayRange();
        if (cohortDayRange != null && cohortDayRange.length == 2) {
            int userCohortDay = config.getUserCohortDay();
            if (!checkRange(userCohortDay, cohortDayRange[0], cohortDayRange[1])) {
                CSLogger.d("User cohort day " + userCohortDay + " not in range [" + cohortDayRange[0] + ", " + cohortDayRange[1] + "]");
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 检查范围
     * @param value 当前值
     * @param min 最小值
     * @param max 最大值（-1表示不限制）
     */
    private boolean checkRange(int value, int min, int max) {
        // 如果min == max，要求精确等于
        if (min == max) {
            // Equal bounds demand an exact match and are tested before the -1 rule, so [5, 5]
            // matches only 5 and [-1, -1] matches only -1.
            return value == min;
        }
        
        // 如果max == -1，只检查是否大于等于min
        if (max == -1) {
            // An upper bound of -1 means no maximum, so [3, -1] accepts 3 and above; otherwise
            // both bounds are inclusive, so [1, 10] accepts 1 and 10.
            return value >= min;
        }
        
        // 正常范围检查
        return value >= min && value <= max;
    }
    
    /**
     * 检查是否可用
     */
    public boolean isAvailable() {
        // Delegates to the provider's own availability, and is false before any provider is
        // selected.
        return currentProvider != null && currentProvider.isAvailable();
    }
    
    /**
     * Public entry point; the false flag marks the first attempt, so the click is tracked once
     * even when a retry follows.
     */
    public void openSupport(String jsonConfig) {
        openSupport(jsonConfig, false);
    }

    /**
     * 打开客服支持
     * @param jsonConfig JSON格式的配置字符串
     * @param isRetry 是否为重试调用（内部使用）
     */
    private void openSupport(String jsonConfig, boolean isRetry) {
        // 埋点上报 - 反馈按钮点击（仅在非重试时上报）
        if (!isRetry) {
            trackEvent("feedback_click");
        }

        // When unavailable and not already on email, the provider is replaced by
        // EmailRedirectProvider and one retry runs. On that retry the provider is email, so an
        // email provider that is still unavailable ends the recursion instead of looping.
        if (!isAvailable()) {
            CSLogger.w("CustomerService is not available");
            // 如果当前不是邮箱，切换到邮箱后重试一次
            if (!(currentProvider instanceof EmailRedirectProvider)) {
                switchToEmail();
                openSupport(jsonConfig, true);
            }
            return;
        }
        
        // 解析传递的json参数并更新到config
        if (jsonConfig != null && !jsonConfig.isEmpty()) {
            try {
                // Per-call JSON is merged into the shared config before show, so its values
                // persist for later calls; a parse error is only logged, and the provider still
                // opens with whatever was applied.
                parseConfig(config, jsonConfig);
            } catch (JSONException e) {
                CSLogger.e("Failed to parse config json", e);
            }
        }
        
        currentProvider.show();
    }
    
    /**
     * 切换到Email Provider（当AIHelp不可用时）
     */
    private void switchToEmail() {
        CSLogger.d("AIHelp is not available, switching to Email provider");
        // Returns early when email is already active, so repeated unavailable events do not
        // recreate it.
        if (currentProvider instanceof EmailRedirectProvider) {
            return;
        }
        // 关闭当前Provider
        if (currentProvider != null) {
            // Both close and the null assignment are needed, since selectProvider(Email) refuses
            // to run while currentProvider is non-null.
            currentProvider.close();
            currentProvider = null;
        }
        
        // 创建Email Provider
        selectProvider(ProviderType.Email);
    }
    
    /**
     * 获取配置
     */
    public CustomerServiceConfig getConfig() {
        return config;
    }
    
    /**
     * 更新配置
     */
    public void updateConfig(CustomerServiceConfig config) {
        // Replaces the shared reference; later openSupport merges, controller parsing and
        // selection all use the new object.
        this.config = config;
    }
    
    /**
     * 更新语言
     * 设置当前使用的语言
     * @param language 语言代码（如 "zh"、"en" 等）
     */
    public void updateLanguage(String language) {
        // Config and provider are updated only when a provider is available, so a language passed
        // earlier is dropped rather than queued.
        if (!isAvailable()) {
            CSLogger.w("CustomerService is not available");
            return;
        }
        
        if (config == null) {
            CSLogger.w("Config is null, cannot update language");
            return;
        }
        
        // 更新配置中的语言
        config.setLanguage(language);
        
        // 通知 Provider 更新语言
        currentProvider.updateLanguage(language);
        CSLogger.d("Language updated to: " + language);
    }
    
    /**
     * 添加事件监听器
     */
    public void addEventListener(CustomerServiceEventListener listener) {
        // contains detects duplicates, so registering the same listener twice still gives one
        // callback per event; null is ignored.
        if (listener != null && !eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }
    
    /**
     * 移除事件监听器
     */
    public void removeEventListener(CustomerServiceEventListener listener) {
        eventListeners.remove(listener);
    }
    
    /**
     * 获取未读信息
     */
    public void fetchUnreadInfo() {
        // Nothing is returned here; counts reach listeners only through the onUnreadInfo callback
        // wired in createAIHelpProvider.
        if (!isAvailable()) {
            CSLogger.w("CustomerService is not available");
            return;
        }

        // 调用 Provider 的 fetchUnreadInfo
        currentProvider.fetchUnreadInfo();
    }
    
    // ========== 通知方法 ==========
    
    private void notifyStatusChanged(ProviderType type, boolean isAvailable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CSLogger.d("Status changed: isAvailable=" + isAvailable);
                // On the main thread, an AIHelp unavailable event switches to email before
                // listeners are called; the super property is refreshed last, so it reflects the
                // provider after the switch.
                if(type == ProviderType.AIHelp && !isAvailable){
                    // 如果AIHelp状态变为不可用，切换到Email Provider
                    switchToEmail();
                }
                // Listeners get the flag from the provider event as it came, not a recomputed
                // isAvailable of any new email provider.
                for (CustomerServiceEventListener listener : eventListeners) {
                    listener.onStatusChanged(isAvailable);
                }
                setAiHelpProperty();
            }
        });
    }
    
    
    private void onUnreadInfo(int count) {
        // Posted so listeners receive unread counts on the main thread whatever thread the
        // provider reports from.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CSLogger.d("UnreadInfo count changed: " + count);
                for (CustomerServiceEventListener listener : eventListeners) {
                    listener.onUnreadInfo(count);
                }
            }
        });
    }

    public void setAiHelpProperty(){
        try {
            // object中可以随意添加属性值，当属性存在时，对应update，不存在时，自动新增
            JSONObject superProperty = new JSONObject();
            // Set as a super property at init and after every status change, so the value follows
            // the active provider.
            superProperty.put("ai_help_is_open", isAiHelpOpen());
            ThinkingData.sharedInstance(TALabel.DEFAULT).setSuperProperty(superProperty);
        } catch (JSONException e) {
            CSLogger.e("Failed to set AiHelp Property", e);
        }
    }

    public void trackEvent(String eventName){
        try {
            JSONObject properties = new JSONObject();
            // The current ai_help_is_open value is computed at call time and attached directly to
            // this event's properties.
            properties.put("ai_help_is_open", isAiHelpOpen());
            ThinkingData.sharedInstance(TALabel.DEFAULT).track(eventName, properties);
        } catch (JSONException e) {
            CSLogger.e("Failed to set AiHelp Property", e);
        }
    }

    private boolean isAiHelpOpen(){
        // True only when the active provider is an AIHelpProvider that reports itself available;
        // an unavailable AIHelp counts as closed.
        return currentProvider instanceof AIHelpProvider && isAvailable();
    }
    
    /**
     * 客服系统事件监听器
     */
    public interface CustomerServiceEventListener {
        /**
         * Both callbacks are invoked on the main thread through mainHandler.
         */
        void onStatusChanged(boolean isAvailable);
        void onUnreadInfo(int unreadCount);
    }
}
