/*
 * Lifecycle contract for a group of ad requests, with launch, pause, resume, stop and invalidate,
 * plus cache and running queries. Its nested Listener receives each request's load result and
 * supplies the adapter for a platform.
 */
package com.melteno.strategy.inhouse.listener;

import com.melteno.strategy.inhouse.internal.DGAdAdapter;
import com.melteno.strategy.inhouse.internal.DGAdRequest;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;

public interface IAdGroup {

    void launch();

    void pause();

    void resume();

    void stop();

    void invalidate();

    boolean hasCached();

    String[] getPlatforms();

    boolean isRunning();

    interface Listener {
        void onRequestLoaded(DGAdRequest request);

        void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode error);

        DGAdAdapter adapterForPlatform(String platform);
    }
}
