/*
 * Empty placeholder view for dynamic templates: it implements DynamicView but has no drawing code
 * of its own. Each styling setter passes this view and the raw value to the matching
 * ViewAttributes helper, so parsing and layout-parameter changes happen there. Visibility is the
 * one thing it changes directly, in setContent.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.renderutil.ViewAttributes

class DynamicDummyView : View, DynamicView {
    constructor(context: Context?) : super(context) {
        _init()
    }

    /**
     * Any non-null value, whatever its type or content, only makes the view visible; null leaves
     * visibility as it was.
     */
    override fun setContent(value: Any?) {
        if (value == null) {
            return
        }
        visibility = VISIBLE
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        _init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        _init()
    }

    private fun _init() {}
    /**
     * Delegates to DynamicViewHelper, passing this view along with the id; the result may be null.
     */
    override fun getTranslatedStringById(id: Int): String? {
        return DynamicViewHelper.translateStringById(this, id)
    }

    override fun setBackgroundResourceName(value: String) {
        ViewAttributes.setBackgroundDrawable(this, value)
    }

    override fun setBackgroundColor(value: String) {
        ViewAttributes.setBackgroundColor(this, value)
    }

    override fun setGradientBackground(value: String) {
        ViewAttributes.setGradientBackground(this, value)
    }

    /**
     * In the Int padding setters, left and right go to the start and end helpers, while the String
     * overloads below use the left and right helpers.
     */
    override fun setPadding(padding: Int) {
        ViewAttributes.setPaddingAll(this, padding)
    }

    override fun setPaddingLeft(padding: Int) {
        ViewAttributes.setPaddingStart(this, padding)
    }

    override fun setPaddingTop(padding: Int) {
        ViewAttributes.setPaddingTop(this, padding)
    }

    override fun setPaddingRight(padding: Int) {
        ViewAttributes.setPaddingEnd(this, padding)
    }

    override fun setPaddingBottom(padding: Int) {
        ViewAttributes.setPaddingBottom(this, padding)
    }

    /**
     * String overloads hand the raw text to ViewAttributes unparsed, so the accepted format is
     * whatever those helpers take.
     */
    override fun setPadding(value: String) {
        ViewAttributes.setPadding(this, value)
    }

    override fun setPaddingLeft(value: String) {
        ViewAttributes.setPaddingLeft(this, value)
    }

    override fun setPaddingTop(value: String) {
        ViewAttributes.setPaddingTop(this, value)
    }

    override fun setPaddingRight(value: String) {
        ViewAttributes.setPaddingRight(this, value)
    }

    override fun setPaddingBottom(value: String) {
        ViewAttributes.setPaddingBottom(this, value)
    }

    override fun setWidth(value: String) {
        ViewAttributes.setWidth(this, value)
    }

    /**
     * Nullable values here, in setMarginRight and in the dimen size setters are passed to
     * ViewAttributes as they are.
     */
    override fun setHeight(value: String?) {
        ViewAttributes.setHeight(this, value)
    }

    /**
     * Left and right margins map to the start and end helpers, the same way the Int padding
     * setters do.
     */
    override fun setMarginLeft(value: String) {
        ViewAttributes.setMarginStart(this, value)
    }

    override fun setMarginTop(value: String) {
        ViewAttributes.setMarginTop(this, value)
    }

    override fun setMarginRight(value: String?) {
        ViewAttributes.setMarginEnd(this, value)
    }

    override fun setMarginBottom(value: String) {
        ViewAttributes.setMarginBottom(this, value)
    }

    /**
     * Dimen variants call separate ViewAttributes helpers from the plain padding and size setters.
     */
    override fun setDimenPaddingStart(value: String) {
        ViewAttributes.setPaddingStartDimen(this, value)
    }

    override fun setDimenPaddingEnd(value: String) {
        ViewAttributes.setPaddingEndDimen(this, value)
    }

    override fun setDimenWidth(value: String?) {
        ViewAttributes.setWidthDimen(this, value)
    }

    override fun setDimenHeight(value: String?) {
        ViewAttributes.setHeightDimen(this, value)
    }

    /**
     * Coordinator behavior, scroll flags and collapse mode are each forwarded unchanged to
     * ViewAttributes.
     */
    override fun setCoordinatorBehavior(value: String) {
        ViewAttributes.setBehavior(this, value)
    }

    override fun setScrollFlags(value: String) {
        ViewAttributes.setScrollFlags(this, value)
    }

    override fun setCollapseMode(value: String) {
        ViewAttributes.setCollapseMode(this, value)
    }

    /**
     * Routed to ViewAttributes.setLayoutTransition with the raw string.
     */
    override fun setAnimateLayoutChanges(value: String) {
        ViewAttributes.setLayoutTransition(this, value)
    }

    override fun setElevation(value: String) {
        ViewAttributes.setElevation(this, value)
    }

}
