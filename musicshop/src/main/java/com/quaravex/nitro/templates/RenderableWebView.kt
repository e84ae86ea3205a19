/*
 * Hosts the CustomWebView child with id web_view and sends its page outcomes to an optional outer
 * WebViewClientDelegate. A URL or HTML requested before inflation is parked in url or mHtml, then
 * replayed once in onFinishInflate. onFinishInflate also sets up JavaScript, installs a
 * RenderableWebViewClient with this view as its delegate, and adds the alert-handling chrome
 * client. That client reports results through onSuccess, onCanceled and onFailed, and each one
 * logs before forwarding to clientDelegate. setJson loads data.customProperties.content either as
 * a URL or as HTML, with optional %placeholder% substitution.
 */
package com.quaravex.nitro.templates

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.google.gson.JsonObject
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.R
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.managers.SettingsManager
import com.quaravex.nitro.tools.DialogUtils
import com.quaravex.nitro.tools.FileUtils
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.Utils
import androidx.appcompat.view.ContextThemeWrapper
import app.renderutil.RenderableHelper

class RenderableWebView : RenderableFrameLayout,
  WebViewClientDelegate {

  /**
   * Outer listener, changed only through setDelegate; while it is null, page outcomes are only
   * logged.
   */
  var clientDelegate: WebViewClientDelegate? = null
    private set
  /**
   * Internal so RenderableWebViewClient can read it in its init block to attach callbacks; it
   * stays null until onFinishInflate finds the child.
   */
  internal var webView: CustomWebView? = null
  /**
   * Non-null only while a URL waits for inflation, since it is cleared after replay and never set
   * when the view already exists; callbacks that report this value therefore pass null once
   * loading has begun.
   */
  var url: String? = null
    private set

  /**
   * Pending HTML from loadHtml, replayed only when no URL is pending.
   */
  private var mHtml: String? = null

  constructor(context: Context) : super(context) {
    initView()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    initView()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
    context,
    attrs,
    defStyle
  ) {
    initView()
  }

  private fun initView() {

  }

  @SuppressLint("SetJavaScriptEnabled")
  override fun onFinishInflate() {
    super.onFinishInflate()

    // If the layout has no web_view child, loadUrl and loadHtml keep parking their input and
    // nothing loads.
    webView = findViewById(R.id.web_view)
    if (webView != null) {
      val settings = webView!!.settings
      if (settings != null) {
        // The client config key javaScriptEnabled decides this, and it is on when the key is
        // absent because the default is "true".
        val enabled = Utils.toBoolean(Utils.getClientConfigValue("javaScriptEnabled", "true"))
        settings.javaScriptEnabled = enabled
      }
    }
    if (webView != null) {
      // Must come after webView is assigned, because the client's constructor reads webView to
      // hook content-rendered and cancel callbacks.
      webView!!.setWebViewClient(RenderableWebViewClient(this))
    }

    // A pending URL takes priority; if both a URL and HTML were parked, only the URL loads and
    // mHtml is left untouched.
    url?.let {
      webView?.loadUrl(it)
      url = null
    } ?: run {
      mHtml?.let {
        loadHtmlContent(it)
        mHtml = null
      }
    }

    setWebChromeClient()
  }

  private fun loadHtmlContent(html: String) {
    // A null base URL means the page has no origin for resolving relative links.
    webView?.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null)
  }

  fun setJavaScriptEnabled(value: Boolean) {
    webView?.settings?.javaScriptEnabled = value
  }

  fun setDelegate(delegate: WebViewClientDelegate?) {
    clientDelegate = delegate
  }

  /**
   * Before inflation the URL is only stored, so a second early call overwrites the first; with a
   * view present, a null URL loads an empty string.
   */
  fun loadUrl(url: String?) {
    webView?.let {
      it.loadUrl(url ?: "")
    } ?: run {
      this.url = url
    }
  }

  /**
   * When parked, only the URL is stored, so the replay in onFinishInflate loads it without these
   * headers.
   */
  fun loadUrlWithHeaders(url: String?, headers: Map<String, String>?) {
    webView?.let {
      it.loadUrl(url ?: "", headers ?: HashMap())
    } ?: run {
      this.url = url
    }
  }

  /**
   * Colours both the container and the web content, so no mismatched edge shows while the page is
   * transparent or still loading.
   */
  override fun setBackgroundColor(color: Int) {
    super.setBackgroundColor(color)
    webView?.setBackgroundColor(color)
  }

  /**
   * Returns null for null input; each placeholder is a literal, case-sensitive replacement. Order
   * is harmless: replacing %appVersion% cannot touch %appVersionCode%, because in the latter
   * "appVersion" is followed by "C", not "%".
   */
  private fun replaceParameters(html: String?): String? {
    var mutable: String = html ?: return html

    val settingsManager = NitroApplication.getInstance().settingsManager

    mutable =
        mutable.replace("%appName%", settingsManager.appName, false)
    mutable =
        mutable.replace(
            "%appVersion%",
            SettingsManager.getAppVersionName(),
            false
        )
    mutable =
        mutable.replace("%appVersionCode%", SettingsManager.getAppVersionCode(), false)
    mutable =
        mutable.replace("%environment%", SettingsManager.getEnvironment(), false)
    // The changelog asset is read again on every call.
    mutable =
        mutable.replace(
            "%changeLog%",
            FileUtils.readAssetAsString("changelog.txt"),
            false
        )
    mutable =
        mutable.replace(
            "%countryCode%",
            SettingsManager.getCountryCode(),
            false
        )
    // Uses the stored purchase identifier, or the localized "no subscription" text when its value
    // is null.
    mutable =
        mutable.replace(
            "%mmSubscriptionId%",
            (if (SettingsManager.getInstance().purchaseIdentifier
                  .value != null
              ) {
              SettingsManager.getInstance().purchaseIdentifier
                  .value
            } else {
              LocalizationManager.getInstance()
                  .getTranslatedStringById(R.string.no_subscription_bought_yet)
            }),
            false
        )
    return mutable
  }

  private fun setWebChromeClient() {
    webView?.setWebChromeClient(object : WebChromeClient() {
      // Returning true tells WebView the app handles the alert itself. The page stays blocked
      // until result.confirm() runs from the OK button, or result.cancel() runs when the dialog
      // is cancelled. A null message shows the generic error text.
      override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult
      ): Boolean {
        val builder =
            AlertDialog.Builder(
                ContextThemeWrapper(context, DialogUtils.alertDialogTheme)
            )
        builder.setMessage(message ?: context?.getString(R.string.generic_error_message))
            .setPositiveButton(
                android.R.string.ok
            ) { dialog, which ->
              result.confirm()
              dialog.dismiss()
            }.setOnCancelListener { result.cancel() }
            .create().show()
        return true
      }
    })
  }

  @SuppressLint("JavascriptInterface")
  fun addJavascriptInterface(obj: Any, interfaceName: String) {
    webView?.addJavascriptInterface(obj, interfaceName)
  }

  /**
   * Unlike loadHtmlContentWithBaseUrl, this parks the HTML when the view does not exist yet.
   */
  fun loadHtml(html: String) {
    webView?.let {
      loadHtmlContent(html)
    } ?: run {
      mHtml = html
    }
  }

  /**
   * Does nothing if html or webView is null; nothing is parked for later.
   */
  fun loadHtmlContentWithBaseUrl(
    html: String?,
    baseUrl: String? = null
  ) {
    html?.let {
      webView?.apply {
        var charset = "UTF-8".toLowerCase()
        loadDataWithBaseURL(baseUrl, it, "text/html; charset=$charset", "UTF-8", null)
      }
    }
  }

  /**
   * Method called when the webview load succeeded
   *
   * @param url String
   * @param params HashMap
   */
  override fun onSuccess(url: String?, params: HashMap<String, Any?>?) {
    NitroLogger.logDebug("Success Got token")
    clientDelegate?.onSuccess(url, params)
  }

  /**
   * method called when the page is canceled
   *
   * @param url String
   */
  override fun onCanceled(url: String?, params: HashMap<String, Any?>?) {
    NitroLogger.logDebug("WebView status: Canceled")
    clientDelegate?.onCanceled(url, params)
  }

  /**
   * method called when the page fails
   *
   * @param url String
   */
  override fun onFailed(url: String?, params: HashMap<String, Any?>?) {
    NitroLogger.logDebug("WebView status: Failed")
    clientDelegate?.onFailed(url, params)
  }

  override fun setJson(json: Any) {
    RenderableHelper.setJson(this, json)
    val valueMap = Utils.toMap(json as JsonObject)
    val contentPath =
        String.format(
            "%s.%s.content",
            "data",
            "customProperties"
        )
    val content = Utils.getValueByPath(valueMap, contentPath)
    content?.apply {
      if (URLUtil.isValidUrl(toString())) {
        webView?.loadUrl(toString())
      } else {
        var htmlContent: String? = Utils.getLocalizedString(content)
        val hasParamsPath =
            String.format(
                "%s.%s.hasReplacements",
                "data",
                "customProperties"
            )
        if (Utils.toBoolean(Utils.getValueByPath(valueMap, hasParamsPath))) {
          htmlContent = replaceParameters(htmlContent)
        }
        loadHtmlContentWithBaseUrl(htmlContent?.toString(), null)
      }
    }
  }

  /**
   * RenderableWebViewClient compares these with the lowercased status query parameter of callback
   * redirects.
   */
  companion object {
    const val QUERY_PARAM_KEY_STATUS = "status"
    const val QUERY_PARAM_VALUE_CANCELLED = "cancelled"
    const val QUERY_PARAM_VALUE_ERROR = "error"
    const val QUERY_PARAM_VALUE_HOME = "home"
    const val QUERY_PARAM_UNKNOWN = "unknown"
    const val QUERY_PARAM_VALUE_SUCCESS = "success"
  }
}
