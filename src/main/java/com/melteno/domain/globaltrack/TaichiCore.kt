/*
 * Lets callers outside coroutines feed ad revenue to Taichi; each call launches the update in the
 * injected scope and returns at once.
 */
package com.melteno.domain.globaltrack

import com.melteno.globaltrack.usecase.taichi.UpdateTaichiRevenueUsecase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes the player's ad revenue into the Taichi events; crossed thresholds reach the Taichi listener.
 */
class TaichiCore internal constructor(
    private val scope: CoroutineScope,
    private val updateTaichiRevenueUsecase: UpdateTaichiRevenueUsecase,
) {
    fun updateRevenue(revenue: Double) {
        scope.launch { updateTaichiRevenueUsecase(revenue) }
    }
}
