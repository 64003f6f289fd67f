/*
 * Three mediation labels carried in DGAdInfo.adMedian, Unknown included.
 */
package com.melteno.googlead.common.model

/** The mediation that loaded an ad. */
enum class DGAdMedian {
    Max,
    InHouse,
    Unknown,
}
