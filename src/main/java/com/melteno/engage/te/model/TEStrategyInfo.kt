package com.melteno.engage.te.model

import com.google.gson.JsonElement

/**
 * A strategy the server hands out for one template; configParams is passed on to the game as JSON.
 */
data class TEStrategyInfo(
    val tplId: String? = null,
    val strategyId: String? = null,
    val configParams: JsonElement? = null,
    val opsReceiptProperties: Map<String, Any>? = null
)
