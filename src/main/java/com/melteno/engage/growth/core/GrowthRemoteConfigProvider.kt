/*
 * Keeps game function settings as a key-value map. At construction the map is seeded from a JSON
 * string cached in UserPrefs, and fetchConfig replaces it when a background download succeeds.
 * Both load paths copy the non-null top-level entries of a JSON object into a fresh map and swap
 * it in under lock. The typed getters read through getRawConfig under the same lock, coerce the
 * value and fall back to the caller's default. Only a successful fetch rewrites the cache, so the
 * next instance starts from the last applied settings.
 */
package com.melteno.engage.growth.core

import com.melteno.common.AppContext
import com.melteno.common.DGLog
import com.melteno.common.UserPrefs
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Growth SDK 远程配置提供者
 * 负责从本地缓存初始化，并通过远程接口拉取游戏功能配置。
 */
class GrowthRemoteConfigProvider : GrowthConfigProvider {

    companion object {
        private const val TAG = "GrowthSdk-RemoteConfig"
        private const val CACHE_KEY = "com.melteno.engage.growth.core.remote_config_cache"
    }

    /**
     * Replaced as a whole and never changed in place, so a reader sees either the old map or the
     * new one.
     */
    private var gameConfig: Map<String, Any> = emptyMap()
    private val lock = Any()

    init {
        // Runs at construction, so getters return cached values before any fetch completes.
        loadFromCache()
    }

    /**
     * 触发拉取动作。
     */
    fun fetchConfig() {
        val packageName = try {
            AppContext.getContext().packageName
        } catch (_: Exception) {
            DGLog.w(TAG, "fetchConfig: app context unavailable")
            return
        }
        if (packageName.isNullOrEmpty()) {
            DGLog.w(TAG, "fetchConfig: packageName is empty")
            return
        }
        val template = GrowthConfig.getRemoteConfigUrlTemplate()
        val urlStr = buildRemoteConfigUrl(template, packageName)
        // Each call starts its own thread and returns at once; if calls overlap, the last response
        // to be parsed wins.
        Thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL(urlStr)
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 10000
                conn.requestMethod = "GET"
                val code = conn.responseCode
                // Any non-200 status leaves both the in-memory map and the cache untouched.
                if (code != HttpURLConnection.HTTP_OK) {
                    DGLog.w(TAG, "fetchConfig: http code=$code url=$urlStr")
                    return@Thread
                }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                parseAndApply(body)
            } catch (e: Exception) {
                DGLog.w(TAG, "fetchConfig failed: ${e.message}")
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    private fun buildRemoteConfigUrl(template: String, packageName: String): String {
        return when {
            template.contains("%s") -> String.format(
                /* locale = */ Locale.US,
                /* format = */ template,
                /* ...args = */ packageName
            )
            template.contains("%@") -> template.replace("%@", packageName)
            else -> template
        }
    }

    /**
     * Only the top-level keys of the nested "game_function_setting" object become config; the rest
     * of the response is ignored.
     */
    private fun parseAndApply(responseBody: String) {
        if (responseBody.isBlank()) {
            DGLog.w(TAG, "parseAndApply: empty body")
            return
        }
        try {
            val root = JSONObject(responseBody)
            val setting = root.optJSONObject("game_function_setting")
            if (setting == null) {
                DGLog.w(TAG, "parseAndApply: missing game_function_setting")
                return
            }
            val map = mutableMapOf<String, Any>()
            val keys = setting.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = setting.opt(k)
                // JSON nulls are dropped, so those keys fall back to defaults; {"a":1,"b":null}
                // yields {a=1}.
                if (v != null && v != JSONObject.NULL) {
                    map[k] = v
                }
            }
            synchronized(lock) {
                gameConfig = map
            }
            // Caches just the setting object, which is why loadFromCache reads its keys at the top
            // level.
            UserPrefs.setStringForKey(CACHE_KEY, setting.toString())
            DGLog.i(TAG, "config updated keys=${map.keys.joinToString(",")}")
        } catch (e: Exception) {
            DGLog.w(TAG, "parseAndApply failed: ${e.message}")
        }
    }

    /**
     * 从本地缓存加载配置
     */
    private fun loadFromCache() {
        val cacheStr = UserPrefs.getStringForKey(CACHE_KEY, "")
        // A missing or empty cache leaves the map empty, so every getter returns its default until
        // a fetch succeeds.
        if (!cacheStr.isNullOrEmpty()) {
            try {
                val json = JSONObject(cacheStr)
                val map = mutableMapOf<String, Any>()
                val keys = json.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val v = json.opt(k)
                    if (v != null && v != JSONObject.NULL) {
                        map[k] = v
                    }
                }
                synchronized(lock) {
                    this.gameConfig = map
                }
                DGLog.i(TAG, "loadFromCache success keys=${map.keys.joinToString(",")}")
            } catch (e: Exception) {
                DGLog.w(TAG, "loadFromCache failed: ${e.message}")
            }
        }
    }

    override fun getFloatConfig(key: String, defaultValue: Float): Float {
        val value = getRawConfig(key) ?: return defaultValue
        return when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull() ?: defaultValue
            else -> defaultValue
        }
    }

    override fun getBooleanConfig(key: String, defaultValue: Boolean): Boolean {
        val value = getRawConfig(key) ?: return defaultValue
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> {
                // Matching ignores case, so "Yes" gives true; any unlisted word gives the default.
                when (value.lowercase()) {
                    "true", "1", "yes", "on" -> true
                    "false", "0", "no", "off" -> false
                    else -> defaultValue
                }
            }
            else -> defaultValue
        }
    }

    override fun getStringConfig(key: String, defaultValue: String): String {
        val value = getRawConfig(key) ?: return defaultValue
        // Non-strings are rendered with toString, so 3 gives "3" and a nested object gives its
        // JSON text.
        return if (value is String) value else value.toString()
    }

    private fun getRawConfig(key: String): Any? {
        synchronized(lock) {
            return gameConfig[key]
        }
    }
}
