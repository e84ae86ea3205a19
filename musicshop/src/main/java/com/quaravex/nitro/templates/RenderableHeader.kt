/*
 * Shows a section header with a title and a "more" button, configured through string setters and
 * through setData, which stores the map and lets DynamicViewContainerHelper fill the section. The
 * button's listener is set once in onFinishInflate but reads the fields only when tapped, so
 * setters and setData called later still take effect. Each tap builds a fresh map of click URL,
 * navigation and category, then overlays the latest data map, whose keys win on any clash.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.quaravex.nitro.Library
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.Utils

class RenderableHeader : RenderableConstraintLayout {
    /**
     * These fields are empty strings until set; the click map always holds all three values, even
     * when empty.
     */
    private var buttonClickUrl = ""
    private var buttonClickNavigation = ""
    private var categoryId = ""
    /**
     * Chooses whether categoryId is sent under the key query (true) or id (false).
     */
    private var automated: Boolean = false
    private var mData: HashMap<String, Any>? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context) : super(context)

    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<DynamicButton>(R.id.tvGroupButtonMore).run {
            val visibility = this.visibility

            // Keep the visibility unchanged by setContent
            this.setContent(this@RenderableHeader.resources.getString(R.string.moreText))
            this.visibility = visibility
            this.setOnClickListener {
                // The anonymous HashMap fills itself in its init block at click time; putAll runs
                // last, so a clickKey, navigation, id or query entry in mData replaces the setter
                // value.
                Library.handleClick(this@RenderableHeader.context, it, CLICK_KEY, object : HashMap<String, Any>() {
                    init {
                        put(CLICK_KEY, buttonClickUrl)
                        put(NAVIGATION_KEY, buttonClickNavigation)
                        put(if (automated) "query" else "id", categoryId)
                        mData?.let { data ->
                            putAll(data)
                        }
                    }
                })
            }
        }
    }

    fun setAutomated(automated: String) {
        // Text that Utils cannot read as a boolean leaves automated false.
        this.automated = Utils.parseBooleanOrDefault(automated, false)
    }

    fun setButtonClickNavigation(buttonClickNavigation: String) {
        this.buttonClickNavigation = buttonClickNavigation
    }

    fun setButtonClickUrl(buttonClickUrl: String) {
        this.buttonClickUrl = buttonClickUrl
    }

    /**
     * Requires tvGroupButtonMore to be a Button; the text passes through Utils.localize before
     * display.
     */
    fun setButtonText(text: String) {
        (findViewById<View>(R.id.tvGroupButtonMore) as Button).run {
            this.text = Utils.localize(text)
        }
    }

    fun setButtonTextColor(color: String) {
        // Color.parseColor throws IllegalArgumentException for unknown color text; it is logged
        // and the current color is kept.
        try {
            (findViewById<View>(R.id.tvGroupButtonMore) as Button).run {
                this.setTextColor(Color.parseColor(color))
            }
        } catch (exception: IllegalArgumentException) {
            NitroLogger.logError("Error while setButtonTextColor in the " + RenderableHeader::class.java.simpleName + ", error: " + exception.message)
        }
    }

    fun setCategoryId(categoryId: String) {
        this.categoryId = categoryId
    }

    override fun setData(data: HashMap<String, Any>) {
        // Kept so that the button's click map includes every entry of the latest data.
        mData = data
        DynamicViewContainerHelper.applySectionContents(this, data)
    }

    /**
     * Sets the title text as given, without the localization that setButtonText applies.
     */
    fun setTitle(title: String) {
        (findViewById<View>(R.id.tvGroupName) as TextView).run {
            this.text = title
        }
    }

    fun setTitleTextColor(color: String) {
        try {
            (findViewById<View>(R.id.tvGroupName) as TextView).run {
                this.setTextColor(Color.parseColor(color))
            }
        } catch (exception: IllegalArgumentException) {
            NitroLogger.logError("Error while setHeaderTextColor in the " + RenderableHeader::class.java.simpleName + ", error: " + exception.message)
        }
    }

    companion object {
        /**
         * clickKey is both the key handed to Library.handleClick and the map key holding
         * buttonClickUrl.
         */
        private const val CLICK_KEY = "clickKey"
        private const val NAVIGATION_KEY = "navigation"
    }
}
