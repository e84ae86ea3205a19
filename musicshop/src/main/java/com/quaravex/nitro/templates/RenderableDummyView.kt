/*
 * A RenderableFrameLayout subclass that adds no behaviour of its own: each of its three
 * constructors chains to the matching superclass constructor and then calls _init, whose body is
 * empty.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet

/**
 * Empty placeholder view.
 */
class RenderableDummyView : RenderableFrameLayout {
    constructor(context: Context) : super(context) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        _init()
    }

    private fun _init() {
    }
}
