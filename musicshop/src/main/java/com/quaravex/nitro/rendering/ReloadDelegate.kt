package com.quaravex.nitro.rendering

import android.view.View
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.model.NitroEvent
import com.quaravex.nitro.templates.RenderableActivity
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.Utils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Holds at most one candidate and callback; registering again replaces both.
 */
open class ReloadDelegate {
    protected var reloadCandidate: Renderable? = null
    protected var renderCallback: Renderable.RenderCallback? = null

    /**
     * A matching id takes precedence over a matching name. Returns null when neither matches with
     * a non-blank value, which makes the caller skip the reload.
     */
    protected fun getStructureIdentifier(renderDelegate: DynamicRenderer, render: DynamicRenderer): String? {
        //Get the structure id or name which isn't blank and matches the other renderer's
        if (!renderDelegate.structureId.isNullOrBlank() && renderDelegate.structureId == render.structureId) {
            return renderDelegate.structureId
        } else if (!renderDelegate.structureName.isNullOrBlank() && renderDelegate.structureName == render.structureName) {
            return renderDelegate.structureName
        }
        return null
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onReloadEvent(nitroEvent: NitroEvent) {
        //Check if the reload_fragment event is fired..make sure extra param is a sender
        if (nitroEvent.eventType == "reload_fragment" && nitroEvent.extraData != null
                && nitroEvent.extraData is DynamicRenderer) {
            // After unregister the candidate is null, so late events are ignored.
            val candidate = reloadCandidate ?: return
            //Get the activity from the view's context
            val context = (candidate as View).context as RenderableActivity? ?: return
            //Return if the activity is destroyed or finishing
            if (context.isFinishing || context.isDestroyed) {
                return
            }
            val senderRenderer = nitroEvent.extraData as DynamicRenderer? ?: return
            //Get the receiver render delegate
            val receiverRenderer = candidate.renderDelegate ?: return
            // Make sure the structure id of sender renderer and receiver renderer is same
            val mergedIdentifier = getStructureIdentifier(receiverRenderer, senderRenderer)
            // Only the receiver whose structure matches the sender's reloads. Other subscribers
            // drop the event.
            if (!mergedIdentifier.isNullOrBlank()) {
                // Without a root structure name on either side, no reload URL can be built.
                if (context.rootStructureName.isNullOrBlank() && candidate.rootStructureName.isNullOrBlank()) {
                    return
                }
                //Build the reload URL with mergedIdentifier
                val reloadURL = Utils.buildUrlWithPath("structureref", if (!context.rootStructureName.isNullOrBlank()) context.rootStructureName else candidate.rootStructureName, "fragment", mergedIdentifier)
                // Query params follow the same rule: the activity's params win, and the
                // candidate's are used only when the activity has none.
                val queryParams: HashMap<String, String>? = if (context.rootQueryParams == null) (candidate.queryParameters as HashMap<String, String>?) else context.rootQueryParams
                // Null params select the refresh overload that takes no query map.
                if (queryParams == null) {
                    //Call the refresh for the receiver renderer
                    receiverRenderer.refreshWithURL(reloadURL, true, true, object : Renderable.RenderCallback {
                        override fun onResult(result: Any?) {
                            renderCallback?.onResult(result)
                        }
                    })
                } else {
                    //Call the refresh for the receiver renderer
                    receiverRenderer.refreshWithURL(reloadURL, true, true, object : Renderable.RenderCallback {
                        override fun onResult(result: Any?) {
                            renderCallback?.onResult(result)
                        }
                    }, queryParams)
                }
            }
        }
    }

    //Register ReloadDelegate to the Event Bus
    fun register(reloadCandidate: Renderable, renderCallBack: Renderable.RenderCallback? = null) {
        // Non-View candidates are ignored without registering, because their context is needed on
        // reload.
        if (reloadCandidate !is View) return
        this.reloadCandidate = reloadCandidate
        this.renderCallback = renderCallBack
        // The fields are set before subscribing, so the first delivered event already sees the
        // candidate.
        Utils.registerEventBus(this)
        NitroLogger.logDebug("ReloadDelegate registered for $reloadCandidate")
    }

    //Un-register ReloadDelegate from the Event Bus
    fun unregister() {
        Utils.unregisterEventBus(this)
        // The log runs before clearing, so it still names the candidate.
        NitroLogger.logDebug("ReloadDelegate un-registered for $reloadCandidate")
        this.reloadCandidate = null
        this.renderCallback = null
    }

    /**
     * Register the reload delegate for a specific event key
     *
     * @param reloadCandidate the renderable view to reload
     */
    fun register(reloadCandidate: Renderable, renderCallBack: Renderable.RenderCallback? = null, eventKey: String?) {
        if (reloadCandidate !is View) return
        this.reloadCandidate = reloadCandidate
        this.renderCallback = renderCallBack
        // Unlike the other overload, this one does not call registerEventBus directly.
        Utils.postReplacingEvent(this, eventKey)
        NitroLogger.logDebug("ReloadDelegate registered for $reloadCandidate")
    }
}
