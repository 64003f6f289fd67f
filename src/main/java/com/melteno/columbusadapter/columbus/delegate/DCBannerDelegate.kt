/*
 * Loads a banner through the Columbus SDK for an AppLovin MAX mediation adapter and reports the
 * outcome back to MAX. loadAdViewAd checks the activity and unit id, then creates a
 * ColumbusNativeBannerView with a BannerViewListenerWrapper around the MAX listener. It keeps that
 * view in nativeBannerView and starts loading with the bid response. The wrapper then forwards
 * load, error, click and impression events to MAX. onDestroy releases only the view held in that
 * field, which is the one from the latest load.
 */
package com.melteno.columbusadapter.columbus.delegate

import android.app.Activity
import android.text.TextUtils
import android.view.View
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters
import com.melteno.columbusadapter.columbus.ColumbusNativeBannerView
import com.melteno.googlead.common.utils.DGAdLog
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError

class DCBannerDelegate : DCDelegate(), MaxAdViewAdapter {

    private companion object {
        const val TAG = "DCBannerDelegate"
    }

    private fun logI(msg: () -> String) {
        DGAdLog.i(TAG, "Banner: ${msg()}")
    }

    private fun logE(e: Throwable?, msg: () -> String) {
        DGAdLog.e(TAG, "Banner: ${msg()} $e")
    }

    /**
     * Holds the banner created by the latest loadAdViewAd call; each call overwrites it, and
     * onDestroy clears it.
     */
    private var nativeBannerView: ColumbusNativeBannerView? = null

    override fun loadAdViewAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters,
        maxAdFormat: MaxAdFormat,
        activity: Activity?,
        maxAdViewAdapterListener: MaxAdViewAdapterListener
    ) {
        if (activity == null) {
            logE(null) { "loadAdViewAd, activity is null" }
            maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.AD_DISPLAY_FAILED)
            return
        }
        // getUnitId comes from the DCDelegate base. A null or empty result fails the load with
        // INVALID_CONFIGURATION before any SDK object is created.
        val unitId = this.getUnitId(maxAdapterResponseParameters)
        if (TextUtils.isEmpty(unitId)) {
            logE(null) { "loadAdViewAd, unitId is empty" }
            maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }
        val ad = ColumbusNativeBannerView.create(
            activity,
            unitId,
            BannerViewListenerWrapper(maxAdViewAdapterListener)
        )
        nativeBannerView = ad
        // The banner loads with MAX's bid response. The outcome reaches MAX through the
        // BannerViewListenerWrapper callbacks, not through a return value.
        ad!!.loadAd(maxAdapterResponseParameters.bidResponse)
        logI { "loadAdViewAd, unitId = $unitId, maxAdFormat = $maxAdFormat" }
    }

    override fun collectSignal(
        maxAdapterSignalCollectionParameters: MaxAdapterSignalCollectionParameters,
        activity: Activity?,
        maxSignalCollectionListener: MaxSignalCollectionListener?
    ) {
        logI { "collectSignal, unitId = ${this.getUnitId(maxAdapterSignalCollectionParameters)}" }
    }

    override fun onDestroy() {
        // destroy is wrapped so that a throwing SDK call is only logged, and the field is still
        // cleared below.
        try {
            nativeBannerView?.destroy()
        } catch (e: Throwable) {
            logE(e) { "onDestroy" }
        }
        nativeBannerView = null
    }

    /**
     * Adapts Columbus banner callbacks to MAX: loaded becomes onAdViewAdLoaded with the banner's
     * view, error becomes a mapped load failure, click becomes clicked, and impression becomes
     * displayed.
     */
    class BannerViewListenerWrapper(
        private val listener: MaxAdViewAdapterListener
    ) : ColumbusNativeBannerView.BannerListener {
        override fun onAdLoaded(ad: ColumbusNativeBannerView) {
            val bannerView = ad.bannerView
            // A load callback that carries no view is reported to MAX as a failure, because MAX is
            // given a View to show on success.
            if (bannerView != null) {
                listener.onAdViewAdLoaded(bannerView)
            } else {
                listener.onAdViewAdLoadFailed(MaxAdapterError.AD_DISPLAY_FAILED)
            }

        }

        override fun onAdError(
            ad: ColumbusNativeBannerView,
            adError: NativeAdError?
        ) {
            val maxAdapterError = toMaxAdapterError(adError)
            listener.onAdViewAdLoadFailed(maxAdapterError)
        }

        override fun onAdClicked(ad: ColumbusNativeBannerView) {
            listener.onAdViewAdClicked()
        }

        override fun onLoggingImpression(ad: ColumbusNativeBannerView) {
            listener.onAdViewAdDisplayed()
        }

        /**
         * Maps the Columbus error to a MAX category while keeping the SDK's own code and message.
         * For example, TIMEOUT_ERROR becomes a MaxAdapterError in category TIMEOUT that carries
         * adError.errorCode and errorMessage. A null error returns plain UNSPECIFIED with no
         * details.
         */
        private fun toMaxAdapterError(adError: NativeAdError?): MaxAdapterError {
            if (adError == null) {
                return MaxAdapterError.UNSPECIFIED
            }
            val code = when {
                adError == NativeAdError.NO_FILL -> {
                    MaxAdapterError.NO_FILL
                }
                adError == NativeAdError.NETWORK_ERROR -> {
                    MaxAdapterError.NO_CONNECTION
                }
                adError == NativeAdError.TIMEOUT_ERROR -> {
                    MaxAdapterError.TIMEOUT
                }
                else -> {
                    MaxAdapterError.UNSPECIFIED
                }
            }
            return MaxAdapterError(code, adError.errorCode, adError.errorMessage)
        }
    }
}
