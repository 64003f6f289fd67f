package com.melteno.engage.te.model.request

/**
 * Body of the activity and AB test config requests.
 */
data class TEConfigsRequest(
    val appId: String,
    val tplIds: List<String>,
    val params: TERequestParams
)
