/*
 * Scales by display density: 16 dips at density 2.0 give 32.0 pixels.
 */
package com.melteno.googlead.common.utils

import android.content.Context

object DGAdDips {
    /** Density-independent pixels to pixels on this screen. */
    fun asFloatPixels(dips: Int, context: Context): Float = dips * context.resources.displayMetrics.density
}
