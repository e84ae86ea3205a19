/*
 * Insets the items of a linear RecyclerView. The first item gets the leading edge, each later item
 * gets gapSpacing before it, and the last item also gets the trailing edge; both cross-axis edges
 * apply to every spaced item. The LinearLayoutManager's orientation decides which axis is leading,
 * and header and footer positions get no offsets.
 */
package com.quaravex.musicshop.templates.chips

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ChipSpacingDecoration(
    private val gapSpacing: Int,
    private val leftEdge: Int,
    private val topEdge: Int,
    private val rightEdge: Int,
    private val bottomEdge: Int,
    private val headerCount: Int,
    private val footerCount: Int,
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        val adapter = parent.adapter ?: return
        val position = parent.getChildAdapterPosition(view)

        // A view with no adapter position (NO_POSITION, -1) also returns here. With headerCount 1,
        // footerCount 1 and 5 items, only positions 1 to 3 are spaced.
        if (position <= headerCount - 1 || position >= adapter.itemCount - footerCount) {
            return
        }

        val isFirst = position == 0
        val isLast = position == adapter.itemCount - 1

        val layoutManager = (parent.layoutManager as LinearLayoutManager)
        if (layoutManager.orientation == RecyclerView.VERTICAL) {
            outRect.top = if (isFirst) {
                topEdge
            } else {
                gapSpacing
            }

            if (isLast) {
                outRect.bottom = bottomEdge
            }

            outRect.left = leftEdge
            outRect.right = rightEdge
        } else {
            outRect.left = if (isFirst) {
                leftEdge
            } else {
                gapSpacing
            }

            if (isLast) {
                outRect.right = rightEdge
            }

            outRect.top = topEdge
            outRect.bottom = bottomEdge
        }
    }
}
