/*
 * Holds one event's configuration (fixed vals such as base, split_start and split_divide) together
 * with its runtime counters (vars such as revenue, remainMinutes, timeReported and value).
 * mergeRuntimeState joins a fresh configuration with the counters from an earlier item. toBundle
 * flattens one item into Bundle keys. The companion packs a list of (item, revenue) pairs under
 * matching indexed keys and reads them back.
 */
package com.melteno.data.taichi.datastore.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.melteno.common.global.model.statistics.Country
import kotlinx.parcelize.Parcelize

@Parcelize
data class TaichiEventItem(
    /**
     * event_name
     */
    val event_name: String,
    /**
     * adjust_token
     **/
    val adjust_token: String? = null,
    /**
     * 国家列表
     **/
    val country_code: List<Country>? = emptyList(),
    /**
     * 阈值金额
     **/
    val base: Double? = null,
    /**
     * 收入拆分开始值
     **/
    val split_start: Double? = null,
    /**
     * 收入拆分分割值
     **/
    val split_divide: Double? = null,
    /**
     * 累计收入
     **/
    var revenue: Double = 0.0,

    /**
     * 平台
     **/
    val platform: List<String>? = null,
    var sc_A: Int? = null,
    var sc_B: Int? = null,
    /**
     * 剩余时间
     **/
    var remainMinutes: Int = 0,
    /**
     * 时长是否已经上报
     **/
    var timeReported: Boolean = false,
    var jr_map: List<List<Double>>? = null,
    val window: List<Int>? = null,

    var value: Double = 0.00,

    /**
     * 版本检测规则
     */
    val version_rule: String? = null,
) : Parcelable {


    // Helper to merge runtime state from another item
    fun mergeRuntimeState(runtimeStateItem: TaichiEventItem): TaichiEventItem {
        // Only these four counters come from the other item; sc_A, sc_B and jr_map are vars too,
        // but keep this item's values.
        return this.copy(
            revenue = runtimeStateItem.revenue,
            remainMinutes = runtimeStateItem.remainMinutes,
            timeReported = runtimeStateItem.timeReported,
            value = runtimeStateItem.value,
        )
    }


    /**
     * Nullable fields are written only when non-null, so a reader gets Bundle defaults (0.0, null)
     * for absent keys; adjust_token, platform, remainMinutes, timeReported and value are never
     * written.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putString("event_name", event_name)
        putParcelableArrayList("country_code", ArrayList(country_code ?: emptyList()))
        base?.let { putDouble("base", it) }
        split_start?.let { putDouble("split_start", it) }
        split_divide?.let { putDouble("split_divide", it) }
        sc_A?.let { putInt("sc_A", it) }
        sc_B?.let { putInt("sc_B", it) }
        jr_map?.let { jr ->
            val flat = jr.flatten().toDoubleArray()
            putDoubleArray("jr_map", flat)
        }
        window?.let { win ->
            val flatWindow = win.toIntArray()
            putIntArray("window", flatWindow)
        }
        version_rule?.let { putString("version_rule", version_rule) }

        // 添加 revenue 到 Bundle
        putDouble("revenue", revenue)
    }


    companion object {
        @JvmStatic
        fun listToBundle(list: List<Pair<TaichiEventItem, Double>>): Bundle {
            return Bundle().apply {
                // Item and revenue share the list index, e.g. event_item_0 pairs with revenue_0.
                list.forEachIndexed { index, (item, revenue) ->
                    val itemKey = "event_item_$index"
                    val revenueKey = "revenue_$index"
                    putParcelable(itemKey, item) // 存储 TaichiEventItem 主体
                    putDouble(revenueKey, revenue) // 存储对应的 revenue
                }
            }
        }

        @JvmStatic
        fun Bundle.toListOfPairs(): List<Pair<TaichiEventItem, Double>> {
            val list = mutableListOf<Pair<TaichiEventItem, Double>>()
            // The result follows keySet order, which need not match the numeric index order used
            // when packing.
            val keys = keySet().filter { it.startsWith("event_item_") }

            for (key in keys) {
                // 取最后一个下划线后的下标数字
                val extractedNumber = key.substringAfterLast("_").toInt()
                val revenueKey = "revenue_$extractedNumber"

                val eventItem = getParcelable<TaichiEventItem>(key)
                // A missing revenue key yields 0.0.
                val revenue = getDouble(revenueKey)

                // Entries whose parcelable reads back as null are dropped, so the list can be
                // shorter than the key count.
                eventItem?.let { item ->
                    list.add(item to revenue)
                }
            }
            return list
        }
    }
}
