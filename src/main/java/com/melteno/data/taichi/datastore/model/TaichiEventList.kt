/*
 * Wraps a mutable list of event items and combines it with other lists or narrows it to one
 * country, always matching items by event_name. mergeList changes the items of this list in place
 * by copying revenue onto them. Both mergeRuntimeState overloads and filterByCountryCode leave
 * this list alone and return a new list object, though the items inside may be the same instances.
 * findByEventName returns only the first match, so a repeated name hides its later entries from
 * mergeList.
 */
package com.melteno.data.taichi.datastore.model

import com.melteno.common.global.model.statistics.Country

class TaichiEventList(
    val eventItems: MutableList<TaichiEventItem>,
) {

    /**
     * Each item of the given list writes its revenue onto the first item here with the same name.
     * Names not found here are ignored, and if the given list repeats a name, its last entry wins.
     */
    fun mergeList(existedTaichiEventList: TaichiEventList) {
        // 逐个更新字段
        existedTaichiEventList.eventItems.forEach { item ->
            findByEventName(item.event_name)?.apply {
                revenue = item.revenue
            }
        }
    }

    fun findByEventName(eventName: String): TaichiEventItem? {
        return eventItems.find { it.event_name == eventName }
    }

    fun mergeRuntimeState(updatedTaichiEventList: TaichiEventList): TaichiEventList {
        if (updatedTaichiEventList.eventItems.isEmpty()) {
            // With nothing to merge, a fresh copy is still returned, so the caller never shares
            // this instance's mutable list.
            return TaichiEventList(eventItems = this.eventItems.toMutableList())
        }
        // associateBy keeps the last item per name, so duplicate names in the update collapse to
        // the final one.
        val updatedItemsByName = updatedTaichiEventList.eventItems.associateBy { it.event_name }
        // The result keeps this list's order and length, and items without a counterpart in the
        // update stay as they are.
        val mergedItems = eventItems.map { currentItem ->
            updatedItemsByName[currentItem.event_name]?.let(currentItem::mergeRuntimeState) ?: currentItem
        }
        return TaichiEventList(eventItems = mergedItems.toMutableList())
    }

    fun mergeRuntimeState(updatedTaichiEventItem: TaichiEventItem): TaichiEventList {
        return TaichiEventList(eventItems = eventItems.map { item ->
            if (item.event_name == updatedTaichiEventItem.event_name) {
                item.mergeRuntimeState(updatedTaichiEventItem)
            } else {
                item
            }
        }.toMutableList())
    }

    fun filterByCountryCode(country: Country): TaichiEventList {
        val newList: MutableList<TaichiEventItem> = mutableListOf()
        val matchedList: MutableList<TaichiEventItem> = mutableListOf()
        val unMatchedList: MutableList<TaichiEventItem> = mutableListOf()
        
        // Items that list the country go to matched, items with a null or empty country_code go to
        // unmatched, and items that list only other countries are dropped.
        eventItems.forEach { item ->
            val countries = item.country_code ?: emptyList()
            if (countries.contains(country)) {
                matchedList.add(item)
            } else if (item.country_code.isNullOrEmpty()) {
                unMatchedList.add(item)
            }
        }
        
        // One set covers both passes, so a country-specific item beats a generic one of the same
        // name. For example, with US, items A[US], B[] and A[] give A[US] then B, and the generic
        // A is skipped.
        val seenEventNames: MutableSet<String> = mutableSetOf()
        
        // 首先添加 matched 类型
        matchedList.forEach { item ->
            if (seenEventNames.add(item.event_name)) {
                newList.add(item)
            }
        }
        
        // 然后添加未配置国家且 event_name 不重复的项
        unMatchedList.forEach { item ->
            if (seenEventNames.add(item.event_name)) {
                newList.add(item)
            }
        }
        
        return TaichiEventList(eventItems = newList)
    }
}
