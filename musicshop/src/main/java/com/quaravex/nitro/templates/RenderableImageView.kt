/*
 * Builds an image child from JSON template data: setJson reads icon, style and click URL from
 * data.customProperties, creates a DynamicImageView, themed by the named style resource when one
 * is given, and adds it to this layout. Template height and width go to the inherited dimension
 * setters.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.view.ContextThemeWrapper
import com.google.gson.JsonObject
import com.quaravex.nitro.Library
import com.quaravex.nitro.tools.Utils

class RenderableImageView : RenderableCoordinatorLayout {
    companion object {
        @JvmStatic
        val KEY_STYLE = "style"
        @JvmStatic
        val KEY_ICON = "icon"
        @JvmStatic
        val KEY_CLICK_URL = "clickUrl"
    }

    /**
     * Assigned only in setJson, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var imageView: DynamicImageView

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
            : super(context, attrs, defStyleAttr)

    override fun setJson(json: Any) {
        renderDelegate.setJson(json)
        val jsonObject = json as JsonObject
        val customProperties = Utils.toMap(Utils.getJsonElementByPath(jsonObject, "data.customProperties")?.asJsonObject)
        val content = customProperties?.get(KEY_ICON) as String?
        val style = customProperties?.get(RenderableTextView.KEY_STYLE) as String?
        val clickUrl = customProperties?.get(KEY_CLICK_URL) as String?

        imageView = if (style == null) {
            DynamicImageView(context)
        } else {
            // Finds the style name among this app's resources of type style; getIdentifier returns
            // 0 when none matches.
            val styleId = context.resources.getIdentifier(style, KEY_STYLE, context.packageName)
            DynamicImageView(ContextThemeWrapper(context, styleId), null, styleId)
        }

        // A missing icon leaves the image view without content.
        content?.let { imageView.setContent(Utils.localize(it)) }

        if (clickUrl != null)
            imageView.setOnClickListener {
                Library.handleClick(context, this, KEY_CLICK_URL, customProperties as HashMap<String, Any>)
            }

        this.addView(imageView)
    }

    fun setTemplateHeight(height: String) {
        setDimenHeight(height)
    }

    fun setTemplateWidth(width: String) {
        setDimenWidth(width)
    }
}
