/*
 * Keeps launch times, login days, app opens and foreground minutes in a preferences DataStore.
 * Getters read the current snapshot once and give 0 for anything never written. Counters update
 * inside one edit, so their read and write happen together. The repository does not decide when a
 * new login day starts; callers choose when to call incrementLoginDays.
 */
package com.melteno.data.statistics.repository

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Launch times, login days, app opens and foreground play minutes.
 */
interface TimeStatisticsRepository {
    suspend fun getFirstLaunchTime(): Long

    suspend fun getLastLaunchTime(): Long

    suspend fun saveLastLaunchTime(time: Long)

    suspend fun getLoginDays(): Int

    suspend fun incrementLoginDays()

    /** Counts an app open; the first one also sets the first launch time. */
    suspend fun recordAppOpen(time: Long)

    suspend fun addGameDuration(minutes: Int)

    val appOpenCount: Flow<Int>

    val gameDuration: Flow<Int>
}

class TimeStatisticsRepositoryImpl(private val dataStore: DataStore<Preferences>) : TimeStatisticsRepository {

    /**
     * Stays 0 until recordAppOpen has run at least once.
     */
    override suspend fun getFirstLaunchTime(): Long = dataStore.data.first()[FIRST_LAUNCH_TIME] ?: 0L

    override suspend fun getLastLaunchTime(): Long = dataStore.data.first()[LAST_LAUNCH_TIME] ?: 0L

    override suspend fun saveLastLaunchTime(time: Long) {
        dataStore.edit { it[LAST_LAUNCH_TIME] = time }
    }

    override suspend fun getLoginDays(): Int = dataStore.data.first()[LOGIN_DAYS] ?: 0

    override suspend fun incrementLoginDays() {
        dataStore.edit { it[LOGIN_DAYS] = (it[LOGIN_DAYS] ?: 0) + 1 }
    }

    override suspend fun recordAppOpen(time: Long) {
        dataStore.edit {
            // The first launch time is written only on the first open, in the same edit as the
            // count, and later opens keep it.
            if (it[FIRST_LAUNCH_TIME] == null) it[FIRST_LAUNCH_TIME] = time
            it[APP_OPEN_COUNT] = (it[APP_OPEN_COUNT] ?: 0) + 1
        }
    }

    override suspend fun addGameDuration(minutes: Int) {
        // For example, adding 5 and then 3 leaves 8 minutes.
        dataStore.edit { it[GAME_DURATION] = (it[GAME_DURATION] ?: 0) + minutes }
    }

    override val appOpenCount: Flow<Int> = dataStore.data.map { it[APP_OPEN_COUNT] ?: 0 }.distinctUntilChanged()

    override val gameDuration: Flow<Int> = dataStore.data.map { it[GAME_DURATION] ?: 0 }.distinctUntilChanged()

    companion object {
        // Stored key names; changing one loses the values saved under the old name.
        private val FIRST_LAUNCH_TIME = longPreferencesKey("first_launch_time")
        private val LAST_LAUNCH_TIME = longPreferencesKey("last_launch_time")
        private val LOGIN_DAYS = intPreferencesKey("login_days")
        private val APP_OPEN_COUNT = intPreferencesKey("app_open_count")
        private val GAME_DURATION = intPreferencesKey("game_duration_minutes")
    }
}
