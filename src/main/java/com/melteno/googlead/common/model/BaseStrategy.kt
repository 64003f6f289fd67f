/*
 * Base class for ad strategies: subclasses must implement pause, resume and showAd. Loading,
 * banner, disable and readiness hooks are optional and by default do nothing or report not ready.
 */
package com.melteno.googlead.common.model

abstract class BaseStrategy<T> {
    /**
     * Wraps a loaded ad with its grade, platform, prices and a used flag. Most of these fields are
     * mutable.
     */
    data class AdCacheData<T>(
        val ad: T,
        var grade: DGAdGrade,
        val platform: DGAdPlatform,
        var isUsed : Boolean = false,
        var realPrice : Double,
        var median: DGAdMedian,
        var coefficient : Double,
        var sortPrice : Double,
    )

    protected var isPause = false
    protected var retryAttempt = 0
    protected var dgAdTimer: DGAdTimer? = null

    protected var platform: DGAdPlatform = DGAdPlatform.Unknown

    /** Returns the delay for the given attempt, clamped to the bounds of [array]. */
    fun fetchTime(retryCount: Int, array: IntArray): Int {
        // This local shadows the retryAttempt field, which stays unchanged. With array
        // [1000,2000,4000], a count of 5 returns 4000 and a count of -1 returns 1000.
        var retryAttempt = retryCount
        if (retryAttempt >= array.size) {
            retryAttempt = array.size - 1
        } else if (retryAttempt < 0) {
            retryAttempt = 0
        }
        return array[retryAttempt]
    }

    open fun load(isFirstLoad: Boolean) {}

    abstract fun pause()

    abstract fun resume()

    open fun hideBanner() {}

     open fun disableAd() {}

    open fun setBannerPosition(isTop: Boolean) {}

    abstract fun showAd(token: String, adPlatform: Long?): Boolean

    open fun isAdReady(grades: Long?, platforms: Long?) : Boolean {
        return false
    }

}
