/*
 * Lists the ad kinds, each with a numeric value and a lowercase name, plus checks that group them
 * into full-screen and banner kinds.
 */
package com.melteno.googlead.common.model

/**
 * Each value is a distinct power of two, except Unknown.
 */
enum class DGAdType(val value: Int, val typeName: String) {
    Unknown(0, "unknown"),
    Banner(1, "banner"),
    Hbanner(2, "hbanenr"),
    Bbanner(4, "bbanner"),
    Interstitial(8, "interstitial"),
    RewardedVideo(16, "rewardedvideo"),

    // 原生
    Native(32, "native");

    fun isFullScreenAd(): Boolean = this == Interstitial || this == RewardedVideo

    fun isInterstitialAd(): Boolean = this == Interstitial

    fun isRewardedAd(): Boolean = this == RewardedVideo

    fun isBanner(): Boolean = this == Banner || this == Hbanner || this == Bbanner
}
