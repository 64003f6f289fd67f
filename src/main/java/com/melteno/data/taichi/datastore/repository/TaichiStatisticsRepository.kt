/*
 * Declares the Taichi statistics entry points: two suspending updates bring revenue and minutes
 * in, and one flow carries the resulting report items out.
 */
package com.melteno.data.taichi.datastore.repository

import com.melteno.data.taichi.datastore.model.TaichiEventItem
import kotlinx.coroutines.flow.Flow

/**
 * Applies ad revenue and foreground minutes to the player's Taichi events and streams the items to
 * report.
 */
interface TaichiStatisticsRepository {
    suspend fun updateRevenue(revenue: Double)

    suspend fun updateTime(minutes: Int)

    fun getUpdatedEventItems(): Flow<List<TaichiEventItem>>
}
