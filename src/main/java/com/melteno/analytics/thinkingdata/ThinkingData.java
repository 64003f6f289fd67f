/*
 * Keeps one back end per TALabel for the life of the process, and callers reach each one through
 * sharedInstance.
 */
package com.melteno.analytics.thinkingdata;

import java.util.EnumMap;
import java.util.Map;

/**
 * One AnalyticsThinkingData for each label, made on first use.
 */
public class ThinkingData {

    private static final Map<TALabel, AnalyticsThinkingData> sInstances = new EnumMap<>(TALabel.class);

    /**
     * Synchronized, so two threads asking at once for a label not yet made both get the single
     * instance that the first of them creates.
     */
    public static synchronized AnalyticsThinkingData sharedInstance(TALabel label) {
        AnalyticsThinkingData instance = sInstances.get(label);
        if (instance == null) {
            instance = new AnalyticsThinkingData(label);
            sInstances.put(label, instance);
        }
        return instance;
    }
}
