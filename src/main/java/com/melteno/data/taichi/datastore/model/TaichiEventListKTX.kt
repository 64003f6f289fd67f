/*
 * Turns event items into report-ready items and returns updated copies of lists and items.
 * toSplitRevenue and toReportTime choose a strategy for each item, expand every item into zero or
 * more items, and then hand the original list to saveList. An exception anywhere in that path
 * gives an empty result, and if it comes before saveList the callback is not run. The update
 * functions return copies with revenue or remainMinutes shifted, and on an exception they return
 * the receiver unchanged.
 */
package com.melteno.data.taichi.datastore.model

import android.util.Log
import java.math.BigDecimal

/**
 * 分配收益方法
 * 按收益拆分策略拆分 Taichi 数据。
 */
fun TaichiEventList.toSplitRevenue(
    saveList: (TaichiEventList) -> Unit = {}
): List<TaichiEventItem> {
    var resultEventItems = listOf<TaichiEventItem>()
    try {
        val strategies = eventItems.map { eventItem ->
            if (eventItem.split_start != null && eventItem.split_divide != null && eventItem.revenue >= eventItem.split_start) {
                SplitRevenueStrategy(
                    splitStart = eventItem.split_start,
                    splitDivide = eventItem.split_divide
                )
            } else {
                BaseRevenueSplitStrategy()
            }
        }

        // strategies lines up index-for-index with eventItems. Each item may expand to several
        // items, hence flatten. Items without base produce no output, as in the single-item form.
        resultEventItems = eventItems.mapIndexed { index, eventItem ->
            if (eventItem.base == null) emptyList() else strategies[index].processRevenue(eventItem)
        }.flatten()
        // 同步到本地缓存
        saveList(this)
    } catch (e: Exception) {
        e.printStackTrace()
        // Items already produced before a failure are discarded, so callers see all or nothing.
        resultEventItems = emptyList()
    }
    return resultEventItems
}

fun TaichiEventItem.toSplitRevenue(): List<TaichiEventItem> {
    var newItems = mutableListOf<TaichiEventItem>()
    try {
        // An item without base yields no output, the same as in the list form.
        if (base == null) return emptyList()
        val splitStrategy: RevenueSplitStrategy =
            if (split_start != null && split_divide != null && revenue >= split_start) {
                SplitRevenueStrategy(
                    splitStart = split_start,
                    splitDivide = split_divide
                )
            } else {
                BaseRevenueSplitStrategy()
            }
        val items: List<TaichiEventItem> = splitStrategy.processRevenue(this)
        newItems.addAll(items)
    } catch (e: Exception) {
        // If processRevenue throws, newItems is still empty, so the caller gets an empty list
        // instead of the exception.
        e.printStackTrace()
    }
    return newItems
}

/**
 * 处理汇报时间
 * 按时间策略处理每个事件项
 */
fun TaichiEventList.toReportTime(
    saveList: (TaichiEventList) -> Unit = {}
): List<TaichiEventItem> {
    var resultEventItems = listOf<TaichiEventItem>()
    try {
        val strategies = eventItems.map { eventItem ->
            if (eventItem.sc_A != null && eventItem.sc_B == null) {
                SingleReportStrategy()
            } else {
                RepeatReportStrategy()
            }
        }
        resultEventItems = eventItems.mapIndexed { index, eventItem ->
            strategies[index].processTime(eventItem)
        }.flatten()
        // The list is logged before it is saved, so the log shows what was passed to saveList.
        Log.i("GlobalTrack", "report time to save list:${eventItems} ")
        saveList(this)
    } catch (e: Exception) {
        e.printStackTrace()
        resultEventItems = emptyList()
    }
    return resultEventItems
}

/**
 * 更新所有 TaichiEventItem 的 revenue
 */
fun TaichiEventList.updateRevenue(revenue: Double): TaichiEventList {
    var newList = this
    try {
        newList = TaichiEventList(
            eventItems = eventItems.map {
                // Going through toString gives BigDecimal the short decimal form of each value, so
                // adding 0.2 to 0.1 gives 0.3 rather than 0.30000000000000004.
                val newRevenue = BigDecimal(it.revenue.toString()).add(BigDecimal(revenue.toString())).toDouble()
                it.copy(revenue = newRevenue)
            }.toMutableList()
        )
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return newList
}

/**
 * 复制事件列表，revenue 参数当前未使用
 */
fun TaichiEventList.updateRevenueWithJRMap(revenue: Double): TaichiEventList {
    var newList = this
    try {
        // The new list holds the same item instances, so changes to the list itself do not reach
        // this one.
        newList = TaichiEventList(
            eventItems = eventItems.map {
                it
            }.toMutableList()
        )
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return newList
}

/**
 * 更新所有 TaichiEventItem 的 remainMinutes
 */
fun TaichiEventList.updateTime(minutes: Int): TaichiEventList {
    var newList = this
    try {
        newList = TaichiEventList(
            eventItems = eventItems.map {
                // The offset is added to each item's own value, and a negative value shortens it.
                // For example, 30 remaining with -10 gives 20.
                it.copy(remainMinutes = it.remainMinutes + minutes)
            }.toMutableList()
        )
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return newList
}

/**
 * 更新单个 TaichiEventItem 的 remainMinutes
 */
fun TaichiEventItem.updateTime(minutes: Int): TaichiEventItem {
    var newList = this
    try {
        newList = copy(
            remainMinutes = remainMinutes + minutes
        )
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return newList
}

/**
 * 累加单个 TaichiEventItem 的 revenue
 */
fun TaichiEventItem.updateRevenue(revenue: Double): TaichiEventItem {
    var newItem = this
    try {
        // Uses the same decimal-string addition as the list form, so that single and bulk updates
        // round the same way.
        val newRevenue = BigDecimal(this.revenue.toString()).add(BigDecimal(revenue.toString())).toDouble()
        newItem = copy(revenue = newRevenue)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return newItem
}
