/*
 * init reads DGPrivacySettings.isAgreeGDPR at the moment it is called, so Columbus holds the
 * consent current then, and a later change needs another init call.
 */
package com.melteno.columbusadapter

import com.melteno.googlead.common.model.DGPrivacySettings
import com.melteno.googlead.common.utils.DGAdLog
import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk

/** Prepares the Columbus SDK for its MAX adapter: the user's consent, and the versions in the log. */
object ColumbusHelper {

    fun init() {
        AdGlobalSdk.setGDPRConsent(DGPrivacySettings.isAgreeGDPR)
        DGAdLog.d("version", "columbus版本 : ${AdGlobalSdk.getColumbusVersion()}")
    }
}
