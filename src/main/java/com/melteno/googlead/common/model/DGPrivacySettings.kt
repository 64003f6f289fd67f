/*
 * Process-wide flags; PrivacyManager writes isAgreeGDPR from the stored consent.
 */
package com.melteno.googlead.common.model

/** The user's privacy choices that the ad networks are told. Both stay false until the host sets them. */
object DGPrivacySettings {
    var isAgreeGDPR: Boolean = false

    var isDoNotSell: Boolean = false
}
