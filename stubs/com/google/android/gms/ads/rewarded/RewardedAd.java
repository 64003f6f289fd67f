// Stand-in for Google Mobile Ads: a rewarded ad that loads when the device is online, shows as
// StandInFullScreenAd does and, once closed, grants its reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.StandInFullScreenAd;

public class RewardedAd extends StandInFullScreenAd {
    protected RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        StandInAds.post(() -> {
            if (StandInAds.isConnected(context)) {
                callback.onAdLoaded(new RewardedAd(adUnitId));
            } else {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "No network"));
            }
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        show(activity, "Rewarded", () -> {
            // Always type "reward", amount 1, here; the real SDK uses the reward set for the ad
            // unit.
            if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem("reward", 1));
        });
    }
}
