/*
 * Minimal request contract: start loading an ad, or invalidate the request.
 */
package com.melteno.strategy.inhouse.listener;

public interface IAdRequest {
    void loadAd();

    void invalidate();
}
