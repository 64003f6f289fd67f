/*
 * Loads one helper per mediation name from the parsed config, initializes each by reflection, and
 * then routes ad calls to them. The helpers collected in mediationList receive banner, pause,
 * resume, hide and disable calls. Readiness and counts come from an AdCacheManager built after all
 * helpers are set up. Full-screen ads are looked up in that cache and shown by the helper whose
 * mediation matches the cached entry.
 */
package com.melteno.griffin

import android.app.Activity

import com.melteno.googlead.common.listener.MediationListener
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.griffin.debug.DGAdMockAdController
import com.melteno.griffin.parse.GlobalConfigParse

import java.util.ArrayList

import kotlin.reflect.full.createInstance
import kotlin.reflect.full.declaredFunctions
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible

class MediationManager(private val activity: Activity, private val globalConfigParse: GlobalConfigParse) {

    companion object {
        private const val TAG = "MediationManager"
    }

    /**
     * Holds only helpers whose construction, init call and cast succeeded, in config order.
     */
    private val mediationList = ArrayList<MediationListener>()

    private lateinit var adCacheManager: AdCacheManager

    init {
        globalConfigParse.getMediation().forEach {
            try {
                DGAdLog.d(TAG, "初始化各聚合")
                // Each mediation helper is loaded by name: com.melteno.strategy.<name>.<Name>Helper
                val splitArray = it.split("_")
                // The second "_" segment picks the helper. For example, "x_Max" loads
                // com.melteno.strategy.max.MaxHelper. An entry with no "_" throws here and is
                // skipped.
                val packageName = splitArray[1].lowercase()
                val className = splitArray[1]
                // A missing class throws ClassNotFoundException, caught below, so that mediation
                // is skipped and the rest still load.
                val cls = Class.forName("com.melteno.strategy.${packageName}.${className}Helper")

                val kClass = cls.kotlin
                val constructor = kClass.primaryConstructor
                // Calls the primary constructor with no arguments, falling back to createInstance
                // when the class has none.
                val instance = constructor?.call() ?: kClass.createInstance()
                val func =
                    kClass.declaredFunctions.find { f -> f.name == "init" }
                func?.isAccessible = true
                func?.call(
                    instance,
                    activity,
                    globalConfigParse.getConfig(it),
                    globalConfigParse.getGlobalConfig(),
                    globalConfigParse.getMediation()
                )
                mediationList.add(instance as MediationListener)
            } catch (e: java.lang.Exception) {
                DGAdLog.e(TAG, "初始化聚合异常")
                e.printStackTrace()
            }
        }

        // Created after the loop, so it exists even when every helper failed to load.
        adCacheManager = AdCacheManager(activity, globalConfigParse)
    }

    fun showAd(token: String, adPlatform: Long?, adType: DGAdType) {
        // Banners bypass the cache: only the first helper reporting Max shows them, and if none
        // does nothing is shown.
        if (adType == DGAdType.Banner) {
            for (listener in mediationList) {
                if (listener.getMediation() == DGAdMedian.Max) {
                    listener.show(token, adPlatform, adType, null)
                    return
                }
            }
        } else {
            // A null cache entry means no ad is available, and the call returns silently.
            val adInfo = adCacheManager.getCacheAd(adPlatform, adType)
            if (adInfo != null) {
                // A mock ad, if shown, takes the place of the real one.
                val isShow = DGAdMockAdController.showMockAd(activity, adInfo)
                if (isShow) {
                    return
                }
                // Every helper matching the cached entry's mediation is called with the entry's
                // transactionId; the loop does not stop at the first match.
                for (listener in mediationList) {

                    if (listener.getMediation() == adInfo.adMedian) {
                        listener.show(
                            token,
                            adPlatform,
                            adType,
                            adInfo.transactionId
                        )
                    }
                }
            }
        }
    }

    fun setBannerPosition(isTop: Boolean) {
        for (listener in mediationList) {
            listener.setBannerPosition(isTop)
        }
    }

    /**
     * Answered by the cache rather than by the helpers.
     */
    fun isAdReady(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Boolean {
        return adCacheManager.isAdReady(adType, adGrade, adPlatform)
    }

    fun countAd(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Int {
        return adCacheManager.countAd(adType, adGrade, adPlatform)
    }

    fun disableAd(adType: DGAdType){
        for (listener in mediationList) {
            listener.disableAd(adType)
        }
    }

    fun hideBanner(){
        for (listener in mediationList) {
            listener.hideBanner()
        }
    }

    fun pause() {
        for (listener in mediationList) {
            listener.pause()
        }
    }
    
    fun resume() {
        for (listener in mediationList) {
            listener.resume()
        }
    }


}
