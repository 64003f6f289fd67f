/*
 * Routes a platform and ad type to the matching type-specific factory. The three banner types
 * share DGAdBannerFactory, while interstitial and rewarded video have their own factories. Any
 * other type, including native, is treated as unsupported.
 */
package com.melteno.strategy.inhouse.factory;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;

public class DGAdFactory {
    /**
     * The class name is resolved first because the interstitial and rewarded-video lookups return
     * null for a closed channel. That makes this method return false without checking any class.
     */
    public static boolean isAdSupported(DGAdPlatform platform, DGAdType type) {
        String platformClassName = getPlatformClassName(platform, type);
        if (platformClassName != null) {
            return isImplemented(platformClassName, type);
        } else {
            return false;
        }
    }

    public static String getPlatformClassName(DGAdPlatform platform, DGAdType type) {
        if (DGAdType.Banner == type || DGAdType.Hbanner == type || DGAdType.Bbanner == type) {
            return DGAdBannerFactory.getClassName(platform);
        } else if (DGAdType.Interstitial == type) {
            return DGAdInterstitialFactory.getClassName(platform);
        } else if (DGAdType.RewardedVideo == type) {
            return DGAdRewardedVideoFactory.getClassName(platform);
        } else {
            return null;
        }
    }

    /**
     * Hands off to the type's own factory so that factory's per-name cache is used.
     */
    public static boolean isImplemented(String className, DGAdType type) {
        if (DGAdType.Banner == type || DGAdType.Hbanner == type || DGAdType.Bbanner == type) {
            return DGAdBannerFactory.isImplemented(className);
        } else if (DGAdType.Interstitial == type) {
            return DGAdInterstitialFactory.isImplemented(className);
        } else if (DGAdType.RewardedVideo == type) {
            return DGAdRewardedVideoFactory.isImplemented(className);
        } else {
            return false;
        }
    }
}
