/*
 * The two values that the attribution lookup sends and signs.
 */
package com.melteno.appsflyer.api

class DGAFRequest(val packageName: String, val customerUserId: String)
