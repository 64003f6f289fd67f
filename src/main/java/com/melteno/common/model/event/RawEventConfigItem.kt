/*
 * Expands one raw event config entry, whose numeric fields may each list several candidate values,
 * into concrete EventConfigItem instances, one per combination of those values. toEventConfigItems
 * gathers the thirteen fixed lists and then the extra_events lists, and passes them to
 * combinations. It maps each result back to named fields by position. It also fills defaults for
 * the scalar fields and turns three-element lg, lgr and lgr_utc0 arrays into LgData or LgrData.
 */
package com.melteno.common.model.event

import com.melteno.common.model.config.Setting
import com.melteno.common.model.extension.combinations
import com.melteno.googlead.common.utils.TKLog

data class RawEventConfigItem(
    val event: String = "",
    val event_adjust: String,
    val platform: String = "",
    val window: Int = 1,
    val probability: Array<Double> = emptyArray(),
    val jr: List<Int>?,
    val sc: List<Int>?,
    val pc: List<Int>?,
    val a: List<Int>?,
    val ca: List<Int>?,
    val yx: List<Int>?,
    val dj: List<Int>?,
    val r: List<Int>?,
    val l: List<Int>?,
    val ga: List<Int>?,
    val rf: List<Int>?,
    val mf: List<Int>?,
    val za: List<Int>?,
    val sr: Int?,
    val mr: Double?,
    val srx: IntArray?,
    val lg: Array<Number>?,
    val lgr: Array<Number>?,
    val lgr_utc0: Array<Number>?,
    val extra_events: Map<String, List<Int>>?,
    val repeat: Int?,
) {
    /**
     * If combinations forms the product described below, jr = [1, 2] and sc = [3, 4, 5], with
     * every other list null and no extra_events, give 2 × 3 × 1 = 6 items.
     */
    fun toEventConfigItems(): List<EventConfigItem> {
        val eventConfigItems = mutableListOf<EventConfigItem>()

        // A null field becomes the single value 0, so it contributes one choice and does not
        // multiply the number of items.
        val scValues = this.sc ?: listOf(0)  // 默认有值
        val pcValues = this.pc ?: listOf(0)  // 默认有值
        val jrValues = this.jr ?: listOf(0)  // 默认有值

        val aValues = this.a ?: listOf(0)
        val caValues = this.ca ?: listOf(0)
        val yxValues = this.yx ?: listOf(0)
        val djValues = this.dj ?: listOf(0)
        val rValues = this.r ?: listOf(0)
        val lValues = this.l ?: listOf(0)
        val gaValues = this.ga ?: listOf(0)
        val rfValues = this.rf ?: listOf(0)
        val mfValues = this.mf ?: listOf(0)
        val zaValues = this.za ?: listOf(0)

        // This order fixes each field's index within a combination: jr is 0, sc is 1, pc is 2 and
        // so on up to za at 12. The constructor arguments below read the values back by those
        // indices.
        val lists = listOfNotNull(
            jrValues,
            scValues,
            pcValues,
            aValues,
            caValues,
            yxValues,
            djValues,
            rValues,
            lValues,
            gaValues,
            rfValues,
            mfValues,
            zaValues,
        ) + (extra_events?.values?.toList() ?: emptyList<List<Int>>())

        // Every combination picks one value from each list; the first 13 are the fixed fields,
        // the rest belong to the extra events in key order.
        val combinations = lists.combinations()
        for (combination in combinations) {
            val triple = combination.take(13)
            // Keys and values of the same map are iterated in the same order, so each extra event
            // name is paired with the value chosen from its own list; a null extra_events gives an
            // empty map.
            val extraEventVars = extra_events?.keys?.zip(combination.drop(13))?.toMap()
                ?: emptyMap()
            // Indices 0 to 12 fill jr through za, and getOrElse supplies 0 only if a combination
            // has fewer than 13 values. A null sr, mr or srx becomes 0, 0.0 or an empty array, and
            // a null repeat becomes 1.
            val eventConfigItem = EventConfigItem(
                event,
                event_adjust,
                platform,
                window,
                probability,
                triple.getOrElse(0) { 0 },
                triple.getOrElse(1) { 0 },
                triple.getOrElse(2) { 0 },
                triple.getOrElse(3) { 0 },
                triple.getOrElse(4) { 0 },
                triple.getOrElse(5) { 0 },
                triple.getOrElse(6) { 0 },
                triple.getOrElse(7) { 0 },
                triple.getOrElse(8) { 0 },
                triple.getOrElse(9) { 0 },
                triple.getOrElse(10) { 0 },
                triple.getOrElse(11) { 0 },
                triple.getOrElse(12) { 0 },
                sr ?: 0,
                mr ?: 0.0,
                srx?.toTypedArray() ?: emptyArray<Int>(),
                lg?.takeIf { it.size == 3 }
                    ?.let {
                        // For lg, lgr and lgr_utc0 alike, an array whose length is not three
                        // yields null. The first two numbers are truncated by toInt, so 2.7
                        // becomes 2.
                        LgData(
                            it[0].toInt(),
                            it[1].toInt(),
                            it[2].toDouble()
                        )
                    },
                lgr?.takeIf { it.size == 3 }
                    ?.let {
                        LgrData(
                            it[0].toInt(),
                            it[1].toInt(),
                            it[2].toDouble()
                        )
                    },
                lgr_utc0?.takeIf { it.size == 3 }
                    ?.let {
                        LgrData(
                            it[0].toInt(),
                            it[1].toInt(),
                            it[2].toDouble()
                        )
                    },
                extraEventVars,
                repeat ?: 1
            )

            eventConfigItems.add(eventConfigItem)
        }

        // Only when logging is enabled are the raw entry and the item count written, followed by
        // each generated item.
        if (Setting.isLogEnabled()) {
            TKLog.d("transform", "${this.toString()} size:${eventConfigItems.size}")
            eventConfigItems.forEach { TKLog.d("transform", "$it") }
        }
        return eventConfigItems.toList()
    }
}
