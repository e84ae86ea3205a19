package com.quaravex.nitro.templates.recyclerview

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Offsets around the list content: every item gets [horizontalMargin] on its left and right, the
 * first item [verticalMargin] above and the last item [verticalMargin] below.
 */
class EdgeItemsDecoration(private val horizontalMargin: Int, private val verticalMargin: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        outRect.left = horizontalMargin
        outRect.right = horizontalMargin
        if (position == 0) outRect.top = verticalMargin
        if (position == state.itemCount - 1) outRect.bottom = verticalMargin
    }
}
