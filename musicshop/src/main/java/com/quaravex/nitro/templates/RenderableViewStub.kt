package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Special view supporting the lazy inflate use case for views that in certain cases may not be necessary.
 * Same behavior as ViewStub, but able to render content directly since it is a DynamicView.
 * When render is finished, it is replaced by its first child, which takes over the stub's LayoutParams.
 */
class RenderableViewStub : RenderableFrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Replace this ViewStub with [view] using stubs LayoutParams.
     * @param view view that should replace this ViewStub
     * @param parent the parent view in which this ViewStub will be replaced
     */
    private fun replaceSelfWithView(view: View, parent: ViewGroup) {
        val index = parent.indexOfChild(this)
        // The index is read before removal so the replacement lands at the stub's position.
        // removeViewInLayout skips an extra layout request.
        parent.removeViewInLayout(this)
        // Removal does not clear the stub's own LayoutParams, so they can still be handed to the
        // replacement.
        val layoutParams = layoutParams
        if (layoutParams != null) {
            parent.addView(view, index, layoutParams)
        } else {
            parent.addView(view, index)
        }
    }
    /**
     * Called when done rendering dynamic view, meaning when the inner layout (renderview / layoutView)
     * has set content on this ViewStub.
     * Replace this ViewStub with its first child view.
     */
    override fun onFinishRender() {
        super.onFinishRender()
        // With no child, the stub stays in place.
        if (childCount > 0) {
            val childView = getChildAt(0)
            val lazyRenderedView = childView
            // The child must leave the stub first, since a view with a parent cannot be added to
            // another ViewGroup.
            removeViewAt(0)
            // The stub must be attached to a ViewGroup here, or the cast throws.
            replaceSelfWithView(lazyRenderedView, this.parent as ViewGroup)
        }
    }
}
