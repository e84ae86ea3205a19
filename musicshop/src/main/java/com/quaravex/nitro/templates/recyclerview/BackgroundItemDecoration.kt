package com.quaravex.nitro.templates.recyclerview

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Gives the first item [firstItemPaddingTop] above it and the last item [lastItemPaddingBottom]
 * below it, and draws [firstItemBackground] / [lastItemBackground] across the list width behind
 * that item and its padding. Null backgrounds draw nothing.
 */
class BackgroundItemDecoration(
    private val firstItemBackground: Drawable?,
    private val firstItemPaddingTop: Int,
    private val lastItemBackground: Drawable?,
    private val lastItemPaddingBottom: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        if (position == 0) outRect.top += firstItemPaddingTop
        if (position == state.itemCount - 1) outRect.bottom += lastItemPaddingBottom
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            val top = child.top + child.translationY.toInt()
            val bottom = child.bottom + child.translationY.toInt()
            if (position == 0 && firstItemBackground != null) {
                firstItemBackground.setBounds(0, top - firstItemPaddingTop, parent.width, bottom)
                firstItemBackground.draw(canvas)
            }
            if (position == state.itemCount - 1 && position != RecyclerView.NO_POSITION && lastItemBackground != null) {
                lastItemBackground.setBounds(0, top, parent.width, bottom + lastItemPaddingBottom)
                lastItemBackground.draw(canvas)
            }
        }
    }
}
