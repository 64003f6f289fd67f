/*
 * Wraps a Columbus NativeAd as a banner view. create builds an instance that inflates the layout
 * from LAYOUT_ID into a ViewDelegate, creates the NativeAd in init, and routes the ad's AdListener
 * callbacks to private handlers. The caller then calls loadAd, optionally with a bid. When the
 * loaded ad is valid, the delegate fills the layout and registers the root view for interaction
 * before BannerListener.onAdLoaded fires. Failures are reported through BannerListener.onAdError
 * instead of being thrown, and destroy releases the ad and clears its reference.
 */
package com.melteno.columbusadapter.columbus

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.melteno.columbusadapter.R
import com.melteno.googlead.common.utils.DGAdLog
import com.zeus.gmc.sdk.mobileads.columbus.ad.MediaView
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.AdListener
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAd
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError
import com.zeus.gmc.sdk.mobileads.columbus.internal.ciio2c.cioccoiococ

/**
 * The constructor is private, so instances come from create; if setup fails, the listener is
 * called from inside the constructor, before create returns.
 */
class ColumbusNativeBannerView private constructor(private val context: Context, private val unitId: String, private val bannerListener: BannerListener) {
    /**
     * Kotlin runs initializers in declaration order, so this delegate and the null nativeAd below
     * are both set before init calls initBanner; moving either one below init would break that.
     */
    private val viewDelegate: ViewDelegate? = createBannerDelegate()

    private var nativeAd: NativeAd? = null

    init {
        initBanner()
    }

    /**
     * This is null when the layout could not be inflated.
     */
    val bannerView: View?
        get() = viewDelegate?.rootView

    /**
     * The checks run in order: blank unitId, then missing delegate, then NativeAd construction.
     * The first failure reports MEDIATION_ERROR and leaves nativeAd null, so a later loadAd
     * reports MEDIATION_ERROR again.
     */
    private fun initBanner() {
        if (unitId.isBlank()) {
            DGAdLog.e(TAG, "unitId is empty")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }
        if (viewDelegate == null) {
            DGAdLog.e(TAG, "Banner view delegate is null")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }
        try {
            nativeAd = NativeAd(context, unitId)
        } catch (e: Throwable) {
            DGAdLog.e(TAG, "Create native ad error $e")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }

        // Each SDK callback is forwarded to a private handler, which reports this wrapper to
        // bannerListener rather than the NativeAd.
        nativeAd?.setAdEventListener(object : AdListener {
            override fun onAdLoaded(ad: NativeAd?) {
                this@ColumbusNativeBannerView.onNativeAdLoaded(ad)
            }

            override fun onAdError(error: NativeAdError?) {
                this@ColumbusNativeBannerView.onNativeAdError(error)
            }

            override fun onAdClicked(ad: NativeAd?) {
                this@ColumbusNativeBannerView.onNativeAdClicked(ad)
            }

            override fun onLoggingImpression(ad: NativeAd?) {
                this@ColumbusNativeBannerView.onNativeLoggingImpression(ad)
            }
        })
    }

    /**
     * A null or empty bid skips setBid and loads without one; a non-empty bid is set before
     * loadAd.
     */
    fun loadAd(bid: String?) {
        DGAdLog.i(TAG, "loadAd: bid = $bid")
        if (nativeAd == null) {
            DGAdLog.e(TAG, "loadAd: nativeAd is null")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }
        if (!TextUtils.isEmpty(bid)) {
            nativeAd?.setBid(bid)
        }
        nativeAd?.loadAd()
    }

    /**
     * A null, expired or not-loaded ad is reported as NO_FILL, and only a missing delegate is
     * reported as MEDIATION_ERROR. Binding happens before onAdLoaded so the listener receives an
     * already filled view.
     */
    private fun onNativeAdLoaded(ad: NativeAd?) {
        if (ad == null) {
            DGAdLog.e(TAG, "onNativeAdLoaded: AD is Null! ")
            bannerListener.onAdError(this, NativeAdError.NO_FILL)
            return
        } else if (ad.hasExpired()) {
            DGAdLog.e(TAG, "onNativeAdLoaded: AD has expired! ")
            bannerListener.onAdError(this, NativeAdError.NO_FILL)
            return
        } else if (!ad.isAdLoaded) {
            DGAdLog.e(TAG, "onNativeAdLoaded: AD is not loaded! ")
            bannerListener.onAdError(this, NativeAdError.NO_FILL)
            return
        }

        if (viewDelegate == null) {
            DGAdLog.e(TAG, "Banner view delegate is null")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }
        DGAdLog.i(TAG, "onNativeAdLoaded: ad = $ad")
        // Bind native view data with ad data
        viewDelegate.bind(ad)

        // Send native view when ad load success
        bannerListener.onAdLoaded(this)
    }

    /**
     * Null error fields are logged as code 0, an empty message and false, but the raw error,
     * possibly null, is passed on unchanged.
     */
    private fun onNativeAdError(error: NativeAdError?) {
        DGAdLog.e(TAG, "onNativeAdError: code = " + (error?.errorCode
            ?: 0) + ", message = " + (error?.errorMessage ?: "") + ", isFromServerError = " + (error?.isFromServerError
            ?: false))
        bannerListener.onAdError(this, error)
    }

