/*
 * Text cell. When textArgumentKey is set, it treats the "text" value as a localization name and
 * shows its translation, filled with an argument taken from the hosting activity's data. Otherwise
 * it leaves binding to the parent class.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.templates.interfaces.NotClickable

class RenderableCellText : RenderableCellConstraintLayout, NotClickable {
    var textArgumentKey: String? = null

    /**
     * Looked up in RenderableActivity.mData under textArgumentKey; null when the context is not
     * that activity.
     */
    private val textArgument: Any?
        get() {
            val context = context
            var result: Any? = null
            when (context) {
                is RenderableActivity -> {
                    result = context.mData[textArgumentKey]
                }
            }
            return result
        }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    override fun setData(data: HashMap<String, Any?>?) {
        // A null map or missing text becomes the string "null" through toString.
        val text = data?.get("text").toString()
        if (textArgumentKey != null) {
            val translation = LocalizationManager.getInstance()
                .getTranslatedStringByName(text, textArgument)
            // Requires a child tagged "text" that is a DynamicTextView; any other child type makes
            // the cast throw.
            val dTextView = findViewWithTag("text") as DynamicTextView
            dTextView.setContent(translation)
        } else {
            super.setData(data)
        }
    }
}
