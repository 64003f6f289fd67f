/*
 * Gson reads media_source and campaign from the attribution reply, and either may be null.
 */
package com.melteno.appsflyer.api

import com.google.gson.annotations.SerializedName

class DGAFResponse(
    @SerializedName("media_source") val mediaSource: String?,
    val campaign: String?
)
