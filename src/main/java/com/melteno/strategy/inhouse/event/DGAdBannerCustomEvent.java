/*
 * Base for banner ads on a given platform. A subclass loads a view and reports load, click,
 * expand, collapse, impression and leave-app events to the listener it is given or to the one set
 * with setAdListener.
 */
package com.melteno.strategy.inhouse.event;

import android.content.Context;
import android.view.View;

import com.melteno.strategy.inhouse.type.DGAdErrorCode;

import java.util.Map;

/**
 * DGAdBannerCustomEvent-横幅广告
 */
public abstract class DGAdBannerCustomEvent extends DGAdCustomEvent {

    public interface DGAdBannerCustomEventListener {
        public void onBannerLoaded(View view);

        public void onBannerFailed(DGAdErrorCode errorCode);

        public void onBannerClicked();

        public void onBannerExpanded();

        public void onBannerCollapsed();

        public void onBannerImpression();

        public void onLeaveApplication();
    }

    /**
     * The listener is passed directly to the load call, which is separate from the one stored by
     * setAdListener.
     */
    abstract public void loadBanner(Context context,
                             final DGAdBannerCustomEventListener customEventListener,
                             final Map<String, Object> info);

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean isAutoLogImpression() {
        return false;
    }

    // 广告事件监听
    private DGAdBannerCustomEventListener mAdListener = null;
    /**
     * Null until setAdListener is called.
     */
    public DGAdBannerCustomEventListener getAdListener() {
        return mAdListener;
    }
    public void setAdListener(DGAdBannerCustomEventListener l) {
        mAdListener = l;
    }
}
