/*
 * Builds a Button from a JSON node's data.customProperties and adds it as a child of this frame
 * layout. setJson first hands the JSON to the render delegate. It then reads the text, style and
 * onClickEvent keys and creates the button, themed by a named style resource when one is given. A
 * click forwards the click URL and the remaining custom properties to Library.handleClick.
 */
package com.quaravex.nitro.templates

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.google.gson.JsonObject
import com.quaravex.nitro.Library
import com.quaravex.nitro.tools.Utils
import androidx.appcompat.view.ContextThemeWrapper

open class RenderableButton : RenderableFrameLayout {
    lateinit var button: Button

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * Each call creates a new button and adds it as a child; the button field refers to the latest
     * one.
     */
    override fun setJson(json: Any) {
        renderDelegate.setJson(json)
        val data = json as JsonObject
        // Null when the path is missing, which produces a plain button with no text and no click
        // handler.
        val customProperties = Utils.toMap(
            Utils.getJsonElementByPath(data, "data.customProperties")?.asJsonObject
        ) as HashMap<String, Any>?

        val text = customProperties?.get(KEY_TEXT) as String?
        val clickUrl = customProperties?.get(KEY_ON_CLICK_EVENT) as String?
        button = createButton(customProperties)

        if (text != null) {
            // The text is passed through Utils.localize, so it may be a lookup key rather than
            // display text.
            button.text = Utils.localize(text)
        }

        if (clickUrl != null) {
            button.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    handleClickEvent(clickUrl, customProperties)
                }
            })
        }

        addView(button)

    }

    private fun createButton(customProperties: Map<String, Any>?): Button {
        val styleResource = customProperties?.get(KEY_STYLE) as String?
        return when {
            styleResource == null -> {
                Button(context)
            }
            else -> {
                createStyledButton(styleResource)
            }
        }
    }

    @SuppressLint("ResourceType")
    private fun createStyledButton(styleResource: String): Button {
        // The name is resolved as a "style" resource in the app package, reusing KEY_STYLE as the
        // type name; an unknown name yields id 0.
        val styleId = context.resources.getIdentifier(styleResource, KEY_STYLE, context.packageName)
        val a: TypedArray = context.obtainStyledAttributes(
            styleId, intArrayOf(
                android.R.attr.layout_width,
                android.R.attr.layout_height
            )
        )
        try {
            // 0 is the default that marks an attribute the style does not set.
            var layoutWidth: Int = a.getLayoutDimension(0, 0)
            var layoutHeight: Int = a.getLayoutDimension(1, 0)

            layoutWidth = when {
                // A missing width becomes -1 (MATCH_PARENT) and a missing height becomes -2
                // (WRAP_CONTENT); an explicit 0 is treated the same as missing.
                layoutWidth == 0 -> {
                    -1
                }
                else -> {
                    layoutWidth
                }
            }

            layoutHeight = when {
                layoutHeight == 0 -> {
                    -2
                }
                else -> {
                    layoutHeight
                }
            }

            // The style is applied both as the wrapper theme and as defStyleRes.
            return Button(ContextThemeWrapper(context, styleId), null, 0, styleId).also {
                it.layoutParams = FrameLayout.LayoutParams(layoutWidth, layoutHeight)
            }
        } finally {
            // Recycled in finally, so it is released even when button construction throws.
            a.recycle()
        }
    }

    /**
     * Sends the custom properties without onClickEvent, plus clickUrl. A URI with a scheme is
     * passed by the key name "clickUrl", so the handler reads it from the map; a schemeless value
     * is passed directly.
     */
    private fun handleClickEvent(clickUrl: String, additionalData: Map<String, Any>?) {
        val uri = Uri.parse(clickUrl)
        val data = object : HashMap<String, Any>() {
            init {
                when {
                    additionalData != null -> {
                        this.putAll(additionalData)
                        this.remove(KEY_ON_CLICK_EVENT)
                    }
                }
                this["clickUrl"] = clickUrl
            }
        }

        when {
            uri.scheme != null -> {
                Library.handleClick(this.context, null, "clickUrl", data)
            }
            else -> {
                Library.handleClick(this.context, clickUrl, null, data)
            }
        }
    }

    override fun getEmptyView() = findViewById(android.R.id.empty) as View?

    override fun getRefreshView(): View {
        return this
    }

    companion object {
        /**
         * Exposed to Java as static getters; only this class can reassign them.
         */
        @JvmStatic
        var KEY_ON_CLICK_EVENT = "onClickEvent"
            private set

        @JvmStatic
        var KEY_STYLE = "style"
            private set

        @JvmStatic
        var KEY_TEXT = "text"
            private set
    }
}
