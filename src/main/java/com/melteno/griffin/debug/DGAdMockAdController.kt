/*
 * Creates mock ads for debugging, keeps track of them and sends their display to a separate debug
 * Activity. addMockAd builds a DGAdInfo tagged with DEBUG_MOCK_AD in its response extras. It
 * records the ad's grade and type in mockAdRecords and stores the instance by transaction id, then
 * reports it to the ad manager listener as loaded. showMockAd drops the record and launches the
 * Activity with the transaction id, which getShowingMockAdInfo and removeShowingMockAdInfo resolve
 * later. Both collections share the mockAdRecords lock, and the registered ad cache map is edited
 * in place when mocks are cleared.
 */
package com.melteno.griffin.debug

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog

/**
 * 模拟广告控制器（调试用）。
 */
object DGAdMockAdController {

    private const val TAG = "DGAdMockAdController"
    const val DEBUG_MOCK_AD = "debug_mock_ad"
    const val EXTRA_TRANSACTION_ID = "debug_mock_transaction_id"

    /**
     * Resolved by name at run time in showMockAd; if the class cannot be found or started, the
     * display is reported as failed.
     */
    private const val MOCK_AD_ACTIVITY_CLASS =
        "com.melteno.debug_griffin_ad_tool.settingActivity.mock.DebugMockAdActivity"

    /** 调试用：模拟广告记录（等级、类型） */
    private data class MockAdRecord(
        val transactionId: String,
        val grade: DGAdGrade,
        val type: DGAdType,
    )

    /**
     * Also serves as the lock for showingMockAdInfoMap, so both collections change together.
     */
    private val mockAdRecords = mutableListOf<MockAdRecord>()

    /** 模拟广告实例，按 transactionId 索引 */
    private val showingMockAdInfoMap = mutableMapOf<String, DGAdInfo>()

    /**
     * Holds the caller's map reference rather than a copy, so removals in clearMockAdsFromCache
     * change the registered lists themselves.
     */
    private var adCacheMap: Map<DGAdType, ArrayList<DGAdInfo>>? = null

    /**
     * 添加模拟广告，通过 [DGAdHandler.adManagerListener] 的 onAdLoaded 下发。
     * @return 是否添加成功
     */
    fun addMockAd(grade: DGAdGrade, platform: DGAdPlatform, price: Double, type: DGAdType): Boolean {
        if (!DataTransferStation.settings.isDebuggerEnabled) return false
        // The id is built from the current time in milliseconds and keys both the record and the
        // stored instance.
        val transactionId = "debug_mock_${System.currentTimeMillis()}"
        val responseExtras = Bundle().apply {
            putBoolean(DEBUG_MOCK_AD, true)
        }
        val dgAdInfo = DGAdInfo(
            platform = platform,
            networkName = platform.name,
            adType = type,
            adGrade = grade,
            ecpm = price,
            revenue = price * 0.001,
            currency = "debug",
            precision = "USD",
            adUnitId = "debug_mock_unit",
            networkUnitId = "debug_mock_network_unit",
            adMedian = DGAdMedian.Unknown,
            transactionId = transactionId,
            internalTime = System.currentTimeMillis(),
            responseExtras = responseExtras,
            subs = isSubs(platform),
        )
        synchronized(mockAdRecords) {
            mockAdRecords.add(MockAdRecord(transactionId, grade, type))
            showingMockAdInfoMap[transactionId] = dgAdInfo
        }
        // The listener is called outside the lock, after both collections already hold the new ad.
        DGAdHandler.adManagerListener.onAdLoaded(dgAdInfo)
        return true
    }

    /**
     * 当前模拟广告缓存摘要
     */
    fun getMockAdCacheSummary(): String {
        // Copies the list under the lock and counts outside it; records with other grades or types
        // count only toward the total.
        val snapshot = synchronized(mockAdRecords) { mockAdRecords.toList() }
        val countH = snapshot.count { it.grade == DGAdGrade.High }
        val countM = snapshot.count { it.grade == DGAdGrade.Middle }
        val countL = snapshot.count { it.grade == DGAdGrade.Low }
        val countIn = snapshot.count { it.type == DGAdType.Interstitial }
        val countRe = snapshot.count { it.type == DGAdType.RewardedVideo }
        val total = snapshot.size
        return "模拟广告缓存：$total 个\n等级：H=$countH，M=$countM，L=$countL\n类型：In=$countIn，Re=$countRe"
    }

