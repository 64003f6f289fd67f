/*
 * Wraps a TaichiDataSource for the stored event list and fetches a fresh list from a remote JSON
 * file. Saving an item or a list writes through and then raises the isDataUpdated flag.
 * getUpdatedTaichiEventList stays silent until that flag is true and then relays the source's
 * non-null lists. The remote fetch drops objects with unknown keys or failing version rules and
 * returns null on empty content or any failure.
 */
package com.melteno.data.taichi.datastore.repository

import android.util.Log
import com.melteno.common.global.model.event.EmptyStringToNullDeserializer
import com.melteno.common.global.model.json.JsonFetcher
import com.melteno.data.taichi.datastore.TaichiDataSource
import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.data.taichi.datastore.model.TaichiEventList
import com.melteno.data.taichi.datastore.model.VersionRuleMatcher
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.transformLatest

class TaichiEventRepositoryImpl(
    private val taichiDataSource: TaichiDataSource,
    private val jsonFetcher: JsonFetcher,
    private val baseUrl: String
) : TaichiEventRepository {

    /**
     * This flag is shared by the save methods, setDataUpdated and every flow handed out. It starts
     * false, so updated lists flow only after a save or an explicit setDataUpdated(true).
     */
    private val isDataUpdated = MutableStateFlow(false)

    override fun getTaichiEventList(): Flow<TaichiEventList?> {
        return taichiDataSource.getTaichiEventList()
    }

    override fun getLastFetchedFeatureVersion(): Flow<Int?> {
        return taichiDataSource.getLastFetchedFeatureVersion()
    }

    override fun getUpdatedTaichiEventList(): Flow<TaichiEventList?> = try {
        // transformLatest cancels the running inner collection whenever the flag changes, so
        // switching it to false stops the relay. Because a StateFlow ignores a repeated equal
        // value, a second true does not restart it.
        isDataUpdated.transformLatest { isDataUpdated ->
            if (isDataUpdated) {
                emitAll(taichiDataSource.getTaichiEventList().filterNotNull())
            }
        }
    } catch (e: Exception) {
        Log.e(TAG, "getUpdatedTaichiEventList: ", e)
        emptyFlow()
    }

    override suspend fun saveTaichiEventItem(taichiEventItem: TaichiEventItem) {
        taichiDataSource.saveTaichiEventItem(taichiEventItem)
        // The flag is raised after the write finishes, so any collection it triggers starts once
        // the item is saved.
        setDataUpdated(true)
    }

    override suspend fun saveTaichiEventList(eventList: TaichiEventList) {
        taichiDataSource.saveTaichiEventList(eventList)
        setDataUpdated(true)
    }

    override suspend fun saveLastFetchedFeatureVersion(featureVersion: Int) {
        // Unlike the other saves, this one leaves isDataUpdated unchanged.
        taichiDataSource.saveLastFetchedFeatureVersion(featureVersion)
    }

    override suspend fun getTaichiEventListFromUrl(
        packageName: String,
        isTest: Boolean
    ): TaichiEventList? {
        // For packageName "a.b" the URL ends in "a.b.test.v4.json" in test mode and "a.b.v4.json"
        // otherwise. No separator is inserted, so baseUrl must supply it.
        val url = if (isTest) {
            baseUrl + packageName + ".test.v4.json"
        } else {
            baseUrl + packageName + ".v4.json"
        }
        try {
            val response = jsonFetcher.fetchJsonFromUrl(url)
            val gson = GsonBuilder()
                .registerTypeAdapter(Double::class.javaObjectType, EmptyStringToNullDeserializer())
                .create()
            if (response.isNotEmpty()) {
                // The top level must be an array and each element an object; otherwise asJsonArray
                // or asJsonObject throws and the whole response is discarded.
                val jsonArray = JsonParser.parseString(response).asJsonArray
                val currentVersion = 2

                // Filter out any items with unexpected fields and apply version rule filtering
                val filteredConfig = jsonArray.mapNotNull { jsonElement ->
                    val jsonObject = jsonElement.asJsonObject
                    // Keys are compared against TaichiEventItem's declared field names. A single
                    // unknown key drops that object, while missing keys are allowed.
                    val fields = TaichiEventItem::class.java.declaredFields.map { it.name }.toSet()
                    val jsonKeys = jsonObject.entrySet().map { it.key }.toSet()

                    // 检查字段完整性
                    if (jsonKeys.any { it !in fields }) {
                        Log.d(TAG, "getTaichiEventListFromUrl: Extra field found: ${jsonKeys.find { it !in fields }}")
                        return@mapNotNull null
                    }

                    // 解析配置项
                    val configItem = gson.fromJson(jsonElement, TaichiEventItem::class.java)

                    // 应用版本规则过滤
                    if (VersionRuleMatcher.matches(currentVersion, configItem.version_rule)) {
                        Log.d(TAG, "getTaichiEventListFromUrl: Config item added: ${configItem.event_name}, version_rule: ${configItem.version_rule}")
                        configItem
                    } else {
                        Log.d(TAG, "getTaichiEventListFromUrl: Config item filtered by version rule: ${configItem.event_name}, version_rule: ${configItem.version_rule}, current_version: $currentVersion")
                        null
                    }
                }
                Log.d(TAG, "getTaichiEventListFromUrl: Successfully fetched from $url")
                Log.d(TAG, "getTaichiEventListFromUrl: Config: $filteredConfig")
                return TaichiEventList(filteredConfig.toMutableList())
            } else {
                Log.d(TAG, "getTaichiEventListFromUrl: Empty content from $url")
                return null
            }
        } catch (e: Exception) {
            // Any network, parsing or Gson failure returns null rather than a partial list.
            e.printStackTrace()
            Log.d(TAG, "getTaichiEventListFromUrl: Failed to fetch from $url")
            return null
        }
    }


    override fun isDataUpdated(): Flow<Boolean> {
        return isDataUpdated
    }

    override fun setDataUpdated(dataUpdated: Boolean) {
        isDataUpdated.value = dataUpdated
    }
    
    companion object {
        const val TAG = "GlobalTrack"
    }
}
