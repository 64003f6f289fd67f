/*
 * Call getGamMAXAdapter first and pass its result to the other getters. Each getter asks
 * AdmobHelper.fieldOfType for the value of one type held by the object given. A null adapter can
 * be passed straight through.
 */
package com.melteno.googleadmanageradapter

import com.applovin.mediation.MaxAd
import com.applovin.mediation.adapter.MaxAdapter
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.melteno.admobadapter.AdmobHelper

/**
 * Finds the Google Ad Manager adapter behind an ad that MAX served through Ad Manager, and the ad
 * object that adapter loaded, so that its paid events can be read. Null when there is none.
 */
object GoogleAdManagerHelper {

    /**
     * Looks for a MaxAdapter-typed value held by the MaxAd.
     */
    fun getGamMAXAdapter(maxAd: MaxAd): Any? = AdmobHelper.fieldOfType(maxAd, MaxAdapter::class.java)

    fun getInterstitialAd(adapter: Any?): AdManagerInterstitialAd? =
        AdmobHelper.fieldOfType(adapter, AdManagerInterstitialAd::class.java)

    /**
     * Rewarded and native ads are looked up by the general RewardedAd and NativeAd types, while
     * interstitials and banners use Ad Manager classes.
     */
    fun getRewardAd(adapter: Any?): RewardedAd? = AdmobHelper.fieldOfType(adapter, RewardedAd::class.java)

    fun getNativeAd(adapter: Any?): NativeAd? = AdmobHelper.fieldOfType(adapter, NativeAd::class.java)

    fun getBannerAdView(adapter: Any?): AdManagerAdView? = AdmobHelper.fieldOfType(adapter, AdManagerAdView::class.java)
}
