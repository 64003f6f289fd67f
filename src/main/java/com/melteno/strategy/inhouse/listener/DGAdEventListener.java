/*
 * Single callback that receives a DGAdEvent when an ad loads and answers with a boolean.
 */
package com.melteno.strategy.inhouse.listener;

import com.melteno.strategy.inhouse.internal.DGAdEvent;

public interface DGAdEventListener {
    boolean onAdDidLoadEvent(DGAdEvent event);
}
