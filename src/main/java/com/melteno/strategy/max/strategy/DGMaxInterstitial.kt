/*
 * Wraps one AppLovin MAX interstitial ad unit as a load-and-show strategy, with an optional Amazon
 * bid step before each MAX load. createLoad builds the MaxInterstitialAd once, attaches the
 * listeners, and may first request an Amazon ad whose response or error is handed to MAX as a
 * local extra parameter. Every actual request goes through loadAd, which checks a series of state
 * flags first. MyMaxAdListener updates the shared state (loading flags, maxAd, transId, cacheTime,
 * price fields) and forwards DGAdInfo to dgMaxListener and the global DGAdHandler listeners.
 * createDGAdInfo prefers a real paid-event value and otherwise falls back to the configured price
 * map.
 */
package com.melteno.strategy.max.strategy

import android.app.Activity
import android.text.TextUtils
import android.util.ArrayMap
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.melteno.admobadapter.AdmobHelper
import com.melteno.amazonadapter.AmazonHelper
import com.melteno.googlead.common.model.BaseStrategy
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.DebugDataStatistic
import com.melteno.googlead.common.utils.DebugStartData
import com.melteno.googlead.common.utils.lowerContains
import com.melteno.googleadmanageradapter.GoogleAdManagerHelper
import com.melteno.strategy.max.placement.DGMaxListener
import com.melteno.strategy.max.utils.MaxUtils
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import java.util.UUID

/**
 * startDelayTime is in seconds because delayLoad multiplies it by 1000. admobPlatformPriceMap is
 * keyed by the MAX network placement and holds eCPM prices.
 */
