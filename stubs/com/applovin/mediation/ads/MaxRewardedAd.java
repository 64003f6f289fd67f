// Stand-in for the AppLovin MAX SDK: a rewarded ad unit, one instance per unit id; the reward is
// granted when the watched ad is closed. With no ad server here, the unit's reward is the run's settings
// "max.reward.label.<adUnitId>" and "max.reward.amount.<adUnitId>" (system properties), else an empty
// label and 0.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends StandInFullscreenAd {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, activity, MaxAdFormat.REWARDED);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = INSTANCES.get(adUnitId);
        if (ad == null || ad.activity != activity) {
            ad = new MaxRewardedAd(adUnitId, activity);
            INSTANCES.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onClosed(MaxAd ad) {
        if (listener != null) ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward(
                System.getProperty("max.reward.label." + adUnitId, ""),
                Integer.parseInt(System.getProperty("max.reward.amount." + adUnitId, "0"))));
        super.onClosed(ad);
    }
}
