/*
 * Looks up and builds bid custom events by reflection; only the Facebook platform maps to a class,
 * FacebookEvent. Unlike the ad-type factories, nothing is cached, so each isAdSupported call
 * repeats the Class.forName lookup.
 */
package com.melteno.strategy.inhouse.factory;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.strategy.inhouse.event.DGAdBidCustomEvent;

import java.lang.reflect.Constructor;

public class DGAdBidFactory {
    /**
     * False when the platform has no mapping or its class cannot be found.
     */
    public static boolean isAdSupported(DGAdPlatform platform) {
        String className = getPlatformClassName(platform);
        if (className != null) {
            return isImplemented(className);
        }
        return false;
    }
    public static String getPlatformClassName(DGAdPlatform platform) {
        if (DGAdPlatform.Facebook == platform) {
            return "com.melteno.strategy.inhouse.facebook.FacebookEvent";
        }
        return null;
    }

    /**
     * Only ClassNotFoundException counts as not implemented; loading the class also runs its
     * static initialisation.
     */
    public static boolean isImplemented(final String className) {
        boolean result;
        try {
            final Class<? extends DGAdBidCustomEvent> clazz =
                    Class.forName(className).asSubclass(DGAdBidCustomEvent.class);
            result = (clazz != null);
        } catch (ClassNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Uses the no-argument constructor, forced accessible. Any exception is reported through
     * DGAdHandler and gives null, so callers must handle a null event.
     */
    public static DGAdBidCustomEvent buildCustomEvent(DGAdPlatform platform) {
        final String className = getPlatformClassName(platform);
        if (className != null) {
            try {
                final Class<? extends DGAdBidCustomEvent> clazz =
                        Class.forName(className).asSubclass(DGAdBidCustomEvent.class);
                final Constructor<? extends DGAdBidCustomEvent> constructor =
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
}
