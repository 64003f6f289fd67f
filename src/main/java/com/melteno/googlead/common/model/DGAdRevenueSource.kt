/*
 * Only Self exists; renaming it would change the text written to responseExtras.
 */
package com.melteno.googlead.common.model

/** Where an ad's revenue figure came from; stored by name in the ad's responseExtras. */
enum class DGAdRevenueSource {
    Self,
}
