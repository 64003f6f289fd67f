package com.melteno.engage.growth.core

import com.melteno.common.AppContext
import com.melteno.common.DGLog
import com.melteno.common.util.FileUtil
import com.zenbevio.melteno.UnitySta

/**
 * Growth 核心模块
 * 
 * 负责 SDK 的核心初始化工作，包括：
 * - 版本信息记录
 * - 配置 Provider 设置
 * - 事件列表加载
 * - 广告收益启用
 * - 应用打开事件记录
 * 
 * @property TAG 日志标签
 */
object GrowthCore {
    private const val TAG = "GrowthSdk-Core"
    /**
     * Stays empty unless init finds a non-empty growth.txt.
     */
    private var eventList: List<String> = listOf()

    /**
     * 初始化核心模块
     * 
     * 执行以下操作：
     * - 记录 SDK 版本信息
     * - 设置默认配置 Provider（如果需要）
     * - 从 assets 读取事件列表
     * - 启用广告收益统计
     * - 记录应用打开事件
     */
    fun init(versionName: String, versionCode: Int) {
        DGLog.i(TAG, "$TAG version: 1.2.0")

        // Runs before anything else reads config. A provider already set by the integrator is
        // kept.
        GrowthConfig.setupDefaultProviderIfNeeded()
        
        val content = FileUtil.readAssetFileData(AppContext.getContext(), "growth.txt")
        if (!content.isNullOrEmpty()) {
            // The file is split on commas with no trimming, so "a,b" gives ["a","b"].
            eventList = content.split(",")
        }
        
        UnitySta.setAdRevenueEnabled(true)
        UnitySta.onAppOpen(versionName, versionCode)
    }
    
    /**
     * 获取事件列表
     * 
     * @return 事件名称列表
     */
    fun getEventList(): List<String> {
        return eventList
    }
}
