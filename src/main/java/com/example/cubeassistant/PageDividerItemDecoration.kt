/*
 * Spaces and decorates the rows of the settings list. Header rows, recognised by their view holder
 * type, get a larger top gap and a divider drawable painted behind them, while every other row
 * gets a small gap. Only the secondary constructor loads the drawable that onDraw dereferences
 * with !!, so a decoration built with the empty constructor throws as soon as it draws a header
 * row.
 */
package com.example.cubeassistant

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class PageDividerItemDecoration() : RecyclerView.ItemDecoration() {
    private var mDivider: Drawable? = null
    private val ATTRS = intArrayOf(
        android.R.attr.listDivider
    )
    lateinit var headers: ArrayList<String>

    constructor(context: Context, headers: ArrayList<String>) : this() {
        mDivider = ContextCompat.getDrawable(context, R.drawable.recycler_section_divider)

        this.headers = headers
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State) {
        if (isDecorated(view, parent)) {
            // Offsets are raw pixels, not dp: a header gets 60 px above it and any other row gets
            // 10 px.
            outRect.top += 60
        }else outRect.top += 10
    }

    fun isDecorated(view: View?, parent: RecyclerView): Boolean{
        // The view must be non-null and currently attached to this RecyclerView; the type check
        // ties this class to SettingsAdapter's header holder.
        return parent.getChildViewHolder(view!!) is SettingsAdapter.HeaderViewHolder
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val dividerLeft = parent.paddingLeft
        val dividerRight = parent.width - parent.paddingRight

        val childCount = parent.childCount
        // Only attached children are visited, so headers scrolled off-screen are not painted.
        for (i in 0..childCount-1){
            val child = parent.getChildAt(i)

            if(isDecorated(child, parent)) {
                val params = child.layoutParams as RecyclerView.LayoutParams
                val dividerTop = child.bottom + params.bottomMargin
                val dividerBottom = dividerTop + mDivider!!.intrinsicHeight

                // The top edge sits 310 px above the header's bottom edge plus its margin: with a
                // bottom of 400, no margin and an intrinsic height of 2, the bounds run from 90 to
                // 402.
                mDivider!!.setBounds(dividerLeft, dividerTop - 310, dividerRight, dividerBottom)
                mDivider!!.draw(c)
            }
        }
    }
}
