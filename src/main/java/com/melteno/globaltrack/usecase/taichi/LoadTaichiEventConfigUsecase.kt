/*
 * Loads the event configuration for a package, preferring the stored copy and fetching from the
 * network otherwise. invoke launches a coroutine that reads the cached list and the stored feature
 * version. A non-empty cache tagged version 2 is just marked as updated. Otherwise a fetched list
 * is saved, tagged 2 and marked updated. A failed fetch keeps and marks a non-empty cache, or
 * leaves the updated flag untouched when nothing is cached.
 */
package com.melteno.globaltrack.usecase.taichi

import android.util.Log

import com.melteno.data.taichi.datastore.model.TaichiEventList
import com.melteno.data.taichi.datastore.repository.TaichiEventRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class LoadTaichiEventConfigUsecase(
    private val taichiEventRepository: TaichiEventRepository,
    private val coroutineScope: CoroutineScope,
) {
    fun invoke(packageName: String, isTest : Boolean = false) {
        // The catch surrounds only the launch call; failures inside the coroutine body go to
        // coroutineScope's handling, not here.
        try {
            coroutineScope.launch {
                // firstOrNull takes just the first emitted value, or null if the flow completes
                // without one.
                val taichiEventList: TaichiEventList? = taichiEventRepository.getTaichiEventList().firstOrNull()
                val lastFetchedFeatureVersion: Int? = taichiEventRepository.getLastFetchedFeatureVersion().firstOrNull()
                // A null list, null items or an empty list all count as having no cache.
                val hasCachedTaichiEventList = taichiEventList?.eventItems?.isNotEmpty() == true
                // A missing or different stored version forces a refetch even when cached items
                // exist.
                if (hasCachedTaichiEventList && lastFetchedFeatureVersion == 2) {
                    taichiEventRepository.setDataUpdated(true)
                    return@launch
                }

                val fetchedTaichiEventList: TaichiEventList? = taichiEventRepository.getTaichiEventListFromUrl(packageName, isTest)
                if (fetchedTaichiEventList == null) {
                    if (hasCachedTaichiEventList) {
                        Log.i(TAG, "invoke: refresh failed, keeping existing config. lastFetchedFeatureVersion=$lastFetchedFeatureVersion currentFeatureVersion=2")
                        taichiEventRepository.setDataUpdated(true)
                    } else {
                        Log.i(TAG, "invoke: fetchedTaichiEventList is null or cached config is empty")
                    }
                    return@launch
                }

                // The list is saved before the version, so version 2 is recorded only after a
                // fetched list has been stored.
                taichiEventRepository.saveTaichiEventList(fetchedTaichiEventList)
                taichiEventRepository.saveLastFetchedFeatureVersion(2)
                taichiEventRepository.setDataUpdated(isUpdated = true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "GlobalTrack"
    }
}
