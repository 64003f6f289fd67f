/*
 * Manages a set of Max rewarded video units built from MaxRewardVideoParse, either loading all of
 * them at once (parallel) or one at a time in a rotating order (serial). Each DGMaxRewardVideo
 * reports back through this class as its listener. Load failures schedule a delayed reload, with
 * the delay taken from retry counts and the configured interval lists, while hides and display
 * failures reload at once. In serial mode a successful load resets the cursor, so the next round
 * starts at the first unit. Showing uses the unit whose transId equals the given transaction id.
 */
package com.melteno.strategy.max.placement

import android.app.Activity
import com.melteno.googlead.common.model.BaseStrategy
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.DebugDataStatistic
import com.melteno.strategy.max.parse.MaxRewardVideoParse
import com.melteno.strategy.max.strategy.DGMaxRewardVideo
import java.util.concurrent.TimeUnit

class DGMaxRewardVideoPlacement(
  activity: Activity,
  private val maxRewardVideoConfig: MaxRewardVideoParse,
  private val isNeedWaitInHouse: Boolean
) : DGMaxPlacement(), DGMaxRewardListener {

  companion object {
    private const val TAG = "DGMaxRewardVideoPlacement"
  }

  /**
   * Used only in serial mode: index of the next unit to load, advanced by fetchCursor and reset to
   * zero by cleanCursor.
   */
  private var cursor = 0
  private var isStarted = false
  private val isParallel by lazy {
    maxRewardVideoConfig.isParallel
  }

  private val dgMaxRewardVideoList: ArrayList<DGMaxRewardVideo> by lazy {
    arrayListOf<DGMaxRewardVideo>()
  }
  /**
   * Failure counts that pick the retry step: one per unit in parallel mode, one shared count in
   * serial mode; the code here only ever increments them.
   */
  private var retryAttemptArray =
    if (isParallel) IntArray(maxRewardVideoConfig.unitId.size) else IntArray(1)

  init {
    DGAdLog.d(TAG, "Max 激励当前是否是并行: $isParallel")
    DebugDataStatistic.setIsRewardParallel(isParallel)
    // Builds one DGMaxRewardVideo per unitId in the same order, so list indices line up with the
    // indices of unitId, amazonUnitId and requestInterval.
    for (i in 0 until maxRewardVideoConfig.unitId.size) {
      // 防止 unitId 对应上失败
      val unitId = maxRewardVideoConfig.unitId[i]
      val amazonUnitId = if (i < maxRewardVideoConfig.amazonUnitId.size) {
        maxRewardVideoConfig.amazonUnitId[i]
      } else null

      val requestStartDelay = maxRewardVideoConfig.requestStartDelay
      // 防止 requestStartDelay 对应上失败
      val delay = if (i < requestStartDelay.size && isParallel) {
        requestStartDelay[i]
      } else requestStartDelay[0]

      dgMaxRewardVideoList.add(
        DGMaxRewardVideo(
          activity,
          unitId,
          amazonUnitId,
          delay,
          maxRewardVideoConfig.admobPlatformPrices,
          this
        )
      )
    }
  }

  override fun loadAd() {
    if (isNeedWaitInHouse) {
      DGAdLog.d(TAG, "Max 激励需要等待 InHouse")
      // Loads once on the first router signal, then unregisters so later signals do not reload.
      // The router replays every value posted before this observer was added, hence the flag.
      DGRouter.addObserver("max_rv_start_router") {
        DGRouter.removeObserver("max_rv_start_router")
        if (!isStarted) {
          isStarted = true
          load()
        }
      }
    } else {
      load()
    }
  }

  private fun load() {
    // First loads pass true, while reloads from the callbacks below pass false.
    if (isParallel) {
      dgMaxRewardVideoList.forEach { placement ->
        placement.load(true)
      }
    } else {
      // Serial mode loads only the unit at the cursor, and the cursor then advances, so the next
      // retry moves on to the following unit.
      val index = fetchCursor(0)
      dgMaxRewardVideoList[index].load(true)
    }
  }

  override fun show(token: String, adPlatform: Long?, transactionId: String?) {
    // No unit can be matched without a transaction id, so failure is reported with an empty
    // DGAdInfo.
    if (transactionId == null) {
      DGAdLog.e(TAG, "transactionId 不可为空, 展示失败")
      DGAdHandler.adManagerListener.onAdDisplayFailed(DGAdInfo())
      return
    }
    // Only the first unit with a matching transId is used. If it has no cache, failure is reported,
    // with the maxAd's info when it holds one.
    dgMaxRewardVideoList.forEach { placement ->
      if (placement.transId == transactionId) {
        if (placement.hasCache()) {
          placement.showAd(token, adPlatform)
        } else {
          DGAdLog.e(TAG, "当前 transactionId 对应的广告未准备好")
          val ad = placement.maxAd
          DGAdHandler.adManagerListener.onAdDisplayFailed(
            if (ad != null) placement.createDGAdInfo(ad) else DGAdInfo()
          )
        }
        return
      }
    }
    DGAdLog.e(TAG, "transactionId 未找到, 展示失败")
    DGAdHandler.adManagerListener.onAdDisplayFailed(DGAdInfo())
  }

  /**
   * Neither pause nor resume touches the units; both only log.
   */
  override fun pause() {
    DGAdLog.d(TAG, "max 插屏无需暂停")
  }

  override fun resume() {
    DGAdLog.d(TAG, "max 插屏无需恢复")
  }

  override fun disableAd() {
    dgMaxRewardVideoList.forEach { placement ->
      placement.disableAd()
    }
  }

  private fun fetchCursor(arraysPosition: Int): Int {
    if (isParallel) {
      return arraysPosition
    }

    // Wraps around: with 3 units and the cursor at 3, this returns 0 and leaves the cursor at 1.
    if (cursor >= dgMaxRewardVideoList.size) {
      cursor = 0
    }
    val position = cursor
    cursor += 1
    DGAdLog.d(TAG, "Max 激励当前游标:$position")
    return position
  }

  private fun cleanCursor() {
    if (isParallel) {
      return
    }
    DGAdLog.d(TAG, "Max 激励游标清零")
    cursor = 0
  }

  private fun fetchDelayMillis(adapterType: Int): Long {
    return if (isParallel) { // 并行
      // An index outside the array, such as -1 from indexOf, gets a fixed 10-second delay.
      val delayMillis: Long = if (adapterType < retryAttemptArray.size && adapterType >= 0) {
        retryAttemptArray[adapterType]++
        val parallel = if (maxRewardVideoConfig.requestInterval.size <= adapterType) {
          maxRewardVideoConfig.requestInterval.last()
        } else {
          maxRewardVideoConfig.requestInterval[adapterType]
        }
        // The unit's failure count steps through its list and stops at the last entry: with [2, 5,
        // 10] seconds, failures 1, 2 and 3 wait 2, 5 and 10 s, and every later failure waits 10 s.
        val arraysPosition = if ((retryAttemptArray[adapterType] - 1) >= 0) {
          minOf(retryAttemptArray[adapterType] - 1, parallel.size - 1)
        } else {
          parallel.size - 1
        }
        val millis = TimeUnit.SECONDS.toMillis(parallel[arraysPosition].toLong())
        DGAdLog.d(
            TAG,
            maxRewardVideoConfig.unitId[adapterType] + " 失败延迟时间:" + millis
        )
        millis
      } else {
        DGAdLog.e(
            TAG,
            "index:" + adapterType + " size:" + retryAttemptArray.size + " index 对应不上失,败延迟时间:10s"
        )
        TimeUnit.SECONDS.toMillis(10L)
      }
      delayMillis
    } else { // 串行
      // onAdLoadFailed calls this before its posted task moves the cursor, so the cursor already
      // points past the failed unit. While it is below the unit count the round still has units
      // left, and the inside interval for position cursor - 1 applies: if unit 0 fails with the
      // cursor at 1, requestInsideInterval[0] is used.
      if (cursor < dgMaxRewardVideoList.size) {
        val requestInsideInterval = maxRewardVideoConfig.requestInsideInterval
        val delayMillis =
          if (requestInsideInterval.size < cursor) {
            TimeUnit.SECONDS.toMillis(requestInsideInterval[requestInsideInterval.size - 1].toLong())
          } else {
            TimeUnit.SECONDS.toMillis(requestInsideInterval[cursor - 1].toLong())
          }
        DGAdLog.d(
            TAG,
            maxRewardVideoConfig.unitId[adapterType] + " 失败延迟时间:" + delayMillis
        )
        delayMillis
      } else {
        // The whole round has failed, so this backs off with the shared count over
        // requestInterval[0], capped at its last entry, or waits 50 s if that list is empty.
        retryAttemptArray[0]++
        val serial = maxRewardVideoConfig.requestInterval[0]
        val toLong: Long = if (serial.isNotEmpty()) {
          TimeUnit.SECONDS.toMillis(
              serial[minOf(retryAttemptArray[0] - 1, serial.size - 1)].toLong()
          )
        } else {
          TimeUnit.SECONDS.toMillis(50L)
        }
        DGAdLog.d(
            TAG,
            maxRewardVideoConfig.unitId[adapterType] + " 失败延迟时间:" + toLong
        )
        toLong
      }
    }
  }

  override fun onAdLoaded(dgAdInfo: DGAdInfo, strategy: BaseStrategy<*>) {
    try {
      // In serial mode, the next rotation after a success starts again from the first unit.
      cleanCursor()
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun onAdLoadFailed(strategy: BaseStrategy<*>) {
    try {
      val index = dgMaxRewardVideoList.indexOf(strategy)
      // The delay is worked out now, before the posted task moves the cursor. The try covers only
      // the scheduling, not the delayed reload. Parallel mode reloads the failed unit; serial mode
      // loads the unit at the cursor.
      DGAdHandler.postInMain({
        val i = fetchCursor(index)
        dgMaxRewardVideoList[i].load(false)
      }, fetchDelayMillis(index))
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Click and display events need no action here.
   */
  override fun onAdClicked() {}

  override fun onAdDisplayed() {}

  override fun onAdDisplayFailed(strategy: BaseStrategy<*>) {
    try {
      // Reloads at once, with no delay; in serial mode the reloaded unit is the one at the cursor,
      // which is not always the one that failed.
      val index = dgMaxRewardVideoList.indexOf(strategy)
      val i = fetchCursor(index)
      dgMaxRewardVideoList[i].load(false)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun onAdHidden(strategy: BaseStrategy<*>) {
    try {
      // This is the same immediate reload as after a display failure, so a closed ad is replaced
      // by a new load.
      val index = dgMaxRewardVideoList.indexOf(strategy)
      val i = fetchCursor(index)
      dgMaxRewardVideoList[i].load(false)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Reward and video progress events are not acted on here.
   */
  override fun onUserRewarded() {}

  override fun onRewardedVideoStarted() {}

  override fun onRewardedVideoCompleted() {}
}
