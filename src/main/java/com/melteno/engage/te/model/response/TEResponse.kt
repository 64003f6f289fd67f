package com.melteno.engage.te.model.response

/**
 * Envelope of every TE config reply. `tsn` is the server's signature of the request's trace id.
 */
data class TEResponse<T>(
    val error: Int = 0,
    val errormsg: String? = null,
    val tsn: String? = null,
    val data: T? = null
)
