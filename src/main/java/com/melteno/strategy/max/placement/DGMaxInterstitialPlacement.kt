/*
 * Manages MAX interstitial units, built one per configured unit id, and loads them either all at
 * once (parallel) or one after another with a shared cursor (serial). Loading starts from loadAd,
 * optionally deferred until the in-house router event arrives, and each unit reports back through
 * the DGMaxListener methods here. A load failure schedules a retry after a delay from
 * fetchDelayMillis, while hiding an ad or failing to display it reloads at once. In serial mode a
 * successful load resets the cursor so the next chain starts from the first unit; in parallel mode
 * each unit reloads itself. show picks the unit whose transId matches the caller's transaction id.
 */
package com.melteno.strategy.max.placement

import android.app.Activity
import android.util.ArrayMap
import com.melteno.googlead.common.model.BaseStrategy
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.DebugDataStatistic
import com.melteno.strategy.max.parse.MaxInterstitialParse
import com.melteno.strategy.max.strategy.DGMaxInterstitial
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * 插屏的执行单元
 *
 * @param activity        Activity
 * @param maxInterstitialConfig      插屏加载策略
 * @param isNeedWaitInHouse 是否需要等待 in-house 请求, 如果需要等待, 那么将会收到一个 Observer 事件在进行加载
 */
