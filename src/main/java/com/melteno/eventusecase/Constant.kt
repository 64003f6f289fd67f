/*
 * Holds the shared log tag and one built-in repeat-event rule, which callers read through a
 * getter.
 */
package com.melteno.eventusecase

import com.melteno.common.model.event.Comparison
import com.melteno.common.model.event.Operator
import com.melteno.common.model.event.RepeatCondition
import com.melteno.common.model.event.RepeatEventConfig
import unnamed.StatisticsDataEnum

const val TAG = "ToolKit"

/**
 * The list is built as a mutable list but typed as List, so callers of the getter get a read-only
 * view. Its only rule, pz_stats, tests GAMEDURATION with REMAINDER 10.0 compared EQUAL to 0.0.
 */
@JvmField
internal val repeatEventConfigList: List<RepeatEventConfig> = mutableListOf(
    RepeatEventConfig(
        name = "pz_stats",
        adjust = "sn2ilu",
        conditions = listOf(
            RepeatCondition(
                StatisticsDataEnum.GAMEDURATION,
                Operator.REMAINDER,
                10.0,
                Comparison.EQUAL,
                0.0
            )
        ),
    )
)

fun getRepeatEventConfigList(): List<RepeatEventConfig> {
    return repeatEventConfigList
}
