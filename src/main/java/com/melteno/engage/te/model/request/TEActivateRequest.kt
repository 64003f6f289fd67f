package com.melteno.engage.te.model.request

/**
 * Body of the client activation request; `id` is the AB test config's id.
 */
data class TEActivateRequest(
    val appId: String,
    val id: String,
    val params: TERequestParams
)
