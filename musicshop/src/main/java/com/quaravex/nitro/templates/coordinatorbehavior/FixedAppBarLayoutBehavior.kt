package com.quaravex.nitro.templates.coordinatorbehavior

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.appbar.AppBarLayout

/**
 * `FixedAppBarLayoutBehavior` extends the `AppBarLayout.Behavior` to ensure that the `AppBarLayout` remains fixed in place
 * and does not respond to drag gestures. This is achieved by overriding the `canDrag` method to always return `false`.
 */
class FixedAppBarLayoutBehavior : AppBarLayout.Behavior {

        /**
         * Constructor for `FixedAppBarLayoutBehavior`.
         *
         * Initializes the behavior with a custom `DragCallback` that prevents any dragging of the `AppBarLayout`.
         */
        constructor() : super() {
            // Returning false from canDrag stops the bar from following touches on itself. Nested
            // scrolling from the content is still handled by the base behavior, since nothing else
            // is overridden.
            this.setDragCallback(object : DragCallback() {
                /**
                 * Overrides the method to determine whether the `AppBarLayout` can be dragged.
                 *
                 * This implementation always returns `false`, preventing the `AppBarLayout` from being dragged.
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
         * CoordinatorLayout uses this two-argument form when the behavior is declared in XML
         * through app:layout_behavior, so it repeats the drag rule of the no-argument form.
         */
        constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
            this.setDragCallback(object : DragCallback() {
                /**
                 * Overrides the method to determine whether the `AppBarLayout` can be dragged.
                 *
                 * This implementation always returns `false`, preventing the `AppBarLayout` from being dragged.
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
