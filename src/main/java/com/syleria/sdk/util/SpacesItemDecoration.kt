/*
 * Adds a gap of space pixels above each RecyclerView row whose adapter position is above zero. The
 * first row gets no gap, and neither does a view whose position is not known, since that position
 * is -1.
 */
package com.syleria.sdk.util

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Leaves space pixels above every row but the first, so rows stand apart.
 */
class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = space
        }
    }
}
