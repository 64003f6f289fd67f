/*
 * Holds mutable numeric values, all defaulting to zero, so an instance can start empty.
 */
package com.melteno.engage.te.model

data class TEPlayerData(

    var pa: Float = 0f,
    var pn: Int = 0,
    var cl: Int = 0,
    var lc: Int = 0,

    var ar: Double = 0.0,
    var rva: Double = 0.0,
    var fsa: Double = 0.0,
    var ba: Double = 0.0,
    var rw: Int = 0,
    var fw: Int = 0,
    var bw: Int = 0

)
