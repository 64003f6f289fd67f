/*
 * Suspending pass-through that gives one revenue amount to the statistics repository.
 */
package com.melteno.globaltrack.usecase.taichi

import com.melteno.data.taichi.datastore.repository.TaichiStatisticsRepository

class UpdateTaichiRevenueUsecase(
    private val repository: TaichiStatisticsRepository
) {
    suspend operator fun invoke(revenue: Double) = repository.updateRevenue(revenue)
}