class DGMaxInterstitial(
    private val activity: Activity,
    private val unitId: String,
    private val amazonUnitId: String?,
    private val isVideoFormat: Boolean,
    private val startDelayTime: Int,
    private val admobPlatformPriceMap: ArrayMap<String, Double>,
    private val dgMaxListener: DGMaxListener
) : BaseStrategy<MaxInterstitialAd?>() {
    companion object {
        private const val TAG = "DGMaxInterstitial"
    }

    private var maxInterstitialAd: MaxInterstitialAd? = null
    /**
     * Set to wall-clock milliseconds on each successful load and passed into every DGAdInfo built
     * afterwards.
     */
    private var cacheTime: Long = 0L
    /**
     * Set by showAd and used in ad info and in A/B test reports, including those sent from failed
     * loads.
     */
    private var token: String = ""
    var maxAd: MaxAd? = null
        private set

    private var isLoading = false //用于屏蔽重复的请求
    private var isLoaded = false //用于进行重复cache
    var transId: String = "" //用于标记当前这个广告请求的id
        private set
    /**
     * Chooses the source label in MyAdmobPaidEventListener: true after an AdMob or AdSense load,
     * false after an Ad Manager load.
     */
    private var isAdmobAd = false
    /**
     * Reset to 0 on each load and set only by a paid event. While it stays at 0, createDGAdInfo
     * falls back to the price map.
     */
    private var monetaryValue: Double = 0.0
    private var currency: String = "USD"
    private var adSourceId: String = "Max"
    private var isFirstLoad: Boolean = true
    private val debugStartData by lazy { DebugStartData() }

    /**
     * The first load waits for startDelayTime, while later loads start at once.
     */
    override fun load(isFirstLoad: Boolean) {
        if (isFirstLoad) {
            delayLoad()
        } else {
            createLoad()
        }

    }

    private fun delayLoad() {
        DGAdLog.d(TAG, "Max 插屏首次加载, 延迟 $startDelayTime 秒")
        // For example, a startDelayTime of 3 posts createLoad to run after 3000 ms.
        DGAdHandler.postInMain({ createLoad() }, startDelayTime.toLong() * 1000L)
        isFirstLoad = false
    }

    private fun createLoad() {
        DGAdLog.d(TAG, "Max 插屏开始请求 $unitId")
        // Only the first call creates the ad, attaches the listeners and makes the Amazon request.
        // Every later call goes straight to loadAd.
        if (maxInterstitialAd == null) {
            maxInterstitialAd = MaxInterstitialAd(unitId, activity).also {
                it.setListener(MyMaxAdListener(this))
            }
            maxInterstitialAd?.setRevenueListener(MyMaxAdRevenueListener(this))
        } else {
            loadAd()
            return
        }

        // A null or empty amazonUnitId skips the Amazon step.
        if (TextUtils.isEmpty(amazonUnitId)) {
            loadAd()
        } else {
            // Amazon success, Amazon failure and a thrown exception all end in loadAd, so the MAX
            // request goes ahead whatever Amazon returns.
            try {
                AmazonHelper.loadAmazonInterstitialAd(
                    amazonUnitId!!,
                    isVideoFormat,
                    object : AmazonHelper.AmazonCallback {
                        override fun onFailure(adError: AdError) {
                            maxInterstitialAd?.setLocalExtraParameter(
                                "amazon_ad_error", adError
                            )
                            loadAd()
                        }

                        override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                            maxInterstitialAd?.setLocalExtraParameter(
                                "amazon_ad_response",
                                dtbAdResponse
                            )
                            loadAd()
                        }
                    })
            } catch (e: Exception) {
                loadAd()
            }
        }
    }

    /**
     * Each guard returns silently, so a call made while loading, loaded, ready, paused or disabled
     * is dropped rather than queued.
     */
    private fun loadAd() {
        if (maxInterstitialAd == null) {
            return
        }
        if (DataTransferStation.contextData.isInterstitialDisabled) {
            DGAdLog.w(TAG, "Max 插屏 isDisable")
            return
        }
        // isLoaded stays true from onAdLoaded until showAd clears it, which blocks a second load
        // while an ad is cached.
        if (isLoaded) {
            DGAdLog.w(TAG, "Max 插屏 isLoaded")
            return
        }

        if (isLoading) {
            DGAdLog.w(TAG, "Max 插屏 isLoading")
            return
        }
        if (maxInterstitialAd!!.isReady) {
            DGAdLog.w(TAG, "Max 插屏 isReady")
            return
        }
        if (isPause) {
            DGAdLog.w(TAG, "Max 插屏 Pause")
            return
        }
        // Start time for the debug record that logDebugAfter completes when the request ends.
        debugStartData.time = System.currentTimeMillis()
        DGAdLog.d(TAG, "Max 插屏 loadAd ...")
        DGAdHandler.adManagerListener.onAdStartLoad(DGAdType.Interstitial, "Max")
        // isLoading is set before the SDK call and cleared only in onAdLoaded or onAdLoadFailed.
        isLoading = true
        maxInterstitialAd?.loadAd()
    }


    /**
     * Readiness comes from the SDK's isReady, not from isLoaded, so an ad the SDK no longer
     * reports as ready counts as no cache.
     */
    fun hasCache(): Boolean {
        return if (maxInterstitialAd == null || !maxInterstitialAd!!.isReady) {
            DGAdLog.e(TAG, "Max 插屏广告未准备好或者已经过期")
            false
        } else {
            true
        }
    }

    /**
     * When no ad is ready, nothing is shown and the method returns false. Clearing isLoaded lets a
     * later loadAd request a new ad.
     */
    override fun showAd(token: String, adPlatform: Long?): Boolean {
        if (!hasCache()) return false
        this.token = token
        isLoaded = false
        maxInterstitialAd?.showAd(activity)
        return true
    }

    override fun pause() {
        DGAdLog.d(TAG, "Max 插屏暂停")
        isPause = true
    }

    /**
     * Resuming retries a load, and the guards in loadAd decide whether it actually runs.
     */
    override fun resume() {
        DGAdLog.d(TAG, "Max 插屏恢复")
        isPause = false
        loadAd()
    }

    fun createDGAdInfo(maxAd: MaxAd, isLog: Boolean = false): DGAdInfo {
        val info = MaxUtils.createAdInfo(
            maxAd,
            token,
            DGAdType.Interstitial,
            transId,
            monetaryValue,
            currency,
            adSourceId,
            cacheTime
        )
        // The fallback applies only when no paid event has supplied a value and the ad's platform
        // is Admob.
        if (monetaryValue <= 0.0 && DGAdPlatform.Admob == info.platform) {
            val price = getPrice(maxAd.networkPlacement)
            if (price > 0.0) {
                info.ecpm = price
                // The price is an eCPM, so a price of 2.5 gives a revenue of 0.0025.
                info.revenue = price * 0.001 //换算为美元
                if (isLog) {
                    DGAdLog.e(TAG, "admob 插屏获取不到真实收入!")
                }
            }
        }
        return info
    }

    /**
     * An unknown placement yields 0.0, which leaves the ad info unchanged.
     */
    private fun getPrice(unitId: String): Double = admobPlatformPriceMap[unitId] ?: 0.0

    private class MyMaxAdListener(val dgMaxInterstitial: DGMaxInterstitial) : MaxAdListener {

        override fun onAdLoaded(maxAd: MaxAd) {
            DGAdLog.d(TAG, "Max 插屏加载成功: unitId:${maxAd.adUnitId} networkName:${maxAd.networkName}")

            dgMaxInterstitial.isLoading = false
            dgMaxInterstitial.isLoaded = true
            dgMaxInterstitial.maxAd = maxAd
            // retryAttempt belongs to the base strategy: a success resets it here and each failure
            // increments it.
            dgMaxInterstitial.retryAttempt = 0

            trySetPaidEvent(maxAd)

            dgMaxInterstitial.cacheTime = System.currentTimeMillis()
            // A fresh transId is made for each successful load, so the display, click and revenue
            // info for that ad share it.
            dgMaxInterstitial.transId = UUID.randomUUID().toString()

            // The info is built after cacheTime and transId are updated. Because trySetPaidEvent
            // has just reset monetaryValue, an Admob ad priced here comes from the map.
            val info = dgMaxInterstitial.createDGAdInfo(maxAd)
            logDebugAfter(true, info)

            dgMaxInterstitial.dgMaxListener.onAdLoaded(info, dgMaxInterstitial)

            DebugDataStatistic.addInterLoaded(info)
            DGAdHandler.adManagerListener.onAdLoaded(info)
            DGAdHandler.adABTestListener.onABTestCallback(info)
        }

        private fun trySetPaidEvent(maxAd: MaxAd) {
            // The reset stops the previous ad's paid value or currency from carrying over to this
            // one.
            dgMaxInterstitial.monetaryValue = 0.0
            dgMaxInterstitial.currency = "USD"
            if (lowerContains(maxAd.networkName, "admob") || lowerContains(maxAd.networkName, "adsense")) {
                DGAdLog.d(TAG, "Max 插屏价格 ${maxAd.revenue * 1000}")
                val admobAd = AdmobHelper.getInterstitialAd(maxAd)
                dgMaxInterstitial.isAdmobAd = true
                admobAd?.onPaidEventListener = MyAdmobPaidEventListener(this)
            }
            // This check is independent of the AdMob one, and whichever matches last decides
            // isAdmobAd.
            if (lowerContains(maxAd.networkName, "ad manager")) {
                DGAdLog.d(TAG, "Max 插屏价格 ${maxAd.revenue * 1000}")
                val googleAd = GoogleAdManagerHelper.getInterstitialAd(
                    GoogleAdManagerHelper.getGamMAXAdapter(
                        maxAd
                    )
                )
                dgMaxInterstitial.isAdmobAd = false
                googleAd?.onPaidEventListener = MyAdmobPaidEventListener(this)
            }
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            DGAdLog.d(TAG, "Max 插屏展示 unitId:${maxAd.adUnitId} networkName:${maxAd.networkName}")
            dgMaxInterstitial.dgMaxListener.onAdDisplayed()
            DGAdHandler.adManagerListener.onAdDisplayed(dgMaxInterstitial.createDGAdInfo(maxAd))
        }


        override fun onAdHidden(maxAd: MaxAd) {
            DGAdLog.d(TAG, "Max 插屏关闭 unitId:${maxAd.adUnitId} networkName:${maxAd.networkName}")
            dgMaxInterstitial.dgMaxListener.onAdHidden(dgMaxInterstitial)
            DGAdHandler.adManagerListener.onAdHidden(dgMaxInterstitial.createDGAdInfo(maxAd))
        }

        override fun onAdClicked(maxAd: MaxAd) {
            DGAdLog.d(TAG, "Max 插屏点击 unitId:${maxAd.adUnitId} networkName:${maxAd.networkName}")
            dgMaxInterstitial.dgMaxListener.onAdClicked()
            DGAdHandler.adManagerListener.onAdClicked(dgMaxInterstitial.createDGAdInfo(maxAd))
        }

        override fun onAdLoadFailed(adUnitId: String, maxError: MaxError) {
            DGAdLog.e(TAG, "Max 插屏加载失败 message:$adUnitId code:${maxError.code} networkName:${maxError.message}")
            dgMaxInterstitial.retryAttempt++
            dgMaxInterstitial.isLoading = false
            dgMaxInterstitial.isLoaded = false
            // When the error has no waterfall, the A/B report gets an empty test name.
            val abName = maxError.waterfall?.testName ?: ""
            DGAdHandler.adABTestListener.onABTestCallback(
                MaxUtils.createABTestAdInfo(
                    dgMaxInterstitial.token,
                    abName,
                    dgMaxInterstitial.unitId,
                    DGAdType.Interstitial
                )
            )
            // On failure there is no ad info, so unitId, platform and mediation are recorded as
            // null.
            logDebugAfter(false, null)
            dgMaxInterstitial.dgMaxListener.onAdLoadFailed(dgMaxInterstitial)
            DGAdHandler.adManagerListener.onAdLoadFailed(dgMaxInterstitial.unitId, maxError.message)
        }

        // Records the outcome of the current request for debug statistics
        private fun logDebugAfter(isSuccess: Boolean, dgAdInfo: DGAdInfo?) {
            dgMaxInterstitial.debugStartData.isSuccess = isSuccess
            dgMaxInterstitial.debugStartData.unitId = dgAdInfo?.unitId
            dgMaxInterstitial.debugStartData.platform = dgAdInfo?.platform
            dgMaxInterstitial.debugStartData.mediation = dgAdInfo?.adMedian
            DebugDataStatistic.addInterRequest(dgMaxInterstitial.debugStartData)
        }

        override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
            DGAdLog.e(
                TAG,
                "Max 插屏展示失败 unitId:${maxAd.adUnitId} code:${maxError.code} message:${maxError.message} price:${maxAd.revenue * 1000}"
            )
            dgMaxInterstitial.dgMaxListener.onAdDisplayFailed(dgMaxInterstitial)
            DGAdHandler.adManagerListener.onAdDisplayFailed(dgMaxInterstitial.createDGAdInfo(maxAd))
        }
    }

    /**
     * Writes the paid value of the underlying Google ad into the outer instance, reached through
     * the MAX listener.
     */
    private class MyAdmobPaidEventListener(private val maxAdListener: MyMaxAdListener) : OnPaidEventListener {
        override fun onPaidEvent(adValue: AdValue) {
            val dgMaxInterstitial = maxAdListener.dgMaxInterstitial
            // The value is scaled by 1/1000, so 2,500 micros becomes 2.5, the same scale the price
            // map uses.
            dgMaxInterstitial.monetaryValue = adValue.valueMicros / 1000.0
            dgMaxInterstitial.currency = adValue.currencyCode

            // isAdmobAd reflects the network of the most recently loaded ad.
            if (dgMaxInterstitial.isAdmobAd) {
                dgMaxInterstitial.adSourceId = "Admob"
                DGAdLog.d(TAG, "Max 插屏 Admob 真实价格 ${dgMaxInterstitial.monetaryValue}")
            } else {
                dgMaxInterstitial.adSourceId = "GoogleAdManager"
                DGAdLog.d(TAG, "Max 插屏 GoogleAdManager 真实价格 ${dgMaxInterstitial.monetaryValue}")
            }
        }
    }


    private class MyMaxAdRevenueListener(private val dgMaxInterstitial: DGMaxInterstitial) : MaxAdRevenueListener {
        override fun onAdRevenuePaid(maxAd: MaxAd) {
            // createDGAdInfo runs only when the task executes about 500 ms later, so it reads the
            // monetaryValue and currency current at that moment. Passing isLog as true logs when
            // the price-map fallback is used.
            DGAdHandler.postInMain(
                { DGAdHandler.adRevenueListener.onAdRevenuePaid(dgMaxInterstitial.createDGAdInfo(maxAd, true)) },
                500L
            )
        }
    }
}
