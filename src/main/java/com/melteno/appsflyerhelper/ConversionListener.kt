/*
 * Renames the raw conversion fields to the helper's keys, then passes both the renamed and the raw
 * forms on.
 */
package com.melteno.appsflyerhelper

import com.melteno.appsflyer.DGAFConversionListener
import org.json.JSONObject

/**
 * Hands AppsFlyer conversion results to the helper's listener. updateData holds the attribution
 * fields under the helper's names: the conversion field af_fields[i] is stored as af_keys[i].
 */
internal class ConversionListener(
    private val listener: DGAppsFlyerHelper.Listener?
) : DGAFConversionListener {

    override fun onAFConversionSuccess(data: MutableMap<String, Any>) {
        val updateData = JSONObject()
        // Fields that are absent or null in the data are skipped, so updateData holds only what
        // arrived. af_keys needs an entry for every index of af_fields.
        DGAppsFlyerHelper.af_fields.forEachIndexed { i, field ->
            data[field]?.let { updateData.put(DGAppsFlyerHelper.af_keys[i], it) }
        }
        listener?.onAFConversionSuccess(updateData, data)
    }

    override fun onAFConversionFailure(message: String?) {
        // A null message is passed on as an empty string.
        listener?.onAFConversionFailure(message ?: "")
    }
}
