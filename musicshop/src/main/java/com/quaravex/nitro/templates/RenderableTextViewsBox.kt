/*
 * A constraint layout whose only behaviour is to pass its data map to
 * DynamicViewContainerHelper.applySectionContents; the shorter constructors default attrs to null
 * and the style to 0.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet

class RenderableTextViewsBox : RenderableConstraintLayout {

    constructor(context: Context): this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun setData(data: HashMap<String, Any>?) {
        DynamicViewContainerHelper.applySectionContents(this, data)
    }
}
