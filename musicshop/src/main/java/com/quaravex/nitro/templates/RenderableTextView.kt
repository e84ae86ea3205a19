/*
 * Builds one text view from a JSON object. The JSON first goes to the render delegate. String
 * settings are then read from data.customProperties, and a DynamicTextView is created, themed when
 * a style name is given. Text, size, colour, bold and a click handler are applied before the view
 * is added as a child. Each call to setJson creates and adds a new text view.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import com.google.gson.JsonObject
import com.quaravex.nitro.Library
import com.quaravex.nitro.tools.Utils

class RenderableTextView : RenderableFrameLayout {

    /**
     * Keys looked up in the customProperties map; every value is read as a String.
     */
    companion object {
        @JvmStatic val KEY_TEXT = "text"
        @JvmStatic val KEY_STYLE = "style"
        @JvmStatic val KEY_TEXT_SIZE = "textSize"
        @JvmStatic val KEY_TEXT_COLOR = "textColor"
        @JvmStatic val KEY_BOLD = "bold"
        @JvmStatic val KEY_CLICK_URL = "clickUrl"
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Assigned only in setJson, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var textView: DynamicTextView

    override fun getRefreshView(): View {
        return this
    }

    override fun getEmptyView(): View {
        return findViewById<View>(android.R.id.empty);
    }

    override fun setJson(json: Any) {
        var delegate = getRenderDelegate()
        delegate.setJson(json)

        // json must be a JsonObject, and each property below is cast to String?, so a non-string
        // value throws ClassCastException.
        var customProperties: Map<String,Any>? = Utils.toMap(Utils.getJsonElementByPath(json as JsonObject, "data.customProperties")?.asJsonObject) as Map<String, Any>?

        var text = customProperties?.get(KEY_TEXT) as String?
        var style = customProperties?.get(KEY_STYLE) as String?
        var textSize = customProperties?.get(KEY_TEXT_SIZE) as String?
        var textColor = customProperties?.get(KEY_TEXT_COLOR) as String?
        var bold = customProperties?.get(KEY_BOLD) as String?
        var clickUrl = customProperties?.get(KEY_CLICK_URL) as String?


        if (style == null) {
            textView = DynamicTextView(context)
        } else {
            // This resolves a style resource by name in the app's own package; getIdentifier
            // returns 0 when no match exists.
            val resId = context.resources.getIdentifier(style, KEY_STYLE, context.packageName)
            val contextThemeWrapper = ContextThemeWrapper(context, resId)
            textView = DynamicTextView(contextThemeWrapper, null, resId)
        }

        text?.let {
            textView.setContent(Utils.localize(text))
        }

        // "14" becomes 14sp, while a decimal such as "14.5" makes toInt throw
        // NumberFormatException.
        textSize?.let {
            // size is given in sp
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toInt().toFloat())
        }

        // parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
        // IllegalArgumentException otherwise.
        textColor?.let {
            textView.setTextColor(Color.parseColor(textColor))
        }


        bold?.let {
            // Only "true", in any letter case, turns bold on; any other value leaves the typeface
            // as it is.
            if (bold.toBoolean()) {
                textView.setTypeface(textView.typeface, Typeface.BOLD);
            }
        }

        // The URL value itself isn't passed; handleClick gets the key name and the whole map,
        // which must be a HashMap for the cast to succeed.
        clickUrl?.let {
            textView.setOnClickListener {
                Library.handleClick(context, this, KEY_CLICK_URL, customProperties as HashMap<String,Any>)
            }
        }


        addView(textView)
    }
}
