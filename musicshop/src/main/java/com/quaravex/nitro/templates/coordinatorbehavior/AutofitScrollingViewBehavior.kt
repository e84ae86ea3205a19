package com.quaravex.nitro.templates.coordinatorbehavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout

/**
 * `AutofitScrollingViewBehavior` extends the `AppBarLayout.Behavior` to adapt and optimize scrolling behavior for different types of scrolling views.
 * This custom behavior allows the app bar to auto-fit scrolling interactions depending on the type of scrolling view involved.
 *
 * @property shouldScroll Determines whether the app bar should scroll. Defaults to `true`.
 */
class AutofitScrollingViewBehavior : AppBarLayout.Behavior {
    /**
     * When false, onStartNestedScroll always returns false, so content scrolling never moves the
     * app bar. Dragging is also refused, so the bar then stays where it is.
     */
    var shouldScroll = true

    /**
     * Constructor for `AutofitScrollingViewBehavior`.
     *
     * Initializes the behavior with a custom `DragCallback` that disables dragging.
     */
    constructor() : super() {
        // Refusing drags on the app bar itself means only nested scrolling from the content can
        // move it.
        this.setDragCallback(object : DragCallback() {
            override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                return false
            }
        })
    }

    /**
     * CoordinatorLayout uses this two-argument form when the behavior is named in a layout through
     * app:layout_behavior, so it must repeat the drag rule of the no-argument form.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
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
     * Overrides the method to determine whether the behavior should start tracking a nested scroll for a given axis.
     *
     * This method checks the type of the target view (nested scroll view, scroll view, or recycler view) and adjusts the behavior accordingly.
     *
     * @param coordinatorLayout The parent `CoordinatorLayout`.
     * @param child The `AppBarLayout` instance.
     * @param directTargetChild The child of the `CoordinatorLayout` that contains the target.
     * @param target The view that is initiating the nested scroll.
     * @param nestedScrollAxes The axes of the nested scroll.
     * @param type The type of nested scroll (default or touch).
     * @return `true` if the behavior should start tracking a nested scroll; otherwise `false`.
     */
    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: AppBarLayout,
        directTargetChild: View,
        target: View,
        nestedScrollAxes: Int,
        type: Int
    ): Boolean {
        return if (shouldScroll) {
            when (target) {
                is NestedScrollView, is ScrollView, is RecyclerView -> {
                    // 1 asks about scrolling down and -1 about scrolling up. Content that fits
                    // without scrolling gives false here, so the app bar does not collapse over a
                    // view that cannot move. For these view types, nestedScrollAxes and type are
                    // not consulted.
                    val nestedScrollParams = target.canScrollVertically(1) ||
                            target.canScrollVertically(-1)
                    // Start tracking the nested scroll if the nestedScrollParams are true
                    nestedScrollParams
                }

                else -> {
                    // Start tracking the nested scroll if the super class calls for it
                    super.onStartNestedScroll(
                        coordinatorLayout,
                        child,
                        directTargetChild,
                        target,
                        nestedScrollAxes,
                        type
                    )
                }
            }
        } else false
    }
}
