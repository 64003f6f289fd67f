/*
 * Plain event record where every field has a default, so callers set only what they need.
 */
package com.melteno.common.model.event

data class Event(
    val name  : String = "",
    val platform  : String = "",
    val adjustEventToken  : String = "",
    val reportRatio  : Double = 100.0,
    val needReportState : Boolean = false,
    val sentCount  : Int = 0,
)
