package com.melteno.engage.growth.core

/**
 * Growth配置提供者接口
 * 
 * 用于注入配置参数。
 */
interface GrowthConfigProvider {
    /**
     * 获取浮点数配置
     * 
     * @param key 配置键
     * @param defaultValue 默认值
     * @return 配置值
     */
    fun getFloatConfig(key: String, defaultValue: Float): Float
    
    /**
     * 获取布尔值配置
     * 
     * @param key 配置键
     * @param defaultValue 默认值
     * @return 配置值
     */
    fun getBooleanConfig(key: String, defaultValue: Boolean): Boolean {
        // The default bodies return defaultValue, so an implementer must supply only
        // getFloatConfig.
        return defaultValue
    }
    
    /**
     * 获取字符串配置
     * 
     * @param key 配置键
     * @param defaultValue 默认值
     * @return 配置值
     */
    fun getStringConfig(key: String, defaultValue: String): String? {
        // The return may be null; GrowthConfig.getStringConfig maps null to the default.
        return defaultValue
    }
}
