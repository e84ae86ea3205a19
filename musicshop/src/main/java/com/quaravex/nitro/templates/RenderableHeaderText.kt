/*
 * Shows a heading and a description read from data.customProperties of a JSON item, and makes the
 * whole view clickable with those custom properties. setJson first hands the item to
 * RenderableHelper, then fills the two text views, converts customProperties to a map with Gson,
 * and sets a click listener that passes that map to Library.handleClick with the current activity.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.Utils
import app.renderutil.RenderableHelper

class RenderableHeaderText : RenderableConstraintLayout {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context) : super(context)

    init {
        _init()
    }

    fun _init() {}

    /**
     * The item must be a JsonObject for the cast below; a title that is an object or array is
     * skipped by takeIf instead of reaching asString.
     */
    override fun setJson(json: Any?) {
        RenderableHelper.setJson(this, json)
        val headerView = findViewById<DynamicTextView>(R.id.tvHeader)
        val json = json as JsonObject
        // asString returns the plain text of the value, without JSON quote marks or escapes,
        // and a missing or non-text value gives an empty string.
        val heading = Utils.getJsonElementByPath(json, "data.customProperties.title")
            ?.takeIf { it.isJsonPrimitive }?.asString ?: ""
        headerView.setContent(heading)
        val description = Utils.getJsonElementByPath(json, "data.customProperties.subtitle")
            ?.takeIf { it.isJsonPrimitive }?.asString ?: ""
        findViewById<DynamicTextView>(R.id.tvContent).setContent(description)

        val gson = Gson()
        val customPropertiesJson = Utils.getJsonElementByPath(json, "data.customProperties")
        // Gson reads nested numbers as Double and nested objects as maps; a missing
        // customProperties element yields null, which is passed on to handleClick as is.
        val customProperties: HashMap<String, Any>? = gson.fromJson<Any>(
            customPropertiesJson,
            object : TypeToken<HashMap<String, Any>>() {}.type
        ) as HashMap<String, Any>?
        setOnClickListener {
            Library.handleClick(
                NitroApplication.getCurrentActivity(), this,
                "clickUrl".replace("\"", ""), customProperties
            )
        }
    }
}
