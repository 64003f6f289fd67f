/*
 * Fires app_open on every open, whatever isFirstOpen says; the growth copy reaches AppsFlyer only
 * if growth.txt lists app_open.
 */
package com.melteno.engage.growth.legacy

import com.melteno.engage.growth.core.GrowthEvent
import com.zenbevio.melteno.UnityAdjust
import com.zenbevio.melteno.UnitySta

/**
 * The legacy app_open event, on every app open that UnitySta records, to Adjust and as a growth
 * event.
 */
internal class GrowthLegacyInit1 : UnitySta.Listener {
    override fun onAppOpen(isFirstOpen: Boolean) {
        UnityAdjust.trackEventByName("app_open")
        GrowthEvent.logEvent("app_open", null)
    }
}
