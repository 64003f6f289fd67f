/*
 * Keeps one ad strategy (a DGAdManager) and passes the app's ad calls on to it. Before each call
 * is passed on, it records the matching state in DataTransferStation.contextData, so that state is
 * kept even before a strategy exists. init stores the settings and the strategy, and only the
 * first init call has any effect. Until then, checkAdTactic stops each passed-on call: it throws
 * when the debugger setting is on, and otherwise returns false. Listeners and handlers go straight
 * into DGAdHandler and do not depend on init.
 */
package com.melteno.google_ad_manager

import android.app.Activity
import android.content.Context
import android.graphics.Point

import com.melteno.googlead.common.listener.DGAdABTestListener
import com.melteno.googlead.common.listener.DGAdCryptoHandler
import com.melteno.googlead.common.listener.DGAdExceptionHandler
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.listener.DGAdRevenueListener
import com.melteno.googlead.common.model.DGAdManager
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdSettings
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdDips
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog

object DGAdMediationManager {
    private const val TAG = "DGAdMediationManager"

    /** 广告策略  */
    private var adTactic: DGAdManager? = null
    /** 是否已初始化  */
    private var isInitialized = false

    /** 初始化广告模块  */
    fun init(activity: Activity, adTactic: DGAdManager, dgAdSettings: DGAdSettings) {
        // Any call after the first returns here, so the settings and strategy from the first call
        // stay in place.
        if (isInitialized) {
            DGAdLog.d(TAG, "DGAdMediationManager has been initialized")
            return
        }
        // The flag is set before the later steps, so a repeated call returns early even if a later
        // step of this call throws.
        isInitialized = true

        // Settings are stored before the strategy is assigned, because checkAdTactic reads
        // settings.isDebuggerEnabled.
        DataTransferStation.settings = dgAdSettings

        DGAdMediationManager.adTactic = adTactic

        DGAdLog.d("Version", "melteno_ad_manager_version : 4.2.0")

        // The strategy's own init runs last, after the settings and the strategy reference are
        // both available.
        adTactic.init(activity)
    }

    /** 添加广告监听器  */
    fun addAdManagerListener(adManagerListener: DGAdManagerListener) {
        DGAdHandler.adManagerListener.add(adManagerListener)
    }

    /** 添加广告收益监听器  */
    fun addAdRevenueListener(adRevenueListener: DGAdRevenueListener) {
        DGAdHandler.adRevenueListener.add(adRevenueListener)
    }

    /** 添加广告AB测试监听器  */
    fun addABTestListener(abABTestListener: DGAdABTestListener) {
        DGAdHandler.adABTestListener.add(abABTestListener)
    }

    /** 设置异常处理器  */
    fun setAdExceptionHandler(exceptionHandler: DGAdExceptionHandler) {
        // This replaces any handler set earlier; only one is held.
        DGAdHandler.exceptionHandler = exceptionHandler
    }

    /** 设置加解密处理器  */
    fun setAdCryptoHandler(handler: DGAdCryptoHandler) {
        DGAdHandler.cryptoHandler = handler
    }

    /** 生命周期 */
    fun onPause() {
        // 记录
        DataTransferStation.contextData.isPaused = true

        // The paused flag above is recorded even when no strategy is set.
        if (!checkAdTactic()) return

        try {
            // 暂停
            adTactic?.pause()
        } catch (e: Exception) {
            // Exceptions from the strategy go to DGAdHandler instead of up to the caller.
            DGAdHandler.onException(e)
        }
    }

    /** 生命周期 */
    fun onResume() {
        // 记录
        DataTransferStation.contextData.isPaused = false

        if (!checkAdTactic()) return

        try {
            // 恢复
            adTactic?.resume()
        } catch (e: Exception) {
            DGAdHandler.onException(e)
        }
    }

