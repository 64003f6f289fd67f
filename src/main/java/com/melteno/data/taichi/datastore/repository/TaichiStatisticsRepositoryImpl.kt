/*
 * updateRevenue and updateTime both run through report. report waits for the first non-null
 * updated event list and narrows it to the player's country. It then lets the list's extension
 * functions apply the input and build report items, and it saves whatever state the processing
 * hands back through its save callback. The mutex makes each update read, process and save as one
 * step, so two concurrent updates never start from the same stored state. Report items go out
 * through a shared flow that keeps no replay.
 */
package com.melteno.data.taichi.datastore.repository

import com.melteno.common.global.model.statistics.Country
import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.data.taichi.datastore.model.TaichiEventList
import com.melteno.data.taichi.datastore.model.toReportTime
import com.melteno.data.taichi.datastore.model.toSplitRevenue
import com.melteno.data.taichi.datastore.model.updateRevenue
import com.melteno.data.taichi.datastore.model.updateTime
import com.melteno.globaltrack.RawTaichiEventStateSaver
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Works on the stored config filtered by the player's country (an unknown country keeps only the
 * items without a country list); the runtime state is merged back into the stored config. Updates
 * wait until the config is loaded.
 */
internal class TaichiStatisticsRepositoryImpl(
    private val taichiEventRepository: TaichiEventRepository,
    private val stateSaver: RawTaichiEventStateSaver,
    private val country: Country?,
) : TaichiStatisticsRepository {
    private val mutex = Mutex()
    /**
     * The extra buffer lets emit return without suspending while collectors lag by up to 64 lists;
     * with no collector, emitted lists are dropped.
     */
    private val updatedEventItems = MutableSharedFlow<List<TaichiEventItem>>(extraBufferCapacity = 64)

    override suspend fun updateRevenue(revenue: Double) = report { list, save -> list.updateRevenue(revenue).toSplitRevenue(save) }

    override suspend fun updateTime(minutes: Int) = report { list, save -> list.updateTime(minutes).toReportTime(save) }

    override fun getUpdatedEventItems(): Flow<List<TaichiEventItem>> = updatedEventItems

    private suspend fun report(process: (TaichiEventList, (TaichiEventList) -> Unit) -> List<TaichiEventItem>) = mutex.withLock {
        // first suspends until a non-null list arrives, so updates made before the config loads
        // wait here while holding the mutex.
        val rawList = taichiEventRepository.getUpdatedTaichiEventList().filterNotNull().first()
        val playerList = country?.let { rawList.filterByCountryCode(it) }
            ?: TaichiEventList(rawList.eventItems.filter { it.country_code.isNullOrEmpty() }.toMutableList())
        // This stays null when the processing never calls save, and then nothing is written.
        var processedList: TaichiEventList? = null
        val reportItems = process(playerList) { processedList = it }
        processedList?.let { stateSaver.saveMergedEventList(it) }
        // Items are emitted only after the state has been saved, and only when there is at least
        // one.
        if (reportItems.isNotEmpty()) updatedEventItems.emit(reportItems)
    }
}
