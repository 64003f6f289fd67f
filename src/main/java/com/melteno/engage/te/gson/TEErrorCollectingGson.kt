/*
 * Parses JSON with a Gson whose adapters for List<TEStrategyInfo> and List<TEABtestConfig> drop
 * elements that fail to parse instead of failing the whole list. Each dropped element is logged
 * and its message is appended to one process-wide map keyed by type name. Every instance and
 * thread shares that map, whatever the "CurrentThread" method names say. Callers read it through
 * the query and summary functions and empty it with the clear functions. Each instance builds its
 * Gson lazily, and the list adapters parse elements with a separate plain Gson.
 */
package com.melteno.engage.te.gson

import android.util.Log
import com.melteno.engage.te.model.TEABtestConfig
import com.melteno.engage.te.model.TEStrategyInfo
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.internal.Streams
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/**
 * 自定义 Gson 工具类，允许单个实体解析失败而不破坏整个列表
 * 为 TEABtestConfig 和 TEStrategyInfo 列表注册结合了此行为的类型适配器
 *
 * 错误报告策略：
 * - 实体解析失败记录为 WARN 级别日志
 * - 列表中的每个失败元素单独记录为一条错误
 * - 错误按类型名汇总，可查询和清除
 */
class TEErrorCollectingGson {

    companion object {
        private const val TAG = "TEABTest"
        /**
         * Limits how many messages a summary shows per type, while the reported count still
         * includes every message.
         */
        private const val MAX_DETAILS = 10

        /**
         * Entries are never trimmed, so messages accumulate across parses until one of the clear
         * functions runs.
         */
        private val errorByType = ConcurrentHashMap<String, MutableList<String>>()

        /**
         * 创建新实例
         */
        fun create(): TEErrorCollectingGson {
            return TEErrorCollectingGson()
        }

        /**
         * 获取已记录错误的快照：errorType -> list of error messages
         */
        fun getCurrentThreadErrors(): Map<String, List<String>> {
            // Copies each list so the returned snapshot does not change when later errors are
            // added, and omits types whose list is empty.
            if (errorByType.isEmpty()) return emptyMap()
            val result = mutableMapOf<String, List<String>>()
            errorByType.forEach { (type, list) ->
                if (list.isNotEmpty()) {
                    result[type] = ArrayList(list)
                }
            }
            return result
        }

        /**
         * 检查是否存在任何已记录的错误
         */
        fun hasCurrentThreadErrors(): Boolean {
            if (errorByType.isEmpty()) return false
            return errorByType.values.any { it.isNotEmpty() }
        }

        /**
         * 获取易于日志记录的错误摘要
         */
        fun getCurrentThreadErrorSummary(): String {
            if (errorByType.isEmpty()) return ""
            // Types are sorted by name and joined with "; ". For example, 12 TEABtestConfig
            // messages give "TEABtestConfig: 12 errors [m1, …, m10 ...(+2 more)]".
            return errorByType.entries
                .filter { (_, list) -> list.isNotEmpty() }
                .sortedBy { (type, _) -> type }
                .joinToString("; ") { (type, msgs) ->
                    val count = msgs.size
                    val shown = msgs.take(MAX_DETAILS)
                    val more = if (count > MAX_DETAILS) " ...(+${count - MAX_DETAILS} more)" else ""
                    "$type: $count errors [${shown.joinToString(", ")}$more]"
                }
        }

        fun hasErrorsForTypes(types: Collection<String>): Boolean {
            if (types.isEmpty() || errorByType.isEmpty()) return false
            // Type names must match exactly, such as "TEStrategyInfo", the name the adapters
            // record under.
            return errorByType.entries.any { (type, list) -> type in types && list.isNotEmpty() }
        }

        fun getErrorSummaryForTypes(types: Collection<String>): String {
            if (types.isEmpty() || errorByType.isEmpty()) return ""
            // Uses the same format as the full summary but keeps only the requested types, and
            // returns "" when none of them has errors.
            val filtered = errorByType.entries
                .filter { (type, list) -> type in types && list.isNotEmpty() }
                .associate { it.key to it.value }
            if (filtered.isEmpty()) return ""
            return filtered.entries
                .sortedBy { (type, _) -> type }
                .joinToString("; ") { (type, msgs) ->
                    val count = msgs.size
                    val shown = msgs.take(MAX_DETAILS)
                    val more = if (count > MAX_DETAILS) " ...(+${count - MAX_DETAILS} more)" else ""
                    "$type: $count errors [${shown.joinToString(", ")}$more]"
                }
        }

        /**
         * 清除所有已记录的错误
         */
        fun clearCurrentThreadErrors() {
            errorByType.clear()
        }

        fun clearErrorsForTypes(types: Collection<String>) {
            if (types.isEmpty() || errorByType.isEmpty()) return
            // Removes whole entries, and names that have no entry are ignored.
            types.forEach { type ->
                errorByType.remove(type)
            }
        }

        private fun addErrorForCurrentThread(typeName: String, error: String) {
            // Finding or creating the entry happens under the map's monitor, and the append
            // happens under the list's own monitor, because the list is a plain mutable list.
            val list = synchronized(errorByType) {
                errorByType.getOrPut(typeName) { mutableListOf() }
            }
            synchronized(list) {
                list.add(error)
            }
        }
    }

