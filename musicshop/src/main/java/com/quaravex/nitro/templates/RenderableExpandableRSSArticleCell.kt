/*
 * Shows an RSS article as a list cell with an image, a title and action buttons, and can expand to
 * reveal a summary section with a full-story button. setData fills the views from a keyed map and
 * then puts the cell into its expanded or collapsed state without animation, based on a list of
 * positions shared by every instance through the companion object. The expand and collapse buttons
 * run animated transitions. These toggle visibilities and re-anchor the share and like buttons
 * vertically to whichever of the two buttons is shown. The shared list changes only when an
 * animated transition ends.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.quaravex.nitro.Library
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.ArticleImageExtractor
import com.quaravex.nitro.tools.Utils

class RenderableExpandableRSSArticleCell @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RenderableConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * setData checks whether the cell's position is in this list. Positions are added only
         * when an expand transition ends and removed only when a collapse transition ends, so the
         * list is updated after the animation rather than at the click.
         */
        val expandedPositions = mutableListOf<Int>()
    }

    /**
     * This flag is cleared on each setData call and read by applyCollapsedViewState to decide
     * whether the expand button is visible.
     */
    private var isSummaryAvailable = false
    private val rssHelper = ArticleImageExtractor()
    /**
     * This stays null when the data has no Int under the position key. In that case the cell
     * always binds collapsed, and its clicks never change expandedPositions.
     */
    private var currentPosition: Int? = null

    override fun setData(data: HashMap<String, Any?>?) {
        data?.apply {
            // The cast is unchecked. If the extractor returns null, the image is given the
            // "ic_broken_image" string instead.
            val imageUrl = rssHelper.getArticleImage(this as HashMap<String, Any>)
            findViewById<DynamicImageView>(R.id.image).setContent(imageUrl ?: "ic_broken_image")

            get(ATTR_KEY_TITLE)?.let {
                // A missing or null key leaves that view's earlier content in place when setData
                // is called again for different data.
                findViewById<DynamicTextView>(R.id.title).setContent(it)
            }

            get(ATTR_KEY_EXPAND_BUTTON_TEXT)?.let {
                findViewById<DynamicMaterialButton>(R.id.expandButton).setContent(it)
            }

            get(ATTR_KEY_SHARE_BUTTON_ICON_RES)?.let {
                findViewById<DynamicImageButton>(R.id.shareActionButton).setContent(it)
            }

            get(ATTR_KEY_LIKE_BUTTON_ICON_RES)?.let {
                findViewById<DynamicImageButton>(R.id.likeActionButton).setContent(it)
            }

            get(ATTR_KEY_FULL_STORY_BUTTON_TEXT)?.let {
                findViewById<DynamicMaterialButton>(R.id.fullStoryActionButton).setContent(it)
            }

            // The flag is reset before the summary lookup, so an earlier item's summary cannot
            // keep the expand button visible for an item without one.
            isSummaryAvailable = false
            get(ATTR_KEY_SUMMARY)?.let {
                findViewById<DynamicTextView>(R.id.summary).setContent(it)
                // Only this line sets the flag to true; the expand button is shown in the collapsed
                // state according to it.
                isSummaryAvailable = true
            }

            get(ATTR_KEY_COLLAPSE_BUTTON_TEXT)?.let {
                findViewById<DynamicMaterialButton>(R.id.collapseButton).setContent(it)
            }

            // The safe cast gives null for a missing key or a non-Int value; a Long such as 3L
            // also yields null.
            currentPosition = get(ATTR_KEY_POSITION) as? Int
        }

        // The value is copied to a local so it can be smart-cast; currentPosition is a mutable
        // property.
        val position = currentPosition
        if (position != null) {
            if (expandedPositions.contains(position)) {
                // For example, if expandedPositions holds 5 and the data's position is 5, the cell
                // shows its summary at once, with no animation.
                moveToExpandedState()
            } else {
                moveToCollapsedState()
            }
        } else {
            moveToCollapsedState()
        }

        // Listeners are reassigned on every setData, replacing the earlier ones, so each view
        // keeps one listener.
        with(findViewById<DynamicMaterialButton>(R.id.expandButton)) {
            setOnClickListener {
                animateToExpandedState()
            }
        }

        with(findViewById<DynamicMaterialButton>(R.id.collapseButton)) {
            setOnClickListener {
                animateToCollapsedState()
            }
        }

        // A tap anywhere on the summary area also collapses the cell, the same as the collapse
        // button.
        with(findViewById<ConstraintLayout>(R.id.summaryContainer)) {
            setOnClickListener {
                animateToCollapsedState()
            }
        }

        with(findViewById<DynamicMaterialButton>(R.id.fullStoryActionButton)) {
            setOnClickListener {
                // The data map from this setData call, which may be null, is passed on along with
                // the "clickUrl" key.
                Library.handleClick(this@RenderableExpandableRSSArticleCell.context, it, "clickUrl", data)
            }
        }
    }

    /**
     * The summary container is hidden at once here. The animated collapse hides it only when the
     * transition ends, so its slide can play first.
     */
    private fun moveToCollapsedState() {
        val summaryContainer = findViewById<ConstraintLayout>(R.id.summaryContainer)
        summaryContainer.visibility = View.GONE
        applyCollapsedViewState()
    }

    private fun moveToExpandedState() {
        applyExpandedViewState()
    }

    /**
     * beginDelayedTransition records the current view state, and the visibility and constraint
     * changes made afterwards give the end state. If the two steps were swapped, nothing would
     * animate.
     */
    private fun animateToCollapsedState() {
        val sceneTransition = getCollapseSceneTransition()
        val endListener = onTransitionEnded {
            val summaryContainer = findViewById<ConstraintLayout>(R.id.summaryContainer)
            summaryContainer.visibility = View.GONE
            currentPosition?.let {
                expandedPositions.remove(it)
            }
        }
        // addListener returns the same TransitionSet, so the listener is attached to the whole
        // collapse scene.
        TransitionManager.beginDelayedTransition(findViewById<RenderableExpandableRSSArticleCell>(R.id.mainViewGroup), sceneTransition.addListener(endListener))

        applyCollapsedViewState()
    }

    /**
     * This mirrors animateToCollapsedState. The summary container is made visible by
     * applyExpandedViewState, so nothing needs doing at the end except recording the position.
     */
    private fun animateToExpandedState() {
        val sceneTransition = getExpandSceneTransition()
        val endListener = onTransitionEnded {
            currentPosition?.let {
                expandedPositions.add(it)
            }
        }
        TransitionManager.beginDelayedTransition(findViewById<RenderableExpandableRSSArticleCell>(R.id.mainViewGroup), sceneTransition.addListener(endListener))

        applyExpandedViewState()
    }

    /**
     * The summary-section and button transitions run at the same time.
     */
    private fun getCollapseSceneTransition(): TransitionSet {
        return TransitionSet()
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .addTransition(getSummarySectionCollapseTransition())
                .addTransition(getArticleCollapseTransition())
    }

    private fun getExpandSceneTransition(): TransitionSet {
        return TransitionSet()
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .addTransition(getArticleExpandTransition())
                .addTransition(getSummarySectionExpandTransition())
    }

    /**
     * First the separator and full-story button fade out over 100 ms, then the summary slides up
     * with the default duration.
     */
    private fun getSummarySectionCollapseTransition(): TransitionSet {
        return TransitionSet()
                .setOrdering(TransitionSet.ORDERING_SEQUENTIAL)
                .addTransition(Fade(Fade.OUT)
                        .addTarget(R.id.summarySeparator)
                        .addTarget(R.id.fullStoryActionButton)
                        .setDuration(100))
                .addTransition(Slide(Gravity.TOP)
                        .addTarget(R.id.summary))
    }

    /**
     * This is the collapse order reversed: the summary slides in, then the separator and
     * full-story button fade in. Neither step sets a duration.
     */
    private fun getSummarySectionExpandTransition(): TransitionSet {
        return TransitionSet()
                .setOrdering(TransitionSet.ORDERING_SEQUENTIAL)
                .addTransition(Slide(Gravity.TOP)
                        .addTarget(R.id.summary))
                .addTransition(Fade(Fade.IN)
                        .addTarget(R.id.summarySeparator)
                        .addTarget(R.id.fullStoryActionButton))
    }

    /**
     * The expand button fades in while the collapse button fades out, both over 100 ms.
     */
    private fun getArticleCollapseTransition(): TransitionSet {
        return TransitionSet()
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .addTransition(Fade(Fade.IN)
                        .addTarget(R.id.expandButton)
                        .setDuration(100))
                .addTransition(Fade(Fade.OUT)
                        .addTarget(R.id.collapseButton)
                        .setDuration(100))
    }

    /**
     * The summary container fades in as a whole, while getSummarySectionExpandTransition animates
     * its children.
     */
    private fun getArticleExpandTransition(): TransitionSet {
        return TransitionSet()
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .addTransition(Fade(Fade.IN)
                        .addTarget(R.id.collapseButton)
                        .addTarget(R.id.summaryContainer))
                .addTransition(Fade(Fade.OUT)
                        .addTarget(R.id.expandButton))
    }

    /**
     * Only onTransitionEnd runs the callback. If a transition is cancelled, expandedPositions is
     * not updated and, on collapse, the summary container is not set to GONE.
     */
    private fun onTransitionEnded(onEnded: () -> Unit): Transition.TransitionListener {
        return object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                onEnded()
            }

            override fun onTransitionCancel(transition: Transition) {}

            override fun onTransitionPause(transition: Transition) {}

            override fun onTransitionResume(transition: Transition) {}

            override fun onTransitionStart(transition: Transition) {}
        }
    }

    /**
     * The summary container and all of its parts are made visible and the expand button is
     * removed. Then the share and like buttons are anchored to the collapse button.
     */
    private fun applyExpandedViewState() {
        val summaryContainer = findViewById<ConstraintLayout>(R.id.summaryContainer)
        summaryContainer.visibility = View.VISIBLE
        val fullStoryActionButton = findViewById<DynamicMaterialButton>(R.id.fullStoryActionButton)
        fullStoryActionButton.visibility = View.VISIBLE
        val summarySeparator = findViewById<View>(R.id.summarySeparator)
        summarySeparator.visibility = View.VISIBLE
        val summary = findViewById<DynamicTextView>(R.id.summary)
        summary.visibility = View.VISIBLE
        val collapseButton = findViewById<DynamicMaterialButton>(R.id.collapseButton)
        collapseButton.visibility = View.VISIBLE
        val expandButton = findViewById<DynamicMaterialButton>(R.id.expandButton)
        expandButton.visibility = View.GONE

        val mainViewGroup = findViewById<RenderableExpandableRSSArticleCell>(R.id.mainViewGroup)
        applyExpandedStateConstraints(mainViewGroup)
    }

    /**
     * The summary children are set to INVISIBLE rather than GONE, so they keep their space inside
     * the container. The container itself is hidden either by moveToCollapsedState or at the end
     * of the collapse transition.
     */
    private fun applyCollapsedViewState() {
        val fullStoryActionButton = findViewById<DynamicMaterialButton>(R.id.fullStoryActionButton)
        fullStoryActionButton.visibility = View.INVISIBLE
        val summarySeparator = findViewById<View>(R.id.summarySeparator)
        summarySeparator.visibility = View.INVISIBLE
        val summary = findViewById<DynamicTextView>(R.id.summary)
        summary.visibility = View.INVISIBLE
        val collapseButton = findViewById<DynamicMaterialButton>(R.id.collapseButton)
        collapseButton.visibility = View.GONE
        val expandButton = findViewById<DynamicMaterialButton>(R.id.expandButton)
        // The expand button is offered only when the bound data had a summary.
        expandButton.visibility = Utils.visibilityFromBoolean(isSummaryAvailable)
        val mainViewGroup = findViewById<RenderableExpandableRSSArticleCell>(R.id.mainViewGroup)
        applyCollapsedStateConstraints(mainViewGroup)
    }

    /**
     * The collapse button is GONE in this state, so the share and like buttons take their top and
     * bottom from the expand button.
     */
    private fun applyCollapsedStateConstraints(layout: ConstraintLayout) {
        editConstraints(layout) {
            connect(R.id.shareActionButton, ConstraintSet.TOP, R.id.expandButton, ConstraintSet.TOP)
            connect(R.id.shareActionButton, ConstraintSet.BOTTOM, R.id.expandButton, ConstraintSet.BOTTOM)
            connect(R.id.likeActionButton, ConstraintSet.TOP, R.id.expandButton, ConstraintSet.TOP)
            connect(R.id.likeActionButton, ConstraintSet.BOTTOM, R.id.expandButton, ConstraintSet.BOTTOM)
        }
    }

    /**
     * This is the expanded counterpart: the buttons line up with the collapse button, which
     * replaces the expand button.
     */
    private fun applyExpandedStateConstraints(layout: ConstraintLayout) {
        editConstraints(layout) {
            connect(R.id.likeActionButton, ConstraintSet.TOP, R.id.collapseButton, ConstraintSet.TOP)
            connect(R.id.likeActionButton, ConstraintSet.BOTTOM, R.id.collapseButton, ConstraintSet.BOTTOM)
            connect(R.id.shareActionButton, ConstraintSet.TOP, R.id.collapseButton, ConstraintSet.TOP)
            connect(R.id.shareActionButton, ConstraintSet.BOTTOM, R.id.collapseButton, ConstraintSet.BOTTOM)
        }
    }

    /**
     * The layout's current constraints are cloned, only the connections in edit are changed, and
     * the result is applied back. Any constraint that edit leaves alone stays as it was.
     */
    private fun editConstraints(layout: ConstraintLayout, edit: ConstraintSet.() -> Unit) {
        with(ConstraintSet()) {
            clone(layout)
            edit()
            applyTo(layout)
        }
    }
}

/**
 * These are the keys setData reads from the data map; each maps to one view, apart from position.
 */
private const val ATTR_KEY_TITLE = "title"
private const val ATTR_KEY_EXPAND_BUTTON_TEXT = "expandButtonText"
private const val ATTR_KEY_COLLAPSE_BUTTON_TEXT = "collapseButtonText"
private const val ATTR_KEY_FULL_STORY_BUTTON_TEXT = "fullStoryButtonText"
private const val ATTR_KEY_SHARE_BUTTON_ICON_RES = "shareButtonIconRes"
private const val ATTR_KEY_LIKE_BUTTON_ICON_RES = "likeButtonIconRes"
private const val ATTR_KEY_SUMMARY = "summary"
/**
 * The value must be an Int, or the cell is treated as having no position.
 */
private const val ATTR_KEY_POSITION = "position"
