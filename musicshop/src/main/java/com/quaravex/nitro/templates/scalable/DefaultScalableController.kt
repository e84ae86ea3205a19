package com.quaravex.nitro.templates.scalable

import android.graphics.Matrix
import android.graphics.RectF
import android.view.MotionEvent
import com.quaravex.nitro.Library
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Pinch to zoom and drag to pan, kept inside the image bounds; a tap runs the click callback.
 */
class DefaultScalableController private constructor(
    private val clickCallback: Library.ClickCallback?
) : ScalableController {

    companion object {
        private const val TAP_SLOP_PX = 16f
        private const val TAP_TIMEOUT_MS = 300L

        @JvmStatic
        fun newInstance(clickCallback: Library.ClickCallback?): ScalableController =
            DefaultScalableController(clickCallback)
    }

    private var listener: ScalableController.Listener? = null
    private var maxScaleFactor = 2f
    private var scaleEnabled = true
    private val imageBounds = RectF()
    private val viewBounds = RectF()
    private val mappedBounds = RectF()
    private val values = FloatArray(9)

    private var lastX = 0f
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L
    private var lastSpan = 0f
    private var isTap = false
    private var pointersChanged = false

    override val transform = Matrix()

    override val scaleFactor: Float
        get() {
            transform.getValues(values)
            return values[Matrix.MSCALE_X]
        }

    /**
     * Turning it off also drops any zoom, so the next image starts unscaled.
     */
    override var isEnabled: Boolean = false
        set(value) {
            field = value
            if (!value && !transform.isIdentity) {
                transform.reset()
                listener?.onTransformChanged(transform)
            }
        }

    override fun setMaxScaleFactor(maxScaleFactor: Float) {
        this.maxScaleFactor = maxScaleFactor
    }

    override fun setScaleEnabled(enabled: Boolean) {
        scaleEnabled = enabled
    }

    override fun setImageBounds(imageBounds: RectF) {
        this.imageBounds.set(imageBounds)
    }

    override fun setViewBounds(viewBounds: RectF) {
        this.viewBounds.set(viewBounds)
    }

    override fun setListener(listener: ScalableController.Listener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                downX = event.x
                downY = event.y
                downTime = event.eventTime
                lastSpan = 0f
                isTap = true
                pointersChanged = false
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                isTap = false
                lastSpan = 0f
                pointersChanged = true
            }
            MotionEvent.ACTION_MOVE -> onMove(event)
            MotionEvent.ACTION_UP -> {
                if (isTap && event.eventTime - downTime <= TAP_TIMEOUT_MS) {
                    clickCallback?.isFinished()
                }
            }
        }
        return true
    }

    private fun onMove(event: MotionEvent) {
        var focusX = 0f
        var focusY = 0f
        for (i in 0 until event.pointerCount) {
            focusX += event.getX(i)
            focusY += event.getY(i)
        }
        focusX /= event.pointerCount
        focusY /= event.pointerCount
        if (pointersChanged) {
            lastX = focusX
            lastY = focusY
            pointersChanged = false
        }
        if (isTap && (abs(focusX - downX) > TAP_SLOP_PX || abs(focusY - downY) > TAP_SLOP_PX)) {
            isTap = false
        }
        if (isTap) return

        if (event.pointerCount > 1 && scaleEnabled) {
            val span = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
            if (lastSpan > 0f) {
                val current = scaleFactor
                val target = (current * span / lastSpan).coerceIn(1f, maxScaleFactor)
                transform.postScale(target / current, target / current, focusX, focusY)
            }
            lastSpan = span
        }
        transform.postTranslate(focusX - lastX, focusY - lastY)
        lastX = focusX
        lastY = focusY
        limitTranslation()
        listener?.onTransformChanged(transform)
    }

    /**
     * An image smaller than the view is centred; a larger one may not leave a gap at any edge.
     */
    private fun limitTranslation() {
        mappedBounds.set(imageBounds)
        transform.mapRect(mappedBounds)
        val dx = limit(mappedBounds.left, mappedBounds.right, viewBounds.left, viewBounds.right)
        val dy = limit(mappedBounds.top, mappedBounds.bottom, viewBounds.top, viewBounds.bottom)
        if (dx != 0f || dy != 0f) {
            transform.postTranslate(dx, dy)
        }
    }

    private fun limit(imageStart: Float, imageEnd: Float, viewStart: Float, viewEnd: Float): Float = when {
        imageEnd - imageStart <= viewEnd - viewStart -> (viewStart + viewEnd) / 2 - (imageStart + imageEnd) / 2
        imageStart > viewStart -> viewStart - imageStart
        imageEnd < viewEnd -> viewEnd - imageEnd
        else -> 0f
    }
}
