/*
 * Follows page loads in a RenderableWebView's CustomWebView. It shows one loading dialog when a
 * page starts and dismisses it when the page finishes or the view reports rendered content. It
 * also turns redirects to the callback URL into success, cancel or failure calls on the
 * RenderableWebView. mPd is the state shared between these callbacks, and it keeps at most one
 * tracked dialog. The client must be constructed after the view's webView is set, or the view
 * callbacks are never attached.
 */
package com.quaravex.nitro.templates

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.R
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.tools.DialogUtils
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.Utils

class RenderableWebViewClient(private val mDelegate: RenderableWebView?) :
    WebViewClient() {
    /**
     * Loading dialog currently tracked; null lets the next onPageStarted show a new one.
     */
    private var mPd: Dialog? = null

    /**
     * Callbacks attach only if webView exists at construction time; cancellation is forwarded with
     * empty params.
     */
    init {
        if (mDelegate != null) {
            val webView = mDelegate.webView
            if (webView != null) {
                webView.callbacks = (object : CustomWebViewCallbacks {
                    override fun onContentRendered() {
                        onPageLoaded()
                    }

                    override fun onWebViewCancelled() {
                        if (mDelegate != null) {
                            mDelegate.onCanceled(mDelegate.url, HashMap())
                        }
                    }
                })
            }
        }
    }

    /**
     * Dismisses only a showing dialog whose activity is not finished, but always clears mPd so the
     * next page can show its own dialog.
     */
    private fun onPageLoaded() {
        if (mPd != null && mPd!!.isShowing) {
            if (mDelegate != null && !mDelegate.isActivityFinished()) {
                if (mPd != null) mPd!!.dismiss()
            }
        }
        mPd = null
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        onPageLoaded()
    }

    /**
     * Skipped while a dialog is tracked, or when there is no current activity to host one.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (mPd == null && mDelegate != null &&
            !mDelegate.isActivityFinished() && NitroApplication.getCurrentActivity() != null
        ) {
            val message =
                LocalizationManager.getInstance().getTranslatedStringById(R.string.loading)
            mPd = DialogUtils.showLoadingDialog(
                NitroApplication.getCurrentActivity(), message,
                false
            )
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Goes straight to clientDelegate, so the RenderableWebView's own logging is bypassed;
        // params are always empty.
        if (mDelegate != null && mDelegate.clientDelegate != null) {
            mDelegate.clientDelegate?.onFailed(mDelegate.url, HashMap<String, Any?>())
        }
    }

    /**
     * Every null or callback URL is consumed by returning true, except when a delegate is set and
     * neither errorCode nor status is present; in that case super decides.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Query parameters may carry the user token, so only the part before them is logged
        NitroLogger.logDebugFormat("Redirect url: %s", url?.substringBefore('?'))
        if (url == null || url.startsWith("https://redirect.example/callback")) {
            if (mDelegate != null) {
                val params = Utils.parseQueryParams(url)

                val errorCode: String? = params["errorCode"] as String?

                if (errorCode != null) {
                    // Matches case-insensitively: "token_not_valid" reports failure with all
                    // params, and any other code reloads the URL. The status check below still
                    // runs afterwards, so both can fire.
                    when (errorCode.toLowerCase()) {
                        "token_not_valid" -> {
                            mDelegate.onFailed(url, params)
                        }
                        else -> {
                            view?.loadUrl(url ?: "")
                        }
                    }
                }

                val status: String? = params[RenderableWebView.QUERY_PARAM_KEY_STATUS] as String?
                if (status != null) {
                    // Example: "?status=Home" lowercases to "home", which calls onCanceled with
                    // the original params and then onFailed with status set to unknown.
                    when (status.toLowerCase()) {
                        RenderableWebView.QUERY_PARAM_VALUE_SUCCESS -> mDelegate.onSuccess(url, params)
                        RenderableWebView.QUERY_PARAM_VALUE_HOME -> {
                            mDelegate.onCanceled(url, params)
                            val newParams = HashMap<String, Any?>()
                            newParams[RenderableWebView.QUERY_PARAM_KEY_STATUS] =
                                RenderableWebView.QUERY_PARAM_UNKNOWN
                            mDelegate.onFailed(url, newParams)
                        }
                        RenderableWebView.QUERY_PARAM_VALUE_ERROR -> mDelegate.onFailed(url, params)
                        RenderableWebView.QUERY_PARAM_VALUE_CANCELLED -> mDelegate.onCanceled(url, params)
                        else -> {
                            // An unrecognized status is reported as a failure carrying only
                            // status=unknown; the original params are dropped.
                            val newParams = HashMap<String, Any?>()
                            newParams[RenderableWebView.QUERY_PARAM_KEY_STATUS] =
                                RenderableWebView.QUERY_PARAM_UNKNOWN
                            mDelegate.onFailed(url, newParams)
                        }
                    }
                }
                return if (status != null || errorCode != null) {
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, url)
                }
            } else {
                // With no delegate the callback URL is still consumed by the return below.
                NitroLogger.logWarning("RenderableWebView WebViewDelegate is null")
            }
            return true
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    companion object {
        /**
         * Reads ActivityThread's internal activity map by reflection and returns the first record
         * whose paused flag is false, in the map's iteration order. It returns null when every
         * record is paused or when any lookup or cast throws.
         */
        val activity: Activity?
            get() {
                try {
                    val activityThreadClass = Class.forName("android.app.ActivityThread")
                    val activityThread = activityThreadClass.getMethod("currentActivityThread")
                        .invoke(null)
                    val activitiesField = activityThreadClass.getDeclaredField("mActivities")
                    activitiesField.isAccessible = true
                    val activities = activitiesField[activityThread] as Map<*, *>
                    for (activityRecord in activities.values) {
                        val activityRecordClass: Class<*> = activityRecord!!.javaClass
                        val pausedField = activityRecordClass.getDeclaredField("paused")
                        pausedField.isAccessible = true
                        if (!pausedField.getBoolean(activityRecord)) {
                            val activityField = activityRecordClass.getDeclaredField("activity")
                            activityField.isAccessible = true
                            return activityField[activityRecord] as Activity
                        }
                    }
                } catch (e: Exception) {
                }
                return null
            }
    }
}
