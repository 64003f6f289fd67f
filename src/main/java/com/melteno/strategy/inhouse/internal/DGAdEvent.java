/*
 * Carries one ad event (ad type, platform, info map) to process-wide listeners held in a static
 * list. `dispatch` posts delivery to the main thread. There, listeners are offered the event in
 * registration order until one returns true to consume it.
 */
package com.melteno.strategy.inhouse.internal;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.strategy.inhouse.listener.DGAdEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class DGAdEvent {

    /**
     * Held weakly, so registering does not keep a listener alive. Cleared entries stay in the list
     * and are skipped during dispatch.
     */
    private static ArrayList<WeakReference<DGAdEventListener>> sListeners = new ArrayList<>();

    private DGAdType mAdType;
    private DGAdPlatform mAdPlatform;
    private Map<String, Object> mInfo;

    public static DGAdEvent build(DGAdType adType, DGAdPlatform adPlatform, Map<String, Object> info) {
        final DGAdEvent event = new DGAdEvent();
        event.mAdType = adType;
        event.mAdPlatform = adPlatform;
        event.mInfo = info;
        return event;
    }

    /**
     * Duplicates are detected by identity and ignored.
     */
    public static void addAdEventListener(DGAdEventListener listener) {
        if(listener == null) { return; }
        for(WeakReference<DGAdEventListener> l : sListeners) {
            if(l.get() == listener) { return; }
        }
        sListeners.add(new WeakReference<DGAdEventListener>(listener));
    }
    /**
     * Removes only the first identical entry and does not prune cleared references.
     */
    public static void removeAdEventListener(DGAdEventListener listener) {
        if(listener == null) { return; }
        for(int i=0; i<sListeners.size(); ++i) {
            if(sListeners.get(i).get() == listener) {
                sListeners.remove(i);
                break;
            }
        }
    }

    /**
     * The list is read when the posted task runs, not when `dispatch` is called.
     */
    public void dispatch() {
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                _dispatch();
            }
        });
    }

    void _dispatch() {
        for(int i=0; i<sListeners.size(); ++i) {
            // skip listeners that have already been garbage collected
            DGAdEventListener listener = sListeners.get(i).get();
            // A true return stops delivery, so later listeners never see this event.
            if(listener != null && listener.onAdDidLoadEvent(this)) {
                break;
            }
        }
    }

    public DGAdType getAdType() { return mAdType; }
    public DGAdPlatform getAdPlatform() { return mAdPlatform; }
    public Map<String, Object> getInfo() { return mInfo; }
}
