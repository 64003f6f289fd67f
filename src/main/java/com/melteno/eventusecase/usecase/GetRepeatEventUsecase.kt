/*
 * Loads the stored repeat event configs and falls back to the default list when none are stored.
 * It then returns deep copies of the configs whose conditions hold for the given statistics. When
 * any config matches, each matching stored config has its count raised and its statistics
 * replaced, and the list is saved. Any exception is logged and returned as a failed Result.
 */
package com.melteno.eventusecase.usecase

import com.melteno.common.model.event.RepeatEventConfig
import com.melteno.common.model.event.deepCopy
import com.melteno.common.model.statistics.StatisticsData
import com.melteno.data.event.EventRepository
import com.melteno.eventusecase.repeatEventConfigList
import com.melteno.googlead.common.utils.TKLog

class GetRepeatEventUsecase(
    private val repository: EventRepository,
) {
    operator fun invoke(statisticsData: StatisticsData): Result<List<RepeatEventConfig>> {
        return try {
            val configList = repository.repeatEventConfig.let {
                if (it.isNullOrEmpty()) repeatEventConfigList else it
            }

            val list = configList
                .filter { it.isConditionsSatisfied(statisticsData) }
                .map { it.deepCopy() }

            if (list.isNotEmpty()) {
                TKLog.d("ToolKit", "repeat event list matched: $list")
                configList.forEach {
                    // Pairs each stored config with a returned one by name and platform. For
                    // example, a stored count of 2 becomes 3, and 3 is written onto the returned
                    // match.
                    val first = list.firstOrNull { o -> o.name == it.name && o.platform == it.platform }
                    if (first != null) {
                        it.triggeredCount += 1
                        it.statisticsData = statisticsData
                        first.triggeredCount = it.triggeredCount
                    }
                }
                repository.saveRepeatEventConfig(configList)
            }
            Result.success(list)
        } catch (e: Exception) {
            TKLog.e("ToolKit", "invoke: $e")
            Result.failure(e)
        }
    }
}
