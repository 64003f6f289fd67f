/*
 * Connects the shared ad manager to AppLovin MAX mediation. init parses the MAX config, passes
 * blocked channels for each ad type to AdapterChannelBlocker, starts the AppLovin SDK, and only in
 * its success callback builds one placement per enabled ad type and loads them. Placements live in
 * placementMap, keyed by DGAdType, and every later call (show, pause, resume, disableAd, the
 * banner calls) looks them up there. Until init succeeds, or after it fails, those calls do
 * nothing. init must run first, since it stores the Activity that placement constructors need.
 */
package com.melteno.strategy.max

import android.app.Activity

import com.applovin.sdk.AppLovinSdkConfiguration
import com.melteno.applovinadapter.ApplovinHelper
import com.melteno.googlead.common.fundation.json.SingleResultCallback
import com.melteno.googlead.common.listener.MediationListener
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.fetchBooleanValue
import com.melteno.strategy.max.parse.MaxConfigParse
import com.melteno.strategy.max.placement.DGMaxBannerPlacement
import com.melteno.strategy.max.placement.DGMaxInterstitialPlacement
import com.melteno.strategy.max.placement.DGMaxPlacement
import com.melteno.strategy.max.placement.DGMaxRewardVideoPlacement
import com.melteno.strategy.max.utils.MaxUtils

import org.json.JSONObject

class MaxHelper : MediationListener {

    /**
     * Holds at most one placement per ad type, and put replaces any earlier entry. It is filled
     * only on the SDK success path, so it stays empty when init fails.
     */
    private val placementMap: MutableMap<DGAdType, DGMaxPlacement> by lazy {
        mutableMapOf()
    }

    /**
     * Set in init and also shared through MaxUtils.maxConfigParse.
     */
    private var maxConfigParse: MaxConfigParse? = null

    private var activity: Activity? = null

    override fun init(activity: Activity, jsonObject: JSONObject, globalConfig: JSONObject, allMediation: ArrayList<String>) {
        // When the stored flag "isCloseMaxChannel" is true (default false), MAX is skipped
        // entirely: no activity is stored and no placement is ever created.
        if (fetchBooleanValue("isCloseMaxChannel", false)) return
        DGAdLog.d(TAG, "开始初始化 Max")
        DGAdLog.d("Version", "max version : 4.3.0")
        DGAdHandler.adManagerListener.onSdkInitStart("Max")
        this.activity = activity
        try {
            maxConfigParse = MaxConfigParse(jsonObject, globalConfig, allMediation)
            MaxUtils.maxConfigParse = maxConfigParse
            // These five keys get their blocked lists before beforeMaxInit and the SDK start. The
            // !! holds because maxConfigParse was assigned just above.
            val types = listOf("init", "fullscreen", "rewardVideo", "banner", "native")
            for (type in types) {
                AdapterChannelBlocker.update(type, maxConfigParse!!.getBlockedChannels(type))
            }
            MaxChannelInitializer.beforeMaxInit()
            // Without a config, auto-retry stays enabled and an empty ad unit list is passed.
            ApplovinHelper.init(
                activity,
                maxConfigParse?.disableAutoRetry ?: false,
                maxConfigParse?.allUnitId ?: emptyList(),
                DataTransferStation.settings.applovinAppKey,
                object : SingleResultCallback<AppLovinSdkConfiguration> {
                    // Placements must exist before loadAd runs, because loadAd only walks the map.
                    override fun onSuccess(result: AppLovinSdkConfiguration) {
                        MaxChannelInitializer.afterMaxInit(
                            activity,
                            maxConfigParse?.amazonAppId
                        )
                        DGAdLog.d(TAG, "Max 初始化成功")
                        DGAdHandler.adManagerListener.onSdkInitComplete("Max")
                        initPlacement()
                        loadAd()
                    }

                    // No placements are built on this path, so later show or pause calls find
                    // nothing.
                    override fun onFailure(error: Exception) {
                        DGAdLog.e(TAG, "Max 初始化失败")
                        DGAdHandler.exceptionHandler?.onAdException(error)
                    }
                })
        } catch (e: java.lang.Exception) {
            DGAdHandler.exceptionHandler?.onAdException(e)
        }
    }

