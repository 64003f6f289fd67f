/*
 * Keeps game counters in a preferences DataStore: revenue per day bucket as JSON, level and
 * victory counts as ints, custom event counts as a JSON map, and one int for each ad type, level
 * and view-or-click. Each counter is exposed as a Flow filtered with distinctUntilChanged. Each
 * update is a single edit, so its read and its write happen together.
 */
package com.melteno.data.statistics.repository

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import com.melteno.common.model.toprevenue.RevenueData
import java.math.BigDecimal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * What the game and its ads report: ad revenue by day, player level, victories, custom events and
 * full-screen ad views and clicks by type and level.
 */
interface GameStatisticsRepository {
    val revenueData: Flow<RevenueData>

    val playerLevel: Flow<Int>

    val victoryCount: Flow<Int>

    val events: Flow<Map<String, Int>>

    /** Views (or clicks) of the ads whose type and level pass [filter]. */
    fun adCount(clicked: Boolean, filter: (AdType, AdLevel) -> Boolean): Flow<Int>

    suspend fun updateRevenue(revenue: Double, loginDay: Int, timeWindow: Int, utcDay: Int)

    suspend fun setPlayerLevel(level: Int)

    suspend fun setVictoryCount(count: Int)

    suspend fun addEvent(name: String)

    suspend fun recordAd(type: AdType, level: AdLevel, clicked: Boolean)
}

class GameStatisticsRepositoryImpl(
    private val dataStore: DataStore<Preferences>,
) : GameStatisticsRepository {
    private val gson = Gson()
    private val eventsType = object : TypeToken<Map<String, Int>>() {}.type

    /**
     * DataStore emits when any key changes, and distinctUntilChanged stops collectors of one
     * counter from getting repeats when a different key changed.
     */
    override val revenueData: Flow<RevenueData> = dataStore.data.map { preferences ->
        preferences[REVENUE_DATA]?.let { gson.fromJson(it, RevenueData::class.java) } ?: RevenueData()
    }.distinctUntilChanged()

    override val playerLevel: Flow<Int> = dataStore.data.map { it[PLAYER_LEVEL] ?: 0 }.distinctUntilChanged()

    override val victoryCount: Flow<Int> = dataStore.data.map { it[VICTORY_COUNT] ?: 0 }.distinctUntilChanged()

    override val events: Flow<Map<String, Int>> = dataStore.data.map { readEvents(it) }.distinctUntilChanged()

    /**
     * Sums over every type and over the levels the filter accepts. For example, views with a
     * filter of type == REWARDED add ad_view_REWARDED_HIGH, _MEDIUM and _LOW, with missing keys
     * counting as 0.
     */
    override fun adCount(clicked: Boolean, filter: (AdType, AdLevel) -> Boolean): Flow<Int> = dataStore.data.map { preferences ->
        AdType.values().sumOf { type ->
            AdLevel.values().filter { filter(type, it) }.sumOf { level -> preferences[adKey(type, level, clicked)] ?: 0 }
        }
    }.distinctUntilChanged()

    override suspend fun updateRevenue(revenue: Double, loginDay: Int, timeWindow: Int, utcDay: Int) {
        // Adds the revenue to three maps in one edit: the loginDay, timeWindow and utcDay buckets
        // each grow by it, and a missing bucket starts at 0.
        dataStore.edit { preferences ->
            val data = preferences[REVENUE_DATA]?.let { gson.fromJson(it, RevenueData::class.java) } ?: RevenueData()
            preferences[REVENUE_DATA] = gson.toJson(
                RevenueData(
                    dayRevenue = data.dayRevenue.plusRevenue(loginDay, revenue),
                    timeWindowRevenue = data.timeWindowRevenue.plusRevenue(timeWindow, revenue),
                    dayRevenueUtc = data.dayRevenueUtc.plusRevenue(utcDay, revenue),
                )
            )
        }
    }

    override suspend fun setPlayerLevel(level: Int) {
        // Overwrites the stored level rather than adding to it.
        dataStore.edit { it[PLAYER_LEVEL] = level }
    }

    override suspend fun setVictoryCount(count: Int) {
        dataStore.edit { it[VICTORY_COUNT] = count }
    }

    override suspend fun addEvent(name: String) {
        dataStore.edit { preferences ->
            val events = readEvents(preferences)
            // The first "win" stores 1 and the next stores 2; other names keep their counts.
            preferences[EVENTS] = gson.toJson(events + (name to (events[name] ?: 0) + 1))
        }
    }

    override suspend fun recordAd(type: AdType, level: AdLevel, clicked: Boolean) {
        val key = adKey(type, level, clicked)
        // The key is built outside the edit, and the increment runs inside it, so the read and the
        // write of the count happen together.
        dataStore.edit { it[key] = (it[key] ?: 0) + 1 }
    }

    /**
     * Gives an empty map when nothing is stored.
     */
    private fun readEvents(preferences: Preferences): Map<String, Int> =
        preferences[EVENTS]?.let { gson.fromJson<Map<String, Int>>(it, eventsType) } ?: emptyMap()

    /**
     * Adds through BigDecimals built from each double's decimal text, so 0.1 plus 0.2 stores 0.3
     * rather than 0.30000000000000004.
     */
    private fun Map<Int, Double>.plusRevenue(day: Int, revenue: Double): Map<Int, Double> =
        this + (day to (BigDecimal((this[day] ?: 0.0).toString()) + BigDecimal(revenue.toString())).toDouble())

    companion object {
        private val REVENUE_DATA = stringPreferencesKey("revenue_data")
        private val PLAYER_LEVEL = intPreferencesKey("player_level")
        private val VICTORY_COUNT = intPreferencesKey("victory_count")
        private val EVENTS = stringPreferencesKey("events")

        // Builds names like ad_click_BANNER_LOW from the enum names, so renaming a constant
        // orphans its stored counts.
        private fun adKey(type: AdType, level: AdLevel, clicked: Boolean) =
            intPreferencesKey("ad_${if (clicked) "click" else "view"}_${type.name}_${level.name}")
    }
}
