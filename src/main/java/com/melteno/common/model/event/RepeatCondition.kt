/*
 * Describes a numeric condition built from an arithmetic step and a comparison, and copies repeat
 * configs so that each copy keeps its own condition state.
 */
package com.melteno.common.model.event

import unnamed.StatisticsDataEnum

/**
 * Fires when `value of type` [operator] [value], then [comparison] [operand], holds; [previousValue]
 * is the last value that fired.
 */
data class RepeatCondition(
    val type: StatisticsDataEnum,
    val operator: Operator,
    val value: Double,
    val comparison: Comparison,
    val operand: Double,
    var previousValue: Double = 0.0,
)

enum class Operator {
    REMAINDER;

    fun operation(a: Int, b: Int): Int = when (this) {
        // For example, 10 % 4 is 2; a b of 0 throws ArithmeticException.
        REMAINDER -> a % b
    }
}

enum class Comparison {
    EQUAL;

    fun operation(a: Int, b: Int): Boolean = when (this) {
        // After REMAINDER, 10 % 5 gives 0, and EQUAL against 0 then makes a multiple-of-5 test
        // true.
        EQUAL -> a == b
    }
}

/** Copies the config with its own conditions, so firing the copy leaves the original untouched. */
fun RepeatEventConfig.deepCopy(): RepeatEventConfig = copy(conditions = conditions.map { it.copy() })