    /** 显示广告 */
    fun showAd(token: String, adType: DGAdType, adPlatform: Long?) {

        // Banner visibility and token are recorded before the strategy check; hideBanner reverses
        // both.
        if (adType === DGAdType.Banner) {
            DataTransferStation.contextData.isBannerVisible = true
            DataTransferStation.contextData.bannerToken = token
        }

        if (!checkAdTactic()) return

        try {
            // A mask with the Admob bit also gets the GoogleAdManager bit, so the two are treated
            // alike; a mask without it is passed unchanged, and null stays null.
            var platform: Long? = null
            if (adPlatform != null) {
                platform = adPlatform.toLong()
                if ((platform and DGAdPlatform.Admob.value) != 0L) {
                    platform = platform or DGAdPlatform.GoogleAdManager.value
                }
            }
            adTactic?.showAd(token, adType, platform)
        } catch (e: Exception) {
            DGAdHandler.onException(e)
        }
    }

    /** 设置横幅位置 */
    fun setBannerPosition(isTop: Boolean) {
        DataTransferStation.contextData.isBannerTop = isTop

        if (!checkAdTactic()) return

        // Unlike pause, resume and showAd, this call has no try/catch, so strategy exceptions
        // reach the caller.
        adTactic?.setBannerPosition(isTop)
    }

    /** 设置横幅原生树广告大小 */
    fun setBannerSize(bannerSize: Point) {
        DataTransferStation.bannerSize = bannerSize
    }

    /** 获取横幅原生树广告大小 */
    fun getBannerSize(context: Context): Point {
        // Each stored dimension is converted by DGAdDips.asFloatPixels, and toInt drops any
        // fraction.
        val y = DGAdDips.asFloatPixels(DataTransferStation.bannerSize.y, context).toInt()
        val x = DGAdDips.asFloatPixels(DataTransferStation.bannerSize.x, context).toInt()
        return Point(x, y)
    }

    /** 广告是否已准备好 */
    @JvmOverloads
    fun isAdReady(adType: DGAdType, adGrade: Long? = null, adPlatform: Long? = null): Boolean {

        if (!checkAdTactic()) return false

        var platform: Long? = null
        if (adPlatform != null) {
            platform = adPlatform.toLong()
            if ((platform and DGAdPlatform.Admob.value) != 0L) {
                platform = platform or DGAdPlatform.GoogleAdManager.value
            }
        }
        // adTactic is non-null here because checkAdTactic returned true.
        return adTactic!!.isAdReady(adType, adGrade, platform)
    }

    /** 获取当前广告数量 */
    @JvmOverloads
    fun countAd(adType: DGAdType, grades: Long? = null, adPlatform: Long? = null): Int {

        if (!checkAdTactic()) return 0

        var platform: Long? = null
        if (adPlatform != null) {
            platform = adPlatform.toLong()
            if ((platform and DGAdPlatform.Admob.value) != 0L) {
                platform = platform or DGAdPlatform.GoogleAdManager.value
            }
        }
        // Grades and the normalized platform mask are passed on unchanged.
        return adTactic!!.countAd(adType, grades, platform)
    }

    /** 禁用广告 */
    fun disableAd(adType: DGAdType) {

        // Only Banner, Interstitial and RewardedVideo have a stored disabled flag.
        when (adType) {
            DGAdType.Banner -> {
                DataTransferStation.contextData.isBannerDisabled = true
            }
            DGAdType.Interstitial -> {
                DataTransferStation.contextData.isInterstitialDisabled = true
            }
            DGAdType.RewardedVideo -> {
                DataTransferStation.contextData.isRewardedVideoDisabled = true
            }
            else -> {
                // Other types are reported, but they are still passed to the strategy below.
                DGAdHandler.onException("disableAd: $adType")
            }
        }

        if (!checkAdTactic()) return
        adTactic?.disableAd(adType)
    }

    /** 隐藏横幅 */
    fun hideBanner() {
        DataTransferStation.contextData.isBannerVisible = false
        // The token is reset to an empty string.
        DataTransferStation.contextData.bannerToken = ""

        if (!checkAdTactic()) return
        adTactic?.hideBanner()
    }

    /**
     * Returns true when a strategy is set. With none, it throws if the debugger setting is on,
     * else returns false. In onPause and onResume it runs outside the try, so a throw reaches the
     * caller.
     */
    private fun checkAdTactic(): Boolean {
        if (adTactic == null) {
            if (DataTransferStation.settings.isDebuggerEnabled) {
                throw Exception("！！！广告策略未设置！！！")
            } else {
                return false
            }
        }
        return true
    }
}
