/*
 * Holds a single float rate, fixed when the object is constructed and read back unchanged through
 * its getter.
 */
package com.melteno.analytics.thinkingdata.control.config;

public class DefaultConfiguration {

    private final float rate;

    public DefaultConfiguration(float rate) {
        this.rate = rate;
    }

    public float getRate() {
        return rate;
    }
}
