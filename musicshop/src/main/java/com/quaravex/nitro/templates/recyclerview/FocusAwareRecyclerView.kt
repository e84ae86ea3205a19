package com.quaravex.nitro.templates.recyclerview

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quaravex.nitro.templates.interfaces.Focusable
import com.quaravex.nitro.templates.interfaces.FocusableContainer
import focusutil.FocusHelper

/**
 * General focus-aware [RecyclerView] capable of handling the [Focusable] views inside it and notifying
 * [FocusableContainer] when new view is in focus.
 *
 */
class FocusAwareRecyclerView(context: Context, attributeSet: AttributeSet?) :
    RecyclerView(context, attributeSet), FocusableContainer {

    /**
     * See [FocusableContainer]
     */
    override fun isFocusHandlingEnabled(): Boolean = _focusHandlingEnabled && visibility == View.VISIBLE

    override fun setFocusHandlingEnabled(focusHandlingEnabled: Boolean) {
        _focusHandlingEnabled = focusHandlingEnabled
    }

    /**
     * Raw flag only. isFocusHandlingEnabled also reports false whenever this view is not VISIBLE.
     */
    private var _focusHandlingEnabled = false

    /**
     * See [FocusableContainer]
     */
    override fun isInFocus(): Boolean = _isInFocus

    override fun setInFocus(inFocus: Boolean) {
        _isInFocus = inFocus
    }

    private var _isInFocus = false

    /**
     * See [FocusableContainer]
     */
    private var currentViewInFocus: com.quaravex.nitro.templates.interfaces.Focusable? = null

    override fun getCurrentViewInFocus(): com.quaravex.nitro.templates.interfaces.Focusable? = currentViewInFocus

    override fun setCurrentViewInFocus(currentViewInFocus: com.quaravex.nitro.templates.interfaces.Focusable?) {
        this.currentViewInFocus = currentViewInFocus
    }

    /**
     * Minimal percentage of the [Focusable] view which has to be visible to consider it
     * as focused.
     */
    var visibilityPercentageThreshold = 50

    /**
     * If this [FocusableContainer] was captured as an in focus and it is still visible
     * enough update the views focus on new scroll state.
     *
     * If the current scroll state is [RecyclerView.SCROLL_STATE_DRAGGING] we just return and
     * we first start updating the focus after we stop scrolling.
     */
    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        // Focus is only recomputed once scrolling settles to idle. Dragging and settling states
        // fall through without an update.
        if (!isFocusHandlingEnabled() || !isInFocus()) return
        if (state == SCROLL_STATE_IDLE) updateViewsFocus()
    }

    /**
     * See [FocusableContainer]
     */
    override fun onCapturedFocus() {
        // Set before the update so that later scroll callbacks, which check isInFocus, keep
        // tracking focus.
        setInFocus(true)
        updateViewsFocus()
    }

    /**
     * See [FocusableContainer]
     */
    override fun onLostFocus() {
        setInFocus(false)
        // Passing null clears the focus of the current child through FocusHelper.
        onNewFocusCaptured(null)
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)

        if (!isFocusHandlingEnabled() || !isInFocus()) return

        // While scrolling, the current item only loses focus once it drops below the threshold. A
        // replacement is picked when the scroll goes idle.
        currentViewInFocus?.let {
            // Focusable items held here are expected to be Views; any other implementation fails
            // this cast.
            val visibilityPercent = calculateVisibilityPercentage(
                this@FocusAwareRecyclerView,
                it as View
            )

            if (visibilityPercent < visibilityPercentageThreshold) {
                onNewFocusCaptured(null)
            }
        }
    }

    /**
     * Searches all the views inside this [RecyclerView] (depending on the [LayoutManager]
     * and whether it can still scroll down) until the first [Focusable] view is found. Only [Focusable] views which
     * have the percentage of the visible surface of at least [visibilityPercentageThreshold] are taken into the calculations.
     *
     * Once this view is found [onNewFocusCaptured] is called with it.
     */
    fun updateViewsFocus() {
        val layoutManager = layoutManager

        // Stale focus is dropped first, so it stays cleared if no qualifying item is found below.
        currentViewInFocus?.let {
            val visibilityPercent = calculateVisibilityPercentage(this, it as View)
            if (visibilityPercent < visibilityPercentageThreshold)
                onNewFocusCaptured(null)
        }

        // GridLayoutManager is a LinearLayoutManager too. Other managers leave focus unchanged.
        if (layoutManager is LinearLayoutManager) {
            val firstPosition = layoutManager.findFirstVisibleItemPosition()
            val lastPosition = layoutManager.findLastVisibleItemPosition()

            val areWeScrollingDown = !canScrollVertically(1)

            //Vertical
            val positions = (firstPosition..lastPosition).toList()
            val indexRange = if (areWeScrollingDown)
                positions.reversed()
            else
                positions

            for (index in indexRange) {
                // A position in the visible range may have no attached view.
                val item = layoutManager.findViewByPosition(index) ?: continue

                if (calculateVisibilityPercentage(
                        this,
                        item
                    ) < visibilityPercentageThreshold
                )
                    continue

                // The first qualifying Focusable in iteration order wins and ends the search.
                if (item is com.quaravex.nitro.templates.interfaces.Focusable && item.isFocusHandlingEnabled()) {
                    onNewFocusCaptured(item)
                    return
                }
            }
        }
    }

    /**
     * When a new [Focusable] container inside this [FocusAwareRecyclerView] is captured
     * notify about it to the currently focused [Focusable].
     */
    override fun onNewFocusCaptured(captured: com.quaravex.nitro.templates.interfaces.Focusable?) = FocusHelper.onNewFocusCaptured(this, captured)

    /**
     * Gets the percentage of the view which is visible on the screen
     */
    fun calculateVisibilityPercentage(recyclerView: RecyclerView, itemView: View): Int {
        // Without a layout manager every item counts as 0% visible, so nothing qualifies.
        val lm = recyclerView.layoutManager ?: return 0

        val parentRect = Rect()
        recyclerView.getGlobalVisibleRect(parentRect)

        val itemViewRect = Rect()
        itemView.getGlobalVisibleRect(itemViewRect)

        // Non-linear managers are measured vertically.
        val visibilityPercentage = if (lm is LinearLayoutManager) {
            if (lm.orientation == RecyclerView.VERTICAL)
                calculateVerticalVisibility(itemViewRect, parentRect, itemView)
            else
                calculateHorizontalVisibility(itemViewRect, parentRect, itemView)
        } else calculateVerticalVisibility(itemViewRect, parentRect, itemView)

        // The formulas measure from one item edge to the far parent edge, so they can exceed 100.
        // E.g. parent top 0, item 200..300 with height 100: (300 - 0) * 100 / 100 = 300, clamped
        // to 100.
        return if (visibilityPercentage > 100) 100 else visibilityPercentage
    }

    private fun calculateVerticalVisibility(
        itemViewRect: Rect,
        parentRect: Rect,
        itemView: View
    ) = if (itemView.height == 0) {
        // Zero height would divide by zero, so the item counts as invisible.
        0
    } else {
        // Item reaching the parent bottom: measure from item top to parent bottom. E.g. parent
        // 0..1000, item top 950, height 100: (1000 - 950) * 100 / 100 = 50.
        if (itemViewRect.bottom >= parentRect.bottom) {
            (parentRect.bottom - itemViewRect.top) * 100 / itemView.height
        } else {
            (itemViewRect.bottom - parentRect.top) * 100 / itemView.height
        }
    }

    private fun calculateHorizontalVisibility(
        itemViewRect: Rect,
        parentRect: Rect,
        itemView: View
    ) = if (itemView.width == 0) {
        0
    } else {
        // Same rule on the horizontal axis, using the right edges.
        if (itemViewRect.right >= parentRect.right) {
            (parentRect.right - itemViewRect.left) * 100 / itemView.width
        } else {
            (itemViewRect.right - parentRect.left) * 100 / itemView.width
        }
    }
}
