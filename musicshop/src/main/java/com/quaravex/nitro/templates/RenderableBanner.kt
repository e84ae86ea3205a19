/*
 * Renders a dismissible banner from a key/value map and decides when it is shown. setData fills in
 * the texts, image and buttons, wires the button clicks and any configured swipe gestures, and
 * sets visibility. Visibility comes either from display rules evaluated by a ConditionsProcessor
 * or, when there are none, from a stored closed flag. Every exit, by button or by swipe, goes
 * through handleButtonClick. That method posts a BannerVisibilityChanged event to every attached
 * banner, records the close in SettingsManager, tracks the event and then runs the click URL.
 * Attaching registers with EventBus and starts the processor; detaching undoes both.
 */
package com.quaravex.nitro.templates

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import com.google.gson.JsonObject
import com.quaravex.nitro.Library
import com.quaravex.nitro.R
import com.quaravex.nitro.managers.SettingsManager
import com.quaravex.nitro.templates.gestures.OnSwipeTouchListener
import com.quaravex.nitro.tools.ConditionsProcessor
import com.quaravex.nitro.tools.Utils
import app.renderutil.RenderableHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RenderableBanner : RenderableConstraintLayout {

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle)
    constructor(context: Context) : super(context)

    /**
     * Keys read from the data map passed to setData, plus the SettingsManager keys that persist
     * the user's choices between sessions.
     */
    companion object {

        const val KEY_TITLE = "title"
        const val KEY_DESCRIPTION = "description"
        const val KEY_ICON = "icon"

        const val KEY_POSITIVE_BUTTON_TEXT = "positiveButtonText"

        const val KEY_POSITIVE_BUTTON_TRACKING_CONFIG = "positiveButtonTrackingConfig"
        const val KEY_POSITIVE_BUTTON_CLICK_URL = "positiveButtonClickUrl"

        const val KEY_NEGATIVE_BUTTON_TEXT = "negativeButtonText"

        const val KEY_NEGATIVE_BUTTON_TRACKING_CONFIG = "negativeButtonTrackingConfig"
        const val KEY_NEGATIVE_BUTTON_CLICK_URL = "negativeButtonClickUrl"

        const val KEY_DISPLAY_RULES = "displayRules"

        const val KEY_GESTURES = "gestures"
        const val KEY_SWIPES = "swipes"

        const val KEY_EXIT_ACTION = "exitAction"

        const val KEY_SWIPE_TO_TOP = "top"
        const val KEY_SWIPE_TO_BOTTOM = "bottom"
        const val KEY_SWIPE_TO_LEFT = "left"
        const val KEY_SWIPE_TO_RIGHT = "right"

        const val KEY_SWIPE_HORIZONTAL_THRESHOLD = "horizontalSwipeThreshold"
        const val KEY_SWIPE_VERTICAL_THRESHOLD = "verticalSwipeThreshold"

        const val KEY_SWIPE_HORIZONTAL_VELOCITY_THRESHOLD = "horizontalVelocityThreshold"
        const val KEY_SWIPE_VERTICAL_VELOCITY_THRESHOLD = "verticalVelocityThreshold"

        // Length in milliseconds of the hide animation used by every visibility change this class
        // starts.
        const val ANIMATION_DURATION = 250L

        const val BANNER_WAS_CLOSED = "BANNER_WAS_CLOSED"
        const val BANNER_CLOSING_TIME = "BANNER_CLOSING_TIME"
        const val SIGN_UP_WAS_CLICKED = "SIGN_UP_WAS_CLICKED"
    }

    /**
     * Non-null only after a setData call that carried display rules; a later call without rules
     * keeps the old processor, so isVisible goes on reading its result.
     */
    private var conditionsProcessor: ConditionsProcessor? = null

    /**
     * The event goes to every banner registered on the default EventBus, this one included while
     * attached, so all of them slide out together.
     */
    private fun closeBanner() {
        EventBus.getDefault().post(BannerVisibilityChanged(false, ANIMATION_DURATION))
        SettingsManager.storeValue(BANNER_WAS_CLOSED, true)
    }

    /**
     * The values are absolute x/y positions, not translations; the action runs after the 100 ms
     * slide ends, so the banner leaves the screen before its exit action fires.
     */
    private fun dismiss(x: Float, y: Float, action: Runnable?) {
        this.animate()
                .y(y)
                .x(x)
                .setDuration(100)
                .withEndAction(action)
                .start()
    }

    /**
     * The banner is closed and the event tracked before the URL check, so a button or swipe with
     * no click URL still dismisses and records.
     */
    private fun handleButtonClick(sourceView: View?, clickUrl: String?, trackingDetails: HashMap<String, Any>?) {
        closeBanner()
        RenderableHelper.trackEventMap(trackingDetails)
        clickUrl ?: return
        // URLs with a scheme go through the generic click URL action
        if (Uri.parse(clickUrl)?.scheme != null) {
            val settings = HashMap<String, Any>()
            settings["clickUrl"] = clickUrl
            Library.handleClick(context, sourceView, "clickUrl", settings)
        } else {
            // A value with no scheme is passed to Library.handleClick as it stands, without a
            // settings map.
            Library.handleClick(context, clickUrl, null, null)
        }
    }

    private fun setupBanner(data: HashMap<String, Any>?) {

        // A null map leaves content, listeners and visibility exactly as they were.
        data ?: return

        val displayRules = data[KEY_DISPLAY_RULES] as HashMap<String, Any>?

        if (displayRules == null || displayRules.isEmpty()) {
            // With no rules, visibility falls back to isVisible, e.g. hidden once
            // BANNER_WAS_CLOSED has been stored as true.
            toggleBannerVisibility(isVisible(), ANIMATION_DURATION)
        } else {
            // The processor only reports changes once observe() runs, and that happens in
            // onAttachedToWindow, or below when the banner is already attached.
            conditionsProcessor?.unobserve()
            // The old processor was unobserved first, so only the rules from the latest setData
            // can toggle the banner.
            conditionsProcessor = ConditionsProcessor(displayRules, object : ConditionsProcessor.ConditionsObserver {
                override fun onConditionsValueChanged(result: Boolean) {
                    toggleBannerVisibility(result, ANIMATION_DURATION)
                }
            })
            if (isAttachedToWindow) {
                conditionsProcessor?.observe()
            }
        }

        // Content and listeners are rebuilt on every call, so each setData fully replaces the
        // previous button and swipe actions.
        setupContent(data)
        setupClicks(data)
        setupGestures(data)
    }

    private fun setupClicks(data: HashMap<String, Any>) {

        // The click URL and tracking map are read when the button is clicked rather than here,
        // from the same map object that was passed to setData.
        findViewById<DynamicButton>(R.id.button_positive).setOnClickListener { view: View ->

            val trackingData = data[KEY_POSITIVE_BUTTON_TRACKING_CONFIG] as HashMap<String, Any>?
            val clickAction = Utils.findStringValue(data, KEY_POSITIVE_BUTTON_CLICK_URL)

            // This flag is stored before the banner closes, so it is kept even if the click URL
            // turns out to be null.
            SettingsManager.storeValue(SIGN_UP_WAS_CLICKED, true)

            handleButtonClick(view, clickAction, trackingData)
        }

        findViewById<DynamicButton>(R.id.button_negative).setOnClickListener { view: View ->

            val trackingData = data[KEY_NEGATIVE_BUTTON_TRACKING_CONFIG] as HashMap<String, Any>?
            val clickAction = Utils.findStringValue(data, KEY_NEGATIVE_BUTTON_CLICK_URL)

            // The closing time is stored in addition to the BANNER_WAS_CLOSED flag that
            // closeBanner sets.
            SettingsManager.storeValue(BANNER_CLOSING_TIME, Utils.currentTimeMillis())

            handleButtonClick(view, clickAction, trackingData)
        }
    }

    /**
     * Each view receives whatever Utils.findStringValue returns for its key, so a key missing from
     * the map reaches setContent unchanged.
     */
    private fun setupContent(data: HashMap<String, Any>) {

        findViewById<DynamicTextView>(R.id.title).setContent(Utils.findStringValue(data, KEY_TITLE))
        findViewById<DynamicTextView>(R.id.description).setContent(Utils.findStringValue(data, KEY_DESCRIPTION))
        findViewById<DynamicImageView>(R.id.image).setContent(Utils.findStringValue(data, KEY_ICON))
        findViewById<DynamicButton>(R.id.button_positive).setContent(Utils.findStringValue(data, KEY_POSITIVE_BUTTON_TEXT))
        findViewById<DynamicButton>(R.id.button_negative).setContent(Utils.findStringValue(data, KEY_NEGATIVE_BUTTON_TEXT))
    }

    private fun setupGestures(data: HashMap<String, Any>) {

        // Without a gestures or swipes map, no touch listener is set here and any listener set by
        // an earlier call stays in place.
        val gestures = data[KEY_GESTURES] as HashMap<String, Any>?
        gestures ?: return

        val swipes = gestures[KEY_SWIPES] as HashMap<String, Any>?
        swipes ?: return

        val onSwipeTouchListenerBuilder = OnSwipeTouchListener.Builder(context)

        // Thresholds arrive as strings and are applied only when Utils.isInteger accepts them; any
        // other value leaves the builder's default.
        if (swipes.containsKey(KEY_SWIPE_HORIZONTAL_THRESHOLD)) {
            val threshold = Utils.findStringValue(swipes, KEY_SWIPE_HORIZONTAL_THRESHOLD)
            if (Utils.isInteger(threshold)) {
                onSwipeTouchListenerBuilder.setHorizontalSwipeThreshold(threshold.toInt())
            }
        }

        if (swipes.containsKey(KEY_SWIPE_VERTICAL_THRESHOLD)) {
            val threshold = Utils.findStringValue(swipes, KEY_SWIPE_VERTICAL_THRESHOLD)
            if (Utils.isInteger(threshold)) {
                onSwipeTouchListenerBuilder.setVerticalSwipeThreshold(threshold.toInt())
            }
        }

        if (swipes.containsKey(KEY_SWIPE_HORIZONTAL_VELOCITY_THRESHOLD)) {
            val velocity = Utils.findStringValue(swipes, KEY_SWIPE_HORIZONTAL_VELOCITY_THRESHOLD)
            if (Utils.isInteger(velocity)) {
                onSwipeTouchListenerBuilder.setHorizontalVelocityThreshold(velocity.toInt())
            }
        }

        if (swipes.containsKey(KEY_SWIPE_VERTICAL_VELOCITY_THRESHOLD)) {
            val velocity = Utils.findStringValue(swipes, KEY_SWIPE_VERTICAL_VELOCITY_THRESHOLD)
            if (Utils.isInteger(velocity)) {
                onSwipeTouchListenerBuilder.setVerticalVelocityThreshold(velocity.toInt())
            }
        }

        // Each enabled swipe slides the banner out, then runs its exit action
        if (swipes.containsKey(KEY_SWIPE_TO_LEFT)) {

            // Having the direction's key in the map is enough to enable it, even if its value is
            // not a map; the tracking map and exit action are then read from a null map.
            onSwipeTouchListenerBuilder.setSwipeToLeftEnabled(true)

            val leftSwipe = swipes[KEY_SWIPE_TO_LEFT] as HashMap<String, Any>?
            val trackingData = leftSwipe?.get("trackingConfig") as HashMap<String, Any>?
            val clickAction = Utils.findStringValue(leftSwipe, KEY_EXIT_ACTION)

            // The exit action and tracking map are captured now, so changing the map later does
            // not change what an enabled swipe does.
            onSwipeTouchListenerBuilder.setOnSwipeLeftAction(Runnable {
                // For example, with a width of 400 the banner slides to x = -400, which puts its
                // right edge at the parent's left edge.
                dismiss(-width.toFloat(), this.translationY) {
                    handleButtonClick(null, clickAction, trackingData)
                }
            })
        }

        if (swipes.containsKey(KEY_SWIPE_TO_TOP)) {

            onSwipeTouchListenerBuilder.setSwipeToTopEnabled(true)

            val topSwipe = swipes[KEY_SWIPE_TO_TOP] as HashMap<String, Any>?
            val trackingData = topSwipe?.get("trackingConfig") as HashMap<String, Any>?
            val clickAction = Utils.findStringValue(topSwipe, KEY_EXIT_ACTION)

            onSwipeTouchListenerBuilder.setOnSwipeTopAction(Runnable {
                // Moving to y = -height places the banner's bottom edge at the parent's top edge.
                dismiss(this.translationX, -height.toFloat()) {
                    handleButtonClick(null, clickAction, trackingData)
                }
            })
        }

        if (swipes.containsKey(KEY_SWIPE_TO_RIGHT)) {

            onSwipeTouchListenerBuilder.setSwipeToRightEnabled(true)

            val rightSwipe = swipes[KEY_SWIPE_TO_RIGHT] as HashMap<String, Any>?
            val trackingData = rightSwipe?.get("trackingConfig") as HashMap<String, Any>?
            val clickAction = Utils.findStringValue(rightSwipe, KEY_EXIT_ACTION)

            onSwipeTouchListenerBuilder.setOnSwipeRightAction(Runnable {
                dismiss(width.toFloat(), this.translationY) {
                    handleButtonClick(null, clickAction, trackingData)
                }
            })
        }

        if (swipes.containsKey(KEY_SWIPE_TO_BOTTOM)) {

            onSwipeTouchListenerBuilder.setSwipeToBottomEnabled(true)

            val bottomSwipe = swipes[KEY_SWIPE_TO_BOTTOM] as HashMap<String, Any>?
            val trackingData = bottomSwipe?.get("trackingConfig") as HashMap<String, Any>?
            val clickAction = Utils.findStringValue(bottomSwipe, KEY_EXIT_ACTION)

            onSwipeTouchListenerBuilder.setOnSwipeBottomAction(Runnable {
                dismiss(this.translationX, height.toFloat()) {
                    handleButtonClick(null, clickAction, trackingData)
                }
            })
        }

        // The built listener replaces any touch listener that was on the view before.
        setOnTouchListener(onSwipeTouchListenerBuilder.build())
    }

    /**
     * Delivery on the main thread is needed because the handler changes view properties and starts
     * animations.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bannerVisibilityChanged(event: BannerVisibilityChanged) {
        toggleBannerVisibility(event.visible, event.animationDuration)
    }

    /**
     * With a processor, its current result decides, and a null result counts as hidden. Without
     * one, a missing flag counts as visible and only a stored true hides the banner.
     */
    fun isVisible(): Boolean {
        return if (conditionsProcessor != null) {
            conditionsProcessor?.getResult() ?: false
        } else (SettingsManager.fetchValue(BANNER_WAS_CLOSED) != true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration lasts only while attached, so detached banners neither receive visibility
        // events nor stay referenced by the bus.
        EventBus.getDefault().register(this)
        // This starts a processor that was built by setData before the view was attached.
        setupPropertyObservers()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Without unregistering, the default EventBus would keep a reference to a detached view.
        EventBus.getDefault().unregister(this)
        removePropertyObservers()
    }

    fun removePropertyObservers() {
        conditionsProcessor?.unobserve()
    }

    override fun setData(data: HashMap<String, Any>?) {
        // The shared section contents are applied before setupBanner reads the map and sets up
        // this banner's own views.
        DynamicViewContainerHelper.applySectionContents(this, data)
        setupBanner(data)
    }

    override fun setTrackingConfig(trackingConfig: String?) {
        val trackingConfigJsonObject = Utils.getGson().fromJson(trackingConfig, JsonObject::class.java)
        // The tracking config is stored on the delegate even while hidden; renderDelegate must
        // already be set, or the !! throws.
        renderDelegate!!.trackingConfig = Utils.toMap(trackingConfigJsonObject) as HashMap<String, Any>
        // The page is tracked only if the banner is visible at this moment; becoming visible later
        // does not trigger this tracking.
        if (isVisible()) {
            RenderableHelper.trackPageFromMap(renderDelegate!!.trackingConfig)
        }
    }

    fun setupPropertyObservers() {
        conditionsProcessor?.observe()
    }

    // Showing is immediate; hiding slides the banner up and fades it out first
    fun toggleBannerVisibility(visible: Boolean, animationDuration: Long) {
        if (visible) {
            // The listener is cleared before cancelling, so a hide still in progress cannot set
            // the banner to GONE when its animation ends.
            this.animate().setListener(null).cancel()
            alpha = 1f
            translationX = 0f
            translationY = 0f
            visibility = if (visible) View.VISIBLE else View.GONE
        } else {
            // The banner slides so its bottom edge meets the parent's top edge while it fades; it
            // stays VISIBLE until the animation ends.
            this.animate().y(-height.toFloat())
                    .alpha(0f)
                    .setDuration(animationDuration)
                    .setListener(object: AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            // This runs only for the hide path, where visible is false, so it
                            // always sets GONE.
                            visibility = if (visible) View.VISIBLE else View.GONE
                        }
                    })
        }
    }
}
