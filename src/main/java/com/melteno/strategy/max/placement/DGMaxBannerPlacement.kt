/*
 * Drives a list of MAX banner units, built one per configured unit id, and shows one unit at a
 * time. After load failures it moves on to the next unit in a round-robin. show and onAdLoadFailed
 * both advance a shared cursor through fetchCursor, and currentIndex remembers the last unit
 * picked, so hide, position, pause and resume act on that unit. Retries stop once any unit reports
 * a load, or when only one unit is configured. Each unit gets this object as its listener, so the
 * unit callbacks drive the rotation.
 */
package com.melteno.strategy.max.placement

import android.app.Activity
import com.melteno.googlead.common.model.BaseStrategy
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.strategy.max.parse.MaxBannerParse
import com.melteno.strategy.max.strategy.DGMaxBanner
import java.util.concurrent.TimeUnit
import kotlin.math.min

class DGMaxBannerPlacement(activity: Activity, private val maxBannerConfig: MaxBannerParse) :
    DGMaxPlacement(), DGMaxListener {

    companion object {
        private const val TAG = "DGMaxBannerPlacement"
    }

    /**
     * Index of the unit last returned by fetchCursor; lifecycle calls go to this unit.
     */
    private var currentIndex = 0

    /**
     * Next unit to pick. It may equal the list size, in which case fetchCursor wraps it to 0 and
     * fetchDelayMillis switches to the outer retry intervals.
     */
    private var cursor = 0

    /**
     * Set on the first load reported by any unit and not cleared in this class, so it ends all
     * later retries.
     */
    private var isLoadSuccess = false

    /**
     * Counts full passes past the last unit and selects the entry of requestInterval[0], capped at
     * its last entry.
     */
    private var retryAttempt = 0

    private val dgMaxBannerList by lazy { ArrayList<DGMaxBanner>() }
    
    private var isSingle = false

    init {
        val unitId = maxBannerConfig.unitId
        val amazonUnitId = maxBannerConfig.amazonUnitId
        val amazonPadUnitId = maxBannerConfig.amazonPadUnitId
        
        if (unitId.size == 1) isSingle = true

        for (index in unitId.indices) {
            val id = unitId[index]
            val amzn = amazonUnitId.getOrNull(index)
            val amznPad = amazonPadUnitId.getOrNull(index)
            val requestStartDelay = maxBannerConfig.requestStartDelay
            // Falls back to the first start delay when the delay list is shorter than the unit
            // ids; the Amazon ids above come back null when missing.
            val startDelay = requestStartDelay.getOrNull(index) ?: requestStartDelay[0]
            val dgMaxBanner = DGMaxBanner(activity, id, amznPad, amzn, startDelay,
                    maxBannerConfig.admobPlatformPrices, isSingle,this)
            dgMaxBannerList.add(dgMaxBanner)
        }
    }

    override fun loadAd() {
    }

    /**
     * Shows the unit picked by fetchCursor, which moves the cursor on, so with two units two calls
     * show unit 0 and then unit 1.
     */
    override fun show(token: String, adPlatform: Long?, transactionId: String?) {
        dgMaxBannerList[fetchCursor()].showAd(token, adPlatform)
        // 所有 banner 都标记为已展示
        dgMaxBannerList.forEach { maxBanner ->
            maxBanner.setShown(true)
        }
    }


    /**
     * Acts only on the unit last picked by fetchCursor; before any pick, that is unit 0.
     */
    override fun hideBanner() {
        if (dgMaxBannerList.isNotEmpty()) {
            dgMaxBannerList[currentIndex].hideBanner()
        }
    }

    override fun setBannerPosition(isTop: Boolean) {
        if (dgMaxBannerList.isNotEmpty()) {
            dgMaxBannerList[currentIndex].setBannerPosition(isTop)
        }
    }

    override fun pause() {
        if (dgMaxBannerList.isNotEmpty()) {
            dgMaxBannerList[currentIndex].pause()
        }
    }

    override fun resume() {
        if (dgMaxBannerList.isNotEmpty()) {
            dgMaxBannerList[currentIndex].resume()
        }
    }

    override fun disableAd() {
        dgMaxBannerList.forEach {
            it.disableAd()
        }
    }

    /**
     * Wraps the cursor to 0 once it passes the end, records it as currentIndex and leaves the
     * cursor one further; with 2 units, successive calls return 0, 1, 0.
     */
    private fun fetchCursor(): Int {
        // 将游标, 归零
        if (cursor >= dgMaxBannerList.size) {
            cursor = 0
        }

        currentIndex = cursor
        val temp = cursor
        cursor = currentIndex + 1

        DGAdLog.d(TAG, "Max banner 当前游标:$temp")

        return temp
    }

    /**
     * 获取失败重试的延迟时间
     */
    private fun fetchDelayMillis(): Long {
        val count: Long
        // While units remain in this pass, the delay comes from requestInsideInterval at cursor -
        // 1 (at least 0), or from its last entry when cursor exceeds its size; with 2 units,
        // intervals [3] and cursor 1, the delay is 3 s.
        if (cursor < dgMaxBannerList.size) {
            val requestInsideInterval = maxBannerConfig.requestInsideInterval
            count = if (requestInsideInterval.size < cursor) {
                requestInsideInterval[requestInsideInterval.size - 1].toLong()
            } else {
                requestInsideInterval[maxOf(cursor - 1, 0)].toLong()
            }
            DGAdLog.d(TAG, "失败延迟时间:$count")
            return TimeUnit.SECONDS.toMillis(count)
        } else {
            // After the last unit the outer interval list applies: [5, 10] gives 5 s on the first
            // pass and 10 s on every later pass, and an empty list gives 5 s.
            retryAttempt++

            val list: List<Int> = if (maxBannerConfig.requestInterval.isEmpty()) ArrayList() else maxBannerConfig.requestInterval[0]

            count = if (list.isNotEmpty()) {
                // 获取下一次重试间隔时间，如果索引超出列表范围，则使用最后一个间隔时间
                val index = min(retryAttempt - 1, list.size - 1)
                TimeUnit.SECONDS.toMillis(list[index].toLong())
            } else TimeUnit.SECONDS.toMillis(5)
            DGAdLog.d(TAG, "失败延迟时间:$count")

            return count
        }
    }

    override fun onAdLoaded(dgAdInfo: DGAdInfo, strategy: BaseStrategy<*>) {
        try {
            isLoadSuccess = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAdLoadFailed(strategy: BaseStrategy<*>) {
        try {
            if (isLoadSuccess || isSingle) return

            // The delay is computed now from the current cursor, while fetchCursor runs only when
            // the posted task fires on the main thread. So a failure at cursor 2 of 2 waits the
            // outer interval and then reloads unit 0.
            DGAdHandler.postInMain({ dgMaxBannerList[fetchCursor()].load(false) }, fetchDelayMillis())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAdClicked() {

    }

    override fun onAdDisplayed() {

    }

    override fun onAdHidden(strategy: BaseStrategy<*>) {

    }

    override fun onAdDisplayFailed(strategy: BaseStrategy<*>) {

    }
}
