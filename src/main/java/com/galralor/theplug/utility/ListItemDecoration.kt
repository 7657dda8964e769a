/*
 * Reads the theme's listDivider drawable once, at construction, and turns the dp margin into
 * pixels with the screen density, truncating: 3dp at density 1.5 gives 4px. getItemOffsets
 * reserves the drawable's intrinsic height below each row, or its intrinsic width after each
 * column, and onDraw paints the divider into that space. With no listDivider in the theme, both
 * methods do nothing.
 */
package com.galralor.theplug.utility

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A divider between the rows of a list, in the theme's list divider drawable. orientation is
 * LinearLayoutManager's (1 vertical, 0 horizontal); margin, in dp, insets the divider from both
 * ends of the row.
 */
class ListItemDecoration(activity: Activity, private val orientation: Int, margin: Int) : RecyclerView.ItemDecoration() {

    private val divider: Drawable?
    private val marginPx: Int = (margin * activity.resources.displayMetrics.density).toInt()

    init {
        val attributes = activity.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
        divider = attributes.getDrawable(0)
        // The drawable is read before recycle, since the TypedArray can't be used after it is
        // recycled.
        attributes.recycle()
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val d = divider ?: return
        // Only attached children are drawn over, and the last one gets a divider too.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (orientation == LinearLayoutManager.VERTICAL) {
                val top = child.bottom
                // Runs from the child's bottom down by the drawable's height and across the parent
                // less its padding and marginPx. With a width of 1080, no padding and marginPx 44,
                // the divider spans x from 44 to 1036.
                d.setBounds(parent.paddingLeft + marginPx, top, parent.width - parent.paddingRight - marginPx, top + d.intrinsicHeight)
            } else {
                val left = child.right
                d.setBounds(left, parent.paddingTop + marginPx, left + d.intrinsicWidth, parent.height - parent.paddingBottom - marginPx)
            }
            d.draw(canvas)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val d = divider ?: return
        // The offset sits below each row in a vertical list and to the right of each item in a
        // horizontal one, which matches where onDraw places the divider.
        if (orientation == LinearLayoutManager.VERTICAL) outRect.set(0, 0, 0, d.intrinsicHeight)
        else outRect.set(0, 0, d.intrinsicWidth, 0)
    }
}
