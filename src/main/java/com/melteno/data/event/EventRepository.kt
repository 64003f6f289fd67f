/*
 * Stores the event config and the repeat event configs as Gson JSON in a preferences DataStore.
 * Until an event config is saved, readers get one built from a bundled asset; once one is saved,
 * the asset is no longer read. The event config is read as a Flow, while the repeat configs are
 * read and written with blocking calls.
 */
package com.melteno.data.event

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melteno.common.model.event.DynamicEventConfigItem
import com.melteno.common.model.event.EventConfig
import com.melteno.common.model.event.RepeatEventConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * The ToolKit event configs with their send state.
 */
interface EventRepository {
    val eventConfig: Flow<EventConfig?>

    val repeatEventConfig: List<RepeatEventConfig>?

    suspend fun saveEventConfig(eventConfig: EventConfig)

    fun saveRepeatEventConfig(repeatEventConfig: List<RepeatEventConfig>)
}

/**
 * The event config is the app's asset [EVENT_CONFIG_ASSET] (a list of dynamic config items), valid
 * items expanded, until a saved state exists. Both configs are saved as JSON in the DataStore.
 */
class EventRepositoryImpl(
    private val context: Context,
    private val dataStore: DataStore<Preferences>,
) : EventRepository {
    private val gson = Gson()

    /**
     * Runs on every DataStore emission. Saved JSON wins; otherwise the asset is read and parsed
     * again, and a missing or bad asset gives null.
     */
    override val eventConfig: Flow<EventConfig?> = dataStore.data.map { preferences ->
        preferences[EVENT_CONFIG]?.let { gson.fromJson(it, EventConfig::class.java) } ?: readAssetConfig()
    }

    /**
     * Blocks the calling thread until the current snapshot is read; gives null when nothing has
     * been saved.
     */
    override val repeatEventConfig: List<RepeatEventConfig>?
        get() = runBlocking { dataStore.data.first()[REPEAT_EVENT_CONFIG] }
            ?.let { gson.fromJson(it, object : TypeToken<List<RepeatEventConfig>>() {}.type) }

    override suspend fun saveEventConfig(eventConfig: EventConfig) {
        dataStore.edit { it[EVENT_CONFIG] = gson.toJson(eventConfig) }
    }

    override fun saveRepeatEventConfig(repeatEventConfig: List<RepeatEventConfig>) {
        // Blocks until DataStore has written the edit, so a read that follows sees it.
        runBlocking { dataStore.edit { it[REPEAT_EVENT_CONFIG] = gson.toJson(repeatEventConfig) } }
    }

    private fun readAssetConfig(): EventConfig? = try {
        val items: List<DynamicEventConfigItem> = context.assets.open(EVENT_CONFIG_ASSET).bufferedReader().use {
            gson.fromJson(it, object : TypeToken<List<DynamicEventConfigItem>>() {}.type)
        }
        // Invalid items are dropped, and the items that each valid one expands into are joined in
        // asset order.
        EventConfig(items.filter { it.isValid() }.flatMap { it.toRawEventConfigItem().toEventConfigItems() }.toMutableList())
    } catch (e: Exception) {
        null
    }

    companion object {
        /**
         * The asset name. The saved configs use the preference keys below, whose names must stay
         * fixed so that earlier saves can still be read.
         */
        const val EVENT_CONFIG_ASSET = "toolkit_event_config.json"
        private val EVENT_CONFIG = stringPreferencesKey("event_config")
        private val REPEAT_EVENT_CONFIG = stringPreferencesKey("repeat_event_config")
    }
}
