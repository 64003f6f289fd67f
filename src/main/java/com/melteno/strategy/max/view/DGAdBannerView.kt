/*
 * Banner container sized from a shared banner dimension, placed with RelativeLayout rules inside
 * the ad parent layout. Its layout params are built at construction for bottom-right placement and
 * rebuilt by setPosition, which switches to centered top or bottom.
 */
package com.melteno.strategy.max.view

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.Gravity
import android.widget.RelativeLayout
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdDips

class DGAdBannerView(context: Context) : RelativeLayout(context) {
    companion object {
        /**
         * Read once, when the companion is first initialized, and used for every banner's width
         * and height.
         */
        private var bannerSize: Point = DataTransferStation.bannerSize

        /**
         * Values go through DGAdDips.asFloatPixels and are truncated to Int.
         */
        fun getBannerWidthInPixels(context: Context) = DGAdDips.asFloatPixels(bannerSize.x, context).toInt()
        fun getBannerHeightInPixels(context: Context) = DGAdDips.asFloatPixels(bannerSize.y, context).toInt()
    }

    /**
     * Bottom-right is the starting placement until setPosition runs.
     */
    private var mLayoutV = ALIGN_PARENT_BOTTOM
    private var mLayoutH = ALIGN_PARENT_RIGHT

    init {
        layoutParams = getBannerLayoutParams()
    }

    fun setPosition(top: Boolean) {
        // The first call always rebuilds the params, because mLayoutH starts as
        // ALIGN_PARENT_RIGHT.
        val position = if (top) ALIGN_PARENT_TOP else ALIGN_PARENT_BOTTOM
        gravity = Gravity.CENTER
        // Only reset the layout params when the position actually changes
        if (mLayoutV != position || mLayoutH != RelativeLayout.CENTER_IN_PARENT) {
            mLayoutV = position
            mLayoutH = RelativeLayout.CENTER_IN_PARENT
            layoutParams = getBannerLayoutParams()
        }
    }

    private fun getBannerLayoutParams(): RelativeLayout.LayoutParams {
        val widthInPixels = getBannerWidthInPixels(context)
        val heightInPixels = getBannerHeightInPixels(context)
        val layoutParams = RelativeLayout.LayoutParams(widthInPixels, heightInPixels)
        val bottomMargin = getBottomMargin()
        if (bottomMargin > 0) {
            // The cast requires an Activity context on this branch. Example: a parent height of
            // 1920, a banner of 150 and a margin of 50 put the top at 1720.
            val adParentRealSizePoint = ViewUtils.getAdParentSize(context as Activity)
            layoutParams.topMargin = adParentRealSizePoint.y - heightInPixels - bottomMargin
        } else {
            layoutParams.addRule(mLayoutV)
            // -1 is RelativeLayout.TRUE; the vertical rule is added the same way by the
            // one-argument call.
            layoutParams.addRule(mLayoutH, -1)
        }
        return layoutParams
    }

    private fun getBottomMargin() = 0

}