    private fun onNativeAdClicked(ad: NativeAd?) {
        DGAdLog.i(TAG, "onNativeAdClicked: ad = $ad")
        bannerListener.onAdClicked(this)
    }

    private fun onNativeLoggingImpression(ad: NativeAd?) {
        DGAdLog.i(TAG, "onNativeLoggingImpression: ad = $ad")
        bannerListener.onLoggingImpression(this)
    }

    /**
     * An exception from the SDK destroy is logged and swallowed, so nativeAd is still cleared; a
     * later loadAd then reports MEDIATION_ERROR.
     */
    fun destroy() {
        DGAdLog.i(TAG, "destroy")
        try {
            nativeAd?.destroy()
        } catch (e: Throwable) {
            DGAdLog.e(TAG, "destroy error $e")
        }
        nativeAd = null
    }

    /**
     * Returns null only when createBannerView fails.
     */
    private fun createBannerDelegate(): ViewDelegate? {
        val rootView = createBannerView()
        if (rootView == null) {
            return null
        }
        return ViewDelegate(rootView, unitId)
    }

    /**
     * LAYOUT_ID is read on each construction, so a changed value affects only instances created
     * afterwards. Inflating with a null parent leaves the root without layout params, so
     * MATCH_PARENT width and WRAP_CONTENT height are set here. Any inflation exception yields
     * null.
     */
    private fun createBannerView(): View? {
        val presentBannerId = LAYOUT_ID
        // Android never assigns resource id 0, so 0 is treated as having no layout.
        if (presentBannerId == 0) {
            DGAdLog.e(TAG, "Banner view id is 0")
            return null
        }
        try {
            val rootView = LayoutInflater.from(context).inflate(presentBannerId, null)
            rootView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            return rootView
        } catch (e: Throwable) {
            DGAdLog.e(TAG, "Create banner view error $e")
        }
        return null
    }

    /**
     * Holds the inflated root and binds one NativeAd into the child views it finds by id; an id
     * that is missing from the layout, or belongs to another view type, is skipped.
     */
    private class ViewDelegate(val rootView: View, val unitId: String) {
        fun bind(ad: NativeAd) {
            // If the ad expired between load and bind, the whole root is hidden and the ad is not
            // registered for interaction.
            if (ad.hasExpired()) {
                DGAdLog.e(TAG, "bind: AD has expired ! ")
                rootView.visibility = View.GONE
                return
            }
            DGAdLog.e(TAG, "bind: ad = $ad")
            rootView.visibility = View.VISIBLE

            bindTextOrGone(R.id.titleView, ad.adTitle)
            bindTextOrGone(R.id.bodyView, ad.adBody)
            bindTextOrGone(R.id.brandView, ad.adBrand)
            bindTextOrGone(R.id.sponsoredView, ad.sponsored)
            bindTextOrGone(R.id.actionButton, ad.adCallToAction)

            // The icon and media views are optional; each is filled only when the layout has a
            // view of the matching type under that id.
            optImageView(R.id.iconView)?.let(ad::setIcon)

            optMediaView(R.id.mediaView)?.let { mediaView ->
                mediaView.setNativeAd(ad as cioccoiococ)
            }

            // Must be called to register native view for user interactions
            ad.registerViewForInteraction(rootView)
        }

        /**
         * Missing or empty text hides the view; otherwise visibility is reset to VISIBLE, because
         * an earlier bind may have hidden it.
         */
        private fun bindTextOrGone(id: Int, text: String?) {
            val view = optTextView(id) ?: return
            if (text.isNullOrEmpty()) {
                view.visibility = View.GONE
                return
            }
            view.visibility = View.VISIBLE
            view.text = text
        }

        private inline fun <reified T : View> optView(id: Int): T? = rootView.findViewById<View>(id) as? T

        private fun optTextView(id: Int): TextView? = rootView.findViewById<View>(id) as? TextView

        private fun optImageView(id: Int): ImageView? = rootView.findViewById<View>(id) as? ImageView

        private fun optMediaView(id: Int): MediaView? = rootView.findViewById<View>(id) as? MediaView
    }

    /**
     * Every callback receives the wrapper, not the SDK ad, and the error in onAdError may be null
     * when the SDK passes none.
     */
    interface BannerListener {
        fun onAdLoaded(ad: ColumbusNativeBannerView)

        fun onAdError(ad: ColumbusNativeBannerView, error: NativeAdError?)

        fun onAdClicked(ad: ColumbusNativeBannerView)

        fun onLoggingImpression(ad: ColumbusNativeBannerView)
    }

    companion object {
        private const val TAG = "ColumbusNativeBannerView"

        /**
         * This is mutable so a different layout can be set before create; each view id that bind
         * looks up is optional in that layout.
         */
        var LAYOUT_ID: Int = R.layout.banner_columbus_native

        /**
         * Setup errors reach the listener during this call, so the listener must be ready first. A
         * non-null object is still returned, though its bannerView may be null.
         */
        @JvmStatic
        fun create(
            context: Context,
            unitId: String,
            listener: BannerListener
        ): ColumbusNativeBannerView {
            return ColumbusNativeBannerView(context, unitId, listener)
        }
    }
}
