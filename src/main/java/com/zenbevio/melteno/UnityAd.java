/*
 * Static entry points that connect the game side to the ad mediation manager, consent handling and
 * a tablet check. Ad calls turn a placement, given as a string or an int, into a DGAdType through
 * ADSupport.parseAdType. Most of them treat Unknown as no ad, answering 0 or false or doing
 * nothing. Queries call the manager directly and return at once. Actions are wrapped in
 * AppContext.run and report nothing back. A static listener list lets callers learn when initAd is
 * requested.
 */
package com.zenbevio.melteno;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;

import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.Event;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.privacy.PrivacyManager;
import com.raldefen.android.common.support.ADSupport;

public class UnityAd {

    static final String TAG = "UnityAd";

    /**
     * Listeners live in the static sEvent, so they stay registered until removeListener is called
     * with the same object.
     */
    public static void addListener(Listener listener) {
        sEvent.addListener(listener);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static void removeListener(Listener listener) {
        sEvent.removeListener(listener);
    }

    @SuppressWarnings("unused")
    public static void initAd() {
        DGLog.d(TAG, "initAd");
        // Starts no ads itself; it only calls onInitAd on each registered Listener inside
        // AppContext.run.
        AppContext.run(() -> sEvent.notifyListeners(Listener::onInitAd));
    }

    @SuppressWarnings("unused")
    public static void pauseAd() {
        DGLog.d(TAG, "pauseAd");
        AppContext.run(DGAdMediationManager.INSTANCE::onPause);
    }

    @SuppressWarnings("unused")
    public static void resumeAd() {
        DGLog.d(TAG, "resumeAd");
        AppContext.run(DGAdMediationManager.INSTANCE::onResume);
    }

    @SuppressWarnings("unused")
    public static void hideNativeAd(boolean isDelete) {
    }

    @SuppressWarnings("unused")
    public static void enableAdPlacement(String placement, boolean enable) {
        AppContext.run(() -> {
            // Only enable == false acts, by disabling that ad type; enable == true does nothing,
            // and an Unknown placement is ignored without a log.
            if (!enable) {
                DGAdType type = ADSupport.getInstance().parseAdType(placement);
                if (type != DGAdType.Unknown) {
                    DGAdMediationManager.INSTANCE.disableAd(type);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public static boolean hasAd(String placement) {
        // Runs on the caller's thread and returns the manager's current answer; an Unknown
        // placement returns false without asking the manager.
        DGAdType type = ADSupport.getInstance().parseAdType(placement);

        if (type != DGAdType.Unknown) {
            return DGAdMediationManager.INSTANCE.isAdReady(type);
        }
        return false;
    }

    @SuppressWarnings("unused")
    public static boolean hasAdWithGrades(String placement, int levelGrade) {
        DGAdType type = ADSupport.getInstance().parseAdType(placement);

        if (type != DGAdType.Unknown) {
            // The int grade is widened to long and passed as the only filter besides the type.
            return DGAdMediationManager.INSTANCE.isAdReady(type, (long) levelGrade);
        }
        return false;
    }

    @SuppressWarnings("unused")
    public static boolean hasAdWithPlatforms(String placement, int platforms) {
        DGAdType type = ADSupport.getInstance().parseAdType(placement);

        if (type != DGAdType.Unknown) {
            // Passes null for the grade and the platforms as a long mask, so only the platform
            // filter is given.
            return DGAdMediationManager.INSTANCE.isAdReady(type, null, (long) platforms);
        }
        return false;
    }

    @SuppressWarnings("unused")
    public static int countAd(int placement) {
        // Same result as queryAd(int); the int placement goes through the int overload of
        // parseAdType.
        DGAdType type = ADSupport.getInstance().parseAdType(placement);
        if (type != DGAdType.Unknown) {
            return DGAdMediationManager.INSTANCE.countAd(type);
        }
        return 0;
    }

    /**
     * The grade goes in as the grade mask, with no platform; queryAd(placement, min, max) passes the
     * grades between both bounds.
     */
    @SuppressWarnings("unused")
    public static int countAd(int placement, int levelGrade) {
        DGAdType type = ADSupport.getInstance().parseAdType(placement);
        if (type != DGAdType.Unknown) {
            return DGAdMediationManager.INSTANCE.countAd(type, (long) levelGrade, null);
        }
        return 0;
    }

    @SuppressWarnings("unused")
    public static void showAd(String networks, String levelGrade, int adType) {
        // The arguments reach showAdWithPlatforms in a different order: grade first, networks
        // second, then the type.
        AppContext.run(() -> ADSupport.getInstance().showAdWithPlatforms(levelGrade, networks, adType));
    }

    @SuppressWarnings("unused")
    public static void showNativeAd(String eventDataTable, String eventDataKey, float width, float height, float x, float y, boolean eventTop) {
    }

    @SuppressWarnings("unused")
    public static void resumeNativeAd(String eventDataTable) {
    }

    @SuppressWarnings("unused")
    public static void showBbanner(String eventDataTable, String eventDataKey, float width, float height, float x, float y, boolean eventTop) {
    }

    @SuppressWarnings("unused")
    public static void hideBbanner(String eventDataTable, boolean eventTop) {
    }

    @SuppressWarnings("unused")
    public static void resumeBbanner(String eventDataTable, String eventDataKey) {
    }

    @SuppressWarnings("unused")
    public static float getBannerHeight() {
        // Returned straight from ADSupport, without AppContext.run.
        return ADSupport.getInstance().getAdHeight();
    }

    @SuppressWarnings("unused")
    public static void showBanner(boolean isShow, String position) {
        boolean show;
        show = isShow;
        AppContext.run(() -> {
            ADSupport.getInstance().showBanner(position, show);
        });
    }

    @SuppressWarnings("unused")
    public static void hideBanner() {
        AppContext.run(() -> ADSupport.getInstance().hideBanner());
    }

    @SuppressWarnings("unused")
    public static void showInterstitialAd(String eventDataTable, String levelGrade) {
        // ADSupport receives the grade first and the table name second, the reverse of this
        // method's parameter order.
        AppContext.run(() -> ADSupport.getInstance().showInterstitialAd(levelGrade, eventDataTable));
    }

    @SuppressWarnings("unused")
    public static void showRewardedVideo(String levelGrade) {
        AppContext.run(() -> {
            // Readiness is checked when the queued work runs; if no rewarded video is ready then,
            // the request is dropped with no log and no callback.
            if (ADSupport.getInstance().isRewardVideoReady()){
                ADSupport.getInstance().showRewardVideo(levelGrade);
            }
        });
    }

    @SuppressWarnings("unused")
    public static boolean needConsent() {
        return PrivacyManager.getInstance().needConsent();
    }

    @SuppressWarnings("unused")
    public static void grantConsent() {
        AppContext.run(() -> PrivacyManager.getInstance().grantConsent());
    }

    @SuppressWarnings("unused")
    public static void revokeConsent() {
        AppContext.run(() -> PrivacyManager.getInstance().revokeConsent());
    }

    @SuppressWarnings("unused")
    public static void showConsent() {
        AppContext.run(() -> {
            // The activity is read inside the queued work, so it is whichever one AppContext holds
            // at that moment, not when showConsent was called.
            Activity context = AppContext.getInstance().getActivity();
            PrivacyManager.getInstance().showConsent(context);
        });
    }

    @SuppressWarnings("unused")
    public static boolean deviceIsTablet() {
        if (AppContext.getContext() != null) {
            int screenLayout = AppContext.getContext().getResources().getConfiguration().screenLayout;
            // The masked size class is compared numerically, so LARGE and XLARGE screens count as
            // tablets and SMALL or NORMAL fall through to the physical size check.
            if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                return true;
            }
        }

        // Falls back to measuring the display of the current activity; with neither a context
        // match nor an activity the answer is false.
        Activity activity = AppContext.getInstance().getActivity();
        if (activity != null) {
            return physicalDimensions(activity);
        }
        return false;
    }

    private static boolean physicalDimensions(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Integer division gives whole inches per side: 1200x1920 pixels at 320 dpi gives 3 and 6,
        // a diagonal of sqrt(45), about 6.7, so the device is not counted as a tablet.
        int widthDpi = metrics.widthPixels / metrics.densityDpi;
        int heightDpi = metrics.heightPixels / metrics.densityDpi;

        double interval = Math.sqrt(widthDpi * widthDpi + heightDpi * heightDpi);
        // A diagonal of 7 inches or more counts as a tablet.
        return interval >= 7.0;
    }

    /**
     * Identical to countAd(int); kept as a separate entry point under this name.
     */
    public static int queryAd(int placement) {
        DGAdType type = ADSupport.getInstance().parseAdType(placement);
        if (type != DGAdType.Unknown) {
            return DGAdMediationManager.INSTANCE.countAd(type);
        }
        return 0;
    }

    public static int queryAd(int placement, long levelGrade) {
        DGAdType type = ADSupport.getInstance().parseAdType(placement);
        if (type != DGAdType.Unknown) {
            return DGAdMediationManager.INSTANCE.countAd(type, levelGrade, null);
        }
        return 0;
    }

    public static boolean isAdReady(int placement) {
        DGAdType type = ADSupport.getInstance().parseAdType(placement);
        if (type != DGAdType.Unknown) {
            return DGAdMediationManager.INSTANCE.isAdReady(type);
        }
        return false;
    }

    public static boolean isAdReady(int placement, long levelGrade) {
        DGAdType type = ADSupport.getInstance().parseAdType(placement);
        if (type != DGAdType.Unknown) {
            return DGAdMediationManager.INSTANCE.isAdReady(type, levelGrade);
        }
        return false;
    }

    /**
     * An Unknown placement is only logged as an error; no ad is paused. Any other placement pauses
     * them all, as the manager pauses every mediation's placements.
     */
    public static void pauseAd(int placement) {
        AppContext.run(() -> {
            DGAdType type = ADSupport.getInstance().parseAdType(placement);
            if (type != DGAdType.Unknown) {
                DGLog.d(TAG ,"pauseAd type:" + type);
                DGAdMediationManager.INSTANCE.onPause();
            } else {
                DGLog.e(TAG ,"pauseAd type:Unknown " + placement);
            }
        });
    }

    public static void resumeAd(int placement) {
        AppContext.run(() -> {
            DGAdType type = ADSupport.getInstance().parseAdType(placement);
            if (type != DGAdType.Unknown) {
                DGLog.d(TAG ,"resumeAd type:" + type);
                DGAdMediationManager.INSTANCE.onResume();
            } else {
                DGLog.e(TAG ,"resumeAd type:Unknown " + placement);
            }
        });
    }

    /**
     * Unlike enableAdPlacement, an Unknown placement here is logged as an error instead of being
     * ignored.
     */
    public static void disableAd(int placement) {
        AppContext.run(() -> {
            DGAdType type = ADSupport.getInstance().parseAdType(placement);
            if (type != DGAdType.Unknown) {
                DGLog.d(TAG ,"disableAd type:" + type);
                DGAdMediationManager.INSTANCE.disableAd(type);
            } else {
                DGLog.e(TAG ,"disableAd type:Unknown " + placement);
            }
        });
    }

    public static void setBannerPosition(boolean top) {
        AppContext.run(() -> DGAdMediationManager.INSTANCE.setBannerPosition(top));
    }

    public static void showAd(String levelGrades, int adType) {
        AppContext.run(() -> {
            // No Unknown check here: the parsed type goes to the manager as it is, with null for
            // platforms, whereas the next overload passes the caller's platforms mask.
            DGAdType type = ADSupport.getInstance().parseAdType(adType);
            DGAdMediationManager.INSTANCE.showAd(levelGrades, type, null);
        });
    }

    public static void showAd(String levelGrades, int adType, long platforms) {
        AppContext.run(() -> {
            DGAdType type = ADSupport.getInstance().parseAdType(adType);
            DGAdMediationManager.INSTANCE.showAd(levelGrades, type, platforms);
        });
    }

    /**
     * Counts the ads whose grade value lies from min_levels to max_levels.
     */
    public static int queryAd(int placement, long min_levels, long max_levels) {
        DGAdType type = ADSupport.getInstance().parseAdType(placement);
        if (type != DGAdType.Unknown) {
            return DGAdMediationManager.INSTANCE.countAd(type, levelMask(min_levels, max_levels), null);
        }
        return 0;
    }

    public static boolean isAdReady(int placement, long min_levels, long max_levels) {
        DGAdType type = ADSupport.getInstance().parseAdType(placement);
        if (type != DGAdType.Unknown) {
            // Same range rule as queryAd(placement, min, max): the bounds become one grade mask
            // and platforms stay null.
            return DGAdMediationManager.INSTANCE.isAdReady(type, levelMask(min_levels, max_levels), null);
        }
        return false;
    }

    /** The grades whose values lie from minLevels to maxLevels, as one grade mask. */
    private static long levelMask(long minLevels, long maxLevels) {
        long mask = 0;
        for (DGAdGrade grade : DGAdGrade.values()) {
            // Both bounds are inclusive, and every matching grade value is OR-ed into the mask. If
            // min is above max no grade matches and the mask is 0. For example, grade values 1, 2,
            // 4 and 8 with min 2 and max 4 would give 2 | 4 = 6.
            if (grade.getValue() >= minLevels && grade.getValue() <= maxLevels) {
                mask |= grade.getValue();
            }
        }
        return mask;
    }

    // Region_B Listener
    private static final Event<Listener> sEvent = new Event<>();
    /**
     * Implemented by callers that want to know when initAd is requested; onInitAd is invoked from
     * inside the AppContext.run work that initAd queues.
     */
    public interface Listener {
        void onInitAd();
    }
    // Region_E

}
