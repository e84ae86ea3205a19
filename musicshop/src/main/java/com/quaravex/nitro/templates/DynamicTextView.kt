/*
 * A text view for templates: setContent turns a value of several types into visibility and text,
 * and each other override forwards a layout attribute to ViewAttributes. The mutable fromHtml flag
 * decides whether strings, maps and translation ids are parsed as HTML or set as plain localized
 * text. A SpannedText value also rewrites URL spans and installs LinkMovementMethod. Nothing
 * resets that movement method, so it stays in place for later content. Because setContent only
 * assigns text in its matching branches, state from earlier calls can persist.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.renderutil.ViewAttributes
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.tools.SpannedText
import com.quaravex.nitro.tools.Utils

/**
 * Open so subclasses can change content handling; visibility follows whatever is passed to
 * setContent.
 */
open class DynamicTextView : AppCompatTextView, DynamicView {
    /**
     * Defaults to true. Set it before setContent: it is read only when text is set, and existing
     * text is not re-rendered.
     */
    var fromHtml = true


    /**
     * The constructors do no extra setup, so the view starts with fromHtml = true and the
     * superclass defaults.
     */
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
    }

    /**
     * Examples: setContent(null) sets GONE and keeps the old text, unlike DynamicMaterialButton,
     * which clears it. With fromHtml false, setContent("<b>x</b>") sets the localized string
     * without HTML parsing.
     */
    override fun setContent(value: Any?) {
        // Empty text hides the view. An unhandled type leaves it visible with its previous text,
        // because no branch below matches.
        visibility = if (value == null || (value is CharSequence) && TextUtils.isEmpty(value))
            View.GONE
        else
            View.VISIBLE

        // Must be tested before Spanned, which it also implements, so it gets the SPANNABLE buffer
        // type.
        if (value is SpannableStringBuilder) {
            setText(value, BufferType.SPANNABLE)
        }else if (value is SpannedText) {
            // replaceUrlSpans receives only the view, so it must run after setText in order to act
            // on this new text.
            setText(value.spanned)
            Utils.replaceUrlSpans(this)
            movementMethod = LinkMovementMethod.getInstance()
        }else if (value is Spanned) {
            // A plain Spanned is set without localization or HTML parsing, using the default
            // buffer type.
            setText(value)
        } else if (value is String) {
            // The string is localized first; the result is then parsed as HTML only if fromHtml is
            // true.
            setText(
                if (fromHtml) Utils.fromHtml(Utils.localize(value as String?)) else Utils.localize(
                    value
                )
            )
        } else if (value is HashMap<*, *>) {
            // HashMap content goes through getLocalizedString, with HTML parsing only when
            // fromHtml is true.
            setText(if (fromHtml) Utils.fromHtml(Utils.getLocalizedString((value as HashMap<String, String>?)!!)) else Utils.getLocalizedString(
                (value as HashMap<String?, String?>?)!!
            ))
        } else if (value is Int) {
            // Int is a translation id; the !! throws if LocalizationManager has no instance.
            setText(if (fromHtml) Utils.fromHtml(LocalizationManager.getInstance()!!.getTranslatedStringById(value)) else LocalizationManager.getInstance()!!.getTranslatedStringById(value))
        }
    }

    /**
     * Translation is delegated to DynamicViewHelper, the same helper the button and dummy view
     * use.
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
     * Only the single-value padding is routed through setPaddingAll; the inherited four-argument
     * setPadding still reaches the view directly.
     */
    override fun setPadding(padding: Int) {
        ViewAttributes.setPaddingAll(this, padding)
    }

    /**
     * The Int left and right padding setters map to ViewAttributes' start and end helpers.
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
     * The String padding setters call same-side helpers, left and right included, and leave
     * parsing to ViewAttributes.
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

    override fun setHeight(value: String?) {
        ViewAttributes.setHeight(this, value)
    }

    /**
     * The left and right margins map to start and end helpers; setMarginRight alone accepts null.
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
     * The Dimen padding setters exist only for start and end and call separate *Dimen helpers.
     */
    override fun setDimenPaddingStart(value: String) {
        ViewAttributes.setPaddingStartDimen(this, value)
    }

    override fun setDimenPaddingEnd(value: String) {
        ViewAttributes.setPaddingEndDimen(this, value)
    }

    /**
     * The width and height Dimen forms accept null and forward it to ViewAttributes unchanged.
     */
    override fun setDimenWidth(value: String?) {
        ViewAttributes.setWidthDimen(this, value)
    }

    override fun setDimenHeight(value: String?) {
        ViewAttributes.setHeightDimen(this, value)
    }

    /**
     * The coordinator behavior string is handed to ViewAttributes.setBehavior.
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
     * animateLayoutChanges is applied through ViewAttributes.setLayoutTransition.
     */
    override fun setAnimateLayoutChanges(value: String) {
        ViewAttributes.setLayoutTransition(this, value)
    }

    /**
     * This String overload sits beside TextView's setElevation(Float), which bypasses
     * ViewAttributes.
     */
    override fun setElevation(value: String) {
        ViewAttributes.setElevation(this, value)
    }

}
