/*
 * Mutable carrier for one ad's identity, origin, timing and earnings, handed to listeners and
 * strategies. Every field can still change after construction.
 */
package com.melteno.googlead.common.model

import android.os.Bundle

/**
 * One ad as the mediation reports it: what it is, where it came from and what it paid. Every field
 * has a default, so strategies fill in what they know; adUnitId is the unit id under its
 * constructor name.
 */
class DGAdInfo(
    var token: String? = null,
    var transactionId: String? = null,
    var adType: DGAdType? = null,
    var platform: DGAdPlatform? = null,
    var adGrade: DGAdGrade? = null,
    var adMedian: DGAdMedian? = null,
    var networkName: String? = null,
    adUnitId: String? = null,
    var networkUnitId: String? = null,
    var ecpm: Double? = null,
    var revenue: Double? = null,
    var currency: String? = null,
    var precision: String? = null,
    var adDspId: String? = null,
    var adDspName: String? = null,
    var adReviewCreativeId: String? = null,
    var adWaterfallTestName: String? = null,
    var creativeId: String? = null,
    var responseId: String? = null,
    var cacheTime: Long = 0L,
    var internalTime: Long = 0L,
    var responseExtras: Bundle? = null,
    var subs: Boolean = false,
) {
    /**
     * Copied once from the constructor argument; later changes are made to unitId only.
     */
    var unitId: String? = adUnitId

    /** True for third-party (supplementary) ads, which the cache discounts and caps. */
    val isSubs: Boolean
        get() = subs

    /**
     * Prints only type, origin, unit id, money fields and transaction id. Other fields, such as
     * token and responseExtras, stay out of logs.
     */
    override fun toString(): String =
        "DGAdInfo(adType=$adType, platform=$platform, adGrade=$adGrade, adMedian=$adMedian, " +
            "unitId=$unitId, ecpm=$ecpm, revenue=$revenue, transactionId=$transactionId)"
}
