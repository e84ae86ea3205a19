package com.quaravex.musicshop.templates.chips

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.e_2

/**
 * Item animator installed on the chip list in RenderableCellFilterChips.onFinishInflate.
 */
class RenderableCellFilterChipsAnimator : e_2() {

    override fun z(holder: RecyclerView.e0_2): Boolean {
        H(holder)
        G(holder)
        return true
    }

}
