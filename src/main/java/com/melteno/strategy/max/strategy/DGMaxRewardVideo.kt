/*
 * Wraps one AppLovin MAX rewarded ad unit, optionally fetching an Amazon bid first, and relays
 * every ad event to both a DGMaxRewardListener and the global DGAdHandler listeners. Loading runs
 * load → delayLoad or createLoad → optional Amazon request → loadAd, which starts a request only
 * when none of its guard flags block it. MAX then calls MyMaxRewardedAdListener, which updates the
 * shared isLoaded/isLoading flags, stamps cacheTime and a new transId, and builds DGAdInfo through
 * createDGAdInfo. When the winning network is AdMob or Google Ad Manager, a paid-event listener
 * overwrites revenueValue, revenueCurrency and revenueSource, and later DGAdInfo objects carry
 * those values.
 */
package com.melteno.strategy.max.strategy

import android.app.Activity
import android.util.ArrayMap

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.melteno.admobadapter.AdmobHelper
import com.melteno.amazonadapter.AmazonHelper
import com.melteno.googlead.common.model.BaseStrategy
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.DebugDataStatistic
import com.melteno.googlead.common.utils.DebugStartData
import com.melteno.googlead.common.utils.lowerContains
import com.melteno.googleadmanageradapter.GoogleAdManagerHelper
import com.melteno.strategy.max.placement.DGMaxRewardListener
import com.melteno.strategy.max.utils.MaxUtils
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener

import java.util.UUID

/**
 * startDelayTime is in seconds, and admobPlatformPriceMap maps a network placement id to a
 * fallback eCPM that is used when no real revenue has been reported.
 */
