/*
 * Logs the expected SDK and adapter versions for Google Mobile Ads and each bundled mediation
 * network under the admob-Version tag. It then passes the context, consent flag and callback
 * unchanged to AdmobHelper.initAdmob. The context must be an Activity, because initAdmob casts it.
 */
package com.melteno.admobmediationcombine

import android.content.Context

import com.melteno.admob.admobadapter.AdmobHelper
import com.melteno.googlead.common.fundation.json.Callback0
import com.melteno.googlead.common.utils.DGAdLog

object AdmobMediationHelper {

    fun init(context: Context, consent: Boolean, callback0: Callback0) {
        DGAdLog.d("admob-Version", "admob : 23.6.0")
        DGAdLog.d("admob-Version", "admob adapter : 23.6.0.1-admobNewCahnnel")
        DGAdLog.d("admob-Version", "fyber : 8.3.5.0")
        DGAdLog.d("admob-Version", "fyber adapter : 8.3.5.0.0-admobNewCahnnel")
        DGAdLog.d("admob-Version", "unity : 4.12.4.0")
        DGAdLog.d("admob-Version", "unity adapter : 4.12.4.0.0-admobNewCahnnel")
        DGAdLog.d("admob-Version", "pangle : 6.5.0.3.0")
        DGAdLog.d("admob-Version", "pangle adapter : 6.5.0.3.0.0-admobNewCahnnel")
        DGAdLog.d("admob-Version", "mintegral : 16.8.61.0")
        DGAdLog.d("admob-Version", "mintegral adapter : 16.8.61.0.0-admobNewCahnnel")
        DGAdLog.d("admob-Version", "bidmachine : 3.2.1.42")
        DGAdLog.d("admob-Version", "bidmachine adapter : 3.2.1.42.0-admobNewCahnnel")
        DGAdLog.d("admob-Version", "mediation adapter : 1.0.6.1-admobNewCahnnel")
        // Logging happens first, so the versions appear even if the cast throws or initialization
        // later fails.
        AdmobHelper.initAdmob(context, consent, callback0)
    }
}
