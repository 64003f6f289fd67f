/*
 * Declares the repository over the Taichi config. It covers the stored list and feature version, a
 * fetch of the list by package name with a test switch, and an updated flag that is set directly
 * and read as a flow.
 */
package com.melteno.data.taichi.datastore.repository

import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.data.taichi.datastore.model.TaichiEventList
import kotlinx.coroutines.flow.Flow

interface TaichiEventRepository {
    fun getTaichiEventList(): Flow<TaichiEventList?>

    fun getLastFetchedFeatureVersion(): Flow<Int?>

    fun getUpdatedTaichiEventList(): Flow<TaichiEventList?>

    suspend fun saveTaichiEventItem(taichiEventItem: TaichiEventItem)

    suspend fun saveTaichiEventList(eventList: TaichiEventList)

    suspend fun saveLastFetchedFeatureVersion(featureVersion: Int)

    suspend fun getTaichiEventListFromUrl(packageName: String, isTest: Boolean): TaichiEventList?

    fun isDataUpdated(): Flow<Boolean>

    fun setDataUpdated(isUpdated: Boolean)
}
