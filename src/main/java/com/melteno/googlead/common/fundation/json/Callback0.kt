/*
 * No-argument callback; as a fun interface it accepts Kotlin lambdas.
 */
package com.melteno.googlead.common.fundation.json

fun interface Callback0 {
    fun onCallback()
}
