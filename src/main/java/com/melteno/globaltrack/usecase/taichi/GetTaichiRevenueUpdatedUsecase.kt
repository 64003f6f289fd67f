/*
 * Exposes the statistics repository's updated-items flow unchanged. Each emission is a whole list
 * of items for the collector to handle.
 */
package com.melteno.globaltrack.usecase.taichi

import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.data.taichi.datastore.repository.TaichiStatisticsRepository
import kotlinx.coroutines.flow.Flow

/**
 * The Taichi items to report, as revenue and play time cross their thresholds.
 */
class GetTaichiRevenueUpdatedUsecase(
    private val repository: TaichiStatisticsRepository
) {
    operator fun invoke(): Flow<List<TaichiEventItem>> = repository.getUpdatedEventItems()
}
