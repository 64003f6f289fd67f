package com.lanvavo.diguogameshow.anr;

/**
 * Receives detected ANR events.
 */
public interface AnrListener {

    /**
     * anrData may be null; AnrHelper's default handler checks for it.
     */
    void onAnrDetected(AnrData anrData);
}
