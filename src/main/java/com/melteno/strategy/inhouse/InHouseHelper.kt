/*
 * Connects an in-house ad mediation to the shared MediationListener interface. init parses the
 * JSON config, builds at most one rewarded-video and one interstitial placement, registers this
 * object with the cache database, and starts AdMob mediation, whose completion callback lets the
 * placements begin caching. show finds a cached adapter by transactionId, hands it to the
 * placement of that type and drops it from the cache. Placement callbacks pass straight on to
 * DGAdHandler's listeners. Cache insert and remove events are queued onto the main thread and sent
 * to placements of the matching ad type, so init must run first or nothing is routed.
 */
package com.melteno.strategy.inhouse

import android.app.Activity

import com.melteno.admobmediationcombine.AdmobMediationHelper
import com.melteno.googlead.common.fundation.json.Callback0
import com.melteno.googlead.common.listener.MediationListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGPrivacySettings
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.strategy.inhouse.internal.DGAdAdapter
import com.melteno.strategy.inhouse.internal.DGAdCacheDataBase
import com.melteno.strategy.inhouse.listener.DGAdPlacementListener
import com.melteno.strategy.inhouse.placement.DGAdInterstitialPlacement
import com.melteno.strategy.inhouse.placement.DGAdPlacement
import com.melteno.strategy.inhouse.placement.DGAdRewardedVideoPlacement
import com.melteno.strategy.inhouse.util.DGAdConfig
import com.melteno.strategy.inhouse.util.DGAdUtils

import org.json.JSONObject

