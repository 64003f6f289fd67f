/*
 * Drives one AppLovin MAX banner slot for an activity by building a DGAdBannerView container on
 * the activity's ad parent layout, creating a single MaxAdView inside it, and loading ads into it,
 * optionally after an Amazon bid whose response or error is passed to MAX as a local extra
 * parameter. showAd, hideBanner, disableAd, pause and resume switch visibility and auto-refresh,
 * and isShown decides whether load() does anything. Three nested listeners write into the outer
 * instance's shared state: the ad view listener stores the latest MaxAd and resets the revenue
 * fields, the Google paid-event listener overwrites those fields with reported values, and the
 * revenue listener reads them 500 ms later when it builds a DGAdInfo.
 */
package com.melteno.strategy.max.strategy

import android.app.Activity
import android.text.TextUtils
import android.util.ArrayMap
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.melteno.admobadapter.AdmobHelper
import com.melteno.amazonadapter.AmazonHelper
import com.melteno.googlead.common.model.BaseStrategy
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.DGAdUtil
import com.melteno.googlead.common.utils.DebugDataStatistic
import com.melteno.googlead.common.utils.DebugStartData
import com.melteno.googlead.common.utils.lowerContains
import com.melteno.googleadmanageradapter.GoogleAdManagerHelper
import com.melteno.strategy.max.placement.DGMaxListener
import com.melteno.strategy.max.utils.MaxUtils
import com.melteno.strategy.max.view.DGAdBannerView
import com.melteno.strategy.max.view.ViewUtils
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import java.util.UUID

/**
 * startDelayTime is in seconds, because loadAd multiplies it by 1000. When isSingle is false, the
 * view starts with auto-refresh stopped and stays invisible until its first load succeeds.
 * admobPlatformPriceMap maps a network placement id to a fallback price, which is used when no
 * real revenue has been reported.
 */
