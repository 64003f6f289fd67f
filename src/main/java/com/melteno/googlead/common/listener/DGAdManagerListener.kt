/*
 * Callbacks for the whole ad lifecycle. SDK init is reported by name, and load start by type and
 * mediation. Bid and load results follow, then display, click, reward and video events. Ad events
 * carry the ad's DGAdInfo.
 */
package com.melteno.googlead.common.listener

import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType

/** The ad lifecycle as the mediations report it to the host. */
interface DGAdManagerListener {
    fun onSdkInitStart(name: String)

    fun onSdkInitComplete(name: String)

    fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String)

    fun onBidResponse(adInfo: DGAdInfo)

    fun onBidResponseFailure(adInfo: DGAdInfo)

    fun onAdLoaded(adInfo: DGAdInfo)

    /**
     * A load failure carries only a unit id and error text, not a DGAdInfo.
     */
    fun onAdLoadFailed(unitId: String, error: String)

    /** A loaded ad left its mediation's cache (shown, replaced or expired): it is not to be handed out. */
    fun onAdRemoved(adInfo: DGAdInfo) {}

    fun onAdDisplayed(adInfo: DGAdInfo)

    fun onAdDisplayFailed(adInfo: DGAdInfo)

    fun onAdHidden(adInfo: DGAdInfo)

    fun onAdClicked(adInfo: DGAdInfo)

    fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward)

    fun onRewardedVideoStarted(adInfo: DGAdInfo)

    fun onRewardedVideoCompleted(adInfo: DGAdInfo)
}
