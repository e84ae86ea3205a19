package com.quaravex.nitro.rendering

import android.view.View
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.model.NitroEvent
import com.quaravex.nitro.templates.RenderableActivity
import com.quaravex.nitro.tools.Utils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Reloads the whole root structure instead of one fragment, and carries the activity's search
 * query value into the request.
 */
class TemplateReloadDelegate : ReloadDelegate() {

    /**
     * Builds the structure service's custom params with "query" set to the keyword.
     */
    private fun setQueryParam(searchKeyword: String): HashMap<String, String?> {
        // Custom params of the structure service carrying the search keyword as query
        return APIManager.getCustomParamsForService("structure", object : HashMap<String?, String?>() {
            init {
                put("query", searchKeyword)
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onReloadEvent(nitroEvent: NitroEvent) {

        //Check if the reload_fragment event is fired..make sure extra param is a sender
        if (nitroEvent.eventType == "reload_fragment" && nitroEvent.extraData != null && nitroEvent.extraData is DynamicRenderer) {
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
            if (!mergedIdentifier.isNullOrBlank()) {
                if (context.rootStructureName.isNullOrBlank() && candidate.rootStructureName.isNullOrBlank()) {
                    return
                }
                //Build the reload URL for the root structure
                val reloadURL = Utils.buildUriWithScheme("structureref", if (!context.rootStructureName.isNullOrBlank()) context.rootStructureName else candidate.rootStructureName)
                var queryParams: HashMap<String, String?>? = if (context.rootQueryParams == null) candidate.queryParameters as HashMap<String, String?>? else context.rootQueryParams
                // With no params and no query value there is nothing to send, so refresh without a
                // map and stop.
                if (queryParams == null && context.queryValue == null) {
                    //Call the refresh for the receiver renderer
                    receiverRenderer.refreshWithURL(reloadURL, true, false, true, true, object : Renderable.RenderCallback {
                        override fun onResult(result: Any?) {
                            renderCallback?.let { it.onResult(result) }
                        }
                    })
                    return
                } else
                    if (queryParams == null) {
                        // The query value is non-null here, since the previous branch returned
                        // when both were null.
                        queryParams = setQueryParam(context.queryValue) // No query params given, build them from the query value
                    }
                    else if (context.queryValue != null) {
                        // Any existing "query" entry is overwritten with the activity's current
                        // value.
                        queryParams.put("query", context.queryValue)
                    }
                //Call the refresh for the receiver renderer
                receiverRenderer.refreshWithURL(reloadURL, true, false, true, true, object : Renderable.RenderCallback {
                    override fun onResult(result: Any?) {
                        renderCallback?.let { it.onResult(result) }
                    }
                }, queryParams)
            }
        }
    }
}
