/*
 * Decides which configured events to send for a given set of player statistics, and records how
 * often each one has been sent. invoke reads the current event configuration, has
 * CompleteMatchEventMatcher build its index and return the matching items, then filters them. An
 * item is sent on its first match, or later only when its snapshot of the relevant statistics
 * differs from the stored one. Items that reach their repeat limit are removed, and the whole
 * configuration is saved through SaveEventConfigUsecase.
 */
package com.melteno.eventusecase.usecase

import com.melteno.common.model.event.EventConfigItem
import com.melteno.common.model.statistics.StatisticsData
import com.melteno.data.event.EventRepository
import com.melteno.eventusecase.matcher.CompleteMatchEventMatcher
import com.melteno.googlead.common.utils.TKLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.firstOrNull

class GetMatchedEventUsecase(
    private val eventRepository: EventRepository,
    private val ioDispatcher: CoroutineDispatcher,
    private val completeMatchEventMatcher: CompleteMatchEventMatcher,
    private val saveEventConfigUsecase: SaveEventConfigUsecase,
) {

    val mockData = StatisticsData(
        timeWindow = 1,
        ltv = 10.0,
        victoryCount = 10,
        gameDuration = 15,
        playerLevel = 10,
        appOpenFrequency = 10,
        loginDay = 110,
        day1TopRank = 10,
        adCountNoBanner = 10,
        adClicksNoBanner = 10,
        rewardAdCount = 10,
        advancedInterstitialRewardedAdCount = 10,
        anyInterstitialAdCount = 10,
        mixedInterstitialAdCount = 10,
        intermediateInterstitialRewardedAdCount = 10,
        absoluteRevenueMultiplier = 10.0
    )

    suspend operator fun invoke(statisticsData: StatisticsData): Result<List<EventConfigItem>> {
        // firstOrNull takes the first value the repository flow emits, so an empty flow or a null
        // configuration both end in a failure Result, and nothing is matched or saved.
        val eventConfig = eventRepository.eventConfig.firstOrNull()
            ?: return Result.failure(Error("eventConfig is null"))

        // 构建索引并匹配
        completeMatchEventMatcher.buildIndex(eventConfig)
        // The index is rebuilt from the freshly read configuration on every call, before match
        // runs against the same configuration.
        val matchedItems = completeMatchEventMatcher.match(statisticsData, eventConfig)

        // With no matches the call returns early, so the configuration is not saved and no
        // counters change.
        if (matchedItems.isEmpty()) {
            TKLog.i(TAG, "invoke: 未找到匹配的项")
            return Result.success(emptyList())
        }
        TKLog.d(TAG, "invoke: matched success, events are: ${matchedItems.map { it }}")

        // 处理重复次数和数据变化检测
        val itemsToRemove = mutableListOf<EventConfigItem>()
        val actualSentItems = mutableListOf<EventConfigItem>()

        // The matched items are the same objects held in eventConfig, so the sentCount and
        // lastMatchedValues changes made here are what saveEventConfigUsecase later persists.
        for (item in matchedItems) {
            if (item.lastMatchedValues == null) {
                // 首次匹配，第一次发送，记录完整快照
                val currentSnapshot = buildSnapshot(statisticsData, item)
                item.sentCount += 1
                item.lastMatchedValues = currentSnapshot
                actualSentItems.add(item)
                TKLog.d(TAG, "Event ${item.event}: 首次匹配，发送事件 sentCount=${item.sentCount}, snapshot=$currentSnapshot")

                // 达到重复次数限制
                if (item.repeat > 0 && item.sentCount >= item.repeat) {
                    // A repeat of zero or less means no limit. With repeat = 3, the third send
                    // raises sentCount to 3 and marks the item for removal.
                    itemsToRemove.add(item)
                    TKLog.d(TAG, "Event ${item.event} reached repeat limit, will be removed")
                }
            } else {
                val currentSnapshot = buildSnapshot(statisticsData, item)
                // Map equality compares every key and value. If ltv was 10.0 at the last send and
                // is still 10.0, and the other tracked fields are also unchanged, the item is
                // skipped and sentCount stays the same.
                if (item.lastMatchedValues == currentSnapshot) {
                    // 数据未变化，跳过
                    TKLog.d(TAG, "Event ${item.event}: 数据未变化，跳过重复发送 (snapshot=$currentSnapshot)")
                } else {
                    // 数据有变化，更新快照并发送
                    item.sentCount += 1
                    item.lastMatchedValues = currentSnapshot
                    actualSentItems.add(item)
                    TKLog.d(TAG, "Event ${item.event}: 数据变化，发送事件 sentCount=${item.sentCount}, repeat=${item.repeat}, snapshot=$currentSnapshot")

                    // 达到重复次数限制
                    if (item.repeat > 0 && item.sentCount >= item.repeat) {
                        itemsToRemove.add(item)
                        TKLog.d(TAG, "Event ${item.event} reached repeat limit, will be removed")
                    }
                }
            }
        }

        // 从 eventConfig 中删除触发次数达到上限的事件
        if (itemsToRemove.isNotEmpty()) {
            // Removal is deferred until after the loop, so the list is not changed while matched
            // items are still being processed.
            eventConfig.eventConfigItemList.removeAll(itemsToRemove)
        }

        // 保存更新后的 eventConfig（包含最新的 sentCount）
        saveEventConfigUsecase(eventConfig)
        TKLog.d(TAG, "invoke: 实际发送事件数量=${actualSentItems.size}, 匹配事件数量=${matchedItems.size}")
        // The result can be shorter than matchedItems, because items whose snapshot is unchanged
        // are matched but not returned.
        return Result.success(actualSentItems)
    }

    /**
     * 构建匹配事件值快照：仅包含 EventConfigItem 中非零值参与匹配的字段。
     */
    private fun buildSnapshot(statisticsData: StatisticsData, eventConfig: EventConfigItem): Map<String, Any> {
        // Keys exist only for config fields that are nonzero, and every value is stored as a
        // Double. This makes snapshots from different calls comparable. For example, jr = 5 with
        // all other fields zero gives {"jr" to ltv}.
        val map = HashMap<String, Any>(countNonZeroFields(eventConfig))

        if (eventConfig.jr != 0) map["jr"] = statisticsData.ltv
        if (eventConfig.sc != 0) map["sc"] = statisticsData.gameDuration.toDouble()
        if (eventConfig.pc != 0) map["pc"] = statisticsData.appOpenFrequency.toDouble()
        if (eventConfig.a != 0) map["a"] = statisticsData.adCountNoBanner.toDouble()
        if (eventConfig.ca != 0) map["ca"] = statisticsData.adClicksNoBanner.toDouble()
        if (eventConfig.yx != 0) map["yx"] = statisticsData.victoryCount.toDouble()
        if (eventConfig.dj != 0) map["dj"] = statisticsData.playerLevel.toDouble()
        if (eventConfig.r != 0) map["r"] = statisticsData.rewardAdCount.toDouble()
        if (eventConfig.l != 0) map["l"] = statisticsData.loginDay.toDouble()
        if (eventConfig.ga != 0) map["ga"] = statisticsData.advancedInterstitialRewardedAdCount.toDouble()
        if (eventConfig.rf != 0) map["rf"] = statisticsData.anyInterstitialAdCount.toDouble()
        if (eventConfig.mf != 0) map["mf"] = statisticsData.mixedInterstitialAdCount.toDouble()
        if (eventConfig.za != 0) map["za"] = statisticsData.intermediateInterstitialRewardedAdCount.toDouble()
        if (eventConfig.sr != 0) map["sr"] = statisticsData.day1TopRank.toDouble()
        if (eventConfig.mr != 0.0) map["mr"] = statisticsData.absoluteRevenueMultiplier

        // An extra event with no entry in statisticsData counts as 0. The "extra_" prefix keeps
        // these keys apart from the fixed field keys.
        eventConfig.extra_events?.forEach { (key, value) ->
            if (value != 0) map["extra_$key"] = (statisticsData.extraEvents[key] ?: 0).toDouble()
        }

        return map
    }

    /**
     * Counts the same conditions that buildSnapshot checks, so the result sizes the HashMap for
     * the entries it will receive.
     */
    private fun countNonZeroFields(config: EventConfigItem): Int {
        var count = 0
        if (config.jr != 0) count++
        if (config.sc != 0) count++
        if (config.pc != 0) count++
        if (config.a != 0) count++
        if (config.ca != 0) count++
        if (config.yx != 0) count++
        if (config.dj != 0) count++
        if (config.r != 0) count++
        if (config.l != 0) count++
        if (config.ga != 0) count++
        if (config.rf != 0) count++
        if (config.mf != 0) count++
        if (config.za != 0) count++
        if (config.sr != 0) count++
        if (config.mr != 0.0) count++
        config.extra_events?.let {
            count += it.count { (_, v) -> v != 0 }
        }
        // The capacity never drops below 4. With two nonzero fields the result is 4; with six it
        // is 6.
        return count.coerceAtLeast(4)
    }

    companion object {
        private const val TAG = "GetMatchedEventUsecase"
    }
}
