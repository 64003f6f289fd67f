/*
 * Maps an ad platform to the name of its banner adapter class and creates or checks that class by
 * reflection. getClassName feeds buildCustomEvent. isImplemented, reached through DGAdFactory,
 * looks up a class name once and caches the answer.
 */
package com.melteno.strategy.inhouse.factory;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.strategy.inhouse.event.DGAdBannerCustomEvent;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class DGAdBannerFactory {
    /**
     * Cache from class name to whether the class loaded as a banner custom event; one static map
     * is shared by every caller.
     */
    private static HashMap<String, Boolean> sClassQuery = new HashMap<>();

    public static String getClassName(DGAdPlatform platform) {
        if (DGAdPlatform.Facebook == platform) {
            return "com.melteno.strategy.inhouse.adapter.facebook.FacebookBanner";
        } else if (DGAdPlatform.Admob == platform) {
            return "com.melteno.strategy.inhouse.adapter.google.GooglePlayServicesBanner";
        } else if (DGAdPlatform.Amazon == platform) {
            return "com.ixnotia.admediation.adapter.self.AmazonBanner";
        }
        return null;
    }

    /**
     * Creates the event through the no-argument constructor, made accessible so a non-public
     * constructor also works. Any reflection error is passed to DGAdHandler.onException and gives
     * null, and so does a platform with no mapping.
     */
    public static DGAdBannerCustomEvent buildCustomEvent(DGAdPlatform platform)  {
        final String className = getClassName(platform);
        if (className != null) {
            try {
                final Class<? extends DGAdBannerCustomEvent> clazz =
                        Class.forName(className).asSubclass(DGAdBannerCustomEvent.class);
                final Constructor<? extends DGAdBannerCustomEvent> constructor =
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
     * The first call for a name runs Class.forName, which also initialises the class. Later calls
     * answer from the cache, including cached false results for classes that were not found.
     */
    public static boolean isImplemented(final String className) {
        if (sClassQuery.containsKey(className)) {
            return sClassQuery.get(className);
        } else {
            boolean result;
            try {
                final Class<? extends DGAdBannerCustomEvent> clazz =
                        Class.forName(className).asSubclass(DGAdBannerCustomEvent.class);
                result = (clazz != null);
            } catch (ClassNotFoundException e) {
                result = false;
            }
            sClassQuery.put(className, result);
            return result;
        }
    }
}
