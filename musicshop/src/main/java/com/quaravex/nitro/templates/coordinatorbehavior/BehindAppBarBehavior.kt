package com.quaravex.nitro.templates.coordinatorbehavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

/**
 * `BehindAppBarBehavior` extends the `AppBarLayout.Behavior` to provide custom behavior for an app bar.
 * This class prevents the app bar from consuming any scroll events and disables dragging.
 */
class BehindAppBarBehavior : AppBarLayout.Behavior  {

    /**
     * Constructor for `BehindAppBarBehavior`.
     *
     * Initializes the behavior with a custom `DragCallback` that disables dragging.
     */
    constructor() : super() {
        // Touches on the bar itself cannot drag it; it moves only through nested scrolling. In
        // onNestedPreScroll the base class offsets the bar first and consumed[1] is zeroed
        // afterwards, so the scrolling child still gets the full dy. That order matters because
        // super writes that slot.
        this.setDragCallback(object : DragCallback() {
            /**
             * Determines whether the `AppBarLayout` can be dragged.
             *
             * @param appBarLayout The `AppBarLayout` instance that is being dragged.
             * @return Always returns `false` to disable dragging.
             */
            override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                return false
            }
        })
    }

    /**
     * Overrides the method to handle pre-scrolling events.
     *
     * This method is called before the target view scrolls. It prevents the app bar from consuming any scroll events
     * by setting the consumed scroll amount to zero.
     *
     * @param coordinatorLayout The parent `CoordinatorLayout`.
     * @param child The `AppBarLayout` instance.
     * @param target The view that is initiating the nested scroll.
     * @param dx The amount of horizontal scroll.
     * @param dy The amount of vertical scroll.
     * @param consumed An array to hold the consumed scroll events.
     * @param type The type of nested scroll (default or touch).
     */
    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: AppBarLayout,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        // Pass the scroll events to the parent class for normal handling
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        // Set the consumed scroll amount to zero, effectively ignoring the scroll
        consumed[1] = 0 // Consume 0 from dy
    }

    /**
     * CoordinatorLayout calls this two-argument form when the behavior is declared in XML through
     * app:layout_behavior, so it repeats the drag rule of the no-argument form.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        this.setDragCallback(object : DragCallback() {
            /**
             * Determines whether the `AppBarLayout` can be dragged.
             *
             * @param appBarLayout The `AppBarLayout` instance that is being dragged.
             * @return Always returns `false` to disable dragging.
             */
            override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                return false
            }
        })
    }

}
