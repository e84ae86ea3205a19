package com.quaravex.nitro.templates.scalable

import android.graphics.Matrix
import android.graphics.RectF
import android.view.MotionEvent

/**
 * Interface for scalable controllers
 */
interface ScalableController {
    /**
     * Receives transform updates from the controller. The view registers itself in init() and, on
     * each call, may switch to the huge-image controller, then invalidates so that onDraw draws
     * with the new matrix.
     */
    interface Listener {
        /**
         * Called whenever the transform matrix has changed.
         */
        fun onTransformChanged(transform: Matrix)
    }

    /** Returns the transformation matrix.  */
    val transform: Matrix

    /** Returns the current scale factor.  */
    val scaleFactor: Float

    /**
     * Sets the maximum scale factor.
     */
    fun setMaxScaleFactor(maxScaleFactor: Float)

    /**
     * Enables or disables scaling.
     */
    fun setScaleEnabled(enabled: Boolean)

    /**
     * Sets whether gesture responding is enabled or disabled.
     */
    var isEnabled: Boolean

    /**
     * Sets the image bounds.
     */
    fun setImageBounds(imageBounds: RectF)

    /**
     * Sets the view bounds.
     */
    fun setViewBounds(viewBounds: RectF)

    /**
     * Sets the listener for this controller.
     */
    fun setListener(listener: Listener)

    /**
     * Informs the controller about an incoming touch event.
     *
     * @param event event to handle
     * @return whether the event was handled or not
     */
    fun onTouchEvent(event: MotionEvent): Boolean
}
