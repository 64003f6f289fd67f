/*
 * Pulls the AdMob object out of a MAX ad by reflection: each getter asks fieldOfType for the first
 * field whose declared type fits the wanted AdMob class. The search looks only at the MAX ad's own
 * fields, not inside the objects they point to.
 */
package com.melteno.admobadapter

import com.applovin.mediation.MaxAd
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardedAd

/**
 * Finds the AdMob ad object behind an ad that MAX served through AdMob, so that its paid events can
 * be read. Null when the MAX ad holds no such object.
 */
object AdmobHelper {

    fun getInterstitialAd(maxAd: MaxAd): InterstitialAd? = fieldOfType(maxAd, InterstitialAd::class.java)

    fun getRewardedAd(maxAd: MaxAd): RewardedAd? = fieldOfType(maxAd, RewardedAd::class.java)

    fun getNativeAd(maxAd: MaxAd): NativeAd? = fieldOfType(maxAd, NativeAd::class.java)

    fun getBannerAdView(maxAd: MaxAd): AdView? = fieldOfType(maxAd, AdView::class.java)

    /** The first non-null field of [owner] (its class or a superclass) holding a [type]. */
    fun <T> fieldOfType(owner: Any?, type: Class<T>): T? {
        var cls: Class<*>? = owner?.javaClass
        while (cls != null && cls != Any::class.java) {
            for (field in cls.declaredFields) {
                // Matches on the declared type, so a field typed as a subclass matches but one
                // typed Object holding the ad does not.
                if (!type.isAssignableFrom(field.type)) continue
                // Lets private fields be read.
                field.isAccessible = true
                // Null fields are skipped and the search goes on, so a later field or a superclass
                // field can still match.
                field.get(owner)?.let { return type.cast(it) }
            }
            // Subclass fields come first, then each superclass up to but not including Object.
            cls = cls.superclass
        }
        return null
    }
}
