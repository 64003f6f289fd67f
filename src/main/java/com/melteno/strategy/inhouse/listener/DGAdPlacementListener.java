/*
 * Callbacks through which a placement reports its ad lifecycle to its owner, from load start
 * through display, click, hide and refresh to rewarded-video progress, reward and paid revenue.
 * Most of them pass the placement and the DGAdInfo of the adapter involved.
 * DGAdInterstitialPlacement calls them with itself as the placement.
 */
package com.melteno.strategy.inhouse.listener;

import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.strategy.inhouse.placement.DGAdPlacement;

public interface DGAdPlacementListener {

    /**
     * Unlike the other callbacks, this takes no placement or DGAdInfo; the interstitial placement
     * passes DGAdType.Interstitial with the name Self.
     */
    void onAdStartLoad(DGAdType adType, String name);

    void onPlacementLoaded(DGAdPlacement placement, DGAdInfo adInfo);

    void onPlacementLoadFailed(DGAdPlacement placement, DGAdInfo adInfo);

    void onPlacementDisplayed(DGAdPlacement placement, DGAdInfo adInfo);

    void onPlacementDisplayFailed(DGAdPlacement placement, DGAdInfo adInfo);

    void onPlacementClicked(DGAdPlacement placement, DGAdInfo adInfo);

    void onPlacementHidden(DGAdPlacement placement, DGAdInfo adInfo);

    void onPlacementRefreshed(DGAdPlacement placement, String name);

    void onPlacementDidFailToRefresh(DGAdPlacement placement, String error);

    void onRewardedVideoPlayCompleted(DGAdPlacement placement, DGAdInfo adInfo);

    void onRewardedVideoStarted(DGAdPlacement placement, DGAdInfo adInfo);

    void onUserRewarded(DGAdPlacement placement, DGAdInfo adInfo, DGAdReward adReward);

    void onPlacementRevenuePaid(DGAdPlacement placement, DGAdInfo adInfo);
}
