package com.melteno.engage.te.model

import com.google.gson.JsonObject

/**
 * One AB test config for a template. activateMod 0 enters the group on fetch, 1 only when the
 * client meets activateConditions (read as TeActivateData). timeDuration is in hours.
 */
data class TEABtestConfig(
    val id: String? = null,
    val expId: Long? = null,
    val experimentTplId: String? = null,
    val experimentStatus: Int = 0,
    val timeDuration: Int = 0,
    val activateMod: Int = 0,
    val enterGroupRatio: Int = 0,
    val dayLimitNum: Int = 0,
    val activateConditions: JsonObject? = null,
    val abGroup: TEABtestGroup? = null,
    val state_detail: TEStateDetail? = null,
    val opsReceiptProperties: Map<String, Any>? = null
)