    /**
     * Registered only for the exact parameterized List types. Every other type gets Gson's default
     * handling.
     */
    private val internalGson: Gson by lazy {
        GsonBuilder()
            .registerTypeAdapter(
                TypeToken.getParameterized(List::class.java, TEStrategyInfo::class.java).type,
                OptimizedListAdapter(TEStrategyInfo::class.java, "TEStrategyInfo")
            )
            .registerTypeAdapter(
                TypeToken.getParameterized(List::class.java, TEABtestConfig::class.java).type,
                OptimizedListAdapter(TEABtestConfig::class.java, "TEABtestConfig")
            )
            .create()
    }

    fun getGson(): Gson = internalGson

    /**
     * The reified type keeps generic arguments, so a request for List<TEABtestConfig> reaches the
     * lenient adapter.
     */
    inline fun <reified T> fromJson(json: String): T {
        val type = object : TypeToken<T>() {}.type
        return getGson().fromJson(json, type)
    }

    fun <T> fromJson(json: String, typeOfT: Type): T {
        return internalGson.fromJson(json, typeOfT)
    }

    /**
     * A Class cannot carry generic arguments, so a top-level List passed here is not matched to
     * the registered parameterized types.
     */
    fun <T> fromJson(json: String, classOfT: Class<T>): T {
        return internalGson.fromJson(json, classOfT)
    }

    /**
     * 通用的列表类型适配器，单个元素解析失败时记录错误并继续解析后续元素
     * 直接流式解析数组元素，避免先加载整个JSON树到内存
     */
    private class OptimizedListAdapter<T>(
        private val elementClass: Class<T>,
        private val typeName: String
    ) : TypeAdapter<List<T>>() {
        // 为每个元素类型创建独立的 Gson 实例，避免递归调用
        private val sharedGson = Gson()
        /**
         * Elements are read by plain Gson, so lists nested inside an element do not get the
         * lenient behaviour.
         */
        private val elementAdapter by lazy { sharedGson.getAdapter(elementClass) }

        @Throws(IOException::class)
        override fun write(out: JsonWriter, value: List<T>?) {
            if (value == null) {
                out.nullValue()
                return
            }
            out.beginArray()
            for (element in value) {
                elementAdapter.write(out, element)
            }
            out.endArray()
        }

        override fun read(reader: JsonReader): List<T> {
            val result = mutableListOf<T>()
            var totalCount = 0

            try {
                // A JSON null yields an empty list, never null.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    return result
                }
                reader.beginArray()

                // Zero-based, so the message for the first element says 0.
                var index = 0
                while (reader.hasNext()) {
                    totalCount++
                    try {
                        // 使用 Streams.parse() 解析当前数组元素，而不是整个数组
                        val jsonElement = Streams.parse(reader)
                        // Streams.parse consumes exactly one array element before conversion. If
                        // conversion throws, the reader already sits at the next element, so the
                        // loop can continue.
                        val element = elementAdapter.fromJsonTree(jsonElement)

                        // A null result, as from a JSON null element, is recorded as an error and
                        // not added.
                        if (element != null) {
                            result.add(element)
                        } else {
                            val error = "解析 $typeName 列表第 $index 个元素返回空对象"
                            addErrorForCurrentThread(typeName, error)
                            Log.w(TAG, error)
                        }
                    } catch (e: Exception) {
                        // 记录解析失败但继续解析后续元素
                        val error = "解析 $typeName 列表第 $index 个元素失败: ${e.message}"
                        addErrorForCurrentThread(typeName, error)
                        Log.w(TAG, error)
                    }
                    index++
                }

                reader.endArray()
            } catch (e: Exception) {
                // 如果整体解析失败，至少返回已成功解析的元素
                val error = "解析 $typeName 列表时发生严重错误: ${e.message}"
                // Reached when the stream itself fails, for example when the value is not an array
                // and beginArray throws. The elements parsed so far are still returned.
                addErrorForCurrentThread(typeName, error)
                Log.e(TAG, error, e)

                // 尝试跳过剩余的数组内容，避免流损坏
                try {
                    // Drains the rest of the array so the enclosing parse can go on. A failure
                    // here is only logged.
                    while (reader.hasNext()) {
                        reader.skipValue()
                    }
                    reader.endArray()
                } catch (skipException: Exception) {
                    Log.w(TAG, "跳过剩余数组内容失败: ${skipException.message}")
                }
            }

            // Skips the debug line for an empty array or a JSON null.
            if (result.isNotEmpty() || totalCount > 0) {
                Log.d(TAG, "解析 $typeName 列表完成，成功: ${result.size}，总数: $totalCount")
            }

            return result
        }
    }

}
