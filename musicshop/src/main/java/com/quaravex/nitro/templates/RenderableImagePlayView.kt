/*
 * Shows a main image, header, title, subtitle and a play button, with texts set through individual
 * setters and the image and click data taken from a JSON item. setJson stores the item in the
 * render delegate, reads data.customProperties and the first substructure entry's data, loads that
 * entry's imageUrl and wires the play button. The button URL comes from setButtonClickUrl, is read
 * only at tap time, and overrides any clickUrl in the custom properties.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.quaravex.nitro.Library
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.toMapOrNull

class RenderableImagePlayView : RenderableConstraintLayout {
    /**
     * While null, a tap on the play button does nothing, even when custom properties exist.
     */
    private var buttonClickUrl: String? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    init {
        _init()
    }

    private fun _init() {}

    private fun setupClick(customProperties: HashMap<String, Any>?) {
        // Without custom properties no new listener is attached, so a listener from an earlier
        // setJson stays in place.
        customProperties?.let {
            findViewById<DynamicButton>(R.id.btnPlay).setOnClickListener { view ->
                buttonClickUrl?.let {
                    // A copy of the properties gets clickUrl replaced; for example, {clickUrl: a,
                    // x: 1} with buttonClickUrl b sends {clickUrl: b, x: 1}, and the captured map
                    // stays unchanged.
                    Library.handleClick(context, view, "clickUrl", HashMap<String, Any>(customProperties).apply {
                        put("clickUrl", it)
                    })
                }
            }
        }
    }

    fun setButtonClickUrl(buttonClickUrl: String?) {
        this.buttonClickUrl = buttonClickUrl
    }

    fun setButtonText(buttonText: String?) {
        findViewById<DynamicButton>(R.id.btnPlay).setContent(buttonText)
    }

    fun setHeader(header: String?) {
        // The null-safe call means a layout without tvHeader simply ignores the header.
        findViewById<DynamicTextView>(R.id.tvHeader)?.setContent(header)
    }

    override fun setJson(json: Any?) {
        renderDelegate.setJson(json)

        val customProperties: HashMap<String, Any>? =
            Utils.getJsonElementByPath(renderDelegate.json, "data.customProperties")
                ?.asJsonObject
                .toMapOrNull() as HashMap<String, Any>?

        val data: HashMap<String, Any>? =
            Utils.getJsonElementByPath(renderDelegate.json, "substructure.0.data")
                ?.asJsonObject
                .toMapOrNull() as HashMap<String, Any>?

        setupImage(data)

        setupClick(customProperties)
    }

    private fun setupImage(data: HashMap<String, Any>?) {
        // A missing data map or imageUrl passes null to Utils.getImageUrl along with the fixed
        // values 768 and 768; the result is loaded with false as the second setContent argument.
        val url = Utils.getImageUrl(data?.get("imageUrl") as String?, 768, 768)
        findViewById<DynamicImageView>(R.id.ivMainImage).setContent(url, false)
    }

    fun setSubtitle(subtitle: String?) {
        findViewById<DynamicTextView>(R.id.tvSubtitle)?.setContent(subtitle)
    }

    fun setTitle(title: String?) {
        findViewById<DynamicTextView>(R.id.tvTitle)?.setContent(title)
    }

    override fun getEmptyView(): View? = findViewById<View>(android.R.id.empty)


    override fun getRefreshView(): View = this
    /**
     * Does nothing, so refresh requests do not change this view.
     */
    override fun showRefreshView(show: Boolean) {}

}
