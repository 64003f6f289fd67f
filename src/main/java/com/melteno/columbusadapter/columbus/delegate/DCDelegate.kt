/*
 * Shared helpers for the per-format delegates: reading the Columbus unit id from either kind of
 * MAX parameters, and default no-op hooks.
 */
package com.melteno.columbusadapter.columbus.delegate

import android.app.Activity
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters

/** The base of the Columbus adapter's per-format delegates. */
open class DCDelegate {

    /** The Columbus unit that MAX asks for; empty when none is given. */
    fun getUnitId(parameters: MaxAdapterResponseParameters): String = parameters.thirdPartyAdPlacementId ?: ""

    fun getUnitId(parameters: MaxAdapterSignalCollectionParameters): String = parameters.thirdPartyAdPlacementId ?: ""

    /**
     * Empty here, so a delegate that does not override it never calls the listener.
     */
    open fun collectSignal(
        maxAdapterSignalCollectionParameters: MaxAdapterSignalCollectionParameters,
        activity: Activity?,
        maxSignalCollectionListener: MaxSignalCollectionListener?
    ) {
    }

    /**
     * A no-op by default, and MaxColumbusAdapter calls it on each delegate when destroyed.
     */
    open fun onDestroy() {}
}
