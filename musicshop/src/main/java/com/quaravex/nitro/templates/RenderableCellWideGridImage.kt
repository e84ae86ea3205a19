/*
 * A constraint-layout cell that adds nothing to RenderableCellConstraintLayout; each constructor
 * passes its arguments up and then runs an empty init hook.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet

class RenderableCellWideGridImage : RenderableCellConstraintLayout {
    constructor(context: Context) : super(context) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        _init()
    }

    private fun _init() {}
}
