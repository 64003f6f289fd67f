package com.melteno.domain.globaltrack.usecase

import com.melteno.data.taichi.datastore.model.TaichiEventItem

/**
 * Takes the revenue of the same-named item in [revenueList] into each item of [timeList];
 * items without a match are kept as they are.
 */
fun mergeTimeListAndRevenueList(
    timeList: List<TaichiEventItem>,
    revenueList: List<TaichiEventItem>
): List<TaichiEventItem> {
    // associateBy keeps the last item for each event_name, so if revenueList has duplicate names
    // the later revenue wins.
    val revenueByEventName = revenueList.associateBy { it.event_name }
    return timeList.map {
        revenueByEventName[it.event_name]?.let { revenueItem ->
            it.copy(
                revenue = revenueItem.revenue
            )
        } ?: it
    }
}
