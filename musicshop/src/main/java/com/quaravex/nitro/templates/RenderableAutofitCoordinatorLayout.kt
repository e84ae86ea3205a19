/*
 * Turns the app bar's collapse-on-scroll on or off depending on whether the list's last item fits
 * above the bottom of the screen. Once rendering finishes, onFinishRender finds the app bar and
 * the list by id and attaches three triggers: an offset listener, a one-shot layout listener and
 * an adapter observer. All three lead into updateScrolling, which measures the last item against
 * the screen height captured at construction. It then calls turnOffToolbarScrolling, which removes
 * the app bar's behavior, or turnOnToolbarScrolling, which installs a new behavior seeded with the
 * last offset. The appBarScrollingEnabled flag keeps those two calls from repeating work, and both
 * do nothing until onFinishRender has stored the app bar.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.Utils

/**
 *
 * `RenderableAutofitCoordinatorLayout` is a derivate of RenderableCoordinatorLayout.
 * This ViewGroup has AppBarLayout and RecycleView as children.
 * It disables scrolling for the AppBarLayout (which is a scrollable Toolbar that can be collapsable)
 * when the last item of the RecyclerView is visible on the screen, and enables it again otherwise.
 */

open class RenderableAutofitCoordinatorLayout : RenderableCoordinatorLayout {

    private var appBarLayout: AppBarLayout? = null
    /**
     * Screen width and height in pixels, read once when the view is built; only the height at
     * index 1 is used, by viewIsVisible.
     */
    private val screenSize: IntArray
    /**
     * Last offset reported by the app bar: 0 when fully expanded, negative by the collapsed
     * distance, for example -120.
     */
    private var lastScrollOffset = 0
    private var recyclerView: RecyclerView? = null
    /**
     * Starts true, so the first turnOnToolbarScrolling call returns at once and the first
     * turnOffToolbarScrolling call removes the behavior.
     */
    private var appBarScrollingEnabled = true

    /**
     * Each constructor fills screenSize from the default display metrics after the superclass
     * constructor runs.
     */
    constructor(context: Context) : super(context) {
        val displayMetrics = DisplayMetrics()
        val wm: WindowManager = Utils.getWindowManager(context)
        wm.getDefaultDisplay().getMetrics(displayMetrics)
        screenSize = intArrayOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val displayMetrics = DisplayMetrics()
        val wm: WindowManager = Utils.getWindowManager(context)
        wm.getDefaultDisplay().getMetrics(displayMetrics)
        screenSize = intArrayOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        val displayMetrics = DisplayMetrics()
        val wm: WindowManager = Utils.getWindowManager(context)
        wm.getDefaultDisplay().getMetrics(displayMetrics)
        screenSize = intArrayOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    /**
     * Sends the changed, inserted, removed and range-changed events through one check, and
     * rechecks only while the app bar is fully expanded, so a data change made while the bar is
     * collapsed leaves its current state alone.
     */
    private fun registerAdapterObserver(recyclerView: RecyclerView) {
        recyclerView.adapter
            ?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                private fun onAdapterItemsChanged() {
                    if (lastScrollOffset == 0) {
                        updateScrolling(recyclerView)
                    }
                }

                override fun onChanged() {
                    onAdapterItemsChanged()
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    onAdapterItemsChanged()
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    onAdapterItemsChanged()
                }

                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                    onAdapterItemsChanged()
                }
            })
    }

    private fun updateScrolling(recyclerView: RecyclerView) {
        // Only a LinearLayoutManager is handled; with no layout manager or another kind, the
        // scrolling state stays unchanged.
        val layoutManager: RecyclerView.LayoutManager? = recyclerView.getLayoutManager()
        if (layoutManager == null) {
            return
        }
        if (layoutManager is LinearLayoutManager) {
            val lastCompletelyVisibleItem: Int =
                layoutManager.findLastCompletelyVisibleItemPosition()
            // With no completely visible item, for example an empty list, the method returns and
            // the state is left as it is.
            if (lastCompletelyVisibleItem == RecyclerView.NO_POSITION) {
                return
            }
            // If the final item is not attached, for example item 19 of 20 lies off-screen, this
            // is null, counts as not visible, and scrolling is turned on.
            val lastChild = layoutManager.findViewByPosition(layoutManager.itemCount - 1)
            if (viewIsVisible(lastChild)) {
                turnOffToolbarScrolling()
            } else {
                turnOnToolbarScrolling()
            }
        }
    }

    private fun viewIsVisible(view: View?): Boolean {
        if (view == null) {
            return false
        }
        val rRect = IntArray(2)
        view.getLocationOnScreen(rRect)
        // An item is visible when its bottom lies above the screen height: on a 1920 px screen,
        // top 1700 plus height 200 gives 1900, which is visible, while top 1750 gives 1950, which
        // is not.
        return rRect[1] + view.height < screenSize[1]
    }

    override fun onFinishRender() {
        // The app bar field is stored before the list lookup, so if the list is missing, the
        // toggle methods can still act on the app bar.
        val appBarLayout = findViewById<AppBarLayout>(R.id.appBar) ?: return
        this.appBarLayout = appBarLayout
        val recyclerView = findViewById<RecyclerView>(R.id.recycleView) ?: return
        this.recyclerView = recyclerView
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(layout: AppBarLayout?, verticalOffset: Int) {
                lastScrollOffset = verticalOffset
                // The check is repeated only when the bar returns to fully expanded.
                if (verticalOffset == 0) {
                    updateScrolling(recyclerView)
                }
            }
        })
        // If the list is already laid out, the check runs now; otherwise it waits for the next
        // layout pass.
        if (ViewCompat.isLaidOut(recyclerView) && !recyclerView.isLayoutRequested()) {
            updateScrolling(recyclerView)
        } else {
            recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int,
                                            bottom: Int, oldLeft: Int, oldTop: Int,
                                            oldRight: Int, oldBottom: Int) {
                    // The listener removes itself first, so the check runs only on the first
                    // layout change.
                    v.removeOnLayoutChangeListener(this)
                    updateScrolling(recyclerView)
                }
            })
        }

        // Only the adapter attached at this moment is observed, and if there is none, nothing is
        // registered.
        registerAdapterObserver(recyclerView)
    }

    open fun turnOffToolbarScrolling() {
        if (!appBarScrollingEnabled) {
            return
        }
        if (appBarLayout == null) {
            return
        }
        appBarScrollingEnabled = false
        val layoutParams: CoordinatorLayout.LayoutParams =
            appBarLayout!!.getLayoutParams() as CoordinatorLayout.LayoutParams
        // With a null behavior, the coordinator no longer moves the app bar with scrolling, and
        // setLayoutParams applies the change.
        layoutParams.setBehavior(null)
        appBarLayout!!.setLayoutParams(layoutParams)
    }

    open fun turnOnToolbarScrolling() {
        if (appBarScrollingEnabled) {
            return
        }
        if (appBarLayout == null) {
            return
        }
        appBarScrollingEnabled = true
        val layoutParams: CoordinatorLayout.LayoutParams =
            appBarLayout!!.getLayoutParams() as CoordinatorLayout.LayoutParams
        // The new behavior keeps the last scroll offset of the header
        val offsetBehavior = AppBarLayout.Behavior()
        // With a lastScrollOffset of -150, the new behavior starts 150 px up rather than snapping
        // back to fully expanded.
        offsetBehavior.setTopAndBottomOffset(lastScrollOffset)
        layoutParams.setBehavior(offsetBehavior)
        appBarLayout!!.setLayoutParams(layoutParams)
    }
}
