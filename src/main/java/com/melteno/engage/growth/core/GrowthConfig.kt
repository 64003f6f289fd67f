package com.melteno.engage.growth.core

import com.melteno.common.AppContext
import com.melteno.common.DGLog
import com.melteno.common.UserPrefs
import com.melteno.common.util.DeviceUtil
import com.melteno.unityappsflyer.UnityAppsFlyer
import com.zenbevio.melteno.UnityAdjust
import com.zenbevio.melteno.UnitySta
import kotlin.jvm.JvmStatic

/**
 * Growth配置管理
 * 
 * 提供配置 Provider、国家代码、归因渠道等配置管理功能。
 * 
 * @property TAG 日志标签
 * @property kAttributionChannel 归因渠道的 UserPrefs key
 */
object GrowthConfig {
    private const val TAG = "GrowthSdk-Config"
    private const val kAttributionChannel = "com.melteno.engage.growth.core.GrowthConfig.attribution_channel"
    /**
     * The %s is filled with one value when the URL is built.
     */
    const val DEFAULT_REMOTE_CONFIG_URL_TEMPLATE = "https://remote-config.example/projconfig9/%s/app.json"
    
    /**
     * Volatile lets getConfigProvider and the get*Config methods read the latest provider without
     * taking providerLock. Writes go under the lock.
     */
    @Volatile
    private var configProvider: GrowthConfigProvider? = null
    @Volatile
    private var remoteConfigUrlTemplate: String = DEFAULT_REMOTE_CONFIG_URL_TEMPLATE
    private val providerLock = Any()
    
    /**
     * 设置配置 Provider
     * 
     * @param provider 配置 Provider 实例，null 表示移除
     */
    @JvmStatic
    fun setConfigProvider(provider: GrowthConfigProvider?) {
        synchronized(providerLock) {
            configProvider = provider
        }
    }
    
    /**
     * 设置默认配置 Provider（如果还未设置）
     * 仅用于集成方未主动设置 Provider 时的兜底。
     */
    @JvmStatic
    fun setupDefaultProviderIfNeeded() {
        synchronized(providerLock) {
            // 只有在没有配置Provider时，才设置默认 Provider
            if (configProvider == null) {
                val provider = GrowthRemoteConfigProvider()
                configProvider = provider
                // 获取远程配置
                provider.fetchConfig()
                DGLog.i(TAG, "Default remote config provider registered")
            }
        }
    }
    
    /**
     * 获取配置 Provider
     * 
     * @return 配置 Provider 实例，未设置返回 null
     */
    @JvmStatic
    fun getConfigProvider(): GrowthConfigProvider? {
        return configProvider
    }
    
    /**
     * 获取国家代码
     * 
     * 优先从 UnitySta 获取，如果获取失败则从设备信息获取。
     * 
     * @return 国家代码
     */
    @JvmStatic
    fun getCountryCode(): String {
        var countryCode = UnitySta.getCountryCode()
        // An empty code from UnitySta falls back to the device's country.
        if (countryCode.isEmpty()) {
            countryCode = DeviceUtil.getCountryCode(AppContext.getContext())
        }
        return countryCode
    }
    
    /**
     * 设置归因渠道
     * 
     * @param channel 归因渠道标识
     */
    @JvmStatic
    fun setAttributionChannel(channel: String) {
        UserPrefs.setStringForKey(kAttributionChannel, channel)
    }
    
    /**
     * 设置远程配置 URL 模板，空字符串会被忽略。
     *
     * @param urlTemplate 远程配置 URL 模板
     */
    @JvmStatic
    fun setRemoteConfigUrlTemplate(urlTemplate: String) {
        // An empty template is ignored, so the current or default one stays.
        if (urlTemplate.isEmpty()) {
            return
        }
        synchronized(providerLock) {
            remoteConfigUrlTemplate = urlTemplate
        }
    }

    /**
     * 获取远程配置 URL 模板。
     *
     * @return 远程配置 URL 模板
     */
    @JvmStatic
    fun getRemoteConfigUrlTemplate(): String {
        synchronized(providerLock) {
            return remoteConfigUrlTemplate
        }
    }

    /**
     * 获取归因渠道
     * 
     * 优先从本地存储获取，如果不存在则从 AppsFlyer 或 Adjust 获取。
     * 
     * @return 归因渠道标识
     */
    @JvmStatic
    fun getAttributionChannel(): String {
        // 优先使用本地存储
        val storedChannel = UserPrefs.getStringForKey(kAttributionChannel, "")
        // An empty stored value counts as unset. Lookup order is stored, then AppsFlyer, then
        // Adjust.
        if (storedChannel.isNotEmpty()) {
            return storedChannel
        }
        
        // 从其他渠道获取
        var channel = UnityAppsFlyer.getAttrNetwork()
        if (channel.isEmpty()) {
            channel = UnityAdjust.adjustGetAttrNetwork()
        }
        
        // A null from Adjust becomes "".
        return channel ?: ""
    }
    
    /**
     * 获取浮点数配置
     * 
     * @param key 配置键
     * @param defaultValue 默认值
     * @return 配置值
     */
    @JvmStatic
    fun getFloatConfig(key: String, defaultValue: Float): Float {
        // With no provider set, defaultValue is returned.
        return configProvider?.getFloatConfig(key, defaultValue) ?: defaultValue
    }
    
    /**
     * 获取布尔值配置
     * 
     * @param key 配置键
     * @param defaultValue 默认值
     * @return 配置值
     */
    @JvmStatic
    fun getBooleanConfig(key: String, defaultValue: Boolean): Boolean {
        return configProvider?.getBooleanConfig(key, defaultValue) ?: defaultValue
    }
    
    /**
     * 获取字符串配置
     * 
     * @param key 配置键
     * @param defaultValue 默认值
     * @return 配置值
     */
    @JvmStatic
    fun getStringConfig(key: String, defaultValue: String): String {
        // A null from the provider also falls back to defaultValue.
        return configProvider?.getStringConfig(key, defaultValue) ?: defaultValue
    }
}
