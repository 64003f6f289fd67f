/*
 * Registered with native code through BaseLinkAnalytics.setEventReporter; report receives one
 * event as a JSON string.
 */
package com.melteno.baselink.analytics;

public interface IEventReporter {
    boolean report(String eventJson);
}
