package com.quaravex.nitro.templates

/**
 * Listener set on CustomWebView; onContentRendered may arrive many times.
 */
interface CustomWebViewCallbacks {
    fun onWebViewCancelled()
    fun onContentRendered()
}
