/*
 * Base for rewarded-video ads on a given platform. A subclass loads with a listener, reports
 * readiness and shows the ad. Each instance holds its own listener, and one static listener shared
 * by the whole class is held weakly. Listener lists load, playback, reward, click, close, revenue
 * and expiry events.
 */
package com.melteno.strategy.inhouse.event;

import android.content.Context;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * DGAdRewardedVideoCustomEvent-激励视频广告
 */
public abstract class DGAdRewardedVideoCustomEvent extends DGAdCustomEvent {
    public abstract void loadRewardedVideo(final Context context,
                                             final Listener customEventListener,
                                             final Map<String, Object> info);

    public abstract void show();

    public abstract boolean isReady();

    // global ad listener
    private static WeakReference<Listener> sAdListener;

    /**
     * Returns null when no listener was set, when it was cleared, or when the weakly held listener
     * has been collected.
     */
    public static Listener getGlobalAdListener() {
        if (sAdListener == null) {
            return null;
        }
        return sAdListener.get();
    }

    /**
     * Passing null clears the shared listener, and passing the listener already stored changes
     * nothing.
     */
    public static void setGlobalAdListener(Listener l) {
        if (getGlobalAdListener() == l) {
            return;
        }

        if (l == null) {
            sAdListener = null;
        } else {
            sAdListener = new WeakReference<Listener>(l);
        }
    }

    // custom ad listener
    private Listener mAdListener = null;

    /**
     * This is the per-instance listener, separate from the global one.
     */
    public Listener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(Listener l) {
        mAdListener = l;
    }

    /**
     * Load success carries the creative id and platform, and revenue carries an eCPM value and
     * currency. The adapter keeps the eCPM as its floor only when it is positive.
     */
    public interface Listener {
        public void onRewardedVideoLoadSuccess(String creativeId, DGAdPlatform platformId);

        public void onRewardedVideoLoadFailure(DGAdErrorCode errorCode);

        public void onRewardedVideoStarted();

        public void onRewardedVideoPlaybackError(DGAdErrorCode errorCode);

        public void onUserRewarded(DGAdReward reward);

        public void onRewardedVideoCompleted();

        public void onRewardedVideoClosed();

        public void onRewardedVideoClicked();

        public void onRevenuePaid(double ecpm, String currency);

        public void onRewardedVideoExpired();
    }
}