    /**
     * 获取当前广告缓存 Map 的快照（各列表复制一份）。
     */
    fun getAdCacheMapSnapshot(): Map<DGAdType, List<DGAdInfo>>? {
        val map = adCacheMap ?: return null
        // Each list is copied, so callers can iterate the result while the live cache lists
        // change.
        return map.mapValues { entry -> entry.value.toList() }
    }

    /**
     * 清空所有模拟广告（仅从 adCacheMap 中移除调试广告，不替换列表）。
     */
    fun clearMockAds() {
        synchronized(mockAdRecords) {
            mockAdRecords.clear()
            showingMockAdInfoMap.clear()
        }
        clearMockAdsFromCache()
    }

    fun isMockAd(adInfo: DGAdInfo?): Boolean {
        // Returns true only when extras exist and carry the mock flag; ads rewritten by the
        // force-next-ad controller use a different key and return false.
        val extras = adInfo?.responseExtras ?: return false
        return extras.getBoolean(DEBUG_MOCK_AD, false)
    }

    /**
     * 注册当前广告缓存引用（仅调试模式下生效）。
     */
    fun registerAdCacheMap(adCacheMap: Map<DGAdType, ArrayList<DGAdInfo>>) {
        // The call is ignored when the debugger is off, and any earlier reference is kept.
        if (!DataTransferStation.settings.isDebuggerEnabled) return
        this.adCacheMap = adCacheMap
    }

    /**
     * 获取指定 transactionId 的模拟广告实例。
     */
    fun getShowingMockAdInfo(transactionId: String?): DGAdInfo? {
        if (transactionId == null) return null
        return synchronized(mockAdRecords) { showingMockAdInfoMap[transactionId] }
    }

    /**
     * 移除模拟广告展示记录。
     */
    fun removeShowingMockAdInfo(transactionId: String?) {
        if (transactionId == null) return
        synchronized(mockAdRecords) { showingMockAdInfoMap.remove(transactionId) }
    }

    /**
     * 展示模拟广告：先从模拟广告记录中移除该素材，再启动模拟广告 Activity。
     * @param activity 用于启动模拟广告 Activity
     * @param adInfo 模拟素材
     * @return 是否为模拟广告并已处理
     */
    fun showMockAd(activity: Activity, adInfo: DGAdInfo): Boolean {
        if (!DataTransferStation.settings.isDebuggerEnabled) return false
        if (!isMockAd(adInfo)) return false
        // The record goes before launch, so the summary stops counting this ad even if the launch
        // fails; the stored instance stays for the Activity to look up.
        removeMockAdRecord(adInfo.transactionId)
        try {
            val clazz = Class.forName(MOCK_AD_ACTIVITY_CLASS)
            val intent = Intent(activity, clazz).apply {
                putExtra(EXTRA_TRANSACTION_ID, adInfo.transactionId)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            // On failure the stored instance is dropped too, because no Activity will claim it,
            // and the listener is told that the display failed.
            removeShowingMockAdInfo(adInfo.transactionId)
            // 模拟广告 Activity 不存在或启动失败时，直接回调展示失败
            DGAdLog.e(TAG, "启动模拟广告失败: ${e.message}")
            e.printStackTrace()
            DGAdHandler.adManagerListener.onAdDisplayFailed(adInfo)
        }
        // Returns true even after a failed launch, because the mock ad was handled here rather
        // than by a real ad network.
        return true
    }

    /**
     * 从当前广告缓存中移除所有模拟素材。
     */
    private fun clearMockAdsFromCache() {
        val map = adCacheMap ?: return
        for (list in map.values) {
            // Matches by the extras flag rather than by records, so it also removes mocks whose
            // records are already gone.
            list.removeAll { isMockAd(it) }
        }
    }

    /**
     * 从模拟素材记录中移除指定 transactionId。
     */
    private fun removeMockAdRecord(transactionId: String?) {
        if (transactionId == null) return
        synchronized(mockAdRecords) {
            // Removes only the first record with this id.
            val index = mockAdRecords.indexOfFirst { it.transactionId == transactionId }
            if (index >= 0) {
                mockAdRecords.removeAt(index)
            }
        }
    }

    private fun isSubs(platform: DGAdPlatform): Boolean {
        return platform != DGAdPlatform.Admob && platform != DGAdPlatform.GoogleAdManager && platform != DGAdPlatform.Facebook
    }
}
