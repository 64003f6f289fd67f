/*
 * Loads a Columbus native ad for AppLovin MAX and turns it into a MaxNativeAd. loadNativeAd builds
 * a NativeListener that logs events and supplies the activity as context while it is alive. It
 * wraps that listener with the MAX listener in NativeViewListenerWrapper, then creates the
 * NativeAd, attaches the wrapper, applies any bid and loads. On a load callback the wrapper moves
 * to the UI thread, checks that the ad exists, is unexpired and is loaded, and builds the MAX
 * fields and views. It then hands MAX a MaxColumbusNativeAd, which passes MAX's bound views to the
 * Columbus ad; errors, clicks and impressions go to both listeners.
 */
package com.melteno.columbusadapter.columbus.delegate

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxNativeAdAdapter
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.sdk.AppLovinSdkUtils
import com.melteno.googlead.common.utils.DGAdLog
import com.zeus.gmc.sdk.mobileads.columbus.ad.MediaView
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.AdListener
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAd
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError

class DCNativeDelegate : DCDelegate(), MaxNativeAdAdapter {

    private companion object {
        const val TAG = "DCNativeDelegate"
    }

    private fun logI(msg: () -> String) {
        DGAdLog.i(TAG, "Native: ${msg()}")
    }

    /**
     * Latest ad created by loadNativeAd, kept so onDestroy can destroy it; each load replaces it.
     */
    private var nativeAd: NativeAd? = null

