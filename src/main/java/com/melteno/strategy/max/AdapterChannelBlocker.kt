/*
 * Keeps, per ad type key, a map from channel (platform) name to the unit IDs that a strategy has
 * closed, and answers whether a load for a given ad type, platform and optional unit ID must be
 * intercepted. update replaces one ad type's whole map, and both isBlocked overloads read the
 * shared ConcurrentHashMap without further locking, so they see the latest map stored for each
 * key. A platform mapped to a blank value under any of the four known ad types is blocked for the
 * init check and for every three-argument check.
 */
package com.melteno.strategy.max

import android.util.Log
import com.melteno.googlead.common.utils.DGAdLog
import java.util.concurrent.ConcurrentHashMap

/**
 * Max内置 Adapter 渠道被策略禁用时，拦截广告加载的统一工具类。
 */
object AdapterChannelBlocker {

    private const val TAG = "AdapterChannelBlocker"
    private const val UNIT_ID_SEPARATOR = ";"

    /**
     * Outer key is the ad type key; the inner map is platform name to a raw unit ID string, stored
     * as given and replaced rather than merged.
     */
    private val blockedChannels = ConcurrentHashMap<String, Map<String, String>>()

    /**
     * Sends each decision to both the ad SDK's own log and Logcat at info level.
     */
    private fun trace(message: String) {
        DGAdLog.d(TAG, message)
        Log.i(TAG, message)
    }

    /**
     * Lists which of the four fixed ad types map this platform to an empty or whitespace-only
     * string; a platform absent from a type, or a type with no map yet, does not count. E.g.
     * banner={X:""}, native={X:"u1"} gives [banner] for X.
     */
    private fun initBlockedByAnyEmptyClose(platform: String): List<String> {
        val hitAdTypes = mutableListOf<String>()
        listOf(
            "banner",
            "fullscreen",
            "rewardVideo",
            "native"
        ).forEach { adTypeKey ->
            val blocked = blockedChannels[adTypeKey]?.get(platform)
            if (blocked?.trim()?.isEmpty() == true) {
                hitAdTypes += adTypeKey
            }
        }
        return hitAdTypes
    }

    /**
     * Splits on ';' and strips brackets and both quote kinds around each token, so "[\"a1\";
     * 'b2']" becomes {a1, b2}; empty tokens are dropped, so the set never holds an empty string.
     */
    private fun parseConfiguredUnitIds(configuredUnitId: String): Set<String> {
        return configuredUnitId
            .split(UNIT_ID_SEPARATOR)
            .map { it.trim().trim { token -> token == '[' || token == ']' || token == '"' || token == '\'' }.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    /**
     * 覆盖指定广告类型的屏蔽列表
     * @param adTypeKey 广告类型key(如 "banner"/"fullscreen"/"rewardVideo"/"native")
     * @param channels  渠道名到屏蔽unitId(单个或";"分隔多个或空)的映射
     */
    fun update(adTypeKey: String, channels: Map<String, String>) {
        // Because this overwrites, a platform missing from the new map is no longer blocked for
        // this type.
        blockedChannels[adTypeKey] = channels
        trace("update [$adTypeKey] FunctionClose channels: $channels")
    }

    @JvmStatic
    fun isBlocked(adTypeKey: String, platform: String): Boolean {
        // Only the init key runs the cross-type blank check here; other keys go straight to the
        // per-type lookup.
        if (adTypeKey == "init") {
            val initBlockedAdTypes = initBlockedByAnyEmptyClose(platform)
            if (initBlockedAdTypes.isNotEmpty()) {
                return true.also {
                    trace("isBlocked2 [$adTypeKey/$platform] blocked=true reason=any empty FunctionClose, hitAdTypes=$initBlockedAdTypes")
                }
            }
        }

        val channelMap = blockedChannels[adTypeKey]
        if (channelMap == null) {
            return false.also {
                trace("isBlocked2 [$adTypeKey/$platform] miss adTypeKey, configuredKeys=${blockedChannels.keys}")
            }
        }

        if (!channelMap.containsKey(platform)) {
            return false.also {
                trace("isBlocked2 [$adTypeKey/$platform] miss platform, configuredPlatforms=${channelMap.keys}")
            }
        }

        // Any configured entry for the platform blocks, whatever unit IDs it lists, since this
        // overload has no unit ID to compare.
        return true.also {
            trace("isBlocked2 [$adTypeKey/$platform] blocked=true reason=legacy 2-arg fallback")
        }
    }

    @JvmStatic
    fun isBlocked(adTypeKey: String, platform: String, unitId: String?): Boolean {
        // 不论 adTypeKey 为何，都先用所有广告类型的配置判断 FunctionClose 是否为空
        // 当任意一个广告类型(banner/fullscreen/rewardVideo/native)的 FunctionClose 为空时，屏蔽该渠道
        val initBlockedAdTypes = initBlockedByAnyEmptyClose(platform)
        if (initBlockedAdTypes.isNotEmpty()) {
            return true.also {
                trace("isBlocked3 [$adTypeKey/$platform/$unitId] blocked=true reason=any empty FunctionClose, hitAdTypes=$initBlockedAdTypes")
            }
        }

        // 正常流程：根据 adTypeKey 判断
        val channelMap = blockedChannels[adTypeKey]
        if (channelMap == null) {
            return false.also {
                trace("isBlocked3 [$adTypeKey/$platform/$unitId] miss adTypeKey, configuredKeys=${blockedChannels.keys}")
            }
        }

        if (!channelMap.containsKey(platform)) {
            return false.also {
                trace("isBlocked3 [$adTypeKey/$platform/$unitId] miss platform, configuredPlatforms=${channelMap.keys}")
            }
        }

        // Reached only when the platform key exists; trimming first makes a whitespace-only value
        // count as blank, which blocks every unit of this platform and type.
        val configuredUnitId = channelMap[platform]?.trim()
        if (configuredUnitId.isNullOrBlank()) {
            return true.also {
                trace("isBlocked3 [$adTypeKey/$platform/$unitId] blocked=true reason=no unitId, block all")
            }
        }

        // A null runtime unit ID becomes an empty string, which never matches because parsed IDs
        // are non-empty, so it is not blocked when specific IDs are configured.
        val runtimeUnitId = (unitId ?: "").trim()
        val configuredUnitIds = parseConfiguredUnitIds(configuredUnitId)
        // Exact, case-sensitive match against the parsed set: configured "a1;b2" with runtime " b2
        // " blocks, runtime "B2" does not.
        val blocked = configuredUnitIds.contains(runtimeUnitId)
        trace("isBlocked3 [$adTypeKey/$platform] configuredUnitIds=$configuredUnitIds runtimeUnitId=$runtimeUnitId blocked=$blocked")
        return blocked
    }
}
