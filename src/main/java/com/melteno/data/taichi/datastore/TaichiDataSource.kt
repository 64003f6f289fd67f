/*
 * Declares the storage contract for the Taichi event list and the last fetched feature version.
 * Reads are flows of nullable values, and writes are suspending calls.
 */
package com.melteno.data.taichi.datastore

import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.data.taichi.datastore.model.TaichiEventList
import kotlinx.coroutines.flow.Flow

interface TaichiDataSource {
    fun getTaichiEventList(): Flow<TaichiEventList?>

    fun getLastFetchedFeatureVersion(): Flow<Int?>

    suspend fun saveTaichiEventItem(taichiEventItem: TaichiEventItem)

    suspend fun saveTaichiEventList(eventList: TaichiEventList)

    suspend fun saveLastFetchedFeatureVersion(featureVersion: Int)
}
