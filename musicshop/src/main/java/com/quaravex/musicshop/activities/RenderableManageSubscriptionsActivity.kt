/*
 * Shows the manage-subscriptions screen inside a RenderableFrameLayout inflated at runtime. Each
 * inflateFrame call replaces the content view, initializes the renderer again, shows progress and
 * asks the user manager to refresh all subscriptions. The structure is loaded only in that
 * refresh's callback. The activity stays registered on the EventBus from onCreate until onDestroy,
 * and a refresh_subscriptions event repeats the whole inflateFrame cycle on the main thread.
 */
package com.quaravex.musicshop.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.model.NitroEvent
import com.quaravex.nitro.templates.RenderableActivity
import com.quaravex.nitro.templates.RenderableFrameLayout
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import java.util.HashMap
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Activity showing the manage subscriptions screen.
 */
class RenderableManageSubscriptionsActivity : RenderableActivity() {

    private lateinit var frameLayout: RenderableFrameLayout

    fun getStructureIds(): ArrayList<String> = arrayListOf(Utils.getStringFromAppContext(R.string.structure_manage_subscriptions_id))

    private fun loadManageSubscriptions() {
        val structureKey = "structureref"
        val structureValue = getString(R.string.structure_manage_subscriptions_id)
        val urlString = Utils.buildStructureUrl(structureKey, structureValue)
        val crash = true
        val callback = Renderable.RenderCallback { }
        refreshWithURL(urlString, crash, callback)
    }

    private fun inflateFrame() {
        // The layout is looked up by name. getIdentifier returns 0 when the layout is absent,
        // which makes inflate throw, and the inflated root must be a RenderableFrameLayout for the
        // cast to succeed.
        frameLayout = LayoutInflater.from(this).inflate(resources.getIdentifier("renderable_frame_layout", "layout", packageName), null, false) as RenderableFrameLayout
        setContentView(frameLayout)
        initDynamicRenderer()
        showProgressIndicator()
        NitroApplication.getInstance().userManager.refreshAllSubscriptions(this, fun () {
            loadManageSubscriptions()
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.registerEventBus(this)
        showBackButton()
        initDynamicRenderer()
        // Add the frame layout to the activity in place of the main renderable activity
        inflateFrame()
    }

    override fun onDestroy() {
        super.onDestroy()
        Utils.unregisterEventBus(this)
    }

    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent?) {
        // super.onNewIntent is skipped, with the lint check suppressed. The screen is rebuilt by
        // finishing and starting a new instance with the intent.
        finish()
        startActivity(intent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshSubscriptionsEvent(event: NitroEvent) {
        // The literal is compared first, so a null event type simply does not match.
        if ("refresh_subscriptions" == event.getEventType()) {
            inflateFrame()
        }
    }

    override fun renderURL(url: String?, taps: HashMap<*, *>?) {}

}