class DGMaxRewardVideo(
    private val activity: Activity,
    private val unitId: String,
    private val amazonUnitId: String?,
    private val startDelayTime: Int,
    private val admobPlatformPriceMap: ArrayMap<String, Double>,
    private val dgMaxRewardListener: DGMaxRewardListener
) : BaseStrategy<MaxRewardedAd>() {
    companion object {
        private const val TAG = "DGMaxRewardVideo"
    }

    /**
     * Created on the first createLoad and reused for every later request, so the listeners are
     * attached only once.
     */
    private var rewardedAd: MaxRewardedAd? = null
    /**
     * isLoaded is cleared only by showAd or a load failure, so an unshown loaded ad stops loadAd
     * from requesting again.
     */
    private var isLoaded = false
    /**
     * Set when loadAd starts a request and cleared in either load callback, which prevents
     * overlapping requests.
     */
    private var isLoading = false
    /**
     * Filled by showAd and copied into every DGAdInfo and the A/B test info built after that.
     */
    private var token = ""
    private var cacheTime: Long = 0
    /**
     * Reset to 0.0 on each load, then set by a paid event. While it is still zero or less,
     * createDGAdInfo may fall back to the price table.
     */
    private var revenueValue = 0.0
    private var revenueCurrency = "USD"
    private var revenueSource = "Max"
    private val debugStartData by lazy {
        DebugStartData()
    }
    /**
     * Chooses whether a paid event is labelled Admob or GoogleAdManager.
     */
    private var isAdmobAd = false
    /**
     * A fresh UUID on every successful load, so each loaded ad gets its own transaction id.
     */
    var transId = ""
        private set

    var maxAd: MaxAd? = null
        private set

    /**
     * Only the first load waits for startDelayTime. Later loads start immediately.
     */
    override fun load(isFirstLoad: Boolean) {
        if (isFirstLoad) {
            delayLoad()
        } else {
            createLoad()
        }
    }

    private fun delayLoad() {
        DGAdLog.d(TAG, "Max 激励首次加载, 延迟 $startDelayTime 秒")
        // Seconds are converted to milliseconds, so a value of 3 posts createLoad after 3000 ms.
        DGAdHandler.postInMain({ createLoad() }, startDelayTime * 1000L)
    }

    private fun createLoad() {
        DGAdLog.d(TAG, "Max 激励开始请求 $unitId")
        // Once the instance exists, the Amazon step is skipped and the request goes straight to
        // loadAd.
        if (rewardedAd != null) {
            loadAd()
            return
        }
        rewardedAd = MaxRewardedAd.getInstance(unitId, activity)
        rewardedAd?.setListener(MyMaxRewardedAdListener(this))
        rewardedAd?.setRevenueListener(MyMaxAdRevenueListener(this))

        if (amazonUnitId.isNullOrEmpty()) {
            loadAd()
            return
        }
        try {
            // Success and failure both continue to loadAd. The Amazon response or error is
            // attached to the ad as a local extra parameter before the request starts.
            AmazonHelper.loadAmazonRewardAd(amazonUnitId,
                object : AmazonHelper.AmazonCallback {
                    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                        rewardedAd?.setLocalExtraParameter(
                            "amazon_ad_response",
                            dtbAdResponse
                        )
                        loadAd()
                    }

                    override fun onFailure(adError: AdError) {
                        rewardedAd?.setLocalExtraParameter(
                            "amazon_ad_error",
                            adError
                        )
                        loadAd()
                    }
                })
        } catch (ignored: Exception) {
            // If the Amazon helper throws, the MAX request still goes ahead, just without an
            // Amazon result.
            loadAd()
        }
    }

    /**
     * The guards are checked in this order, and only the first one that matches is logged.
     */
    private fun loadAd() {
        if (rewardedAd == null) {
            return
        }
        if (DataTransferStation.contextData.isRewardedVideoDisabled) {
            DGAdLog.w(TAG, "Max 激励 isDisable")
        } else if (isLoaded) {
            DGAdLog.w(TAG, "Max 激励 isLoaded")
        } else if (isLoading) {
            DGAdLog.w(TAG, "Max 激励 isLoading")
        } else if (rewardedAd!!.isReady) {
            DGAdLog.w(TAG, "Max 激励 isReady")
        } else if (isPause) {
            DGAdLog.w(TAG, "Max 激励 Pause")
        } else {
            DGAdLog.d(TAG, "Max 激励 loadAd ...")
            // The start time is stored in the shared debug record, and setDebugRequest reports it
            // when the request finishes.
            debugStartData.time = System.currentTimeMillis()
            DGAdHandler.adManagerListener.onAdStartLoad(DGAdType.RewardedVideo, "Max")
            isLoading = true
            rewardedAd?.loadAd()
        }
    }

    /**
     * Returns true only when MAX reports a ready ad, and logs an error otherwise.
     */
    fun hasCache(): Boolean {
        if (rewardedAd != null && rewardedAd!!.isReady) {
            return true
        }
        DGAdLog.e(TAG, "Max 激励广告未准备好或者已经过期")
        return false
    }

    /**
     * adPlatform is ignored. isLoaded is cleared before showing, so a later loadAd is not blocked
     * by the ad being shown.
     */
    override fun showAd(token: String, adPlatform: Long?): Boolean {
        if (!hasCache()) {
            return false
        }
        this.token = token
        isLoaded = false
        rewardedAd?.showAd(activity)
        return true
    }

    /**
     * While paused, loadAd refuses to start requests.
     */
    override fun pause() {
        isPause = true
    }

    override fun resume() {
        isPause = false
        // Resuming retries a load right away, and that call goes through the same guards.
        loadAd()
    }

    /**
     * Builds the event info from the latest revenue fields. For AdMob with no real revenue, it
     * uses the table price: for example, a price of 12.0 gives ecpm 12.0 and revenue 0.012. isLog
     * is true only from the revenue listener.
     */
    fun createDGAdInfo(maxAd: MaxAd, isLog: Boolean = false): DGAdInfo {
        val dgAdInfo = MaxUtils.createAdInfo(
            maxAd,
            token, DGAdType.RewardedVideo,
            transId,
            revenueValue,
            revenueCurrency,
            revenueSource,
            cacheTime)

        if (revenueValue <= 0
            && dgAdInfo.platform == DGAdPlatform.Admob) {
            val price = getPrice(maxAd.networkPlacement)
            if (price > 0) {
                dgAdInfo.ecpm = price
                dgAdInfo.revenue = price * 0.001
                if (isLog) {
                    DGAdLog.e(TAG, "admob 激励获取不到真实收入!")
                }
            }
        }
        return dgAdInfo
    }

    private fun getPrice(placementId: String): Double {
        // A placement missing from the table returns 0.0, which leaves the fallback unused.
        return admobPlatformPriceMap[placementId] ?: 0.0
    }

    private class MyMaxAdRevenueListener(private val dgMaxRewardVideo: DGMaxRewardVideo) :
        MaxAdRevenueListener {
        override fun onAdRevenuePaid(maxAd: MaxAd) {
            // The DGAdInfo is built 500 ms later on the main thread, so any paid event that
            // arrives within that window is already reflected in revenueValue.
            DGAdHandler.postInMain({
                DGAdHandler.adRevenueListener.onAdRevenuePaid(dgMaxRewardVideo.createDGAdInfo(maxAd,
                    isLog = true))
            }, 500)
        }
    }

    /**
     * Reaches the outer instance through the MAX listener and writes the real revenue into its
     * shared fields.
     */
    private class MyAdmobPaidEventListener(private val maxRewardedAdListener: MyMaxRewardedAdListener) :
        OnPaidEventListener {
        override fun onPaidEvent(adValue: AdValue) {
            val dgMaxRewardVideo = maxRewardedAdListener.dgMaxRewardVideo
            // Micros are divided by 1000, so 1,500,000 becomes 1500.0.
            dgMaxRewardVideo.revenueValue = adValue.valueMicros / 1000.0
            dgMaxRewardVideo.revenueCurrency = adValue.currencyCode

            // isAdmobAd was set by trySetPaidEvent just before this listener was attached.
            if (dgMaxRewardVideo.isAdmobAd) {
                dgMaxRewardVideo.revenueSource = "Admob"
                DGAdLog.d(
                    TAG,
                    "Max 激励 Admob 真实价格 ${dgMaxRewardVideo.revenueValue}")
            } else {
                dgMaxRewardVideo.revenueSource = "GoogleAdManager"
                DGAdLog.d(
                    TAG,
                    "Max 激励 GoogleAdManager 真实价格 ${dgMaxRewardVideo.revenueValue}")
            }
        }

    }

    private class MyMaxRewardedAdListener(val dgMaxRewardVideo: DGMaxRewardVideo) :
        MaxRewardedAdListener {
        /**
         * The flags, paid-event hook, cacheTime and transId are all set before createDGAdInfo, so
         * the first DGAdInfo already carries them.
         */
        override fun onAdLoaded(maxAd: MaxAd) {
            DGAdLog.d(
                TAG,
                "Max 激励加载成功: unitId:${maxAd.adUnitId} " +
                        "networkName:${maxAd.networkName} " +
                        "price:${maxAd.revenue * 1000}")
            dgMaxRewardVideo.isLoaded = true
            dgMaxRewardVideo.isLoading = false
            dgMaxRewardVideo.maxAd = maxAd

            trySetPaidEvent(maxAd)

            dgMaxRewardVideo.cacheTime = System.currentTimeMillis()
            dgMaxRewardVideo.transId = UUID.randomUUID().toString()

            val dgAdInfo = dgMaxRewardVideo.createDGAdInfo(maxAd)
            setDebugRequest(true, dgAdInfo)
            dgMaxRewardVideo.dgMaxRewardListener.onAdLoaded(dgAdInfo, dgMaxRewardVideo)

            DebugDataStatistic.addRewardLoaded(dgAdInfo)
            DGAdHandler.adManagerListener.onAdLoaded(dgAdInfo)
            DGAdHandler.adABTestListener.onABTestCallback(dgAdInfo)
        }

        /**
         * Resets the revenue fields first, so a previous ad's paid value cannot carry over to an
         * ad from another network.
         */
        private fun trySetPaidEvent(maxAd: MaxAd) {
            //Reset
            dgMaxRewardVideo.revenueValue = 0.0
            dgMaxRewardVideo.revenueCurrency = "USD"
            dgMaxRewardVideo.revenueSource = "Max"

            // The network checks are independent. If a name matched both, the Ad Manager branch
            // runs last and leaves isAdmobAd false.
            if (lowerContains(maxAd.networkName, "admob")
                || lowerContains(maxAd.networkName, "adsense")
            ) {
                DGAdLog.d(
                    TAG,
                    "Max 激励价格 ${maxAd.revenue * 1000}")
                val rewardedAd = AdmobHelper.getRewardedAd(maxAd)
                dgMaxRewardVideo.isAdmobAd = true
                rewardedAd?.setOnPaidEventListener(MyAdmobPaidEventListener(this))
            }
            if (lowerContains(maxAd.networkName, "ad manager")) {
                DGAdLog.d(
                    TAG,
                    "Max 激励价格 ${maxAd.revenue * 1000}")

                // Either helper may return null, in which case no paid event is hooked and the
                // fallback price path still applies.
                val rewardedAd = GoogleAdManagerHelper.getRewardAd(GoogleAdManagerHelper.getGamMAXAdapter(maxAd))

                dgMaxRewardVideo.isAdmobAd = false
                rewardedAd?.setOnPaidEventListener(MyAdmobPaidEventListener(this))
            }
        }

        /**
         * A separate DGAdInfo is built for each global callback, and each one reads the current
         * revenue fields.
         */
        override fun onAdDisplayed(maxAd: MaxAd) {
            DGAdLog.d(
                TAG,
                "Max 激励展示: unitId:${maxAd.adUnitId} networkName:${maxAd.networkName}")
            dgMaxRewardVideo.dgMaxRewardListener.onAdDisplayed()
            dgMaxRewardVideo.dgMaxRewardListener.onRewardedVideoStarted()
            DGAdHandler.adManagerListener.onAdDisplayed(dgMaxRewardVideo.createDGAdInfo(maxAd))
            DGAdHandler.adManagerListener.onRewardedVideoStarted(dgMaxRewardVideo.createDGAdInfo(
                maxAd))
        }

        override fun onAdHidden(maxAd: MaxAd) {
            DGAdLog.d(
                TAG,
                "Max 激励关闭: unitId:${maxAd.adUnitId} networkName:${maxAd.networkName}")
            dgMaxRewardVideo.dgMaxRewardListener.onAdHidden(dgMaxRewardVideo)
            DGAdHandler.adManagerListener.onAdHidden(dgMaxRewardVideo.createDGAdInfo(maxAd))
        }

        override fun onAdClicked(maxAd: MaxAd) {
            DGAdLog.d(
                TAG,
                "Max 激励点击: unitId:${maxAd.adUnitId} networkName:${maxAd.networkName}")
            dgMaxRewardVideo.dgMaxRewardListener.onAdClicked()
            DGAdHandler.adManagerListener.onAdClicked(dgMaxRewardVideo.createDGAdInfo(maxAd))
        }

        /**
         * Clearing both flags lets the next loadAd go through. The A/B test info uses an empty
         * test name when the error has no waterfall.
         */
        override fun onAdLoadFailed(adUnitId: String, maxError: MaxError) {
            DGAdLog.e(TAG,
                "Max 激励加载失败 message:$adUnitId " +
                        "code:${maxError.code} networkName:${maxError.message}")
            dgMaxRewardVideo.isLoaded = false
            dgMaxRewardVideo.isLoading = false
            setDebugRequest(false, null)
            dgMaxRewardVideo.dgMaxRewardListener.onAdLoadFailed(dgMaxRewardVideo)
            DGAdHandler.adABTestListener.onABTestCallback(MaxUtils.createABTestAdInfo(
                dgMaxRewardVideo.token,
                maxError.waterfall?.testName ?: "",
                dgMaxRewardVideo.unitId,
                DGAdType.RewardedVideo))
            DGAdHandler.adManagerListener.onAdLoadFailed(dgMaxRewardVideo.unitId,
                maxError.message)
        }

        /**
         * Writes the outcome into the single shared debugStartData. On failure the unit, platform
         * and mediation fields become null.
         */
        private fun setDebugRequest(
            isSuccess: Boolean, dgAdInfo: DGAdInfo?,
        ) {
            dgMaxRewardVideo.debugStartData.isSuccess = isSuccess
            dgMaxRewardVideo.debugStartData.unitId = dgAdInfo?.unitId
            dgMaxRewardVideo.debugStartData.platform = dgAdInfo?.platform
            dgMaxRewardVideo.debugStartData.mediation = dgAdInfo?.adMedian

            DebugDataStatistic.addRewardRequest(dgMaxRewardVideo.debugStartData)
        }

        override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
            DGAdLog.e(TAG,
                "Max 激励展示失败 unitId:${maxAd.adUnitId} code:${maxError.code} message:${maxError.message}")
            dgMaxRewardVideo.dgMaxRewardListener.onAdDisplayFailed(dgMaxRewardVideo)
            DGAdHandler.adManagerListener.onAdDisplayFailed(dgMaxRewardVideo.createDGAdInfo(maxAd))
        }

        /**
         * The listener hears completion before the reward, and the global reward callback also
         * receives the label and amount from MAX.
         */
        override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward) {
            DGAdLog.d(
                TAG,
                "Max 激励展示完成: unitId:${maxAd.adUnitId} networkName:${maxAd.networkName}")
            dgMaxRewardVideo.dgMaxRewardListener.onRewardedVideoCompleted()
            dgMaxRewardVideo.dgMaxRewardListener.onUserRewarded()
            DGAdHandler.adManagerListener.onRewardedVideoCompleted(dgMaxRewardVideo.createDGAdInfo(
                maxAd))
            DGAdHandler.adManagerListener.onUserRewarded(
                dgMaxRewardVideo.createDGAdInfo(maxAd),
                DGAdReward(maxReward.label, maxReward.amount))
        }
    }
}
