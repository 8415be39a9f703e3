/*
 * Spaces and marks header rows in a RecyclerView, where a row is a header when its holder is a
 * SettingsAdapter.HeaderViewHolder. getItemOffsets pushes each row down, further for headers.
 * onDraw paints the section divider drawable under each visible header, before the rows themselves
 * are drawn on top.
 */
package com.syralia.cubecompanion

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class PageDividerItemDecoration : RecyclerView.ItemDecoration {
    private val ATTRS = intArrayOf(android.R.attr.listDivider)
    private var divider: Drawable? = null
    lateinit var headers :ArrayList<String>
    constructor() {}


    /**
     * This is the only constructor that loads the divider drawable and sets headers.
     */
    constructor(context: Context, headers: ArrayList<String>) : this() {
        divider = ContextCompat.getDrawable(context,R.drawable.recycler_section_divider)
        this.headers = headers;
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (isDecorated(view,parent)) {
            // Offsets are in pixels: 60 above a header row and 10 above any other row.
            outRect.top += 60
        } else {
            outRect.top += 10;
        }
    }

    fun isDecorated(view: View?,parent: RecyclerView):Boolean{
        return parent.getChildViewHolder(view!!) is SettingsAdapter.HeaderViewHolder;
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val childCount = parent.childCount
        // Only children currently attached are visited, so only headers on screen get a divider.
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)

            if (isDecorated(child,parent)) {
                val params = child.layoutParams as RecyclerView.LayoutParams

                val top = child.bottom + params.bottomMargin
                val bottom = top + divider!!.intrinsicHeight

                // For a child bottom of 400, no margin and an intrinsic height of 2, the bounds
                // run from 90 to 402 vertically, across the parent's width inside its padding.
                divider!!.setBounds(left, top-310, right, bottom)
                divider!!.draw(c)
            }
        }
    }

}
