/*
 * Decides when a repeatable event fires and shapes the data reported for it. isConditionsSatisfied
 * reads a StatisticsData property for a condition's type and passes positive values to
 * processCondition, which stores the last matching value in the condition itself. reportData
 * returns either the raw data or its difference from the stored statisticsData baseline.
 */
package com.melteno.common.model.event

import com.melteno.common.model.statistics.StatisticsData

data class RepeatEventConfig(
    val name: String = "",
    val platform: String = "",
    val adjust: String = "",
    val aggregating: Boolean = false,
    var triggeredCount: Int = 0,
    val repeatCount: Int = Int.MAX_VALUE,
    val conditions: List<RepeatCondition> = emptyList(),
    var statisticsData: StatisticsData? = null
) {

    // 私有函数：处理循环条件判断
    private fun processCondition(condition: RepeatCondition, currentValue: Double): Boolean {
        // 只有当值发生变化时才重新判断
        if (currentValue != condition.previousValue) {
            // 应用运算符
            val operatedValue = condition.operator.operation(currentValue.toInt(), condition.value.toInt())

            // 与operand比较
            val comparisonResult = condition.comparison.operation(operatedValue, condition.operand.toInt())

            // previousValue changes only on a match, so a matching value fires once and not again
            // until it changes, while a non-matching value is rechecked on every call.
            if (comparisonResult) {
                // 更新历史值
                condition.previousValue = currentValue

                return true
            }
        }

        return false
    }

    // 判断条件是否满足（仅以第一个条件的结果为准）
    fun isConditionsSatisfied(statisticsData: StatisticsData): Boolean {
        // The default repeatCount of Int.MAX_VALUE leaves firing unlimited; this method reads
        // triggeredCount but never increments it.
        if (triggeredCount >= repeatCount) return false

        conditions.forEach { condition ->
            val propertyValue = statisticsData.getPropertyValue(condition.type.propertyName)

            // The return inside forEach exits on the first condition, so later ones are never
            // evaluated; zero, negative or non-numeric values count as unsatisfied.
            return when (propertyValue) {
                is Int -> {
                    if (propertyValue > 0) processCondition(condition, propertyValue.toDouble()) else false
                }
                is Double -> {
                    if (propertyValue > 0.0) processCondition(condition, propertyValue) else false
                }
                else -> false
            }
        }
        // Reached only when conditions is empty.
        return true
    }

    // 转换为Event对象
    fun toEvent(): Event {
        return Event(
            name,
            platform,
            adjust,
            100.0,
            true,
            triggeredCount
        )
    }

    // 获取相对上次数据的增量数据
    private fun getIncreasedData(statisticsData: StatisticsData): StatisticsData {
        val previousData = this.statisticsData
        // Nothing in this class assigns statisticsData, so the caller must set the baseline or the
        // full data is returned.
        return if (previousData != null) {
            // 使用增减数据
            statisticsData.minus(previousData)
        } else {
            // 直接使用原始数据
            statisticsData
        }
    }

    // 数据上报逻辑
    fun reportData(statisticsData: StatisticsData): StatisticsData {
        // 是否聚合数据
        if (aggregating) {
            // 聚合上报
            return getIncreasedData(statisticsData)
        } else {
            // 直接上报
            return statisticsData
        }
    }
}
