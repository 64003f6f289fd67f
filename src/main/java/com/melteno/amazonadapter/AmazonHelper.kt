/*
 * Wraps Amazon Publisher Services bid requests for MAX ad loading: initAmazon registers the app
 * key, and each load method picks a slot size for its ad format and sends a single-size
 * DTBAdRequest. Both outcomes are logged with the slot id and passed unchanged to the caller's
 * AmazonCallback.
 */
package com.melteno.amazonadapter

import android.content.Context
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.melteno.googlead.common.utils.DGAdLog

/**
 * Starts Amazon Publisher Services and asks it for a bid before a MAX request; the strategies hand
 * the result to MAX as a local extra parameter.
 */
object AmazonHelper {
    private const val TAG = "AmazonHelper"

    interface AmazonCallback {
        fun onSuccess(dtbAdResponse: DTBAdResponse)

        fun onFailure(adError: AdError)
    }

    fun initAmazon(context: Context, appKey: String) {
        DGAdLog.d(TAG, "initAmazon")
        // Called for its effect of registering the app key with the SDK; the returned instance is
        // not kept.
        AdRegistration.getInstance(appKey, context)
    }

    fun loadAmazonInterstitialAd(unitId: String, isVideo: Boolean, callback: AmazonCallback) {
        // Video interstitials use a fixed 320 by 480 video slot; display interstitials use the
        // interstitial size type.
        val size = if (isVideo) DTBAdSize.DTBVideo(320, 480, unitId) else DTBAdSize.DTBInterstitialAdSize(unitId)
        load(size, callback)
    }

    fun loadAmazonRewardAd(unitId: String, callback: AmazonCallback) {
        // Rewarded ads always request a 320 by 480 video slot.
        load(DTBAdSize.DTBVideo(320, 480, unitId), callback)
    }

    fun loadAmazonBannerAd(unitId: String, width: Int, height: Int, callback: AmazonCallback) {
        // The banner size comes from the caller, e.g. 320 by 50.
        load(DTBAdSize(width, height, unitId), callback)
    }

    private fun load(size: DTBAdSize, callback: AmazonCallback) {
        // A new request per call, so concurrent loads for different slots share no state.
        val request = DTBAdRequest()
        request.setSizes(size)
        request.loadAd(object : DTBAdCallback {
            override fun onSuccess(response: DTBAdResponse) {
                DGAdLog.d(TAG, "Amazon bid success ${size.slotUUID}")
                callback.onSuccess(response)
            }

            override fun onFailure(error: AdError) {
                // The failure is logged with the slot id and message before the caller hears of
                // it.
                DGAdLog.e(TAG, "Amazon bid failure ${size.slotUUID}: ${error.message}")
                callback.onFailure(error)
            }
        })
    }
}
