/*
 * Writes the runtime state of a filtered event list, or of a single item, back onto the raw stored
 * event list. Both public methods pass their merge step to one helper. Under a mutex, the helper
 * reads the current raw list, saves the merged result and marks the data as updated. If no raw
 * list is stored, it logs a warning and returns false.
 */
package com.melteno.globaltrack

import android.util.Log
import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.data.taichi.datastore.model.TaichiEventList
import com.melteno.data.taichi.datastore.repository.TaichiEventRepository
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class RawTaichiEventStateSaver(
    private val taichiEventRepository: TaichiEventRepository,
    private val tag: String,
) {
    /**
     * Serializes the read-merge-write sequence so that two concurrent saves cannot both read the
     * same raw list, which would let one save overwrite the other's merge.
     */
    private val saveMutex = Mutex()

    suspend fun saveMergedEventList(filteredTaichiEventList: TaichiEventList): Boolean {
        return saveMergedRawConfig(
            rawConfigMissingLog = "saveTaichiEventList: raw config missing, skip saving filtered state",
        ) { rawTaichiEventList ->
            rawTaichiEventList.mergeRuntimeState(filteredTaichiEventList)
        }
    }

    suspend fun saveMergedEventItem(filteredTaichiEventItem: TaichiEventItem): Boolean {
        return saveMergedRawConfig(
            rawConfigMissingLog = "saveTaichiEventItem: raw config missing, skip saving filtered state",
        ) { rawTaichiEventList ->
            rawTaichiEventList.mergeRuntimeState(filteredTaichiEventItem)
        }
    }

    private suspend fun saveMergedRawConfig(
        rawConfigMissingLog: String,
        mergeRuntimeState: (TaichiEventList) -> TaichiEventList,
    ): Boolean {
        return saveMutex.withLock {
            // Only the first emitted value is read, and an empty flow gives null here, which is
            // handled as missing raw config.
            val rawTaichiEventList = taichiEventRepository.getTaichiEventList().firstOrNull()
            if (rawTaichiEventList != null) {
                taichiEventRepository.saveTaichiEventList(mergeRuntimeState(rawTaichiEventList))
                // Set only after a successful save, so the flag goes up only when merged state was
                // actually written.
                taichiEventRepository.setDataUpdated(true)
                true
            } else {
                Log.w(tag, rawConfigMissingLog)
                false
            }
        }
    }
}
