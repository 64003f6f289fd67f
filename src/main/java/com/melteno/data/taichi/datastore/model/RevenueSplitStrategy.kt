/*
 * Defines how accumulated ad revenue becomes items to report, with one strategy that flushes the
 * whole sum once it crosses a threshold.
 */
package com.melteno.data.taichi.datastore.model

/**
 * Turns an item's accumulated revenue into report items, changing the item's runtime state in place.
 */
interface RevenueSplitStrategy {
    fun processRevenue(eventItem: TaichiEventItem): List<TaichiEventItem>
}

/**
 * Reports the whole accumulated revenue once it reaches base, and starts accumulating again from 0.
 */
class BaseRevenueSplitStrategy : RevenueSplitStrategy {
    override fun processRevenue(eventItem: TaichiEventItem): List<TaichiEventItem> {
        // An item without a base never reports and keeps accumulating.
        val base = eventItem.base ?: return emptyList()
        if (eventItem.revenue < base) return emptyList()
        // With base 1.0 and revenue 1.5, the report carries value 1.5 and revenue 0.0, and the
        // item is reset to revenue 0.0 with value 1.5. Revenue 0.9 reports nothing.
        val reported = eventItem.copy(value = eventItem.revenue, revenue = 0.0)
        eventItem.revenue = 0.0
        eventItem.value = reported.value
        return listOf(reported)
    }
}
