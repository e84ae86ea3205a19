package com.quaravex.nitro.templates.gestures

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.quaravex.nitro.tools.NitroLogger
import kotlin.math.abs

/**
 * An implementation of [View.OnTouchListener] that handles swipe gestures.
 * This class supports swiping in four directions: left, right, top, and bottom.
 * It also allows for customizable swipe and velocity thresholds, and provides callbacks for swipe events.
 *
 *
 * This class can be instantiated with the builder [Builder] instance
 * class-wide for ease
 *
 *
 */
 class OnSwipeTouchListener private constructor(context: Context?) : View.OnTouchListener {
    // for calculating moves
    private var dX = 0f
    /**
     * This is the offset from the finger to the view position in screen coordinates, captured on
     * DOWN, so the view keeps the same grab point while it follows the finger.
     */
    private var dY = 0f

    // swipe enable flags
    var swipeToLeft = false
    /**
     * These flags govern only the drag-to-follow in onTouch. onFling calls all four swipe
     * callbacks regardless of them.
     */
    var swipeToTop = false
    var swipeToRight = false
    var swipeToBottom = false

    // threshold
    private var verticalVelocityThreshold = 100
    /**
     * Distance thresholds are in raw screen pixels. Velocity thresholds are compared with
     * GestureDetector velocities in pixels per second. A fling must exceed both on its dominant
     * axis.
     */
    private var horizontalVelocityThreshold = 100
    private var verticalSwipeThreshold = 100
    private var horizontalSwipeThreshold = 100

    // swipe actions
    private var onSwipeLeftAction: Runnable? = null
    private var onSwipeTopAction: Runnable? = null
    private var onSwipeRightAction: Runnable? = null
    private var onSwipeBottomAction: Runnable? = null
    private val gestureDetector: GestureDetector

    /**
     * Handle the swipe event to the bottom by invoking the corresponding callback.
     *
     */
    fun onSwipeBottom() {
        NitroLogger.logDebug("GestureListener event: onSwipeBottom")
        // The callback runs synchronously inside fling handling, on the thread that delivers touch
        // events.
        if (onSwipeBottomAction != null) onSwipeBottomAction!!.run()
    }

    /**
     * Handle the swipe event to the left by invoking the corresponding callback.
     *
     */
    fun onSwipeLeft() {
        NitroLogger.logDebug("GestureListener event: onSwipeLeft")
        if (onSwipeLeftAction != null) onSwipeLeftAction!!.run()
    }

    /**
     * Handle the swipe event to the right by invoking the corresponding callback.
     *
     */
    fun onSwipeRight() {
        NitroLogger.logDebug("GestureListener event: onSwipeRight")
        if (onSwipeRightAction != null) onSwipeRightAction!!.run()
    }

    /**
     * Handle the swipe event to the top by invoking the corresponding callback.
     *
     */
    fun onSwipeTop() {
        NitroLogger.logDebug("GestureListener event: onSwipeTop")
        if (onSwipeTopAction != null) onSwipeTopAction!!.run()
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Example: with view.x at 50 and rawX at 200, dX is -150. When the finger reaches
                // 260, newX is 110, so the 150 px grab offset is kept.
                dX = view.x - event.rawX
                dY = view.y - event.rawY
            }

            MotionEvent.ACTION_MOVE -> {
                // With no direction enabled the view does not move, and MOVE goes straight to the
                // gesture detector.
                if (swipeToLeft || swipeToTop || swipeToRight || swipeToBottom) {
                    // Zero duration applies each position at once, so the view tracks the finger
                    // without lag.
                    val newViewPropertyAnimator = view.animate().setDuration(0)
                    val newX = event.rawX + dX
                    val newY = event.rawY + dY
                    // Both directions on one axis allow free movement. With only one enabled, x is
                    // pinned at 0 once translationX + newX reaches 0 on the disabled side.
                    if (swipeToLeft && swipeToRight) {
                        newViewPropertyAnimator.x(newX)
                    } else if (swipeToLeft) {
                        if (view.translationX + newX >= 0) {
                            newViewPropertyAnimator.x(0.0f)
                        } else {
                            newViewPropertyAnimator.x(newX)
                        }
                    } else if (swipeToRight) {
                        if (view.translationX + newX <= 0) {
                            newViewPropertyAnimator.x(0.0f)
                        } else {
                            newViewPropertyAnimator.x(newX)
                        }
                    }
                    // The same rule applies to the vertical axis, independently, so a
                    // horizontal-only listener leaves y untouched.
                    if (swipeToTop && swipeToBottom) {
                        newViewPropertyAnimator.y(newY)
                    } else if (swipeToTop) {
                        if (view.translationY + newY >= 0) {
                            newViewPropertyAnimator.y(0.0f)
                        } else {
                            newViewPropertyAnimator.y(newY)
                        }
                    } else if (swipeToBottom) {
                        if (view.translationY + newY <= 0) {
                            newViewPropertyAnimator.y(0.0f)
                        } else {
                            newViewPropertyAnimator.y(newY)
                        }
                    }
                    // view.animation is the legacy View Animation, separate from the property
                    // animator. A running one is cancelled so it does not fight the drag.
                    if (view.animation != null) {
                        view.animation.cancel()
                    }
                    newViewPropertyAnimator.start()
                } else return gestureDetector.onTouchEvent(event)
            }

            MotionEvent.ACTION_UP -> {
                // On release the view animates back to x = 0, y = 0 over 200 ms. That is an
                // absolute position in its parent, not its start point. This happens only when no
                // legacy View Animation is attached.
                if (view.animation == null) view.animate().x(0f).y(0f)
                    .setDuration(200)
                    .setInterpolator(AccelerateDecelerateInterpolator()).start()
            }

            else -> return gestureDetector.onTouchEvent(event)
        }
        // DOWN, MOVE and UP also reach the gesture detector here, so onFling sees the full
        // sequence even while the view is being dragged.
        return gestureDetector.onTouchEvent(event)
    }

    /**
     * A custom SimpleOnGestureListener to detect fling gestures (swipes).
     * Determines the direction of the fling and triggers corresponding actions based on the velocity
     * and distance thresholds.
     */
    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true for the down makes onTouch return true, so the view keeps receiving the
         * MOVE and UP events that a fling needs.
         */
        override fun onDown(e: MotionEvent?): Boolean {
            return true // Indicate that the gesture was handled
        }

        override fun onFling(
            e1: MotionEvent, e2: MotionEvent, velocityX: Float,
            velocityY: Float,
        ): Boolean {
            var result = false
            try {
                // Raw screen coordinates are used because the view itself moves during the drag,
                // which would distort view-relative positions.
                val diffY = e2.rawY - e1.rawY
                val diffX = e2.rawX - e1.rawX
                // The larger displacement picks the axis, and a tie counts as vertical. Example
                // with the defaults: diffX -150, diffY 40 and velocityX -800 give onSwipeLeft.
                if (abs(diffX) > abs(diffY)) {
                    // Both comparisons are strict, so a distance or velocity exactly at its
                    // threshold is not a swipe.
                    if (abs(diffX) > horizontalSwipeThreshold && abs(velocityX) > horizontalVelocityThreshold
                    ) {
                        if (diffX > 0) {
                            onSwipeRight()
                        } else {
                            onSwipeLeft()
                        }
                        result = true
                    }
                } else {
                    if (abs(diffY) > verticalSwipeThreshold && abs(velocityY) > verticalVelocityThreshold
                    ) {
                        if (diffY > 0) {
                            onSwipeBottom()
                        } else {
                            onSwipeTop()
                        }
                        result = true
                    }
                }
            } catch (exception: Exception) {
                // An exception thrown by a callback is printed and the fling is reported as
                // unhandled (false).
                exception.printStackTrace()
            }
            return result
        }
    }

    /**
     * Builder for constructing instances of `OnSwipeTouchListener`.
     * This allows for easy configuration of swipe gestures and thresholds.
     *
     * @property context The context used to create the [GestureDetector].
     *
     */
    class Builder(private val context: Context) {
        // swipe enable flags
        private var swipeToLeftEnabled = false
        /**
         * Defaults match the listener's own: no direction enabled, no actions, and every threshold
         * 100.
         */
        private var swipeToTopEnabled = false
        private var swipeToRightEnabled = false
        private var swipeToBottomEnabled = false

        // swipe actions
        private var onSwipeLeftAction: Runnable? = null
        private var onSwipeTopAction: Runnable? = null
        private var onSwipeRightAction: Runnable? = null
        private var onSwipeBottomAction: Runnable? = null

        // threshold
        private var verticalVelocityThreshold = 100
        private var horizontalVelocityThreshold = 100
        private var verticalSwipeThreshold = 100
        private var horizontalSwipeThreshold = 100

        /**
         * Enables swipe from left to right.
         *
         * @param enabled `true` if swipe to the left should be enabled, `false` otherwise.
         * @return The `Builder` instance for chaining.
         */
        fun setSwipeToLeftEnabled(enabled: Boolean): Builder {
            swipeToLeftEnabled = enabled
            return this
        }

        /**
         * Enables swipe from top to bottom.
         *
         * @param enabled `true` if swipe to the top should be enabled, `false` otherwise.
         * @return The `Builder` instance for chaining.
         */
        fun setSwipeToTopEnabled(enabled: Boolean): Builder {
            swipeToTopEnabled = enabled
            return this
        }

        /**
         * Enables swipe from right to left.
         *
         * @param enabled `true` if swipe to the right should be enabled, `false` otherwise.
         * @return The `Builder` instance for chaining.
         */
        fun setSwipeToRightEnabled(enabled: Boolean): Builder {
            swipeToRightEnabled = enabled
            return this
        }

        /**
         * Enables swipe from bottom to top.
         *
         * @param enabled `true` if swipe to the bottom should be enabled, `false` otherwise.
         * @return The `Builder` instance for chaining.
         */
        fun setSwipeToBottomEnabled(enabled: Boolean): Builder {
            swipeToBottomEnabled = enabled
            return this
        }

        /**
         * Sets the vertical velocity threshold for detecting swipes.
         *
         * @param verticalVelocityThreshold The velocity threshold for vertical swipes.
         * @return The `Builder` instance for chaining.
         */
        fun setVerticalVelocityThreshold(verticalVelocityThreshold: Int): Builder {
            this.verticalVelocityThreshold = verticalVelocityThreshold
            return this
        }

        /**
         * Sets the horizontal velocity threshold for detecting swipes.
         *
         * @param horizontalVelocityThreshold The velocity threshold for horizontal swipes.
         * @return The `Builder` instance for chaining.
         */
        fun setHorizontalVelocityThreshold(horizontalVelocityThreshold: Int): Builder {
            this.horizontalVelocityThreshold = horizontalVelocityThreshold
            return this
        }

        /**
         * Sets the vertical swipe threshold for detecting swipes.
         *
         * @param verticalSwipeThreshold The distance threshold for vertical swipes.
         * @return The `Builder` instance for chaining.
         */
        fun setVerticalSwipeThreshold(verticalSwipeThreshold: Int): Builder {
            this.verticalSwipeThreshold = verticalSwipeThreshold
            return this
        }

        /**
         * Sets the horizontal swipe threshold for detecting swipes.
         *
         * @param horizontalSwipeThreshold The distance threshold for horizontal swipes.
         * @return The `Builder` instance for chaining.
         */
        fun setHorizontalSwipeThreshold(horizontalSwipeThreshold: Int): Builder {
            this.horizontalSwipeThreshold = horizontalSwipeThreshold
            return this
        }

        /**
         * Sets the action to perform when a left swipe is detected.
         *
         * @param onSwipeLeftAction The runnable to execute for left swipe events.
         * @return The `Builder` instance for chaining.
         */
        fun setOnSwipeLeftAction(onSwipeLeftAction: Runnable?): Builder {
            this.onSwipeLeftAction = onSwipeLeftAction
            return this
        }

        /**
         * Sets the action to perform when a top swipe is detected.
         *
         * @param onSwipeTopAction The runnable to execute for top swipe events.
         * @return The `Builder` instance for chaining.
         */
        fun setOnSwipeTopAction(onSwipeTopAction: Runnable?): Builder {
            this.onSwipeTopAction = onSwipeTopAction
            return this
        }

        /**
         * Sets the action to perform when a right swipe is detected.
         *
         * @param onSwipeRightAction The runnable to execute for right swipe events.
         * @return The `Builder` instance for chaining.
         */
        fun setOnSwipeRightAction(onSwipeRightAction: Runnable?): Builder {
            this.onSwipeRightAction = onSwipeRightAction
            return this
        }

        /**
         * Sets the action to perform when a bottom swipe is detected.
         *
         * @param onSwipeBottomAction The runnable to execute for bottom swipe events.
         * @return The `Builder` instance for chaining.
         */
        fun setOnSwipeBottomAction(onSwipeBottomAction: Runnable?): Builder {
            this.onSwipeBottomAction = onSwipeBottomAction
            return this
        }

        /**
         * Builds and returns a new instance of `OnSwipeTouchListener` configured with the current settings.
         *
         * @return A fully configured `OnSwipeTouchListener` instance.
         */
        fun build(): OnSwipeTouchListener {
            // Every setting is copied into the new listener, so later builder calls do not change
            // it. The same builder can produce further listeners.
            val onSwipeTouchListener = OnSwipeTouchListener(context)
            onSwipeTouchListener.swipeToLeft = swipeToLeftEnabled
            onSwipeTouchListener.swipeToTop = swipeToTopEnabled
            onSwipeTouchListener.swipeToRight = swipeToRightEnabled
            onSwipeTouchListener.swipeToBottom = swipeToBottomEnabled
            onSwipeTouchListener.verticalVelocityThreshold = verticalVelocityThreshold
            onSwipeTouchListener.horizontalVelocityThreshold = horizontalVelocityThreshold
            onSwipeTouchListener.verticalSwipeThreshold = verticalSwipeThreshold
            onSwipeTouchListener.horizontalSwipeThreshold = horizontalSwipeThreshold
            onSwipeTouchListener.onSwipeLeftAction = onSwipeLeftAction
            onSwipeTouchListener.onSwipeTopAction = onSwipeTopAction
            onSwipeTouchListener.onSwipeRightAction = onSwipeRightAction
            onSwipeTouchListener.onSwipeBottomAction = onSwipeBottomAction
            return onSwipeTouchListener
        }
    }

    companion object {
        private const val SWIPE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }

    /**
     * Constructor for `OnSwipeTouchListener`, used internally by the [Builder].
     *
     * @param context The context used for creating the [GestureDetector].
     *
     */
    init {
        // GestureListener is inner, so onFling reads this listener's thresholds and actions at the
        // moment a fling happens.
        this.gestureDetector = GestureDetector(context, GestureListener())
    }
}
