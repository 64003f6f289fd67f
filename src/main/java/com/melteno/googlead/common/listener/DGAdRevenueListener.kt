/*
 * Single-method hook that receives an ad's DGAdInfo when revenue is paid.
 */
package com.melteno.googlead.common.listener

import com.melteno.googlead.common.model.DGAdInfo

fun interface DGAdRevenueListener {
    fun onAdRevenuePaid(adInfo: DGAdInfo)
}
