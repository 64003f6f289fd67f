/*
 * Gives subclasses the AppLovin SDK as a protected field, a fixed adapter version, an empty
 * onDestroy, and a null-tolerant lookup of the ad unit id.
 */
package com.melteno.columbusadapter.columbus

import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.sdk.AppLovinSdk

/** The base of a MAX custom network adapter, which MAX creates with its SDK. */
abstract class MaxBasicAdapter(protected val sdk: AppLovinSdk) : MaxAdapter {

    /** The MAX ad unit the adapter is set up for; empty when unknown. */
    fun getUnitId(parameters: MaxAdapterInitializationParameters?): String = parameters?.adUnitId ?: ""

    /**
     * MAX reports this fixed string as the adapter version.
     */
    override fun getAdapterVersion(): String = ADAPTER_VERSION

    override fun onDestroy() {}

    companion object {
        const val ADAPTER_VERSION = "1.0.0"
    }
}
