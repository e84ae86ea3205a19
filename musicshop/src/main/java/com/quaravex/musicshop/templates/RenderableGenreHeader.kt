/*
 * Renders a header image inside an app bar from JSON. setJson hands the JSON to RenderableHelper
 * and reads data.customProperties. It then fills the image view using three inputs: an image URL
 * looked up through the settings manager by the hosting activity's data id, the alternativeImage
 * property, and optional width and height values.
 */
package com.quaravex.musicshop.templates

import android.content.Context
import android.util.AttributeSet
import app.renderutil.RenderableHelper
import com.google.gson.JsonObject
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.templates.DynamicImageView
import com.quaravex.nitro.templates.RenderableActivity
import com.quaravex.nitro.templates.RenderableAppBarLayout
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R

class RenderableGenreHeader @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : RenderableAppBarLayout(context, attrs) {

    init {
        initViews()
    }

    override fun setJson(jObj: Any?) {
        RenderableHelper.setJson(this, jObj)
        // jObj must be a JsonObject or null. Any other type throws.
        val jsonProperties = Utils.getJsonElementByPath(jObj as JsonObject?, "data.customProperties")
        val customProperty = Utils.toMap(jsonProperties?.asJsonObject)
        // A null customProperties object leaves this null, but an alternativeImage value that is
        // not a String throws ClassCastException.
        val backdropCustomProp = customProperty?.get("alternativeImage") as String?
        val backdropUrl = NitroApplication.getInstance().settingsManager.getImageByCustomProperty("id", ((context as Renderable) as RenderableActivity).data?.get("id")?.toString() ?: "")
        // Missing imageWidth or imageHeight falls back to the default_icon_size dimension.
        Utils.setImageContent(findViewById<DynamicImageView>(R.id.imageView), backdropUrl, backdropCustomProp, customProperty?.get("imageWidth")?.toString()?.toInt() ?: resources.getDimensionPixelSize(R.dimen.default_icon_size), customProperty?.get("imageHeight")?.toString()?.toInt() ?: resources.getDimensionPixelSize(R.dimen.default_icon_size), false)
    }

    fun initViews() {}
}
