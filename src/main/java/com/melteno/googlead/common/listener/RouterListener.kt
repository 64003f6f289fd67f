/*
 * Single-method callback that receives an untyped, possibly null result and can be written as a
 * lambda.
 */
package com.melteno.googlead.common.listener

fun interface RouterListener {

    fun onResult(result: Any?)
}
