/*
 * Contract each tactic implements: init with the activity, pause and resume, banner placement and
 * hiding, disabling a type, and checking, counting and showing ads.
 */
package com.melteno.googlead.common.model

import android.app.Activity

/** An ad tactic that DGAdMediationManager drives. */
abstract class DGAdManager {
    abstract fun init(activity: Activity)

    abstract fun pause()

    abstract fun resume()

    abstract fun setBannerPosition(isTop: Boolean)

    abstract fun disableAd(adType: DGAdType)

    abstract fun hideBanner()

    /**
     * The grade and platform filters are nullable Longs; how null is treated is left to each
     * subclass.
     */
    abstract fun isAdReady(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Boolean

    abstract fun countAd(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Int

    abstract fun showAd(token: String, adType: DGAdType, adPlatform: Long?)
}
