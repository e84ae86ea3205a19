/*
 * Gives each RecyclerView item offsets so that grid and linear lists get even gaps. getItemOffsets
 * first skips leading and trailing items and adapter items flagged to skip, then works out the
 * item's column, mirrored for a right-to-left default locale. For a GridLayoutManager it splits
 * verticalSpacing between left and right and uses horizontalSpacing above. For a
 * LinearLayoutManager it adds a single leading gap.
 */
package com.quaravex.nitro.templates.recyclerview

import android.graphics.Rect
import android.view.View
import androidx.core.text.TextUtilsCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quaravex.nitro.templates.RenderableRecyclerViewAdapter
import java.util.Locale

/**
 * Class extending [RecyclerView.ItemDecoration] which is responsible for applying spacing between the items of the grid.
 */
class GridSpacingItemDecoration(
        private val spanCount: Int,
        private val verticalSpacing: Int,
        private val horizontalSpacing: Int,
        private val includeEdge: Boolean,
        private val skipSpacingStart: Int = 0,
        private val skipSpacingEnd: Int = 0
) : RecyclerView.ItemDecoration() {

    private val isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val adapter = parent.adapter!!
        val itemCount = adapter.itemCount

        if (position < skipSpacingStart) return
        // With itemCount 10 and skipSpacingEnd 2, positions 8 and 9 get no offsets.
        if (itemCount - position <= skipSpacingEnd) return

        val offsetCount = position % spanCount

        // With spanCount 3 and right-to-left, offset 0 maps to column 2, so the edge spacing stays
        // on the visual edge.
        val column = if (isRtl) spanCount - 1 - offsetCount else offsetCount

        if (adapter is RenderableRecyclerViewAdapter) {
            val item = adapter.getItem(position)
            if (item.isSkipSpacing())
                return
        }

        val lm = parent.layoutManager
        if (lm is GridLayoutManager) {

            // if we want to apply spacing around the edge
            if (includeEdge) {
                // With spanCount 3 and verticalSpacing 30, columns 0, 1 and 2 get left/right of
                // 30/10, 20/20 and 10/30. Every gap between columns and each edge then totals 30.
                val left = verticalSpacing - column * verticalSpacing / spanCount
                val right = (column + 1) * verticalSpacing / spanCount
                outRect.left = left
                outRect.right = right
                outRect.top = horizontalSpacing
            } else {
                // With the same numbers, columns get 0/20, 10/10 and 20/0. The inner gaps still
                // sum to 30 and the edges get 0.
                outRect.left = column * verticalSpacing / spanCount
                outRect.right = verticalSpacing - (column + 1) * verticalSpacing / spanCount
                // item top
                if (position >= spanCount) {
                    outRect.top = horizontalSpacing
                }
            }
        } else if (lm is LinearLayoutManager) {
            val orientation = lm.orientation
            if (orientation == RecyclerView.VERTICAL) {
                // Position 0 gets no leading gap unless includeEdge is set.
                if (position > 0 || includeEdge) {
                    outRect.top = verticalSpacing
                }
            } else {
                if (position > 0 || includeEdge) {
                    outRect.left = horizontalSpacing
                }
            }

        }
    }
}
