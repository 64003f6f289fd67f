/*
 * Mutable ad state: a pause flag, banner position, visibility and token, and per-format disable
 * flags.
 */
package com.melteno.googlead.common.model

data class DGAdContext(
    var isPaused: Boolean = false,
    var isBannerTop: Boolean =  false,
    var isBannerVisible: Boolean =  false,
    var bannerToken: String =  "",
    var isBannerDisabled: Boolean =  false,
    var isInterstitialDisabled: Boolean =  false,
    var isRewardedVideoDisabled: Boolean =  false,
)
