/*
 * Removes chips from the list at once, with no fade, while leaving every other item animation to
 * DefaultItemAnimator.
 */
package com.quaravex.musicshop.templates.chips

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * Item animator installed on the chip list in RenderableCellFilterChips.onFinishInflate.
 */
class RenderableCellFilterChipsAnimator : DefaultItemAnimator() {

    override fun animateRemove(holder: RecyclerView.ViewHolder): Boolean {
        // Start and finish are dispatched back to back, so RecyclerView can recycle the holder
        // immediately.
        dispatchRemoveStarting(holder)
        dispatchRemoveFinished(holder)
        return true
    }

}
