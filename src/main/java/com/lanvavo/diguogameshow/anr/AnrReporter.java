/*
 * Callback through which AnrManager hands each detected ANR's AnrData to a reporter.
 */
package com.lanvavo.diguogameshow.anr;

public interface AnrReporter {
    void reportAnr(AnrData data);
}
