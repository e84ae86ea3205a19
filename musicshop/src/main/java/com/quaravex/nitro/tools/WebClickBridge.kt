/*
 * Receives click reports from JavaScript in a web page and handles them on the main thread.
 * Content that parses into query parameters renders an app structure from the click URL.
 * Otherwise, a click of type "link" opens its content as a browsable view intent.
 */
package com.quaravex.nitro.tools

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.managers.ApplicationManager

class WebClickBridge {
    /**
     * Called on the WebView's bridge thread, so the click is handled on the main thread.
     */
    @JavascriptInterface
    fun onAnyClick(type: String?, content: String?) {
        Handler(Looper.getMainLooper()).post { handleClick(type, content) }
    }

    private fun handleClick(type: String?, content: String?) {
        // A null content is passed on as the text "null".
        val parameters = Utils.parseQueryParams(content.toString())
        if (!parameters.isNullOrEmpty()) {
            NitroApplication.getCurrentActivity().let { activity ->
                ApplicationManager.renderStructureUsingClickUrl(
                    activity,
                    parameters,
                    null,
                    "clickUrl"
                )
            }
        } else if (type == "link") {
            // Parsing the URI or starting the intent can fail, for example when no installed app
            // handles the URI. The error is then logged and the click is dropped.
            try {
                val uri = Uri.parse(content)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                NitroApplication.getCurrentActivity().startActivity(intent)
            } catch (e: Exception) {
                NitroLogger.logError(e.message)
                NitroLogger.logError("failed viewing $content")
            }
        }
    }
}
