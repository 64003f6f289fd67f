/*
 * Adds callbacks for the reward grant and for the start and completion of a rewarded video to
 * DGMaxListener.
 */
package com.melteno.strategy.max.placement

interface DGMaxRewardListener : DGMaxListener {
  fun onUserRewarded()
  fun onRewardedVideoStarted()
  fun onRewardedVideoCompleted()
}
