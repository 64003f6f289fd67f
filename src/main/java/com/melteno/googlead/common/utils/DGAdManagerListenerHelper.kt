/*
 * Keeps the registered ad-manager listeners and forwards each SDK, load, display, reward and bid
 * event to all of them. Listeners are called on the caller's thread, in registration order, and
 * the list is created on first access.
 */
package com.melteno.googlead.common.utils

import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType

class DGAdManagerListenerHelper {

    /**
     * The list is public and mutable, so other code can change it directly. Duplicates are not
     * checked, so a listener added twice is called twice.
     */
    val list: ArrayList<DGAdManagerListener> by lazy { ArrayList() }

    fun add(dgAdManagerListener: DGAdManagerListener) {
        list.add(dgAdManagerListener)
    }

    fun onSdkInitStart(name: String) {
        // When no listeners are registered, every forwarding method does nothing.
        list.forEach { it.onSdkInitStart(name) }
    }

    fun onSdkInitComplete(name: String) {
        list.forEach { it.onSdkInitComplete(name) }
    }

    fun onRewardedVideoStarted(adInfo: DGAdInfo) {
        list.forEach { it.onRewardedVideoStarted(adInfo) }
    }

    fun onRewardedVideoCompleted(adInfo: DGAdInfo) {
        list.forEach { it.onRewardedVideoCompleted(adInfo) }
    }

    fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward) {
        list.forEach { it.onUserRewarded(adInfo, reward) }
    }

    fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) {
        list.forEach { it.onAdStartLoad(dgAdType, dgAdMediation) }
    }

    fun onAdLoaded(adInfo: DGAdInfo) {
        list.forEach { it.onAdLoaded(adInfo) }
    }

    fun onAdRemoved(adInfo: DGAdInfo) {
        list.forEach { it.onAdRemoved(adInfo) }
    }

    fun onAdLoadFailed(unitId: String, error: String) {
        // Unlike the other events, a load failure carries the unit id and error text instead of an
        // ad info.
        list.forEach { it.onAdLoadFailed(unitId, error) }
    }

    fun onAdDisplayed(adInfo: DGAdInfo) {
        list.forEach { it.onAdDisplayed(adInfo) }
    }

    fun onAdDisplayFailed(adInfo: DGAdInfo) {
        list.forEach { it.onAdDisplayFailed(adInfo) }
    }

    fun onAdHidden(adInfo: DGAdInfo) {
        list.forEach { it.onAdHidden(adInfo) }
    }

    fun onAdClicked(adInfo: DGAdInfo) {
        list.forEach { it.onAdClicked(adInfo) }
    }

    fun onBidResponse(adInfo: DGAdInfo) {
        list.forEach { it.onBidResponse(adInfo) }
    }

    fun onBidResponseFailure(adInfo: DGAdInfo) {
        list.forEach { it.onBidResponseFailure(adInfo) }
    }

}
