/*
 * Callbacks that each MAX ad unit sends to its placement; the ones carrying a strategy let the
 * placement tell which unit reported.
 */
package com.melteno.strategy.max.placement

import com.melteno.googlead.common.model.BaseStrategy
import com.melteno.googlead.common.model.DGAdInfo

interface DGMaxListener {

    fun onAdLoaded(dgAdInfo: DGAdInfo, strategy: BaseStrategy<*>)

    fun onAdLoadFailed(strategy: BaseStrategy<*>)

    fun onAdClicked()

    fun onAdDisplayed()

    fun onAdHidden(strategy: BaseStrategy<*>)

    fun onAdDisplayFailed(strategy: BaseStrategy<*>)
}
