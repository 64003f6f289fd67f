/*
 * Holds one Facebook event implementation in a singleton and forwards the static logEvent calls to
 * it.
 */
package com.cocos2d.melteno.template;

import com.melteno.sdk.facebook.Impl;

/**
 * Facebook app events for the game and the helpers; events are dropped until an impl is set.
 */
public class UnityFB {
    /**
     * Created eagerly, so the static logEvent never has to check the instance itself for null.
     */
    private static final UnityFB instance = new UnityFB();
    private Impl impl;

    public static UnityFB getInstance() {
        return instance;
    }

    public void setImpl(Impl impl) {
        this.impl = impl;
    }

    /**
     * @param json the event's parameters as a JSON object, or null
     */
    public static void logEvent(String eventName, String json) {
        if (instance.impl != null) {
            instance.impl.logEvent(eventName, json);
        }
    }
}