    private fun initPlacement() {
        initRvPlacement()
        initFsPlacement()
        initBannerPlacement()
    }

    private fun initRvPlacement() {
        // There are three gates, in order: a manual disable in the shared context data, a missing
        // rewarded config, and a disable in the config. Any one of them skips the placement.
        // Example: a config is present but isDisableRewardVideo is true, so the method logs and
        // the map gets no RewardedVideo entry.
        if (DataTransferStation.contextData.isRewardedVideoDisabled) {
            DGAdLog.e(TAG, "Max 激励已被手动禁用")
            return
        }

        val rewardedVideoConfig = maxConfigParse?.getRewardedVideoConfig() ?: return
        if (maxConfigParse?.isDisableRewardVideo == true) {
            DGAdLog.e(TAG, "Max 激励已被配置禁用")
            return
        }

        // Skipped without a log when activity is null.
        activity?.let {
            DGAdLog.d(TAG, "添加激励 placement")
            placementMap.put(
                DGAdType.RewardedVideo,
                DGMaxRewardVideoPlacement(it, rewardedVideoConfig, maxConfigParse?.isHaveInHouse ?: false)
            )
        }

    }

    private fun initFsPlacement() {
        if (DataTransferStation.contextData.isInterstitialDisabled) {
            DGAdLog.e(TAG, "Max 插屏已被手动禁用")
            return
        }

        val interstitialConfig = maxConfigParse?.getInterstitialConfig() ?: return
        if (maxConfigParse?.isDisableInterstitial == true) {
            DGAdLog.e(TAG, "Max 插屏已被配置禁用")
            return
        }

        activity?.let {
            DGAdLog.d(TAG, "添加插屏 placement")
            placementMap.put(
                DGAdType.Interstitial,
                DGMaxInterstitialPlacement(it, interstitialConfig, maxConfigParse?.isHaveInHouse ?: false)
            )
        }
    }

    /**
     * Unlike the rewarded and interstitial methods, a missing or disabled banner config does not
     * return early, so the pending-visibility check below still runs.
     */
    private fun initBannerPlacement() {
        if (DataTransferStation.contextData.isBannerDisabled) {
            DGAdLog.e(TAG, "Max banner 已被手动禁用")
            return
        }

        val bannerConfig = maxConfigParse?.getBannerConfig()
        if (bannerConfig != null) {
            if (maxConfigParse?.isDisableBanner == true) {
                DGAdLog.e(TAG, "Max banner已被配置禁用")
            } else {
                activity?.let {
                    DGAdLog.d(TAG, "添加 banner placement")
                    placementMap.put(
                        DGAdType.Banner,
                        DGMaxBannerPlacement(it, bannerConfig)
                    )
                }
            }
        }

        // Show the banner right away if it was requested before the placements existed
        if (DataTransferStation.contextData.isBannerVisible) {
            // This runs inside initPlacement, before loadAd. When no banner placement was added,
            // show finds nothing and does nothing.
            show(
                DataTransferStation.contextData.bannerToken,
                null,
                DGAdType.Banner,
                null
            )
        }
    }

    /**
     * Loads every placement built by initPlacement, in map iteration order.
     */
    private fun loadAd() {
        for (entry in placementMap) {
            entry.value.loadAd()
        }
    }

    /**
     * Ad types with no placement are ignored.
     */
    override fun show(token: String, adPlatform: Long?, adType: DGAdType, transactionId: String?) {
        placementMap.get(adType)?.show(token, adPlatform, transactionId)
    }

    override fun setBannerPosition(isTop: Boolean) {
        placementMap.get(DGAdType.Banner)?.setBannerPosition(isTop)
    }

    /**
     * Forwarded to every placement, and resume mirrors it.
     */
    override fun pause() {
        for (entry in placementMap) {
            entry.value.pause()
        }
    }

    override fun resume() {
        for (entry in placementMap) {
            entry.value.resume()
        }
    }

    override fun disableAd(adType: DGAdType) {
        placementMap[adType]?.disableAd()
    }

    override fun hideBanner() {
        placementMap.get(DGAdType.Banner)?.hideBanner()
    }

    override fun getMediation(): DGAdMedian {
        return DGAdMedian.Max
    }

    companion object {
        private const val TAG = "MaxHelper"
    }
}
