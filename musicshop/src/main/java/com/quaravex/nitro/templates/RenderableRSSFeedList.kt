/*
 * Calls copyArrayByPath with "articles" and the nested path substructure.0.substructure.0.data,
 * then renders through RenderableHelper.setJson; input that is not a JsonObject is ignored.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet

import app.renderutil.RenderableHelper

import com.google.gson.JsonObject
import com.quaravex.nitro.tools.copyArrayByPath

class RenderableRSSFeedList : RenderableLinearLayout {
    @JvmOverloads
    constructor(context: Context, attributeSet: AttributeSet? = null,
                defStyleAttr: Int = 0) : super(context, attributeSet, defStyleAttr)

    override fun setJson(json: Any?) {
        if (json !is JsonObject) return

        json.copyArrayByPath("articles", "substructure.0.substructure.0.data")
        RenderableHelper.setJson(this, json)
    }
}
