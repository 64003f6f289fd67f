/*
 * Contract for a placement that shows or hides ads, optionally limited by a long platforms value,
 * reacts to refresh timer ticks and builds one adapter per platform id.
 */
package com.melteno.strategy.inhouse.listener;

import com.melteno.strategy.inhouse.common.DGAdTimer;
import com.melteno.strategy.inhouse.internal.DGAdAdapter;

public interface IAdPlacement {
    void show();

    void hide();

    void showWithPlatforms(long platforms);

    void onRefresh(DGAdTimer timer);

    DGAdAdapter buildAdapter(String platformId);
}
