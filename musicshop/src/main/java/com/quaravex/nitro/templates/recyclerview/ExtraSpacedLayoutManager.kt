package com.quaravex.nitro.templates.recyclerview

/**
 * A layout manager that lays out extra pixels beyond the visible area, so items are prepared
 * before they scroll in.
 */
interface ExtraSpacedLayoutManager {
    fun setExtraSpace(extraSpace: Int)
}
