/*
 * Fills the album page header from a JSON tree. setJson takes the map at "substructure.0.data" as
 * the model and the optional map at "data.customProperties", then fills the title, artist, action
 * button, release year, song count, a chosen header title and subtitle, the main image and the
 * thumbnail. The custom properties do two jobs: they are added to the artist click parameters, and
 * they can override image and thumbnail sizes. When the model is missing, setJson returns right
 * after RenderableHelper.setJson and changes no child view.
 */
package com.quaravex.musicshop.templates

import android.content.Context
import android.util.AttributeSet
import com.google.gson.JsonObject
import com.quaravex.nitro.Library
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.templates.DynamicImageView
import com.quaravex.nitro.templates.DynamicTextView
import com.quaravex.nitro.templates.RenderableAppBarLayout
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import app.renderutil.RenderableHelper
import kotlin.math.absoluteValue

/**
 * Renderable to render the Album page header.
 */
class RenderableAlbumHeader(context: Context, attrs: AttributeSet?) : RenderableAppBarLayout(context, attrs) {

    init {
        init()
    }

    /**
     * Runs from the init block above and is empty, so building the view does nothing beyond what
     * the superclass does.
     */
    fun init() {
        // Nothing to do here.
    }

    override fun setJson(json: Any?) {
        RenderableHelper.setJson(this, json)
        val root = json as JsonObject?
        val dataElement = Utils.getJsonElementByPath(root, "substructure.0.data")
        // When there is no data object at that path, the header keeps whatever its views showed
        // before.
        val model = Utils.toMap(dataElement?.asJsonObject) as HashMap<String, Any>? ?: return
        val customElement = Utils.getJsonElementByPath(root, "data.customProperties")
        // This map may be null, so every helper below treats it as optional.
        val customProperties = Utils.toMap(customElement?.asJsonObject) as HashMap<String, Any>?

        val titleTv = findViewById<DynamicTextView>(R.id.title)
        titleTv.setContent(model["title"])

        bindArtist(model, customProperties)

        val albumActionButton = findViewById<HeaderActionButton>(R.id.albumActionButton)
        albumActionButton.setContent(model)

        val releaseDate = findViewById<DynamicTextView>(R.id.releaseDate)
        // The stored value is turned into a string before parsing, and only the year taken from
        // the parsed date is shown.
        val year = Utils.getYear(Utils.parseMilliSecondDate(model["releaseDate"].toString()))
        releaseDate.setContent(year.toString())

        val songCount = findViewById<DynamicTextView>(R.id.songCount)
        // The entry count is passed as the argument to the localized songs string.
        songCount.setContent(
            LocalizationManager.getInstance().getTranslatedStringById(R.string.songs, model["entryCount"])
        )

        // This runs before the images are bound, and it can return early without affecting them.
        setupHeaders(model)

        val imageUrl = Utils.getValueByPath(model, "imageUrl") as String?
        bindImage(imageUrl, customProperties)
        bindThumbnail(imageUrl, customProperties)
    }

    private fun bindArtist(model: Map<String, Any>, customProperties: Map<String, Any>?) {
        // Without an artist name the artist view is left as it was and gets no new click listener.
        val artistName = model["artistName"] ?: return
        val artistId = model["artistId"] as String?

        // Bind artist
        val artistTV = findViewById<DynamicTextView>(R.id.artist)
        artistTV.setContent(artistName)
        // The view is enabled only for a non-blank id, so a blank but non-null id still gets the
        // listener below while the view stays disabled.
        artistTV.isEnabled = artistId != null && !artistId.isBlank()

        if (artistId == null) return
        artistTV.setOnClickListener { view ->
            val params = HashMap<String, Any>().apply {
                put("id", artistId)
                put("title", artistName)
                // Custom properties are added last, so a custom "id" or "title" key replaces the
                // artist values put above.
                putAll(customProperties ?: emptyMap())
            }
            Library.handleClick(context, view, "clickUrl", params)
        }

    }

    private fun bindImage(imageUrl: String?, customProperties: Map<String, Any>?) {
        val alternateImage = customProperties?.get("alternativeImage") as String?
        val width =
            customProperties?.get("imageWidth")?.toString()?.toInt() ?: resources.getDimensionPixelSize(R.dimen.default_icon_size)
        val height =
            customProperties?.get("imageHeight")?.toString()?.toInt() ?: resources.getDimensionPixelSize(R.dimen.default_icon_size)

        // Bind image
        val imageIV = findViewById<DynamicImageView>(R.id.image)
        Utils.setImageContent(imageIV, imageUrl, alternateImage, width, height, false)
    }

    private fun bindThumbnail(imageUrl: String?, customProperties: Map<String, Any>?) {
        val width =
            customProperties?.get("thumbnailWidth")?.toString()?.toInt() ?: resources.getDimensionPixelSize(R.dimen.default_icon_size)
        val height =
            customProperties?.get("thumbnailHeight")?.toString()?.toInt() ?: resources.getDimensionPixelSize(R.dimen.default_icon_size)

        // Bind thumbnail
        val thumbnailIV = findViewById<DynamicImageView>(R.id.thumbnail)
        // The thumbnail URL comes from the same image URL, using its own width and height, which
        // can also be overridden.
        val smallImageUrl = Utils.getImageUrl(imageUrl, width, height)
        thumbnailIV.setContent(smallImageUrl)
    }

    private fun setupHeaders(model: Map<String, Any>) {
        val stringifyArray = LocalizationManager.getInstance()
            .getTranslatedStringById(R.string.randomAlbumHeaders)
        // The localized string holds a JSON array of header objects; a missing, blank or
        // unparsable string leaves both header texts unset.
        if (stringifyArray == null || stringifyArray.isBlank()) return
        val headers = Utils.parseJsonArray(stringifyArray) ?: return
        // Pick one header per model, stable for the same content
        val index = (model.hashCode() % headers.size()).absoluteValue
        val header = headers[index].asJsonObject

        // A missing title or subtitle key passes null to the text view.
        val headerTitle = header?.get("title")?.asString
        findViewById<DynamicTextView>(R.id.headerTitle).setContent(headerTitle)
        val headerSubtitle = header?.get("subtitle")?.asString
        findViewById<DynamicTextView>(R.id.headerSubtitle).setContent(headerSubtitle)
    }

    companion object
}