class InHouseHelper : MediationListener, DGAdPlacementListener,
    DGAdCacheDataBase.Listener {

    /**
     * Filled only by initPlacement; every routing method below scans it and picks placements by
     * adtype.
     */
    private val placementList = arrayListOf<DGAdPlacement>()

    /**
     * 自家聚合配置解析
     */
    private var inHouseConfigParse: InHouseConfigParse? = null

    /**
     * Order matters here: the config must be parsed before initPlacement, because initPlacement
     * returns early on a null parse, and the cache listener is registered only after the
     * placements exist.
     */
    override fun init(
        activity: Activity,
        jsonObject: JSONObject,
        globalConfig: JSONObject,
        allMediation: ArrayList<String>
    ) {
        DGAdLog.d(TAG, "开始初始化 inHouse")
        DGAdLog.d("Version", "inHouse version : 4.2.0")
        DGAdHandler.adManagerListener.onSdkInitStart("InHouse")
        //设置上下文
        DGAdUtils.setContext(activity)
        inHouseConfigParse = InHouseConfigParse(jsonObject)
        DGAdConfig.getInstance().setPlacementJSON(jsonObject)

        initPlacement()

        DGAdCacheDataBase.getInstance().setListener(this)

        // Placements are created with caching off; they only start caching in this completion
        // lambda, after AdMob mediation has finished initialising.
        AdmobMediationHelper.init(
            activity,
            DGPrivacySettings.isAgreeGDPR
        ) {
            DGAdHandler.adManagerListener.onSdkInitComplete("InHouse")
            //init 后,就允许缓存广告了
            for (placement in placementList) {
                placement.enableCache(true)
            }
        }
    }

    /**
     * 初始化Placement
     */
    private fun initPlacement() {
        // Without a parsed config no placements are built, so later show, pause and cache events
        // find nothing to act on.
        if (inHouseConfigParse == null) {
            return
        }
        // Only RewardedVideo and Interstitial produce placements; any other entry falls through
        // both branches. A type switched off globally in contextData is skipped silently. A type
        // switched off only by the in-house config posts a router value and logs an error. For
        // example, if isRewardedVideoDisabled is false and isDisableRewardVideo() is true, no
        // placement is added and "max_rv_start_router" is posted with a null value.
        for (adType in DGAdType.entries) {
            if (adType == DGAdType.RewardedVideo && !DataTransferStation.contextData.isRewardedVideoDisabled) {
                if (!inHouseConfigParse!!.isDisableRewardVideo()) {
                    placementList.add(
                        DGAdRewardedVideoPlacement(
                            inHouseConfigParse!!.getPlacements()[adType] as String?,
                            this
                        )
                    )
                } else {
                    DGRouter.postValue(
                        "max_rv_start_router",
                        null
                    )
                    DGAdLog.e(TAG, "自家聚合激励已被配置禁用")
                }
            } else if (adType == DGAdType.Interstitial && !DataTransferStation.contextData.isInterstitialDisabled) {
                if (!inHouseConfigParse!!.isDisableInterstitial()) {
                    placementList.add(
                        DGAdInterstitialPlacement(
                            inHouseConfigParse!!.getPlacements()[adType] as String?,
                            this
                        )
                    )
                } else {
                    DGAdLog.e(TAG, "自家聚合插屏已被配置禁用")
                    DGRouter.postValue(
                        "max_fs_start_router",
                        null
                    )
                }
            }
        }
    }

    /**
     * Destroys every placement of the given adType.
     */
    override fun disableAd(adType: DGAdType) {
        for (placement in placementList) {
            if (placement.adtype === adType) {
                placement.destroy()
            }
        }
    }

    override fun getMediation(): DGAdMedian {
        return DGAdMedian.InHouse
    }

    /**
     * Failures are reported with an empty DGAdInfo because no cached adapter was matched. If no
     * placement has this adType, the method returns without any callback.
     */
    override fun show(token: String, adPlatform: Long?, adType: DGAdType, transactionId: String?) {
        if (transactionId == null) {
            DGAdLog.e(TAG, "transactionId 不可为空, 展示失败")
            DGAdHandler.adManagerListener.onAdDisplayFailed(DGAdInfo())
            return
        }
        for (placement in placementList) {
            if (placement.adtype === adType) {
                // The token is set on the placement before the lookup, so it is set even when no
                // adapter matches.
                placement.token = token
                val dataBase: DGAdCacheDataBase = DGAdCacheDataBase.getInstance()
                // Adapters are matched on adInfo.transactionId only among cached adapters of the
                // same ad type.
                val adapters: ArrayList<DGAdAdapter> = dataBase[adType]
                for (adapter in adapters) {
                    if (adapter.adInfo.transactionId == transactionId) {
                        placement.showAdapter(adapter)
                        // The adapter leaves the cache right after it is handed to the placement,
                        // and the method returns so the failure report below is skipped.
                        dataBase.remove(adapter)
                        return
                    }
                }
                // This is reached once for each placement of this type whose cache scan found no
                // match.
                DGAdLog.e(TAG, "transactionId 未找到, 展示失败")
                DGAdHandler.adManagerListener.onAdDisplayFailed(DGAdInfo())
            }
        }
    }

    override fun pause() {
        for (placement in placementList) {
            placement.pause()
        }
    }

    override fun resume() {
        for (placement in placementList) {
            placement.resume()
        }
    }

    override fun onAdStartLoad(dgAdType: DGAdType, dgAdMedian: String) {
        DGAdHandler.adManagerListener.onAdStartLoad(dgAdType, dgAdMedian)
    }

    override fun onPlacementRevenuePaid(placement: DGAdPlacement, adInfo: DGAdInfo) {
        DGAdHandler.adRevenueListener.onAdRevenuePaid(adInfo)
    }

    override fun onPlacementLoaded(placement: DGAdPlacement, adInfo: DGAdInfo) {
        DGAdHandler.adManagerListener.onAdLoaded(adInfo)
    }

    override fun onPlacementLoadFailed(placement: DGAdPlacement, adInfo: DGAdInfo) {
        // A missing unit id becomes an empty string, always with the fixed message "load fail".
        val unitID = adInfo.unitId ?: ""
        DGAdHandler.adManagerListener.onAdLoadFailed(unitID, "load fail")
    }

    override fun onPlacementClicked(placement: DGAdPlacement, adInfo: DGAdInfo) {
        DGAdHandler.adManagerListener.onAdClicked(adInfo)
    }

    override fun onPlacementDisplayed(placement: DGAdPlacement, adInfo: DGAdInfo) {
        DGAdHandler.adManagerListener.onAdDisplayed(adInfo)
    }

    override fun onPlacementHidden(placement: DGAdPlacement, adInfo: DGAdInfo) {
        DGAdHandler.adManagerListener.onAdHidden(adInfo)
    }

    override fun onPlacementDisplayFailed(placement: DGAdPlacement, adInfo: DGAdInfo) {
        DGAdHandler.adManagerListener.onAdDisplayFailed(adInfo)
    }

    override fun onPlacementRefreshed(placement: DGAdPlacement, platformId: String) {
        //inhouse 不支持刷新
    }

    override fun onPlacementDidFailToRefresh(placement: DGAdPlacement, platformId: String) {
        //inhouse 不支持刷新
    }

    override fun onRewardedVideoStarted(placement: DGAdPlacement, adInfo: DGAdInfo) {
        DGAdHandler.adManagerListener.onRewardedVideoStarted(adInfo)
    }

    override fun onRewardedVideoPlayCompleted(placement: DGAdPlacement, adInfo: DGAdInfo) {
        DGAdHandler.adManagerListener.onRewardedVideoCompleted(adInfo)
    }

    override fun onUserRewarded(placement: DGAdPlacement, adInfo: DGAdInfo, reward: DGAdReward) {
        DGAdHandler.adManagerListener.onUserRewarded(adInfo, reward)
    }

    override fun onCacheDidInsert(dataBase: DGAdCacheDataBase, adapter: DGAdAdapter) {
        // The cache description is built only when the debugger setting is on, which keeps the
        // string work off the normal path.
        if (DataTransferStation.settings.isDebuggerEnabled) {
            DGAdLog.d(
                "AdTag",
                adapter.adType.toString() + " 新增缓存后:" + DGAdCacheDataBase.getInstance().getDescription(
                    adapter.adType
                )
            )
        }
        // Placement notification is queued to the main thread with no delay rather than run
        // inline, so placements see the new adapter on the main thread whatever thread the cache
        // used.
        DGAdHandler.postInMain({
            for (placement in placementList) {
                if (placement.adtype === adapter.adType) {
                    placement.onAdapterCached(adapter)
                }
            }
        }, 0)
    }

    override fun onCacheDidRemove(dataBase: DGAdCacheDataBase, adapter: DGAdAdapter) {
        if (DataTransferStation.settings.isDebuggerEnabled) {
            DGAdLog.d(
                "AdTag",
                adapter.adType.toString() + " 移除缓存后:" + DGAdCacheDataBase.getInstance().getDescription(
                    adapter.adType
                )
            )
        }
        // The global onAdRemoved callback fires before the matching placements are told, and both
        // run inside the same main-thread task.
        DGAdHandler.postInMain({
            // Griffin's cache lets the ad go too, so a show never hands out its transactionId.
            DGAdHandler.adManagerListener.onAdRemoved(adapter.adInfo)
            for (placement in placementList) {
                if (placement.adtype === adapter.adType) {
                    placement.onAdapterRemoved(adapter)
                }
            }
        }, 0)
    }

    /**
     * No banner placement is ever created in initPlacement, so the banner methods have nothing to
     * act on and are left empty.
     */
    override fun setBannerPosition(isTop: Boolean) {
    }

    override fun hideBanner() {
    }

    companion object {
        /**
         * Log tag used for the init, disabled-placement and show-failure messages; the cache logs
         * use "AdTag" instead.
         */
        private const val TAG = "InHouseHelper"
    }
}
