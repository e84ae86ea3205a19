package com.quaravex.nitro.templates

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewClientCompat
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.Utils

/**
 * A fullscreen WebView activity that provides a simple web browsing experience.
 *
 * This activity displays web content in fullscreen mode, hiding system UI elements
 * for an immersive viewing experience. It includes a progress bar that shows during
 * content loading and handles JavaScript configuration based on client settings.
 *
 * The activity supports:
 * - Fullscreen immersive mode with hidden system bars
 * - Progress indication during page loading
 * - JavaScript configuration from client settings
 * - Basic web navigation with back key support
 *
 * @see AppCompatActivity
 * @see WebViewClientCompat
 */
open class FullScreenWebView : AppCompatActivity() {
    companion object{
        /**
         * Intent extra key read back in onCreate; getIntent sets it, so callers need not use it
         * directly.
         */
        const val URL = "url"
        /**
         * Creates an intent to start the FullScreenWebView activity.
         *
         * @param context The context from which to start the activity
         * @param url The URL to be loaded in the WebView
         * @return Intent configured to launch FullScreenWebView with the specified URL
         */
        fun getIntent(context: AppCompatActivity, url:String):Intent{
            // The parameter type accepts only an AppCompatActivity, so this intent cannot be built
            // from a Service or Application context.
            val intent = Intent(context, FullScreenWebView::class.java)
            intent.putExtra(URL, url)
            return intent
        }
    }

    /**
     * Returns a WebViewClient that handles page loading events.
     * Hides the progress bar when a page has finished loading.
     *
     * @return WebViewClient instance configured for this activity
     */
    private fun getWebViewClient(): WebViewClient {
        return object : WebViewClientCompat() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hidden after every page finishes. It is shown only in loadContentUrl, so later
                // in-page navigations run without it.
                findViewById<ProgressBar>(R.id.progressBar).visibility  = View.GONE
            }
        }
    }

    /**
     * Loads the specified URL into the WebView with appropriate settings.
     * Configures JavaScript, zoom, and other WebView settings based on client configuration.
     *
     * @param url The URL to load in the WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun loadContentUrl(url: String) {
        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        val webView: WebView = findViewById(R.id.webViewContent)
        webView.webViewClient = getWebViewClient()

        val webSettings: WebSettings = webView.settings

        // JavaScript follows the client config value javaScriptEnabled, with "true" as the
        // fallback.
        webSettings.javaScriptEnabled = Utils.toBoolean(Utils.getClientConfigValue("javaScriptEnabled", "true"))
        webView.settings.setSupportZoom(true)
        // Overview mode together with a wide viewport scales the page to fit the screen width.
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.domStorageEnabled = true
        webView.loadUrl(url)

    }

    /**
     * Configures the activity window for fullscreen immersive mode.
     * Hides navigation bars and status bar for a distraction-free viewing experience.
     */
    private fun setFullScreenActivity(){

        val decorView = window.decorView
        // Hide both the navigation bar and the status bar.
        val uiOptions = (View.SYSTEM_UI_FLAG_FULLSCREEN
                // For hiding the navigation bar:
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Keep the bars hidden until the user swipes them back in
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

            decorView.systemUiVisibility = uiOptions

    }

    /**
     * Called when the window focus changes.
     * Restores fullscreen mode when the window gains focus.
     *
     * @param hasFocus true if the window has focus, false otherwise
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on every focus gain, because losing focus can clear the immersive flags.
        if (hasFocus)
            setFullScreenActivity()
    }
    /**
     * Called when the activity is first created.
     * Initializes the activity in fullscreen mode and loads content from the intent extras.
     *
     * Expects an intent with an extra containing the URL string
     *  to be loaded in the WebView.
     *
     * @param savedInstanceState Bundle containing the activity's previously saved state
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView. Reading window.decorView creates the decor view if needed,
        // and focus changes reapply the flags later anyway.
        setFullScreenActivity()
        setContentView(R.layout.activity_full_screen_web_view)

        // Without extras or a URL extra nothing is loaded. Any non-null extra is turned into a
        // string.
        intent.extras?.let {
            it[URL]?.let {url ->
                loadContentUrl(url.toString())

            }

        }

    }

    /**
     * Called when a key is pressed.
     * Handles the back button to navigate within WebView history.
     * If the WebView can go back, it will navigate to the previous page instead of closing the activity.
     *
     * @param keyCode The keycode of the pressed key
     * @param event The KeyEvent object containing more information about the event
     * @return true if the event was handled, false otherwise
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back walks WebView history first; only when there is none does the key reach the
            // default handling.
            if (findViewById<WebView>(R.id.webViewContent).canGoBack()) {
                findViewById<WebView>(R.id.webViewContent).goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }


}
