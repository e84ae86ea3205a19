/*
 * Shows an image loaded through Fresco that the user can zoom and pan with a ScalableController.
 * Touch events go to the controller first. When its matrix changes, it calls onTransformChanged,
 * which invalidates the view so onDraw redraws with that matrix applied to the canvas. The
 * controller is turned on only when a final image arrives, with fresh bounds, and is turned off on
 * release or whenever controllers are replaced. An optional second Drawee controller is swapped in
 * once the zoom passes a threshold.
 */
package com.quaravex.nitro.templates.scalable

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.templates.DynamicImageView
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.Utils
import com.facebook.drawee.controller.AbstractDraweeController
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.imagepipeline.image.ImageInfo

/**
 * DynamicImageView with scroll / scale capability
 */
class ScalableDynamicImageView : DynamicImageView, ScalableController.Listener {

    companion object {
        /**
         * The scale must be strictly greater than this before the huge-image controller is swapped
         * in: 1.1 itself does not swap, 1.2 does.
         */
        private const val HUGE_IMAGE_SCALE_FACTOR_THRESHOLD = 1.1f
    }

    /**
     * This is the pending swap target. Swapping installs it through setControllersInternal(…,
     * null), which clears this field, so the swap happens at most once per setControllers call.
     */
    private var mHugeImageController: DraweeController? = null
    /**
     * These rects are reused and refilled by updateZoomableControllerBounds before being handed to
     * the controller.
     */
    private val mImageBounds = RectF()
    private val mViewBounds = RectF()
    private var mScalableController: ScalableController

    constructor(context: Context): super(context) {
        // Every constructor creates the controller before calling init(), because init() registers
        // this view as its listener. The callback makes the controller's clicks go to the parent
        // class's performClick.
        mScalableController = DefaultScalableController.newInstance(object: Library.ClickCallback {
            override fun isFinished() {
                super@ScalableDynamicImageView.performClick()
            }
        })
        init()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        mScalableController = DefaultScalableController.newInstance(object: Library.ClickCallback {
            override fun isFinished() {
                super@ScalableDynamicImageView.performClick()
            }
        })
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
        mScalableController = DefaultScalableController.newInstance(object: Library.ClickCallback {
            override fun isFinished() {
                super@ScalableDynamicImageView.performClick()
            }
        })
        init()
    }

    /**
     * Only AbstractDraweeController accepts listeners; other controller types and null are skipped
     * without a listener.
     */
    private fun addControllerListener(controller: DraweeController?) {
        if (controller is AbstractDraweeController<*, *>) {
            controller.addControllerListener(mControllerListener)
        }
    }

    private fun init() {
        lazy {
            val app = NitroApplication.getInstance()
            var newDesign = app.settingsManager.getValueFromClientConfig("newDesign", "false")
            Utils.toBoolean(newDesign)
        }

        mScalableController.setListener(this)

        // This listener is attached to whichever controller setControllersInternal installs, so
        // final-image and release events from that controller reach this view.
        mControllerListener = object : ImageViewControllerListener()
        {
            override fun onFinalImageSet(id: String?, imageInfo: Any?, animatable: Animatable?) {
                if (mFitImage) {
                    updateImageViewSize(imageInfo as ImageInfo)
                }

                this@ScalableDynamicImageView.onFinalImageSet()
            }

            override fun onRelease(id: String?) {
                this@ScalableDynamicImageView.onRelease()
            }
        }

    }

    private fun maybeSetHugeImageController() {
        if (mHugeImageController != null && mScalableController.scaleFactor > HUGE_IMAGE_SCALE_FACTOR_THRESHOLD) {
            setControllersInternal(mHugeImageController, null)
        }
    }

    private fun onFinalImageSet() {
        NitroLogger.logDebugFormat("onFinalImageSet: view %x", hashCode())
        // Bounds are recomputed and gestures enabled only for the first final image after a
        // disable; later final images leave the current zoom untouched.
        if (!mScalableController.isEnabled) {
            updateZoomableControllerBounds()
            mScalableController.isEnabled = true
        }
        progressBar?.visibility = View.GONE
    }

    private fun onRelease() {
        NitroLogger.logDebugFormat("onRelease: view %x", this.hashCode())
        // Gestures are ignored while no image is held.
        mScalableController.isEnabled = false
    }

    private fun removeControllerListener(controller: DraweeController?) {
        if (controller is AbstractDraweeController<*, *>) {
            controller.removeControllerListener(this.mControllerListener)
        }
    }

    /**
     * The listener is detached from the old controller before the new one is attached, so the old
     * controller's callbacks no longer reach this view.
     */
    private fun setControllersInternal(controller: DraweeController?, tapController: DraweeController?) {
        removeControllerListener(super@ScalableDynamicImageView.getController())
        addControllerListener(controller)
        mHugeImageController = tapController
        super@ScalableDynamicImageView.setController(controller)
    }

    private fun updateZoomableControllerBounds() {
        // If the hierarchy is null, the previous mImageBounds are kept.
        val hierarchy = super@ScalableDynamicImageView.getHierarchy()
        if (hierarchy != null) {
            hierarchy.getActualImageBounds(mImageBounds)
        }

        // View bounds are in local coordinates, from (0,0) to the current width and height.
        mViewBounds.set(0f, 0f, width.toFloat(), height.toFloat())
        mScalableController.setImageBounds(mImageBounds)
        mScalableController.setViewBounds(mViewBounds)
        NitroLogger.logDebugFormat("updateZoomableControllerBounds: view %x, view bounds: %s, image bounds: %s", this.hashCode(), mViewBounds, mImageBounds)
    }

    override fun onDraw(canvas: Canvas) {
        // Saving and restoring the canvas limits the zoom matrix to this view's own drawing.
        val saveCount = canvas.save()
        canvas.concat(mScalableController.transform)
        super.onDraw(canvas)
        canvas.restoreToCount(saveCount)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        NitroLogger.logDebugFormat("onLayout: view %x", this.hashCode())
        super.onLayout(changed, l, t, r, b)
        // Bounds are refreshed after every layout because the view size may have changed.
        updateZoomableControllerBounds()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mScalableController.onTouchEvent(event)) {
            // Once zoomed in, the parent is stopped from intercepting, so pans stay with this
            // view. At scale 1 the parent can still take the gesture.
            if (mScalableController.scaleFactor > 1f) {
                parent.requestDisallowInterceptTouchEvent(true)
            }

            return true
        }

        return super@ScalableDynamicImageView.onTouchEvent(event)
    }

    override fun onTransformChanged(transform: Matrix) {
        NitroLogger.logDebugFormat("onTransformChanged: view %x", this.hashCode())
        // A scale change may trigger the huge-image swap, then the redraw picks up the new matrix
        // in onDraw.
        maybeSetHugeImageController()
        invalidate()
    }

    override fun setController(controller: DraweeController?) {
        setControllers(controller, null)
    }

    fun setControllers(controller: DraweeController?, hugeImageController: DraweeController?) {
        // Clearing first detaches the listener from the old controller. The scalable controller is
        // then disabled and stays off until the new controller delivers its final image.
        setControllersInternal(null, null)
        mScalableController.isEnabled = false
        setControllersInternal(controller, hugeImageController)
    }

    fun setMaxScaleFactor(maxScaleFactor: Float) {
        mScalableController.setMaxScaleFactor(maxScaleFactor)
    }

    fun setScaleEnabled(enabled: Boolean) {
        mScalableController.setScaleEnabled(enabled)
    }

}
