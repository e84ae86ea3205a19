package com.quaravex.nitro.interfaces

/**
 * Setters for layout and style attributes that take strings, some named as value paths; right
 * margin and the dimension width and height setters accept null.
 */
interface ConfigurableView {
    fun setMarginTop(s: String)
    fun setMarginRight(s: String?)
    fun setMarginLeft(s: String)
    fun setMarginBottom(s: String)
    fun setDimenWidth(s: String?)
    fun setHeight(s: String?)
    fun setWidth(s: String)
    fun setDimenHeight(s: String?)
    /**
     * Each padding side has an Int overload for a direct value and a String overload.
     */
    fun setPaddingTop(paddingTop: Int)
    fun setPaddingTop(s: String)
    fun setPaddingLeft(paddingLeft: Int)
    fun setPaddingLeft(s: String)
    fun setPaddingRight(paddingRight: Int)
    fun setPaddingRight(s: String)
    fun setPaddingBottom(paddingBottom: Int)
    fun setPaddingBottom(s: String)
    fun setPadding(padding: Int)
    fun setPadding(s: String)
    fun setAnimateLayoutChanges(valuePath: String)
    fun setBackgroundColor(valuePath: String)
    fun setBackgroundResourceName(valuePath: String)
    fun setElevation(valuePath: String)
    fun setDimenPaddingEnd(valuePath: String)
    fun setDimenPaddingStart(valuePath: String)
    fun setGradientBackground(s: String)
    fun setCoordinatorBehavior(s: String)
    fun setCollapseMode(s: String)
    fun setScrollFlags(s: String)

    companion object
}
