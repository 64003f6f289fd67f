/*
 * Stores the Taichi event list as Gson JSON and the last fetched feature version as an int, in one
 * preferences DataStore under the two companion keys. Each getter maps the DataStore's data flow,
 * so it emits again whenever any preference changes, and it yields null while its key is unset.
 * saveTaichiEventItem reads, patches and rewrites the whole list inside one edit, so it depends on
 * saveTaichiEventList having stored a list first.
 */
package com.melteno.data.taichi.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.data.taichi.datastore.model.TaichiEventList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Keeps the Taichi event list, with its runtime state, as JSON in the preferences DataStore.
 */
class TaichiDataSourceImp(private val dataStore: DataStore<Preferences>) : TaichiDataSource {
    private val gson = Gson()

    /**
     * The JSON is decoded again on every emission of the data flow, including emissions caused by
     * the feature version changing.
     */
    override fun getTaichiEventList(): Flow<TaichiEventList?> = dataStore.data.map { preferences ->
        preferences[EVENT_LIST]?.let { gson.fromJson(it, TaichiEventList::class.java) }
    }

    override fun getLastFetchedFeatureVersion(): Flow<Int?> = dataStore.data.map { it[FEATURE_VERSION] }

    /** Replaces the stored item with the same event_name; without a stored list nothing is saved. */
    override suspend fun saveTaichiEventItem(taichiEventItem: TaichiEventItem) {
        // DataStore runs the edit block as one read-modify-write, so the patch starts from the
        // latest stored list.
        dataStore.edit { preferences ->
            val list = preferences[EVENT_LIST]?.let { gson.fromJson(it, TaichiEventList::class.java) } ?: return@edit
            // Every item whose event_name equals the new item's is replaced and order is kept; a
            // name that is not in the list leaves it unchanged.
            val items = list.eventItems.map { if (it.event_name == taichiEventItem.event_name) taichiEventItem else it }
            preferences[EVENT_LIST] = gson.toJson(TaichiEventList(items.toMutableList()))
        }
    }

    override suspend fun saveTaichiEventList(eventList: TaichiEventList) {
        // Overwrites the whole stored list, including any runtime state saved earlier for its
        // items.
        dataStore.edit { it[EVENT_LIST] = gson.toJson(eventList) }
    }

    override suspend fun saveLastFetchedFeatureVersion(featureVersion: Int) {
        dataStore.edit { it[FEATURE_VERSION] = featureVersion }
    }

    companion object {
        private val EVENT_LIST = stringPreferencesKey("taichi_event_list")
        private val FEATURE_VERSION = intPreferencesKey("taichi_feature_version")
    }
}
