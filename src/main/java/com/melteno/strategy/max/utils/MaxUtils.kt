/*
 * Turns a loaded MAX ad and its reported revenue into a DGAdInfo record, and builds a minimal
 * DGAdInfo for waterfall A/B test reporting. createAdInfo copies the ad's identifiers, picks eCPM
 * and revenue from either the caller's value or the ad's own revenue, and then grades the result
 * through getAdGrade. Grading reads thresholds from the shared maxConfigParse, which must be
 * assigned before ads arrive; until then every ad grades as Middle.
 */
package com.melteno.strategy.max.utils

import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdUtil
import com.melteno.strategy.max.parse.MaxConfigParse

object MaxUtils {

    /**
     * Shared grading config read by getAdGrade; while it is null, no thresholds apply.
     */
    var maxConfigParse: MaxConfigParse? = null

    fun createAdInfo(
        maxAd: MaxAd,
        token: String,
        dgAdType: DGAdType,
        transactionId: String,
        revenueValue: Double,
        revenueCurrency: String,
        revenueSource: String,
        cacheTime: Long = 0L
    ): DGAdInfo {
        val adInfo = DGAdInfo()
        adInfo.token = token
        adInfo.transactionId = transactionId
        adInfo.adType = dgAdType
        adInfo.platform = DGAdUtil.stringToPlatform(maxAd.networkName)
        adInfo.networkName = maxAd.networkName
        adInfo.unitId = maxAd.adUnitId
        adInfo.networkUnitId = maxAd.networkPlacement
        // Default currency, kept only in the branch that uses the ad's own revenue; the positive
        // revenueValue branch overwrites it.
        adInfo.currency = "USD"
        adInfo.adMedian = DGAdMedian.Max
        adInfo.cacheTime = cacheTime
        adInfo.adDspId = maxAd.dspId
        adInfo.adDspName = maxAd.dspName
        adInfo.adReviewCreativeId = maxAd.adReviewCreativeId
        maxAd.waterfall?.let { adInfo.adWaterfallTestName = it.testName }
        adInfo.creativeId = maxAd.creativeId

        val bundle = Bundle()
        bundle.putString("revenueSource", revenueSource)
        adInfo.responseExtras = bundle

        // A positive revenueValue is treated as an eCPM; otherwise fall back to the ad's own revenue
        if (revenueValue > 0) {
            adInfo.currency = revenueCurrency
            adInfo.ecpm = revenueValue
            // Example: revenueValue 2.5 gives ecpm 2.5 and revenue 0.0025, because eCPM is per
            // thousand impressions.
            adInfo.revenue = revenueValue * 0.001
        } else {
            // Example: an ad revenue of 0.003 gives ecpm 3.0.
            adInfo.ecpm = maxAd.revenue * 1000
            adInfo.revenue = maxAd.revenue
        }

        // Both branches above assign ecpm, so the non-null assertion holds here.
        adInfo.adGrade = getAdGrade(dgAdType, adInfo.ecpm!!)

        // subs stays unset when no platform matched; Google platforms and Facebook get false, all
        // others true.
        adInfo.platform?.let {
            adInfo.subs = !(with(DGAdUtil) { it.isGoogle() } || it == DGAdPlatform.Facebook)
        }

        return adInfo
    }

    /**
     * Fills only the test name, token, unit and type; revenue, platform and grade stay at DGAdInfo
     * defaults.
     */
    fun createABTestAdInfo(
        token: String,
        waterfallTestName: String,
        unitId: String,
        adType: DGAdType
    ): DGAdInfo {
        val adInfo = DGAdInfo()
        adInfo.adWaterfallTestName = waterfallTestName
        adInfo.token = token
        adInfo.unitId = unitId
        adInfo.adType = adType
        return adInfo
    }

    /**
     * Each threshold is a floor price times a percentage, and the first threshold the eCPM reaches
     * wins. Example: a banner high floor of 10 with pct 0.8 gives 8, so an ecpm of 9 is High.
     */
    private fun getAdGrade(dgAdType: DGAdType, ecpm: Double): DGAdGrade {
        // With no config, every ad type gets Middle.
        if (null == maxConfigParse) return DGAdGrade.Middle
        return when (dgAdType) {
            DGAdType.Banner -> {
                val highP = maxConfigParse!!.bannerHighFloorPrice * maxConfigParse!!.bannerHighPricePct
                if (ecpm >= highP) {
                    return DGAdGrade.High
                }

                val middleP = maxConfigParse!!.bannerMiddleFloorPrice * maxConfigParse!!.bannerMiddlePricePct
                if (ecpm >= middleP) {
                    return DGAdGrade.Middle
                }

                DGAdGrade.Low
            }
            DGAdType.Interstitial -> {
                val highP = maxConfigParse!!.fsHighFloorPrice * maxConfigParse!!.fsHighPricePct
                if (ecpm >= highP) {
                    return DGAdGrade.High
                }

                val middleP = maxConfigParse!!.fsMiddleFloorPrice * maxConfigParse!!.fsMiddlePricePct
                if (ecpm >= middleP) {
                    return DGAdGrade.Middle
                }

                DGAdGrade.Low
            }
            DGAdType.RewardedVideo -> {
                val highP = maxConfigParse!!.rvHighFloorPrice * maxConfigParse!!.rvHighPricePct
                if (ecpm >= highP) {
                    return DGAdGrade.High
                }

                val middleP = maxConfigParse!!.rvMiddleFloorPrice * maxConfigParse!!.rvMiddlePricePct
                if (ecpm >= middleP) {
                    return DGAdGrade.Middle
                }

                DGAdGrade.Low

            }
            else -> {
                DGAdGrade.Middle
            }
        }

    }
}
