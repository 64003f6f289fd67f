/*
 * Maps a platform to its interstitial adapter class name and builds or checks that class by
 * reflection. Runtime switches can close the Facebook or Admob channel, and getClassName reads
 * them on every call. Class checks are cached per name in a static map.
 */
package com.melteno.strategy.inhouse.factory;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGRouter;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGDebugUtilsKt;
import com.melteno.strategy.inhouse.event.DGAdInterstitialCustomEvent;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class DGAdInterstitialFactory {
    private static HashMap<String, Boolean> sClassQuery = new HashMap<>();

    public static String getClassName(DGAdPlatform platform) {
        if (DGAdPlatform.Facebook == platform) {
            // The switch defaults to false, which keeps the channel open. When it is set the
            // method returns null, which buildCustomEvent and DGAdFactory treat as unsupported.
            boolean isClose = DGDebugUtilsKt.fetchBooleanValue("isCloseFacebookChannel", false);
            if (isClose) {
                return null;
            }
            return "com.melteno.strategy.inhouse.adapter.facebook.FacebookInterstitial";
        } else if (DGAdPlatform.Admob == platform) {
            boolean isClose = DGDebugUtilsKt.fetchBooleanValue("isCloseAdmobChannel", false);
            if (isClose) {
                // Closing Admob also posts "max_fs_start_router" with a null value. This happens
                // on every lookup, including lookups made through isAdSupported.
                DGRouter.INSTANCE.postValue("max_fs_start_router", null);
                return null;
            }
            return "com.melteno.strategy.inhouse.adapter.google.GooglePlayServicesInterstitial";
        } else if (DGAdPlatform.Unity == platform) {
            // Unity has no closing switch and always maps to its adapter.
            return "com.melteno.strategy.inhouse.adapter.unity.UnityInterstitial";
        }
        return null;
    }

    /**
     * Returns null for unmapped or closed platforms. Otherwise it makes the no-argument
     * constructor accessible and invokes it; any exception goes to DGAdHandler and gives null.
     */
    public static DGAdInterstitialCustomEvent buildCustomEvent(DGAdPlatform platform) {
        final String className = getClassName(platform);
        if (className != null) {
            try {
                final Class<? extends DGAdInterstitialCustomEvent> clazz =
                        Class.forName(className).asSubclass(DGAdInterstitialCustomEvent.class);
                final Constructor<? extends DGAdInterstitialCustomEvent> constructor =
                        clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (Exception exception) {
                DGAdHandler.INSTANCE.onException(exception);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Only ClassNotFoundException counts as not implemented. Each answer is stored, so later calls
     * for the same name read the cache instead of loading the class.
     */
    public static boolean isImplemented(String className) {
        if (sClassQuery.containsKey(className)) {
            return sClassQuery.get(className);
        } else {
            boolean result;
            try {
                final Class<? extends DGAdInterstitialCustomEvent> clazz =
                        Class.forName(className).asSubclass(DGAdInterstitialCustomEvent.class);
                result = (clazz != null);
            } catch (ClassNotFoundException e) {
                result = false;
            }
            sClassQuery.put(className, result);
            return result;
        }
    }
}
