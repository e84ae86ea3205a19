/*
 * Binds an artist page header from a JSON tree. setJson takes the model map from
 * substructure.0.data and optional custom properties from data.customProperties. It then fills the
 * title, the image and the genres view from them.
 */
package com.quaravex.musicshop.templates

import android.content.Context
import android.util.AttributeSet
import com.google.gson.JsonObject
import com.quaravex.nitro.templates.DynamicImageView
import com.quaravex.nitro.templates.DynamicTextView
import com.quaravex.nitro.templates.RenderableAppBarLayout
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import app.renderutil.RenderableHelper

class RenderableArtistHeader(context: Context, attrs: AttributeSet?) : RenderableAppBarLayout(
    context, attrs
) {

    /**
     * init() runs once, during construction, before any setJson call.
     */
    init {
        init()
    }

    fun init() {
    }

    override fun setJson(json: Any?) {
        // The helper runs on every call, including calls that return early for a missing model.
        RenderableHelper.setJson(this, json)
        // A null json passes this cast, but a non-null value that is not a JsonObject throws
        // ClassCastException.
        val root = json as JsonObject?
        val dataElement = Utils.getJsonElementByPath(root, "substructure.0.data")
        // Without a data object under substructure.0, nothing is bound and the views keep their
        // previous content.
        val model = Utils.toMap(dataElement?.asJsonObject) as HashMap<String, Any>? ?: return
        val customElement = Utils.getJsonElementByPath(root, "data.customProperties")
        val customProperties = Utils.toMap(customElement?.asJsonObject) as HashMap<String, Any>?
        val titleTv: DynamicTextView = findViewById(R.id.title)
        titleTv.setContent(model["title"])

        // customProperties may be null. Each size then falls back to default_icon_size.
        val alternateImage = customProperties?.get("alternativeImage") as String?
        val imageUrl = model["imageUrl"] as String?
        val width =
            customProperties?.get("imageWidth")?.toString()?.toInt() ?: resources.getDimensionPixelSize(R.dimen.default_icon_size)
        val height =
            customProperties?.get("imageHeight")?.toString()?.toInt() ?: resources.getDimensionPixelSize(R.dimen.default_icon_size)
        Utils.setImageContent(
            findViewById<DynamicImageView>(R.id.image),
            imageUrl,
            alternateImage,
            width,
            height,
            false
        )

        // The genres view receives the whole model and reads its own fields.
        val genresV: DynamicGenresView = findViewById(R.id.genres)
        genresV.setContent(model)
    }
}
