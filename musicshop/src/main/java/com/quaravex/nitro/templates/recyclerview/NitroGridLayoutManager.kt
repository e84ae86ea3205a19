package com.quaravex.nitro.templates.recyclerview

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical grid layout manager that lays out [setExtraSpace] pixels on both ends; 0 keeps the
 * default.
 */
class NitroGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount), ExtraSpacedLayoutManager {
    private var extraSpace = 0

    override fun setExtraSpace(extraSpace: Int) {
        this.extraSpace = extraSpace
    }

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        if (extraSpace > 0) {
            extraLayoutSpace[0] = extraSpace
            extraLayoutSpace[1] = extraSpace
        } else {
            super.calculateExtraLayoutSpace(state, extraLayoutSpace)
        }
    }
}
