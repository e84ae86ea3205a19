/*
 * Shows a subscription promo card that follows the app bar's scroll and hides itself for signed-in
 * subscribers. setData first applies shared section contents. setupObservers then derives
 * shouldShowPromoBar from the signed-in and subscribed settings and watches both, and a stub is
 * inflated with a horizontal or vertical layout whose title, HTML description and button get
 * filled. Show and hide animations run only while actionButtonIsVisibleInParent is false, and
 * onFinishRender ties the bottom margin to the app bar's collapse. A button tap sends the first
 * purchasable subscription type, with extra keys added, to Library.handleClick.
 */
package com.quaravex.nitro.templates

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.webkit.WebView

import com.google.android.material.appbar.AppBarLayout
import com.quaravex.nitro.DialogWebView
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.R
import com.quaravex.nitro.interfaces.Observing
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.WebClickBridge

import kotlin.properties.Delegates

import app.renderutil.RenderableHelper

class RenderableSubscriptionPromoBar : RenderableCardView {
    /**
     * Reading this before setupObservers assigns it throws, because the delegate is notNull. It is
     * true unless the user is both signed in and subscribed.
     */
    var shouldShowPromoBar: Boolean by Delegates.notNull()

    /**
     * While true, handlePromoBarVisibility leaves the bar as it is.
     */
    var actionButtonIsVisibleInParent: Boolean = true

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context) : super(context)

    private fun enableJavaScript(view: WebView) {
        view.settings.javaScriptEnabled = true
        // Page scripts in the description can reach WebClickBridge under the name "mDelegate".
        view.addJavascriptInterface(WebClickBridge(), "mDelegate")
    }

    /**
     * Returns early without a click URL. It copies "id" into "subscriptionTypeId" on the first
     * purchasable type's map and adds the one-click flag, which may be null. It then tracks the
     * event and passes that map, not data, to Library.handleClick; a null type list does nothing.
     */
    private fun handleButtonClick(view: View, data: HashMap<String, Any>) {
        val url = Utils.findStringValue(data, KEY_BUTTON_CLICK_URL) ?: return
        val trackingConfig = data[KEY_BUTTON_TRACKING_CONFIG] as HashMap<String, Any>?
        val oneClickFlowToSubscribeEnabled = data["oneClickFlowToSubscribeEnabled"]
        val flavourDelegate = NitroApplication.getInstance().flavorDelegate

        flavourDelegate.getPurchasableSubscriptionTypes()?.values?.first()?.let {
            it["subscriptionTypeId"] = it["id"]
            it["oneClickFlowToSubscribeEnabled"] = oneClickFlowToSubscribeEnabled
            RenderableHelper.trackEventMap(trackingConfig)
            Library.handleClick(context, url, view, it)
        }
    }

    /**
     * animateVisibility(true) hides the bar. With the parent's action button hidden, a false
     * shouldShowPromoBar hides the bar and a true one shows it.
     */
    private fun handlePromoBarVisibility() {
        if (!shouldShowPromoBar && !actionButtonIsVisibleInParent) {
            animateVisibility(true)
        } else if (shouldShowPromoBar && !actionButtonIsVisibleInParent) {
            animateVisibility(false)
        }
    }

    private fun observeAppBar() {
        (context as Activity).let {
            // Returns quietly when the hosting Activity has no appBar view.
            val appBar = it.findViewById<AppBarLayout>(R.id.appBar) ?: return

            // Moves the bar's bottom margin along with the app bar's scroll offset
            appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
                if (this@RenderableSubscriptionPromoBar.visibility == View.VISIBLE) {
                    // verticalOffset runs from 0 when expanded to minus totalScrollRange when
                    // collapsed. With a range of 168 and an offset of -40, the margin is 128, and
                    // it reaches 0 when fully collapsed.
                    val marginBottom = appBar.totalScrollRange + verticalOffset
                    val layoutParams = layoutParams as ViewGroup.MarginLayoutParams

                    // Reassigning layoutParams requests a layout, so this is skipped when the
                    // margin is already correct.
                    if (layoutParams.bottomMargin != marginBottom) {
                        with(this@RenderableSubscriptionPromoBar) {
                            val params = this.layoutParams as ViewGroup.MarginLayoutParams
                            params.bottomMargin = marginBottom
                            this.layoutParams = params
                        }
                    }
                }
            })
        }
    }

    private fun setupButtonClickHandler(data: HashMap<String, Any>) {
        findViewById<DynamicButton>(R.id.button).setOnClickListener {
            handleButtonClick(it, data)
        }
    }

    private fun setupContent(data: HashMap<String, Any>) {
        findViewById<DynamicTextView>(R.id.title).setContent(Utils.findStringValue(data, KEY_TITLE))
        findViewById<DynamicButton>(R.id.button).setContent(Utils.findStringValue(data, KEY_BUTTON_TEXT))
        setupDescription(data)
    }

    private fun setupDescription(data: HashMap<String, Any>) {
        with(findViewById<DialogWebView>(R.id.description)) {
            setBackgroundColor(Color.TRANSPARENT)
            enableJavaScript(this)

            // The localized description replaces %content% in the dialog_template.html asset.
            val content = Utils.getLocalizedString(data[KEY_DESCRIPTION])
            val strHtml = (Utils.loadAssetOrParse("dialog_template.html", false) as String)
                    .replace("%content%", content)
            val charset = "UTF-8".lowercase()

            // The base URL is null, and the MIME type carries the charset as "utf-8".
            loadDataWithBaseURL(null, strHtml, "text/html; charset=$charset", "UTF-8", null)
        }
    }

    private fun setupObservers() {
        val signedIn = NitroApplication.getInstance().settingsManager.signedIn
        val subscribed = NitroApplication.getInstance().settingsManager.subscribed

        // If signed out, the bar is always shown. If signed in, it is shown only when not
        // subscribed: signed in and subscribed gives false.
        shouldShowPromoBar = if (signedIn.value as Boolean) {
            !(subscribed.value as Boolean)
        } else {
            true
        }

        // Each observer recomputes with the other setting's current value, then reapplies
        // visibility.
        signedIn.addChangeObserver(this, object : Observing<Boolean> {
            override fun onUpdate(value: Boolean) {
                shouldShowPromoBar = if (value) {
                    !(subscribed.value as Boolean)
                } else {
                    true
                }

                handlePromoBarVisibility()
            }
        })

        subscribed.addChangeObserver(this, object : Observing<Boolean> {
            override fun onUpdate(value: Boolean) {
                shouldShowPromoBar = if (!(signedIn.value as Boolean)) {
                    true
                } else {
                    !value
                }

                handlePromoBarVisibility()
            }
        })
    }

    private fun setupSubscriptionPromoBar(data: HashMap<String, Any>?) {
        if (data == null) {
            return
        }

        // Any orientation other than "horizontal", including a missing one, picks the vertical
        // layout. The layout resource is set before inflate.
        if (Utils.findStringValue(data, KEY_ORIENTATION) == HORIZONTAL_ORIENTATION) {
            findViewById<ViewStub>(R.id.simpleViewStub)
                    .layoutResource = R.layout.subscription_promo_bar_horizontal
        } else {
            findViewById<ViewStub>(R.id.simpleViewStub)
                    .layoutResource = R.layout.subscription_promo_bar_vertical
        }

        findViewById<ViewStub>(R.id.simpleViewStub).inflate()

        setupContent(data)
        setupButtonClickHandler(data)
    }

    /**
     * Hiding slides the bar down by its own height and fades it to 0; showing returns it to offset
     * 0 and alpha 1, over 200 ms.
     */
    fun animateVisibility(shouldHide: Boolean) {
        animate()
                .translationY(if (shouldHide) height.toFloat() else 0f)
                .alpha(if (!shouldHide) 1f else 0f)
                .setDuration(200)
                .setListener(object : AnimatorListenerAdapter() {

                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)

                        // INVISIBLE keeps the bar's layout space, unlike GONE.
                        visibility = if (shouldHide) {
                            View.INVISIBLE
                        } else {
                            View.VISIBLE
                        }

                        with(this@RenderableSubscriptionPromoBar) {
                            val params = layoutParams as ViewGroup.MarginLayoutParams
                            // The margin moves by -1 on hide and +1 on show, so a hide followed by
                            // a show nets zero.
                            params.bottomMargin = if (shouldHide) {
                                params.bottomMargin - 1
                            } else {
                                params.bottomMargin + 1
                            }
                            layoutParams = params
                        }
                    }
                })
    }

    override fun onFinishRender() {
        RenderableHelper.emptyRenderHook(this)
        // The app bar listener is attached only once rendering has finished.
        observeAppBar()
    }

    override fun setData(data: HashMap<String, Any>?) {
        DynamicViewContainerHelper.applySectionContents(this, data)
        // The observers must run before the promo bar is set up, because shouldShowPromoBar is
        // assigned there.
        setupObservers()
        setupSubscriptionPromoBar(data)
    }

    companion object {
        const val KEY_ORIENTATION = "orientation"

        const val HORIZONTAL_ORIENTATION = "horizontal"

        const val KEY_TITLE = "title"

        const val KEY_DESCRIPTION = "description"

        const val KEY_BUTTON_TEXT = "buttonText"

        const val KEY_BUTTON_CLICK_URL = "buttonClickUrl"

        const val KEY_BUTTON_TRACKING_CONFIG = "buttonTrackingConfig"
    }
}