class DGMaxInterstitialPlacement(
    activity: Activity,
    private val maxInterstitialConfig: MaxInterstitialParse,
    private val isNeedWaitInHouse: Boolean
) :
    DGMaxPlacement(), DGMaxListener {

    companion object {
        private const val TAG = "DGMaxInterstitialPlacement"
    }

    /**
     * Round-robin position for serial mode; parallel mode does not move it.
     */
    private var cursor = 0

    /**
     * Guards against starting the load more than once from the router event.
     */
    private var isStarted = false

    private val dgMaxInterstitialList by lazy { ArrayList<DGMaxInterstitial>() }

    /**
     * Latest ad info per reporting unit; a new load by the same unit replaces its entry.
     */
    private val cacheAdMap by lazy { ArrayMap<BaseStrategy<*>, DGAdInfo>() }

    private val isParallel by lazy { maxInterstitialConfig.isParallel }

    /**
     * Per-unit retry counts in parallel mode; serial mode uses only slot 0, for full passes.
     * Counts are not reset in this class.
     */
    private var retryAttemptArray:IntArray

    init {
        DGAdLog.d(TAG, "Max 插屏当前是否是并行: $isParallel")
        DebugDataStatistic.setIsInterParallel(isParallel)
        retryAttemptArray = if (isParallel) {
            IntArray(maxInterstitialConfig.unitId.size)
        } else {
            IntArray(1)
        }

        for (index in maxInterstitialConfig.unitId.indices) {
            val unitId = maxInterstitialConfig.unitId[index]
            val amazonUnitId = if (maxInterstitialConfig.isVideo) {
                maxInterstitialConfig.amazonVideoUnitId.getOrNull(index)
            } else {
                maxInterstitialConfig.amazonUnitId.getOrNull(index)
            }
            val requestStartDelay = maxInterstitialConfig.requestStartDelay
            // Each unit gets its own start delay only in parallel mode; serial units all use the
            // first one.
            val preloadTime = if (index < requestStartDelay.size && isParallel) {
                requestStartDelay[index]
            } else requestStartDelay[0]


            val dgMaxInterstitial =
                DGMaxInterstitial(activity, unitId, amazonUnitId, maxInterstitialConfig.isVideo, preloadTime,
                        maxInterstitialConfig.admobPlatformPrices,this)
            dgMaxInterstitialList.add(dgMaxInterstitial)
        }
    }

    override fun loadAd() {
        if (isNeedWaitInHouse) {
            DGAdLog.d(TAG, "Max 插屏需要等待 InHouse")
            // The router replays every value posted before this observer was added, so the flag
            // keeps load to the first event.
            DGRouter.addObserver("max_fs_start_router") {
                //只接受一次事件
                DGRouter.removeObserver("max_fs_start_router")
                if (!isStarted) {
                    isStarted = true
                    load()
                }
            }
        } else load()
    }

    private fun load() {
        if (isParallel) {
            dgMaxInterstitialList.forEach { inter ->
                inter.load(true)
            }
        } else {
            // Serial mode starts only the unit at the cursor; the other units are tried from
            // onAdLoadFailed.
            dgMaxInterstitialList[fetchCursor(0)].load(true)
        }
    }

    override fun show(token: String, adPlatform: Long?, transactionId: String?) {
        if (transactionId == null) {
            DGAdLog.e(TAG, "transactionId 不可为空, 展示失败")
            DGAdHandler.adManagerListener.onAdDisplayFailed(DGAdInfo())
            return
        }

        // The labeled return leaves show when no unit matches; every miss is reported to
        // adManagerListener.onAdDisplayFailed before returning.
        val dgMaxInterstitial = dgMaxInterstitialList.find { it.transId == transactionId } ?: run {
            DGAdLog.e(TAG, "transactionId 未找到, 展示失败")
            DGAdHandler.adManagerListener.onAdDisplayFailed(DGAdInfo())
            return@show
        }

        if (dgMaxInterstitial.hasCache()) {
            dgMaxInterstitial.showAd(token, adPlatform)
        } else {
            DGAdLog.e(TAG, "当前 transactionId 对应的广告未准备好")
            // Without a maxAd the display failure carries an empty DGAdInfo.
            val maxAd = dgMaxInterstitial.maxAd
            DGAdHandler.adManagerListener.onAdDisplayFailed(
                if (maxAd != null) dgMaxInterstitial.createDGAdInfo(maxAd) else DGAdInfo()
            )
        }
    }

    override fun pause() {
        DGAdLog.d(TAG, "max 插屏无需暂停")
    }

    override fun resume() {
        DGAdLog.d(TAG, "max 插屏无需恢复")
    }

    override fun disableAd() {
        dgMaxInterstitialList.forEach {
            it.disableAd()
        }
    }

    /**
     * Parallel mode just echoes the reporting unit's index, so each unit reloads itself. Serial
     * mode wraps to 0 past the end and returns the cursor before advancing it, so with 3 units it
     * returns 0, 1, 2, 0.
     */
    private fun fetchCursor(index: Int): Int {

        if (isParallel) {
            return index
        }

        // 将游标, 归零
        if (cursor >= dgMaxInterstitialList.size) {
            cursor = 0
        }

        val temp = cursor
        cursor += 1

        DGAdLog.d(TAG, "Max 插屏当前游标:$temp")

        return temp
    }

    /**
     * 将所有的策略的需要加载的游标索引置零
     */
    private fun cleanCursor() {
        if (isParallel) {
            return
        }
        DGAdLog.d(TAG, "Max 插屏游标清零")
        // Runs after every successful load, so the next serial reload begins with unit 0.
        cursor = 0
    }

    /**
     * 获取失败重试的延迟时间
     */
    private fun fetchDelayMillis(index: Int): Long {
        val count: Long
        if (maxInterstitialConfig.isParallel) {

            // indexOf gives -1 for an unknown strategy; such cases get a fixed 10 s.
            if (index >= retryAttemptArray.size || index < 0) {
                DGAdLog.e(TAG, "index:$index size:${retryAttemptArray.size} index 对应不上失,败延迟时间:10s")
                return TimeUnit.SECONDS.toMillis(10)
            }

            retryAttemptArray[index]+= 1

            // Units beyond the interval lists share the last list; with lists [[2, 4, 8]], unit 1
            // waits 2, 4, 8 and then 8 s on its first to fourth failures.
            val list: List<Int> = if (maxInterstitialConfig.requestInterval.size <= index) maxInterstitialConfig.requestInterval.last() else maxInterstitialConfig.requestInterval[index]

            // 获取下一次重试间隔时间，如果索引超出列表范围，则使用最后一个间隔时间
            val concurrentIndex = (retryAttemptArray[index] - 1).let {
                if (it >= 0) min(it, list.size - 1) else list.size - 1
            }
            count = TimeUnit.SECONDS.toMillis(list[concurrentIndex].toLong())
            DGAdLog.d(TAG, "${maxInterstitialConfig.unitId[index]} 失败延迟时间:$count")
            return count
        }


        // Serial failures within a pass use requestInsideInterval[cursor - 1], or its last entry
        // when cursor is past its size. With 3 units and [1, 2], a failure at cursor 1 waits 1 s
        // and one at cursor 2 waits 2 s.
        if (cursor < dgMaxInterstitialList.size) {
            val requestInsideInterval = maxInterstitialConfig.requestInsideInterval
            count = if (requestInsideInterval.size < cursor) {
                TimeUnit.SECONDS.toMillis(requestInsideInterval[requestInsideInterval.size - 1].toLong())
            } else {
                TimeUnit.SECONDS.toMillis(requestInsideInterval[cursor - 1].toLong())
            }

            DGAdLog.d(TAG, "${maxInterstitialConfig.unitId[index]} 失败延迟时间:$count")
            return count
        } else {
            // At cursor 3 of 3 the pass is over, so the pass count rises and requestInterval[0]
            // supplies the delay, or 50 s if it is empty; fetchCursor then wraps back to unit 0.
            retryAttemptArray[0]+=1

            val list: List<Int> = maxInterstitialConfig.requestInterval[0]

            count = if (list.isNotEmpty()) {
                // 获取下一次重试间隔时间，如果索引超出列表范围，则使用最后一个间隔时间
                val i = min(retryAttemptArray[0] - 1, list.size - 1)
                TimeUnit.SECONDS.toMillis(list[i].toLong())
            } else TimeUnit.SECONDS.toMillis(50)
            DGAdLog.d(TAG, "${maxInterstitialConfig.unitId[index]} 失败延迟时间:$count")

            return count
        }
    }

    override fun onAdLoaded(dgAdInfo: DGAdInfo, strategy: BaseStrategy<*>) {
        try {
            cacheAdMap[strategy] = dgAdInfo
            // Resetting the cursor keeps the next serial chain, started by onAdHidden, on unit 0.
            cleanCursor()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAdLoadFailed(strategy: BaseStrategy<*>) {
        try {

            // The delay is taken now, before the posted task advances the cursor, so it reflects
            // the cursor left by the failed unit's pick.
            val index = dgMaxInterstitialList.indexOf(strategy)
            DGAdHandler.postInMain({
                dgMaxInterstitialList[fetchCursor(index)].load(false)
            }, fetchDelayMillis(index))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAdClicked() {

    }

    override fun onAdDisplayed() {

    }

    override fun onAdHidden(strategy: BaseStrategy<*>) {
        try {
            // After an ad closes, a new load starts at once: the same unit in parallel mode, or
            // the unit at the cursor (unit 0 after a success) in serial mode.
            val index = dgMaxInterstitialList.indexOf(strategy)
            dgMaxInterstitialList[fetchCursor(index)].load(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAdDisplayFailed(strategy: BaseStrategy<*>) {
        try {
            // A display failure triggers the same immediate reload as a hidden ad.
            val index = dgMaxInterstitialList.indexOf(strategy)
            dgMaxInterstitialList[fetchCursor(index)].load(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
