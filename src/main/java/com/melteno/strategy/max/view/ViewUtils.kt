/*
 * Creates the full-screen RelativeLayout that ads are placed in, attaching it to the content view.
 * After the first layout pass, the layout's measured size is stored for getAdParentSize. The
 * content view is either one registered through setContentView, held weakly so it does not keep a
 * view alive, or the activity's android.R.id.content.
 */
package com.melteno.strategy.max.view

import android.app.Activity
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import java.lang.ref.WeakReference

object ViewUtils {
    /**
     * Overwritten by each layout created through getAdParentLayout once it is measured.
     */
    internal var adParentSize: Point? = null
    private var contentView: WeakReference<View>? = null

    fun getAdParentLayout(activity: Activity): RelativeLayout {
        val relativeLayout = RelativeLayout(activity)
        relativeLayout.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The cast fails if the resolved content view is not a ViewGroup.
        val contentView: View = getContentView(activity)
        (contentView as ViewGroup).addView(relativeLayout)
        val viewTreeObserver: ViewTreeObserver = relativeLayout.viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first means only the first global layout pass records a
                // size.
                relativeLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val measuredWidth = relativeLayout.measuredWidth
                val measuredHeight = relativeLayout.measuredHeight
                adParentSize = Point(measuredWidth, measuredHeight)
            }
        })
        return relativeLayout
    }

    fun getAdParentSize(activity: Activity): Point {
        if (null != adParentSize) {
            return adParentSize!!
        }

        // Before any measurement, the display's full real size is used, which can include system
        // bar areas.
        val point = Point()
        val display = activity.windowManager.defaultDisplay
        display.getRealSize(point)
        return point
    }

    /**
     * 获取contentView,
     * @param activity activity
     * @return contentView
     */
    private fun getContentView(activity: Activity): View {
        val view = contentView?.get()
        // A cleared weak reference falls back to android.R.id.content.
        return view ?: activity.findViewById(android.R.id.content)!!
    }

    fun setContentView(contentView: View) {
        ViewUtils.contentView = WeakReference(contentView)
    }
}
