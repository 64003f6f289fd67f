/*
 * Names the ThinkingData instances that can run side by side, and maps a stored or passed name
 * back to one.
 */
package com.melteno.analytics.thinkingdata;

/**
 * ThinkingData instances. The name serves as the instance name and as the pref key prefix.
 */
public enum TALabel {
    DEFAULT,
    FIRST_PARTY;

    /**
     * An unknown or null name gives DEFAULT.
     */
    public static TALabel fromString(String name) {
        // The match is exact and case-sensitive, so "FIRST_PARTY" gives FIRST_PARTY while
        // "first_party" falls through to DEFAULT.
        for (TALabel label : values()) {
            if (label.name().equals(name)) {
                return label;
            }
        }
        return DEFAULT;
    }
}
