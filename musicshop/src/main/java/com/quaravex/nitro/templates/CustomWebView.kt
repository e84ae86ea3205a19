/*
 * WebView that swaps in a context wrapper serving assets from resources, reports rendering to an
 * optional listener, and wipes browsing data when removed from its window.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView

class CustomWebView : WebView {
    var callbacks: CustomWebViewCallbacks? = null
    /**
     * Every constructor wraps the given context in CustomContextWrapper before it reaches WebView.
     */
    constructor(context: Context) : super(CustomContextWrapper(context)) {}
    constructor(context: Context, attrs: AttributeSet?) : super(
        CustomContextWrapper(context), attrs
    ) {
    }

    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int
    ) : super(CustomContextWrapper(context), attrs, defStyleAttr) {
    }

    private fun clearAllCachedData() {
        clearMatches()
        clearHistory()
        clearFormData()
        clearSslPreferences()
        clearCache(true)
        // Cookie and web storage managers are process-wide singletons, so this also clears data
        // for other WebViews.
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()

    }

    override fun invalidate() {
        super.invalidate()
        // Runs on every invalidate once content has height, so the listener may be called many
        // times.
        if (contentHeight > 0) {
            callbacks?.onContentRendered()
        }
    }

    override fun onDetachedFromWindow() {
        clearAllCachedData()
        super.onDetachedFromWindow()
        callbacks = null
    }
}
