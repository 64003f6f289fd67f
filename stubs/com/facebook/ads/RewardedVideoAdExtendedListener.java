// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): rewarded video callbacks with the player's end.
package com.facebook.ads;

public interface RewardedVideoAdExtendedListener extends RewardedVideoAdListener {
    void onRewardedVideoActivityDestroyed();
}
