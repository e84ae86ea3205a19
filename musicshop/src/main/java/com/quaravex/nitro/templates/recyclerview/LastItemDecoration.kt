package com.quaravex.nitro.templates.recyclerview

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Class extending [RecyclerView.ItemDecoration] to add dynamic bottom spacing to the last item
 **/
class LastItemDecoration(var marginVertical: Int) : RecyclerView.ItemDecoration() {

  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
    val position = parent.getChildAdapterPosition(view)
    // Only the last position of the current layout pass gets the offset. A changed marginVertical
    // applies when offsets are next computed.
    if (position == state.itemCount - 1) {
      outRect.bottom = marginVertical
    }
  }

}
