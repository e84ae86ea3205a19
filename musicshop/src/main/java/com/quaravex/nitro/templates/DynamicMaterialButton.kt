/*
 * A MaterialButton that implements DynamicView, so templates can drive it through the same setters
 * as the other dynamic views. setContent works out both visibility and text from a value of
 * several possible types. Every other override takes a String or Int and passes it, with this
 * button as the target, to a ViewAttributes helper. The class keeps no fields of its own, so each
 * setContent call fully replaces the text and visibility left by the previous one.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.AttributeSet
import android.view.View
import app.renderutil.ViewAttributes
import com.google.android.material.button.MaterialButton
import com.quaravex.nitro.R
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.tools.Utils
import java.util.HashMap

class DynamicMaterialButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.materialButtonStyle
) : MaterialButton(context, attrs, defStyleAttr), DynamicView {



    /**
     * Examples: setContent("") sets GONE but still runs the String branch, so the old text is
     * replaced. setContent(42) shows the button with the text for translation id 42.
     * setContent(null) hides the button and sets null text.
     */
    open override fun setContent(value: Any?) {
        // Null or an empty CharSequence hides the button; every other value, including a HashMap
        // or an unhandled type, shows it.
        visibility = if (value == null || (value is CharSequence ) && value.length == 0) View.GONE else View.VISIBLE
        // Tested before Spanned, which it also is; BufferType.SPANNABLE keeps its spans attached.
        if (value is SpannableStringBuilder) {
            setText(value, BufferType.SPANNABLE)
        } else {
            // Spanned is used as is; String is localized, then parsed as HTML; HashMap goes
            // through getLocalizedString, then HTML; Int is a translation id. Any other type sets
            // null, clearing the text. The !! throws if LocalizationManager has no instance.
            setText((if (value is Spanned) value else if (value is String) Utils.fromHtml(Utils.localize(value)) else if (value is HashMap<*, *>) Utils.fromHtml(
                Utils.getLocalizedString((value as HashMap<String?, String?>?)!!)
            ) else if (value is Int) Utils.fromHtml(
                LocalizationManager.getInstance()!!.getTranslatedStringById(value)
            ) else null) as CharSequence?)
        }
    }
    /**
     * Delegates to DynamicViewHelper so translation matches the other dynamic views.
     */
    override fun getTranslatedStringById(id: Int): String? {
        return DynamicViewHelper.translateStringById(this, id)
    }

    /**
     * The drawable is looked up from a resource name by ViewAttributes, not from a resource id.
     */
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
     * Only this single-value Int form is routed through setPaddingAll. The four-argument
     * View.setPadding stays inherited and bypasses ViewAttributes.
     */
    override fun setPadding(padding: Int) {
        ViewAttributes.setPaddingAll(this, padding)
    }

    /**
     * The Int left and right setters call ViewAttributes' start and end helpers, not left and
     * right ones.
     */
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
     * Unlike the Int forms, the String padding setters call helpers named after the same side,
     * including left and right.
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

    /**
     * TextView.setWidth(Int) and setHeight(Int) remain alongside these String overloads; the Int
     * forms bypass ViewAttributes.
     */
    override fun setWidth(value: String) {
        ViewAttributes.setWidth(this, value)
    }

    override fun setHeight(value: String?) {
        ViewAttributes.setHeight(this, value)
    }

    /**
     * Left and right margins go to the start and end helpers, while top and bottom go to the
     * helpers with matching names.
     */
    override fun setMarginLeft(value: String) {
        ViewAttributes.setMarginStart(this, value)
    }

    override fun setMarginTop(value: String) {
        ViewAttributes.setMarginTop(this, value)
    }

    /**
     * This is the only margin setter here that accepts null, and it passes null to setMarginEnd
     * unchanged.
     */
    override fun setMarginRight(value: String?) {
        ViewAttributes.setMarginEnd(this, value)
    }

    override fun setMarginBottom(value: String) {
        ViewAttributes.setMarginBottom(this, value)
    }

    /**
     * The Dimen setters use ViewAttributes' separate *Dimen helpers. For padding, only the start
     * and end forms exist.
     */
    override fun setDimenPaddingStart(value: String) {
        ViewAttributes.setPaddingStartDimen(this, value)
    }

    override fun setDimenPaddingEnd(value: String) {
        ViewAttributes.setPaddingEndDimen(this, value)
    }

    /**
     * The width and height Dimen forms accept null and forward it unchanged.
     */
    override fun setDimenWidth(value: String?) {
        ViewAttributes.setWidthDimen(this, value)
    }

    override fun setDimenHeight(value: String?) {
        ViewAttributes.setHeightDimen(this, value)
    }

    /**
     * The helper called here is setBehavior, so look for it under that name in ViewAttributes.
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
     * This forwards to ViewAttributes.setLayoutTransition; the method name differs from the
     * template attribute.
     */
    override fun setAnimateLayoutChanges(value: String) {
        ViewAttributes.setLayoutTransition(this, value)
    }

    override fun setElevation(value: String) {
        ViewAttributes.setElevation(this, value)
    }

}
