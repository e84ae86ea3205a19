/*
 * Wraps ExoPlayer's PlayerControlView as its own type, and each of the three constructors passes
 * its arguments straight to the matching superclass constructor without adding any behaviour.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet

import com.google.android.exoplayer2.ui.PlayerControlView

/**
 * The `NitroPlayerControlView` is a Custom Nitro player control View.
 */

class NitroPlayerControlView : PlayerControlView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

}
