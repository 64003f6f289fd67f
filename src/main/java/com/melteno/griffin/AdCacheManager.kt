/*
 * Keeps a per-ad-type list of loaded ads and hands out the best one on request. The list is filled
 * and drained by a listener that the constructor registers on DGAdHandler. Core ads win over subs
 * ads only while the subs quota is used up; otherwise the ad comes from the highest grade present.
 * Within a candidate list, ads are ranked by eCPM, with a subs ad's eCPM scaled by a configured
 * discount. Each subs ad handed out adds one to a per-type counter in SharedPreferences, and that
 * counter resets once a configured number of minutes has passed since its window started.
 */
package com.melteno.griffin

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.DebugDataStatistic
import com.melteno.griffin.debug.DGAdForceNextAdController
import com.melteno.griffin.debug.DGAdMockAdController
import com.melteno.griffin.parse.GlobalConfigParse
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

/**
 * The activity is used only to open the private preferences file that stores the subs quota
 * counters and their window start times.
 */
class AdCacheManager(
    private val activity: Activity,
    private val globalConfigParse: GlobalConfigParse
) {

    /**
     * Insertion-ordered map from ad type to cached ads. The same instance is handed to
     * DGAdMockAdController, so both read and change the same lists. A type gets its entry on its
     * first load and keeps it, possibly empty, after removals.
     */
    private val adCacheMap: MutableMap<DGAdType, ArrayList<DGAdInfo>> = LinkedHashMap()

    private val sharedPreferences: SharedPreferences by lazy {
        activity.getSharedPreferences("AdCacheManager", Context.MODE_PRIVATE)
    }

    /**
     * One lazily created editor is reused for every write, and each write ends with apply(), which
     * commits asynchronously.
     */
    private val editor: SharedPreferences.Editor by lazy {
        sharedPreferences.edit()
    }

    companion object {
        private const val TAG = "AdCacheManager"
    }

    init {
        DGAdMockAdController.registerAdCacheMap(adCacheMap)
        val adManagerListener = object : DGAdManagerListener {
            override fun onSdkInitStart(name: String) {
            }

            override fun onSdkInitComplete(name: String) {
            }

            override fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) {

            }

            override fun onBidResponse(adInfo: DGAdInfo) {

            }

            override fun onBidResponseFailure(adInfo: DGAdInfo) {

            }

            // Ads reach the cache only through this callback, and the force-next controller may
            // adjust the ad before it is stored. An ad whose adType is null is not cached at all.
            override fun onAdLoaded(adInfo: DGAdInfo) {
                DGAdForceNextAdController.applyToAdInfo(adInfo)
                val adType = adInfo.adType
                if (adCacheMap.containsKey(adType)) {
                    val adInfoSet = adCacheMap[adType]
                    // A banner unit shows one ad at a time, so its refresh replaces the ad it had.
                    if (adType == DGAdType.Banner) adInfoSet?.removeAll { it.unitId == adInfo.unitId }
                    adInfoSet?.add(adInfo)
                } else {
                    val adInfoSet = ArrayList<DGAdInfo>()
                    adInfoSet.add(adInfo)
                    if (adType != null) {
                        adCacheMap[adType] = adInfoSet
                    }
                }
            }

            // Ads with a null type were never cached, so they are skipped here.
            override fun onAdRemoved(adInfo: DGAdInfo) {
                adInfo.adType?.let { remove(it, adInfo) }
            }

            override fun onAdDisplayFailed(adInfo: DGAdInfo) {

            }

            override fun onAdLoadFailed(unitId: String, error: String) {
            }

            // Shows are only recorded for debug statistics; the cache is drained in getCacheAd,
            // not here.
            override fun onAdDisplayed(adInfo: DGAdInfo) {
                DebugDataStatistic.addShow(adInfo)
            }

            override fun onAdHidden(adInfo: DGAdInfo) {

            }

            override fun onAdClicked(adInfo: DGAdInfo) {
            }

            override fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward) {
            }

            override fun onRewardedVideoStarted(adInfo: DGAdInfo) {
            }

            override fun onRewardedVideoCompleted(adInfo: DGAdInfo) {
            }

        }
        // Once added, the listener feeds this instance's cache on every later SDK callback.
        DGAdHandler.adManagerListener.add(adManagerListener)
    }

    /**
     * Grade and platform act as exclusive filters. With neither, any cached ad counts. With one,
     * an ad must have that field set and its isHit must accept the value. With both given, no
     * branch matches and the result is always false.
     */
    fun isAdReady(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Boolean {
        val adInfoSet = adCacheMap[adType] ?: return false
        if (adGrade == null && adPlatform == null) {
            //无等级或者渠道类型,判断当前缓存集合是否为空
            return !adInfoSet.isEmpty()
        }
        if (adGrade == null && adPlatform != null) {
            //有渠道类型,判断缓存中是否有当前渠道类型的广告
            for (i in adInfoSet.indices) {
                if (adInfoSet[i].platform == null) {
                    continue
                }
                if (adInfoSet[i].platform!!.isHit(adPlatform)) {
                    return true
                }
            }
            return false
        }

        if (adPlatform == null && adGrade != null) {
            //有等级类型,判断当前缓存中是否有该等级的广告
            for (i in adInfoSet.indices) {
                if (adInfoSet[i].adGrade == null) {
                    continue
                }
                if (adInfoSet[i].adGrade!!.isHit(adGrade)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Uses the same filter rules as isAdReady and returns 0 when both filters are given. For
     * example, three cached ads of which two hit the platform give 2.
     */
    fun countAd(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Int {
        val adInfoSet = adCacheMap[adType] ?: return 0
        var count = 0
        if (adGrade == null && adPlatform == null) {
            //无等级或者渠道类型,返回当前缓存集合的数量
            return adInfoSet.size
        }
        if (adGrade == null && adPlatform != null) {
            //有渠道类型,统计缓存中当前渠道类型的广告
            for (adInfo in adInfoSet) {
                if (adInfo.platform == null) {
                    continue
                }
                if (adInfo.platform!!.isHit(adPlatform)) {
                    count++
                }
            }
            return count
        }
        if (adPlatform == null && adGrade != null) {
            //有等级类型,统计当前缓存中该等级的广告
            for (adInfo in adInfoSet) {
                if (adInfo.adGrade == null) {
                    continue
                }
                if (adInfo.adGrade!!.isHit(adGrade)) {
                    count++
                }
            }
            return count
        }
        return 0
    }

    /**
     * Consumes the chosen ad: a subs ad counts toward the quota, and the ad is removed from the
     * cache. Repeated calls therefore return successive ads, and null once nothing matches.
     */
    fun getCacheAd(adPlatform: Long?, adType: DGAdType): DGAdInfo? {
        val cacheAd = if (adPlatform == null) {
            // 1. 不指定渠道，根据等级排序 2. 等级相同的广告根据价格排序
            getCacheAd(adType)
        } else {
            // 1.指定渠道，根据价格排序
            getCacheAdWithPlatform(adType, adPlatform)
        }
        addSubsLimit(cacheAd)
        remove(adType, cacheAd)
        return cacheAd
    }

    /**
     * Core ads are picked only when at least one is cached and the subs quota forbids subs ads. In
     * every other case the search walks High, Middle, Low and returns the top-ranked ad of the
     * first non-empty grade, with core and subs ads competing on price. Ads with no grade are
     * never picked on that path.
     */
    private fun getCacheAd(adType: DGAdType): DGAdInfo? {
        val adInfoHashSet = adCacheMap[adType] ?: return null
        log(adInfoHashSet)
        val isCoreCached = isCoreCached(adType)
        val shouldPresentSubs = shouldPresentSubs(adType)
        //有核心广告缓存 和不能触发第三方广告列表
        return if (isCoreCached && !shouldPresentSubs) {
            DGAdLog.d(TAG, "当前是否有核心广告:" + true + ", " + "是否可以展示三方广告:" + false)
            val coreCacheList = getCoreCacheList(adType)
            sortList(adType, coreCacheList)
            log(coreCacheList)
            // Index 0 is the best after sorting, and the list cannot be empty because isCoreCached
            // found at least one core ad.
            coreCacheList[0]
        } else {
            DGAdLog.d(TAG, "当前是否有核心广告:" + isCoreCached + ", " + "是否可以展示三方广告:" + shouldPresentSubs)
            val gradeArr = arrayOf(DGAdGrade.High, DGAdGrade.Middle, DGAdGrade.Low)
            for (adGrade in gradeArr) {
                val gradeCacheList = getGradeCacheList(adType, adGrade)
                if (gradeCacheList.isNotEmpty()) {
                    sortList(adType, gradeCacheList)
                    log(gradeCacheList)
                    return gradeCacheList[0]
                }
            }
            return null
        }
    }

    /**
     * Only runs when the debugger is enabled. It builds a dump of each ad's unit, platform,
     * mediation, price, type and grade, adding the discounted price for subs ads. The text after
     * the first entry is also logged on its own; it is the top-ranked ad only when the list was
     * sorted beforehand.
     */
    private fun log(cacheList: List<DGAdInfo>) {
        if (!DataTransferStation.settings.isDebuggerEnabled) {
            return
        }
        var count = 0
        val stringBuilder = StringBuilder()
        for (adInfo in cacheList) {
            count++
            stringBuilder.append("unitId:" + adInfo.unitId + "\n")
            stringBuilder.append("渠道:" + adInfo.platform + "\n")
            stringBuilder.append("聚合:" + adInfo.adMedian + "\n")
            stringBuilder.append("价格:" + adInfo.ecpm + "\n")
            if (adInfo.isSubs && adInfo.adType != null && adInfo.ecpm != null) {
                stringBuilder.append(
                    "乘系数后的价格:" + adInfo.ecpm!! * globalConfigParse.getSubsDiscount(adInfo.adType!!) + "\n"
                )
            }
            stringBuilder.append("类型:" + adInfo.adType + "\n")
            stringBuilder.append("等级:" + adInfo.adGrade + "\n")
            stringBuilder.append("\n")
            if (count == 1) {
                DGAdLog.d(TAG, "符合条件的所有广告中价格最高的:$stringBuilder")
            }
        }
        DGAdLog.d(TAG, "符合条件的所有广告:$stringBuilder")
    }

    /**
     * Ranks only the ads whose platform hits the value, ignoring grade and the subs quota.
     */
    private fun getCacheAdWithPlatform(adType: DGAdType, adPlatform: Long): DGAdInfo? {
        val platCacheList = getPlatformCacheList(adType, adPlatform)
        sortList(adType, platCacheList)
        return if (platCacheList.isEmpty()) {
            null
        } else platCacheList[0]
    }

    /**
     * Sorts in place, best first. The key is eCPM, with null taken as 0, times the subs discount
     * for subs ads and times 1.0 for core ads; on a tie, core ads go first. Example: a core ad at
     * 2.0 against a subs ad at 3.0 with discount 0.5 compares 2.0 to 1.5, so the core ad leads.
     * Every caller passes a freshly built list, so the cache's own order is untouched.
     */
    private fun sortList(adType: DGAdType, adList: List<DGAdInfo>) {
        if (adList.size < 2) {
            return
        }
        Collections.sort(adList) { adInfo, adInfo1 ->
            val ecpm = adInfo.ecpm ?: 0.0
            val ecpm1 = adInfo1.ecpm ?: 0.0
            val param1 = if (adInfo.isSubs) globalConfigParse.getSubsDiscount(adType) else 1.0
            val param2 = if (adInfo1.isSubs) globalConfigParse.getSubsDiscount(adType) else 1.0
            val v1 = ecpm * param1
            val v2 = ecpm1 * param2
            if (v1 > v2) {//价格高的优先
                return@sort -1
            }
            if (v1 < v2) {//价格高的优先
                return@sort 1
            }
            if (adInfo.isSubs != adInfo1.isSubs) {//价格相同时, 核心广告优先
                return@sort if (adInfo.isSubs) 1 else -1
            }
            0
        }
    }

    private fun isCoreCached(adType: DGAdType): Boolean {
        val adInfoSet = adCacheMap[adType] ?: return false
        for (adInfo in adInfoSet) {
            if (!adInfo.isSubs) return true
        }
        return false
    }

    private fun getCoreCacheList(adType: DGAdType): List<DGAdInfo> {
        val adInfoSet = adCacheMap[adType]
        val adInfoList = ArrayList<DGAdInfo>()
        if (adInfoSet != null) {
            for (adInfo in adInfoSet) {
                if (!adInfo.isSubs) {
                    adInfoList.add(adInfo)
                }
            }
        }
        return adInfoList
    }

    private fun getPlatformCacheList(adType: DGAdType, adPlatform: Long): List<DGAdInfo> {
        val adInfoSet = adCacheMap[adType]
        val adInfoList = ArrayList<DGAdInfo>()
        if (adInfoSet != null) {
            for (adInfo in adInfoSet) {
                adInfo.platform?.let {
                    if (adInfo.platform!!.isHit(adPlatform)) {
                        adInfoList.add(adInfo)
                    }
                }
            }
        }
        return adInfoList
    }

    private fun getGradeCacheList(adType: DGAdType, adGrade: DGAdGrade): List<DGAdInfo> {
        val adInfoSet = adCacheMap[adType]
        val adInfoList = ArrayList<DGAdInfo>()
        if (adInfoSet != null) {
            for (adInfo in adInfoSet) {
                if (adInfo.adGrade == adGrade) {
                    adInfoList.add(adInfo)
                }
            }
        }
        return adInfoList
    }

    /**
     * A configured maximum of zero or less disables subs ads outright. Otherwise they are allowed
     * while the count in the current window is below the maximum, so a maximum of 3 with 2 shown
     * gives true.
     */
    private fun shouldPresentSubs(adType: DGAdType): Boolean {
        //1 当前配置是否是打开的
        val maxPresents = globalConfigParse.getSubsMaxPresents(adType)
        if (maxPresents <= 0) {
            return false
        }
        val subsLimitPresent = getSubsLimitPresent(adType)
        DGAdLog.d(TAG, "当前已展示第三方数量:$subsLimitPresent")
        //当前配置个数大于已经展示的第三方数量
        return subsLimitPresent < maxPresents
    }

    /**
     * Returns the stored count, resetting it lazily once the window has expired. A count of zero
     * or less returns at once with no time check. With subsLimit 30, the window lasts 30 × 60,000
     * = 1,800,000 ms from the stored start time. Only the count is reset here; addSubsLimit writes
     * a new start time on the next subs show.
     */
    private fun getSubsLimitPresent(dgAdType: DGAdType): Int {
        val keyForSubsLimitPresent = keyForSubsLimitPresent(dgAdType)
        val limitPresentCount = sharedPreferences.getInt(keyForSubsLimitPresent, 0)
        if (limitPresentCount <= 0) {
            return limitPresentCount
        }
        val keyForSubsLimitMills = keyForSubsLimitMills(dgAdType)
        val limitPresentTime = sharedPreferences.getLong(keyForSubsLimitMills, 0)
        val nowMills = System.currentTimeMillis()
        val subsLimit = globalConfigParse.getSubsLimit(dgAdType)
        if (nowMills - limitPresentTime > subsLimit * TimeUnit.MINUTES.toMillis(1L)) { //超时重制, 清空已经展示第三方广告的次数
            DGAdLog.d(TAG, "超时重制配置时间已达到, 清空")
            editor.putInt(keyForSubsLimitPresent, 0)
            editor.apply()
            return 0
        }
        return limitPresentCount
    }

    /**
     * Removes the first element equal to the ad. A null ad, or a type with no list, is a no-op.
     */
    private fun remove(adType: DGAdType, adInfo: DGAdInfo?) { //清除缓存的广告
        if (adInfo == null) {
            return
        }
        val adInfoSet = adCacheMap[adType] ?: return
        adInfoSet.remove(adInfo)
    }

    /**
     * The key is the enum name plus a fixed suffix; for example, Banner gives
     * Banner_tp_queue_time.
     */
    private fun keyForSubsLimitMills(dgAdType: DGAdType): String {
        return String.format("%s_tp_queue_time", dgAdType.name)
    }

    /**
     * Built the same way as the time key, so Banner gives Banner_tp_max_show.
     */
    private fun keyForSubsLimitPresent(dgAdType: DGAdType): String {
        return String.format("%s_tp_max_show", dgAdType.name)
    }

    /**
     * Only subs ads with a non-null type are counted. Reading the count first applies any
     * expired-window reset. So a show after expiry stores 1 and, because the count read was 0,
     * also starts a new window at the current time.
     */
    private fun addSubsLimit(adInfo: DGAdInfo?) {
        if (adInfo == null) {
            return
        }
        if (!adInfo.isSubs) {
            return
        }
        val adType = adInfo.adType ?: return
        DGAdLog.d(TAG, "当前展示的是第三方广告, 开始累计")
        //准备累计展示第三方广告
        val keyForSubsLimitPresent = keyForSubsLimitPresent(adType)
        val presentCount = getSubsLimitPresent(adType)
        editor.putInt(keyForSubsLimitPresent, presentCount + 1)
        if (presentCount == 0) {
            val keyForSubsLimitMills = keyForSubsLimitMills(adType)
            editor.putLong(keyForSubsLimitMills, System.currentTimeMillis())
        }
        editor.apply()
    }
}