    override fun loadNativeAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters,
        activity: Activity,
        maxNativeAdAdapterListener: MaxNativeAdAdapterListener
    ) {
        val unitId = this.getUnitId(maxAdapterResponseParameters)
        logI { "loadNativeAd: unitId = $unitId, $maxAdapterResponseParameters" }
        // Internal observer that the wrapper notifies alongside MAX. Its event methods only log
        // with the unit id, and getContext decides whether context-dependent views get built.
        val nativeListener: NativeListener = object : NativeListener {
            override fun onAdLoaded(ad: NativeAd) {
                logI { "onAdLoaded: $unitId" }
            }

            override fun onAdResult(maxColumbusNativeAd: MaxColumbusNativeAd?) {
                logI { "onAdResult: $unitId" }
            }

            override fun onAdClicked(ad: NativeAd) {
                logI { "onAdClicked: $unitId" }
            }

            override fun onAdImpression(ad: NativeAd) {
                logI { "onAdImpression: $unitId" }
            }

            override fun onAdError(adError: NativeAdError) {
                logI { "onAdError: $unitId" }
            }

            override fun getContext(): Context? {
                // Returning null for a finishing or destroyed activity makes
                // parseNativeAdOnUiThread skip the options view and the MediaView, while the text,
                // icon and image fields are still set.
                return if (activity.isDestroyed || activity.isFinishing) {
                    null
                } else {
                    activity
                }
            }

        }
        val listenerWrapper = NativeViewListenerWrapper(
            maxNativeAdAdapterListener,
            nativeListener
        )
        val ad = NativeAd(activity, unitId)
        this.nativeAd = ad
        ad.setAdEventListener(listenerWrapper)
        // A bid is applied only when MAX sent a non-empty bid response; otherwise the ad loads
        // without one.
        val s = maxAdapterResponseParameters.bidResponse
        if (!TextUtils.isEmpty(s)) {
            ad.setBid(s)
        }
        ad.loadAd()
    }

    override fun collectSignal(
        maxAdapterSignalCollectionParameters: MaxAdapterSignalCollectionParameters,
        activity: Activity?,
        maxSignalCollectionListener: MaxSignalCollectionListener?
    ) {
        logI { "collectSignal, unitId = ${this.getUnitId(maxAdapterSignalCollectionParameters)}" }
    }

    override fun onDestroy() {
        try {
            nativeAd?.destroy()
        } catch (e: Throwable) {
            DGAdLog.e(TAG, "onDestroy $e")
        }
        this.nativeAd = null
    }

    /**
     * MaxNativeAd subclass that keeps the Columbus ad so MAX's view binding can be handed back to
     * it.
     */
    class MaxColumbusNativeAd(
        builder: MaxNativeAd.Builder?,
        private val ad: NativeAd
    ) : MaxNativeAd(builder) {
        override fun prepareForInteraction(
            list: MutableList<out View>,
            viewGroup: ViewGroup
        ): Boolean {
            // Gives the Columbus ad the container and the views MAX has bound, then returns
            // whatever MAX's default preparation returns.
            ad.registerViewForInteraction(viewGroup, list)
            return super.prepareForInteraction(list, viewGroup)
        }
    }

    /**
     * Columbus AdListener that forwards each event both to MAX's adapter listener and to the
     * internal NativeListener.
     */
    private class NativeViewListenerWrapper(
        private val adapterListener: MaxNativeAdAdapterListener,
        private val nativeListener: NativeListener
    ) : AdListener {

        private fun logI(msg: () -> String) {
            DGAdLog.i(TAG, "Native: ${msg()}")
        }

        private fun logE(e: Throwable?, msg: () -> String) {
            DGAdLog.e(TAG, "Native: ${msg()} $e")
        }

        /**
         * The public override delegates to the private two-argument overload, always passing the
         * adapterListener given at construction.
         */
        override fun onAdLoaded(ad: NativeAd) = onAdLoaded(ad, adapterListener)

        private fun notifyAdLoaded(ad: NativeAd) {
            nativeListener.onAdLoaded(ad)
        }

        private fun notifyAdResult(ad: MaxColumbusNativeAd?) {
            nativeListener.onAdResult(ad)
        }

        private fun optContext(): Context? {
            return nativeListener.getContext()
        }

        private fun notifyAdClicked(ad: NativeAd) {
            nativeListener.onAdClicked(ad)
        }

        private fun notifyAdImpression(ad: NativeAd) {
            nativeListener.onAdImpression(ad)
        }


        private fun notifyAdError(error: NativeAdError) {
            nativeListener.onAdError(error)
        }

        private fun onAdLoaded(ad: NativeAd, outListener: MaxNativeAdAdapterListener) {
            logI { "Native ad loaded: ${ad.adTitle}" }
            notifyAdLoaded(ad)
            // Building the MAX ad creates views, so that work is posted to the UI thread.
            // notifyAdLoaded above runs first, on the calling thread.
            AppLovinSdkUtils.runOnUiThread { parseNativeAdOnUiThread(ad, outListener) }
        }

        private fun printAdInfo(ad: NativeAd) {
            logI {
                """
                    ---------------Columbus Native Ad Begin-------------------
                    Title: ${ad.adTitle}
                    Description: ${ad.adBody}
                    Call to action: ${ad.adCallToAction}
                    Ad icon url: ${ad.adIconUrl}
                    Ad icon path: ${ad.iconPath}
                    Ad cover image url: ${ad.adCoverImageUrl}
                    Ad brand: ${ad.adBrand}
                    Ad sponsored: ${ad.sponsored}
                    Ad star rating: ${ad.adStarRating}
                    isDownloadApp: ${ad.isDownloadApp}
                    isAdLoaded: ${ad.isAdLoaded}
                    isAdExpired: ${ad.hasExpired()}
                    Download package name: ${ad.downloadPackageName}
                    Category name: ${ad.categoryName}
                    ---------------Columbus Native Ad End---------------------
                """.trimIndent()
            }
        }

        /**
         * Validates the ad and builds the MaxNativeAd. Each failure path reports NO_FILL to MAX
         * and notifies the internal listener. The success path ends by calling notifyAdResult and
         * then onNativeAdLoaded.
         */
        private fun parseNativeAdOnUiThread(
            ad: NativeAd?,
            outListener: MaxNativeAdAdapterListener
        ) {
            if (ad == null) {
                DGAdLog.e(TAG, "parseNativeAdOnUiThread: nativeAd is null")
                val error = NativeAdError.NO_FILL
                outListener.onNativeAdLoadFailed(MaxAdapterError.NO_FILL)
                notifyAdError(error)
                return
            }
            // An ad that expired between the load callback and this UI-thread pass is reported as
            // no fill rather than delivered.
            if (ad.hasExpired()) {
                DGAdLog.e(TAG, "parseNativeAdOnUiThread: AD has expired! ")
                val error = NativeAdError.NO_FILL
                outListener.onNativeAdLoadFailed(MaxAdapterError.NO_FILL)
                notifyAdError(error)
                return
            }
            if (!ad.isAdLoaded) {
                DGAdLog.e(TAG, "parseNativeAdOnUiThread: AD is not loaded! ")
                val error = NativeAdError.NO_FILL
                outListener.onNativeAdLoadFailed(MaxAdapterError.NO_FILL)
                notifyAdError(error)
                return
            }
            logI { "parseNativeAdOnUiThread: ${ad.adTitle}" }
            // Context is read at build time. If it is null, only the text fields, icon, main image
            // and star rating are set on the builder.
            val context = optContext()
            val maxNativeAdBuilder = MaxNativeAd.Builder()
            // The options view is a LinearLayout, built on the application context, that holds an
            // empty title TextView, a TextView with the sponsored label and an empty ImageView.
            if (context != null) {
                val applicationContext: Context = context.applicationContext
                val linearLayout = LinearLayout(applicationContext)
                val adTitleView = TextView(applicationContext)
                val adSponsoredView = TextView(applicationContext)
                adSponsoredView.text = ad.sponsored
                linearLayout.addView(adTitleView)
                linearLayout.addView(adSponsoredView)
                linearLayout.addView(ImageView(applicationContext))
                maxNativeAdBuilder.setOptionsView(linearLayout)
            }
            // Logging the ad's fields is guarded, so a throw from any getter cannot abort the
            // build.
            try {
                printAdInfo(ad)
            } catch (e: Throwable) {
                logE(e) { "onAdLoaded.printAdInfo" }
            }
            maxNativeAdBuilder.setAdFormat(MaxAdFormat.NATIVE).setTitle(ad.adTitle)
                .setAdvertiser(ad.adBrand)
                .setBody(ad.adBody)
                .setCallToAction(ad.adCallToAction)

            if (context != null) {
                // MediaView creation is guarded; if it throws, the ad is still delivered without a
                // media view.
                try {
                    val mediaView = MediaView(context)
                    mediaView.setNativeAd(ad)
                    maxNativeAdBuilder.setMediaView(mediaView)
                } catch (e: Throwable) {
                    logE(e) { "onAdLoaded.mediaView" }
                }
            }

            try {
                // The icon path is preferred over the icon URL. For example, an empty iconPath
                // with adIconUrl set uses the URL, and when both are empty the icon stays unset.
                var adIconURL = ad.iconPath
                if (adIconURL == null || adIconURL.isEmpty()) {
                    adIconURL = ad.adIconUrl
                }
                if (adIconURL != null && adIconURL.isNotEmpty()) {
                    maxNativeAdBuilder.setIcon(MaxNativeAd.MaxNativeAdImage(Uri.parse(adIconURL)))
                } else {
                    logI { "onAdLoaded.parseAdIconUrl is Empty" }
                }
            } catch (e: Throwable) {
                logE(e) { "onAdLoaded.parseAdIconUrl" }
            }

            // A failure while parsing the cover image URL is logged and the ad is delivered
            // without a main image.
            try {
                val adCoverImageUrl = ad.adCoverImageUrl
                if (!adCoverImageUrl.isNullOrEmpty()) {
                    maxNativeAdBuilder.setMainImage(
                        MaxNativeAd.MaxNativeAdImage(
                            Uri.parse(
                                adCoverImageUrl
                            )
                        )
                    )
                } else {
                    logI { "onAdLoaded.parseAdCoverImageUrl is Empty" }
                }
            } catch (e: Throwable) {
                logE(e) { "onAdLoaded.parseAdCoverImageUrl" }
            }
            maxNativeAdBuilder.setStarRating(ad.adStarRating)
            val nativeAd = MaxColumbusNativeAd(maxNativeAdBuilder, ad)
            notifyAdResult(nativeAd)
            // MAX receives the wrapped ad with no extra-info Bundle.
            outListener.onNativeAdLoaded(nativeAd, null)
        }


        /**
         * Every SDK error is reported to MAX in the NO_FILL category with the SDK's code and
         * message kept. For example, a network error arrives at MAX as NO_FILL carrying that
         * error's code.
         */
        override fun onAdError(error: NativeAdError) {
            logE(null) { "onAdError: ${error.errorCode} ${error.errorMessage}" }
            adapterListener.onNativeAdLoadFailed(
                MaxAdapterError(
                    MaxAdapterError.NO_FILL,
                    error.errorCode,
                    error.errorMessage
                )
            )
            notifyAdError(error)
        }

        override fun onAdClicked(ad: NativeAd) {
            logI { "onAdClicked: ${ad.adTitle}" }
            notifyAdClicked(ad)
            adapterListener.onNativeAdClicked()
        }

        override fun onLoggingImpression(ad: NativeAd) {
            logI { "onLoggingImpression: ${ad.adTitle}" }
            notifyAdImpression(ad)
            // Impressions reach MAX as onNativeAdDisplayed with no extra-info Bundle.
            adapterListener.onNativeAdDisplayed(null)
        }
    }

    /**
     * Internal observer of the native flow. getContext is the only member whose result changes
     * what the wrapper does, since it supplies the Context for view creation.
     */
    private interface NativeListener {
        fun onAdLoaded(ad: NativeAd)
        fun onAdResult(maxColumbusNativeAd: MaxColumbusNativeAd?)
        fun onAdClicked(ad: NativeAd)
        fun onAdImpression(ad: NativeAd)
        fun onAdError(adError: NativeAdError)
        fun getContext(): Context?
    }
}