class DGMaxBanner(
    private val activity: Activity,
    private val unitId: String,
    private val amazonPadUnitId: String?,
    private val amazonUnitId: String?,
    private val startDelayTime: Int,
    private val admobPlatformPriceMap: ArrayMap<String, Double>,
    private val isSingle: Boolean,
    private val dgMaxListener: DGMaxListener
) : BaseStrategy<MaxAdView?>() {
    /**
     * Marks whether the slot should be on screen. While it is false, load() does nothing, and
     * repeated calls to showAd, hideBanner or disableAd return before doing any work.
     */
    private var isShown = false

    private var adParentLayout: ViewGroup? = null
    private var bannerView: DGAdBannerView? = null
    private var adView: MaxAdView? = null

    private val myMaxAdViewAdListener: MyMaxAdViewAdListener by lazy { MyMaxAdViewAdListener(this) }

    private val myMaxAdRevenueListener: MyMaxAdRevenueListener by lazy { MyMaxAdRevenueListener(this) }
    /**
     * Holds the last successfully loaded ad. Nothing in this class clears it, so isAdReady reports
     * on the most recent load.
     */
    private var maxAd: MaxAd? = null
    /**
     * Reset on every load and overwritten by a paid event. A value of 0.0 makes createDGAdInfo
     * look up a price in the map instead.
     */
    private var revenueValue = 0.0
    private var revenueCurrency = "USD"
    private var revenueSource = "Max"
    private var isAdmobAd = false
    private val myOnPaidEventListener by lazy { MyAdmobPaidEventListener(this) }
    /**
     * token comes from showAd. transId is a new UUID for each successful load and is cleared after
     * a hide or display failure.
     */
    private var token = ""
    private var transId = ""
    private val debugStartData by lazy { DebugStartData() }

    /**
     * On the first call this stores the token, shows the container and resumes any existing view.
     * It loads only if no MaxAdView exists yet, and it passes isFirstLoad so the start delay
     * applies. Later calls change nothing. The method returns true in every case, and adPlatform
     * is not read.
     */
    override fun showAd(token: String, adPlatform: Long?): Boolean {
        if (isShown) return true

        this.token = token
        isShown = true
        getBannerView()?.setVisibility(View.VISIBLE)
        resume()
        if (adView == null) {
            loadAd(true)
        }
        return true
    }

    /**
     * Changes the flag without touching any view. Setting it to false makes load() a no-op and
     * lets the next showAd run its full path again.
     */
    fun setShown(isShown: Boolean) {
        this.isShown = isShown
    }

    override fun load(isFirstLoad: Boolean) {
        if (!isShown) return
        loadAd(isFirstLoad)
    }

    /**
     * Hides only the MaxAdView, leaving the container as it is, and stops auto-refresh. Before the
     * view exists, both calls do nothing.
     */
    override fun pause() {
        DGAdLog.d(TAG, "Max banner 暂停 : $unitId")
        adView?.setVisibility(View.GONE)
        adView?.stopAutoRefresh()
    }

    override fun resume() {
        DGAdLog.d(TAG, "Max banner 恢复 : $unitId")
        adView?.setVisibility(View.VISIBLE)
        adView?.startAutoRefresh()
    }

    /**
     * A first load waits on the main handler: for example, a startDelayTime of 3 posts
     * createLoadAd after 3000 ms. Any other load runs immediately.
     */
    private fun loadAd(isFirstLoad: Boolean) {
        if (isFirstLoad) {
            DGAdLog.d(TAG, "Max banner 首次加载, 延迟 $startDelayTime 秒")
            DGAdHandler.postInMain(
                Runnable { this.createLoadAd() },
                startDelayTime * 1000L
            )
        } else {
            createLoadAd()
        }
    }

    /**
     * Makes sure the view exists, then picks by device type: tablets use LEADER with the pad
     * Amazon id, and phones use BANNER with the phone id.
     */
    private fun createLoadAd() {
        DGAdLog.d(TAG, "Max banner " + unitId + " loading...")
        createBannerAd()

        val size: MaxAdFormat
        val realAmazonUnitId: String?
        if (AppLovinSdkUtils.isTablet(activity)) {
            size = MaxAdFormat.LEADER
            realAmazonUnitId = amazonPadUnitId
        } else {
            size = MaxAdFormat.BANNER
            realAmazonUnitId = amazonUnitId
        }
        // Start time of the request, which setDebugRequest later reports together with the load
        // result.
        debugStartData.time = System.currentTimeMillis()

        if (TextUtils.isEmpty(realAmazonUnitId)) {
            adView?.loadAd()
        } else {
            // Sizes the Amazon bid from the chosen format. A success or a failure each still ends
            // in loadAd, and if starting the Amazon request throws, the MAX load goes ahead
            // without Amazon parameters.
            try {
                val adaptiveSize = size.getSize()
                AmazonHelper.loadAmazonBannerAd(
                    realAmazonUnitId!!,
                    adaptiveSize.getWidth(),
                    adaptiveSize.getHeight(),
                    object : AmazonHelper.AmazonCallback {
                        override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                            adView?.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                            adView?.loadAd()
                        }

                        override fun onFailure(adError: AdError) {
                            adView?.setLocalExtraParameter("amazon_ad_error", adError)
                            adView?.loadAd()
                        }
                    })
            } catch (e: Exception) {
                adView?.loadAd()
            }
        }
    }

    /**
     * With no filters, any loaded ad counts as ready. With a platform filter, the network name is
     * mapped to a platform and checked with isHit against the platforms value. A grades filter on
     * its own always yields false.
     */
    override fun isAdReady(grades: Long?, platforms: Long?): Boolean {
        if (grades == null && platforms == null) {
            return maxAd != null
        }
        if (platforms != null && maxAd != null) {
            val curPlatforms: String = maxAd!!.getNetworkName()
            val curAdPlatform = DGAdUtil.stringToPlatform(curPlatforms)
            return curAdPlatform.isHit(platforms)
        }
        return false
    }

    /**
     * Empties both the container and the parent layout but keeps the adView and bannerView
     * references. Because the container then has no parent, the next getBannerView call attaches
     * it again.
     */
    override fun disableAd() {
        if (!isShown) return

        isShown = false
        pause()
        getBannerView()?.removeAllViews()
        adParentLayout?.removeAllViews()
    }

    override fun setBannerPosition(isTop: Boolean) {
        getBannerView()?.setPosition(isTop)
    }

    private fun createBannerAd() {
        if (adView != null) { // banner只用创建1次
            return
        }

        adView = MaxAdView(unitId, activity)
        adView?.setListener(myMaxAdViewAdListener)
        adView?.setRevenueListener(myMaxAdRevenueListener)
        // The height is BANNER's adaptive height in dp converted to pixels, and the width fills
        // the parent.
        val heightPx = AppLovinSdkUtils.dpToPx(
            activity,
            MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight()
        )
        adView?.setLayoutParams(FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx))
        // 自适应
        adView?.setExtraParameter("adaptive_banner", "true")

        // Stops refresh at once and keeps the view invisible; onAdLoaded later restarts refresh
        // and makes the view visible.
        if (!isSingle) { // 是否需要手动刷新
            adView?.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
            adView?.stopAutoRefresh()
            adView?.setVisibility(View.INVISIBLE)
        }
        try {
            // If attaching the view fails, the error is only logged and the view stays out of the
            // container.
            getBannerView()?.addView(adView)
        } catch (e: Exception) {
            DGAdLog.e(TAG, "createBannerAd error: " + e.message)
        }
    }

    override fun hideBanner() {
        if (!isShown) return

        isShown = false
        getBannerView()?.setVisibility(View.GONE)

        pause()
    }

    private fun getBannerView(): DGAdBannerView? {
        if (bannerView == null) {
            // A position set before this banner existed is kept in the context data.
            bannerView = DGAdBannerView(activity).also { it.setPosition(DataTransferStation.contextData.isBannerTop) }
        }
        // Runs whenever the container is detached, so adParentLayout is looked up again and points
        // at the layout the container was last added to.
        if (bannerView?.getParent() == null) {
            adParentLayout = ViewUtils.getAdParentLayout(activity)
            adParentLayout?.addView(bannerView)
        }
        return bannerView
    }

    /**
     * Builds the info from the current revenue fields. If no real revenue is known and the
     * platform is Admob, the price for the network placement is used as the eCPM and divided by
     * 1000 for revenue; for example, 2.5 gives 0.0025. The log fires only when isLog is set and a
     * fallback price was found.
     */
    private fun createDGAdInfo(maxAd: MaxAd, isLog: Boolean = false): DGAdInfo {
        val adInfo = MaxUtils.createAdInfo(maxAd, token, DGAdType.Banner, transId, revenueValue, revenueCurrency, revenueSource, System.currentTimeMillis())
        if (revenueValue <= 0 && DGAdPlatform.Admob == adInfo.platform) { // 获取admob 配置的adId 价格
            val adId: String = maxAd.getNetworkPlacement()
            val price = getPrice(adId)
            if (price > 0) { // 找到价格
                adInfo.ecpm = price
                adInfo.revenue = price * 1E-3

                if (isLog) {
                    DGAdLog.e(TAG, "admob banner 获取不到真实收入!")
                }
            }
        }
        return adInfo
    }

    private fun getPrice(adId: String): Double {
        // A placement that is not in the map gives 0.0, which leaves adInfo unchanged.
        return admobPlatformPriceMap[adId] ?: 0.0
    }

    private class MyMaxAdViewAdListener(private val dgMaxBanner: DGMaxBanner) : MaxAdViewAdListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            DGAdLog.d(TAG, "Max banner load 成功 unitId:" + maxAd.getAdUnitId() + " networkName:" +maxAd.getNetworkName() + ")")

            // 重置一下价格
            dgMaxBanner.maxAd = maxAd
            // The revenue fields are reset before the paid listener is attached, so a value
            // reported for this ad is not overwritten afterwards.
            dgMaxBanner.revenueValue = 0.0
            dgMaxBanner.revenueCurrency = "USD"
            dgMaxBanner.revenueSource = "Max"

            dgMaxBanner.adView?.startAutoRefresh()
            dgMaxBanner.adView?.setVisibility(View.VISIBLE)

            // 获取admob真实价格
            trySetPaidEvent(maxAd)
            if (dgMaxBanner.isShown) { // 双保险....
                dgMaxBanner.getBannerView()?.setVisibility(View.VISIBLE)
            }

            // The new transId is set before the info is built, so the loaded, AB test and listener
            // callbacks all carry the same fresh id.
            dgMaxBanner.transId = UUID.randomUUID().toString()
            val adInfo = dgMaxBanner.createDGAdInfo(maxAd, false)
            setDebugRequest(true, adInfo)
            DebugDataStatistic.addBannerLoaded(adInfo)
            DGAdHandler.adManagerListener.onAdLoaded(adInfo)
            DGAdHandler.adABTestListener.onABTestCallback(adInfo)

            dgMaxBanner.dgMaxListener.onAdLoaded(adInfo, dgMaxBanner)
        }

        /**
         * The network name decides which Google adapter to read the ad from, and isAdmobAd tells
         * the paid listener which source label to use. When neither name matches, no listener is
         * attached and the flag keeps its previous value.
         */
        private fun trySetPaidEvent(maxAd: MaxAd) {
            if (lowerContains(maxAd.getNetworkName(), "admob")) { // admob 需要设置真实价格接口
                dgMaxBanner.isAdmobAd = true
                if (lowerContains(maxAd.getNetworkName(), "native")) {
                    val nativeAd = AdmobHelper.getNativeAd(maxAd)
                    nativeAd?.setOnPaidEventListener(dgMaxBanner.myOnPaidEventListener)
                } else {
                    val bannerAdView = AdmobHelper.getBannerAdView(maxAd)
                    bannerAdView?.setOnPaidEventListener(dgMaxBanner.myOnPaidEventListener)
                }
            }
            if (lowerContains(maxAd.getNetworkName(), "ad manager")) { // google ad manager 设置真实价格接口
                dgMaxBanner.isAdmobAd = false
                val gamMAXAdapter = GoogleAdManagerHelper.getGamMAXAdapter(maxAd)
                if (lowerContains(maxAd.getNetworkName(), "native")) {
                    val nativeAd = GoogleAdManagerHelper.getNativeAd(gamMAXAdapter)
                    nativeAd?.setOnPaidEventListener(dgMaxBanner.myOnPaidEventListener)
                } else {
                    val bannerAdView = GoogleAdManagerHelper.getBannerAdView(gamMAXAdapter)
                    bannerAdView?.setOnPaidEventListener(dgMaxBanner.myOnPaidEventListener)
                }
            }
        }

        override fun onAdDisplayed(ad: MaxAd) {
            DGAdLog.d(TAG, "banner onAdDisplayed " + ad.getAdUnitId())
            dgMaxBanner.dgMaxListener.onAdDisplayed()
            DGAdHandler.adManagerListener.onAdDisplayed(dgMaxBanner.createDGAdInfo(ad))
        }

        /**
         * transId is cleared only after the hidden event is reported, so that event still carries
         * the id of the current load.
         */
        override fun onAdHidden(ad: MaxAd) {
            DGAdLog.d(TAG, "banner onAdHidden " + ad.getAdUnitId())
            dgMaxBanner.dgMaxListener.onAdHidden(dgMaxBanner)
            DGAdHandler.adManagerListener.onAdHidden(dgMaxBanner.createDGAdInfo(ad))
            dgMaxBanner.transId = ""
        }

        override fun onAdClicked(ad: MaxAd) {
            DGAdLog.d(TAG, "Max banner click unitId:" + ad.getAdUnitId())
            dgMaxBanner.dgMaxListener.onAdClicked()
            DGAdHandler.adManagerListener.onAdClicked(dgMaxBanner.createDGAdInfo(ad))
        }

        /**
         * A failure is recorded in the debug statistics with no ad info, and the AB test callback
         * receives the waterfall's test name, or an empty string when there is none.
         */
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            DGAdLog.e(TAG, "Max banner load 失败 unitId:" + adUnitId + " errorCode:" + error.getCode() + " errorMsg:" + error.getMessage())

            setDebugRequest(false, null)

            val testName = error.getWaterfall()?.getTestName() ?: ""
            val abTestInfo = MaxUtils.createABTestAdInfo(dgMaxBanner.token, testName, adUnitId, DGAdType.Banner)
            DGAdHandler.adABTestListener.onABTestCallback(abTestInfo)

            dgMaxBanner.dgMaxListener.onAdLoadFailed(dgMaxBanner)
            DGAdHandler.adManagerListener.onAdLoadFailed(adUnitId, error.getMessage())
        }

        /**
         * Reuses the single debugStartData object, whose time was set in createLoadAd.
         */
        private fun setDebugRequest(isSuccess: Boolean, dgAdInfo: DGAdInfo?) {
            dgMaxBanner.debugStartData.isSuccess = isSuccess
            dgMaxBanner.debugStartData.unitId = dgAdInfo?.unitId
            dgMaxBanner.debugStartData.platform = dgAdInfo?.platform
            dgMaxBanner.debugStartData.mediation = dgAdInfo?.adMedian
            DebugDataStatistic.addBannerRequest(dgMaxBanner.debugStartData)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            DGAdLog.e(TAG, "Max banner onAdDisplayFailed errorMsg:" + error.getMessage())
            dgMaxBanner.dgMaxListener.onAdDisplayFailed(dgMaxBanner)
            DGAdHandler.adManagerListener.onAdDisplayFailed(dgMaxBanner.createDGAdInfo(ad))
            dgMaxBanner.transId = ""
        }

        override fun onAdExpanded(ad: MaxAd) {
            DGAdLog.d(TAG, "Max banner onAdExpanded unitId:" + ad.getAdUnitId())
        }

        override fun onAdCollapsed(ad: MaxAd) {
            DGAdLog.d(TAG, "Max banner onAdCollapsed unitId:" + ad.getAdUnitId())
        }
    }

    private class MyMaxAdRevenueListener(private val dgMaxBanner: DGMaxBanner) :
        MaxAdRevenueListener {
        /**
         * Building the info 500 ms later on the main thread lets a Google paid event that arrives
         * within that window set revenueValue first. Otherwise the price-map fallback applies.
         */
        override fun onAdRevenuePaid(maxAd: MaxAd) {
            DGAdHandler.postInMain(Runnable {
                DGAdHandler.adRevenueListener.onAdRevenuePaid(dgMaxBanner.createDGAdInfo(maxAd, true))
            }, 500)
        }
    }

    private class MyAdmobPaidEventListener(private val strategy: DGMaxBanner) :
        OnPaidEventListener {
        override fun onPaidEvent(adValue: AdValue) {
            // Dividing the micros by 1000 puts the value on the same per-thousand scale as the
            // price map: 2,500 micros, which is 0.0025 in currency, becomes 2.5.
            strategy.revenueValue = adValue.getValueMicros() / 1000.0
            strategy.revenueCurrency = adValue.getCurrencyCode()
            // The source label follows isAdmobAd, which trySetPaidEvent set when the ad loaded.
            if (strategy.isAdmobAd) {
                strategy.revenueSource = "Admob"
                DGAdLog.d(TAG, "Max Banner Admob 真实价格 " + strategy.revenueValue)
            }else {
                strategy.revenueSource = "GoogleAdManager"
                DGAdLog.d(TAG, "Max Banner GoogleAdManager 真实价格 " + strategy.revenueValue)
            }
        }
    }

    companion object {
        private const val TAG = "DGMaxBanner"
    }
}
