/*
 * Lets any implementing type accept layout and style attributes as strings, and padding also as
 * Ints, without writing its own code. Each default method forwards the implementing object as
 * `this`, with the value unchanged, to a matching ViewAttributes function. The interface keeps no
 * state, and its setters do not depend on each other or on call order.
 */
package com.quaravex.nitro.interfaces

import app.renderutil.ViewAttributes

/**
 * Setters for layout and style attributes that take strings, some named as value paths; right
 * margin and the dimension width and height setters accept null.
 */
interface ConfigurableView {
    fun setMarginTop(s: String) {
        ViewAttributes.setMarginTop(this, s)
    }
    /**
     * Left and right are passed on as end and start margins, so in a right-to-left layout they
     * land on the opposite physical sides.
     */
    fun setMarginRight(s: String?) {
        ViewAttributes.setMarginEnd(this, s)
    }
    fun setMarginLeft(s: String) {
        ViewAttributes.setMarginStart(this, s)
    }
    fun setMarginBottom(s: String) {
        ViewAttributes.setMarginBottom(this, s)
    }
    /**
     * Only the dimension width and height, plain height and right margin take null, and it is
     * passed on unchanged.
     */
    fun setDimenWidth(s: String?) {
        ViewAttributes.setWidthDimen(this, s)
    }
    fun setHeight(s: String?) {
        ViewAttributes.setHeight(this, s)
    }
    fun setWidth(s: String) {
        ViewAttributes.setWidth(this, s)
    }
    fun setDimenHeight(s: String?) {
        ViewAttributes.setHeightDimen(this, s)
    }
    /**
     * Each padding side has an Int overload for a direct value and a String overload.
     */
    fun setPaddingTop(paddingTop: Int) {
        ViewAttributes.setPaddingTop(this, paddingTop)
    }
    fun setPaddingTop(s: String) {
        ViewAttributes.setPaddingTop(this, s)
    }
    /**
     * The Int overloads for left and right call setPaddingStart and setPaddingEnd, while their
     * String overloads call setPaddingLeft and setPaddingRight. The two overloads of one side
     * therefore reach different ViewAttributes functions.
     */
    fun setPaddingLeft(paddingLeft: Int) {
        ViewAttributes.setPaddingStart(this, paddingLeft)
    }
    fun setPaddingLeft(s: String) {
        ViewAttributes.setPaddingLeft(this, s)
    }
    fun setPaddingRight(paddingRight: Int) {
        ViewAttributes.setPaddingEnd(this, paddingRight)
    }
    fun setPaddingRight(s: String) {
        ViewAttributes.setPaddingRight(this, s)
    }
    fun setPaddingBottom(paddingBottom: Int) {
        ViewAttributes.setPaddingBottom(this, paddingBottom)
    }
    fun setPaddingBottom(s: String) {
        ViewAttributes.setPaddingBottom(this, s)
    }
    /**
     * The Int form calls setPaddingAll, while the String form calls setPadding.
     */
    fun setPadding(padding: Int) {
        ViewAttributes.setPaddingAll(this, padding)
    }
    fun setPadding(s: String) {
        ViewAttributes.setPadding(this, s)
    }
    /**
     * Animating layout changes is forwarded as a layout transition set from the value path.
     */
    fun setAnimateLayoutChanges(valuePath: String) {
        ViewAttributes.setLayoutTransition(this, valuePath)
    }
    fun setBackgroundColor(valuePath: String) {
        ViewAttributes.setBackgroundColor(this, valuePath)
    }
    /**
     * A resource name is passed to setBackgroundDrawable, not to a color setter.
     */
    fun setBackgroundResourceName(valuePath: String) {
        ViewAttributes.setBackgroundDrawable(this, valuePath)
    }
    fun setElevation(valuePath: String) {
        ViewAttributes.setElevation(this, valuePath)
    }
    fun setDimenPaddingEnd(valuePath: String) {
        ViewAttributes.setPaddingEndDimen(this, valuePath)
    }
    fun setDimenPaddingStart(valuePath: String) {
        ViewAttributes.setPaddingStartDimen(this, valuePath)
    }
    fun setGradientBackground(s: String) {
        ViewAttributes.setGradientBackground(this, s)
    }
    fun setCoordinatorBehavior(s: String) {
        ViewAttributes.setBehavior(this, s)
    }
    fun setCollapseMode(s: String) {
        ViewAttributes.setCollapseMode(this, s)
    }
    fun setScrollFlags(s: String) {
        ViewAttributes.setScrollFlags(this, s)
    }

    companion object
}
