/*
 * String key names for an ad's width and height.
 */
package com.melteno.strategy.inhouse.common;

public class DGAdKey {
    public final static String AD_WIDTH = "adWidth";
    public final static String AD_HEIGHT = "adHeight";
}
