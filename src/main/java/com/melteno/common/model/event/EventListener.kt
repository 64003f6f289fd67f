/*
 * Receives a list of events with statistics data on success, or a throwable on failure.
 */
package com.melteno.common.model.event

import com.melteno.common.model.statistics.StatisticsData

interface EventListener {
    fun onSuccess(events: List<Event>, statisticsData: StatisticsData)

    fun onError(throwable: Throwable)
}
