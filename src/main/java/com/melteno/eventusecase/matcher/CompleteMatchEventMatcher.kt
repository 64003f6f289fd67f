/*
 * Filters a config's items against one statistics snapshot by testing wrapped statistics for
 * equality. buildIndex caches each item's wrapped thresholds, so match does not need to convert
 * them again.
 */
package com.melteno.eventusecase.matcher

import com.melteno.common.model.event.EventConfig
import com.melteno.common.model.event.EventConfigItem
import com.melteno.common.model.statistics.StatisticsData
import java.util.IdentityHashMap

/**
 * Matches the items whose every threshold the statistics meet (see [StatisticsDataWrapper]).
 */
class CompleteMatchEventMatcher {
    /**
     * Keyed by identity rather than equals, so only the very item objects of the indexed config
     * hit. Any other item is converted anew on each match call.
     */
    private var index: Map<EventConfigItem, StatisticsDataWrapper> = emptyMap()

    /** Builds each item's threshold data once per config. */
    fun buildIndex(eventConfig: EventConfig) {
        index = eventConfig.eventConfigItemList.associateWithTo(IdentityHashMap()) { StatisticsDataWrapper(it.toStatisticsData()) }
    }

    fun match(statisticsData: StatisticsData, eventConfig: EventConfig): List<EventConfigItem> {
        val actual = StatisticsDataWrapper(statisticsData)
        return eventConfig.eventConfigItemList.filter { item ->
            actual == (index[item] ?: StatisticsDataWrapper(item.toStatisticsData()))
        }
    }
}
