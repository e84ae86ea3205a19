/*
 * Drives app start-up as a chain of asynchronous steps, where each callback starts the next: an
 * optional root check, a version check that may offer, download and install an update, a device-id
 * fetch, two structure requests that load client configuration and images, a timed splash delay,
 * optional auto-login, the storage permission flow, and finally the hand-off to MainActivity.
 * Fatal request failures leave through NetworkErrorActivity and finish the splash. Fields carry
 * state between steps: updateInfo holds the update description from the version check through
 * dialogs, download and install, while delayPending and permanentlyDenied let lifecycle callbacks
 * resume or hold the chain.
 */
package com.quaravex.musicshop.activities

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.quaravex.nitro.ArticleState
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.analytics.analyticsManager
import com.quaravex.nitro.analytics.publish
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.api.HttpStatusChecks
import com.quaravex.nitro.download.DownloadRequest
import com.quaravex.nitro.download.FileDownloadingProgressEvent
import com.quaravex.nitro.managers.ApplicationManager
import com.quaravex.nitro.managers.DataManager
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.managers.LoginCallbackHelper
import com.quaravex.nitro.managers.SecurityManager
import com.quaravex.nitro.managers.UserManager
import com.quaravex.nitro.templates.RenderableActivity
import com.quaravex.nitro.tools.DialogUtils
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.NotificationHelper
import com.quaravex.nitro.tools.OperationCallback
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.getLocalizedResource
import com.quaravex.android.app.music.R
import re.EventType
import re.buildEvent
import app.installer.AppInstaller
import app.installer.InstallError
import app.installer.InstallerSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest
import retrofit2.Call
import app.purchase.AppSettingsManager
import app.purchase.PurchaseManager
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicInteger

/**
 * Implements RationaleCallbacks so EasyPermissions reports the user's answer to the storage
 * rationale dialog back to this activity.
 */
class SplashActivity : RenderableActivity(), EasyPermissions.RationaleCallbacks {
    companion object {
        /**
         * Clearing the task and starting a new one makes the splash the only activity in a fresh
         * task, so the whole start-up chain runs again from onCreate.
         */
        fun createIntent(context: Context): Intent {
            val intent = Intent(context, SplashActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }
    }

    /**
     * Read from the "shouldLogin" intent extra; when true, navigateToMain runs an interactive
     * login before opening MainActivity.
     */
    private var shouldLogin = false
    /**
     * Parsed version-check response, null until checkAppVersion finds a "versionCode".
     * downloadAppBinary adds "id" and "fullDeliveryUrl" to it, and every "forceUpdate" decision
     * reads it.
     */
    private var updateInfo: HashMap<String, Any>? = null
    /**
     * Created by showDownloadProgressDialog; onProgressEvent sets its progress against a maximum
     * of 100.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * True from scheduleSplashDelay until the runnable actually proceeds, so onStart can repost a
     * delay that onStop removed or that returned early in the background.
     */
    private var delayPending = false
    /**
     * Set once the storage permission is permanently denied; after that checkStoragePermission
     * stops requesting and onStart stops reposting, leaving the settings screen result to continue
     * the flow.
     */
    private var permanentlyDenied = false
    private val handler = Handler()
    /**
     * Runs after the splash delay. If the app is not in the foreground it returns with
     * delayPending still true, so the next onStart reposts it. Auto-login is tried only on a
     * mobile network, with auto-login enabled and no user signed in; otherwise the flow goes
     * straight to the permission check. Both branches end in checkStoragePermission.
     */
    private val splashDelayRunnable = object : Runnable {
        override fun run() {
            if (!NitroApplication.isActivityInForeground()) return
            delayPending = false
            if (Utils.isNetworkMobile() &&
                AppSettingsManager.autoLoginEnabled() &&
                !AppSettingsManager.signedIn.value!!
            ) {
                autoLogin2()
            } else {
                checkStoragePermission()
            }
        }
    }
    /**
     * The progress dialog is cancelable only for an optional update. Cancelling it cancels the
     * download built from the same updateInfo, records the cancellation and continues start-up
     * through continueOrExitUpdate.
     */
    private val downloadCancelListener = DialogInterface.OnCancelListener {
        NitroLogger.logDebug("Canceled progress dialog of app update")
        APIManager.getInstance().cancelDownload(DownloadRequest.createDownloadRequest(updateInfo, null))
        dismissProgressDialog()
        buildEvent(EventType.Event, null, "App Update", "Download Cancelled", null, null).publish()
        continueOrExitUpdate()
    }

    override fun isLauncherActivity(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.registerEventBus(this)
        setContentView(R.layout.activity_splash)
        shouldLogin = intent.getBooleanExtra("shouldLogin", false)
        LocalizationManager.getInstance().getTranslation(NitroApplication.getInstance().settingsManager.locale.language)
        // The flavor delegate decides when start-up continues; checkRootOrProceed runs only when
        // the delegate invokes this runnable.
        NitroApplication.getInstance().flavorDelegate.onSplashScreenShown(this, Runnable {
            checkRootOrProceed()
        })
    }

    /**
     * Goes straight to runStartupChecks when the flavor disables root checking. Otherwise the
     * check runs on the IO dispatcher under a 60 second timeout. A rooted device gets the flavor's
     * dialog and the chain stops there, while an unrooted result continues to runStartupChecks on
     * the main thread.
     */
    private fun checkRootOrProceed() {
        if (!NitroApplication.getInstance().flavorDelegate.isRootCheckEnabled()) {
            runStartupChecks()
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                withTimeout(60_000L) {
                    val isRooted = SecurityManager.isRootedDevice(application)
                    if (!isRooted) {
                        withContext(Dispatchers.Main) {
                            runStartupChecks()
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            NitroApplication.getInstance().flavorDelegate.showDeviceRootedDialog(this@SplashActivity)
                        }
                    }
                }
            }.onFailure {
                // runCatching also catches the timeout exception from withTimeout, so this path
                // runs for a timeout and for any other exception from the check alike; only the
                // log text names the timeout. Start-up continues either way.
                NitroLogger.logError("Root check failed <Timeout>.")
                buildEvent(EventType.Event, null, "App Info", "Root Check Timeout", null, null).publish()

                withContext(Dispatchers.Main) {
                    runStartupChecks()
                }
            }
        }
    }

    /**
     * The version check starts the chain. The pending-purchase reset runs as soon as the check has
     * been sent, without waiting for its answer.
     */
    fun runStartupChecks() {
        checkAppVersion()
        markPendingPurchaseArticles()
    }

    private fun checkAppVersion() {
        // A not-found status is not treated as an error and falls through to parsing the body; any
        // other error response opens the network error screen. A body with "versionCode" means an
        // update is offered; a body without it moves the flow on to fetchDeviceId.
        APIManager.getInstance().performCall(
            "police",
            "checkAppVersion",
            object : APIManager.ApiManagerCallback {
                override fun onResult(call: Call<*>?, header: HashMap<String, String>?, body: Any?, error: Any?, statusCode: Int) {
                    if (!HttpStatusChecks.isNotFound(statusCode) && HttpStatusChecks.isErrorResponse(statusCode, body)) {
                        launchNetworkErrorActivity(statusCode, error)
                        return
                    }

                    NitroLogger.logDebug("checkAppVersion: $body")
                    val info = Utils.toMap((body as JsonObject).asJsonObject) as HashMap<String, Any>
                    if ("versionCode" in info) {
                        buildEvent(
                                EventType.Event,
                                null,
                                "App Update",
                                "New App Info %s".format(info["versionCode"].toString()),
                                null,
                                null
                            ).publish()
                        updateInfo = info
                        showUpdateDialog()
                    } else {
                        fetchDeviceId()
                    }
                }
            },
            "com.vodafone.android.app.music",
            1700032305,
            Build.VERSION.SDK_INT
        )
    }

    /**
     * OK runs handleUpdateUrlType, and Cancel runs continueOrExitUpdate, which finishes for a
     * forced update and otherwise fetches the device id. A forced update makes the dialog
     * non-cancelable, so the buttons are the only way out. For an optional update, cancelling the
     * dialog, for example with the back key, also skips the update.
     */
    private fun showUpdateDialog() {
        val builder = AlertDialog.Builder(this)
            .setPositiveButton(getLocalizedResource(R.string.dialog_ok)
            ) { dialog, _ ->
                dialog.dismiss()
                handleUpdateUrlType()
            }
            .setNegativeButton(getLocalizedResource(R.string.dialog_cancel)
            ) { dialog, _ ->
                dialog.dismiss()
                continueOrExitUpdate()
            }

        if (Utils.toBoolean(updateInfo?.get("forceUpdate"))) {
            builder.setTitle(getLocalizedResource(com.quaravex.nitro.R.string.forceUpdateDialog_title))
                .setMessage(getLocalizedResource(com.quaravex.nitro.R.string.forceUpdateDialog_message))
                .setCancelable(false)
        } else {
            builder.setTitle(getLocalizedResource(com.quaravex.nitro.R.string.updateDialog_title))
                .setMessage(getLocalizedResource(com.quaravex.nitro.R.string.updateDialog_message))
                .setOnCancelListener { fetchDeviceId() }
        }

        builder.show()
    }

    /**
     * Chooses how to deliver the update from "urlType". "link" opens "url" and "appStore" opens
     * the store update; both publish success or failure and then finish the splash either way.
     * "binaryDownload" downloads the package in the app. A missing "urlType" leads to the error
     * dialog.
     */
    private fun handleUpdateUrlType() {
        val urlType = updateInfo?.get("urlType")?.toString()

        if (urlType == null) {
            buildEvent(EventType.Event, null, "App Update", "URL Type not Supported", null, null).publish()
            showUpdateErrorDialog()
            return
        }

        when (urlType) {
            "link" -> {
                val url = updateInfo?.get("url")?.toString()
                val opened = ApplicationManager.openUrl(this, url, null)
                buildEvent(EventType.Event, null, "App Update", if (opened) "Link Succeeded" else "Link Failed", null, null).publish()
                finish()
            }
            "appStore" -> {
                val opened = ApplicationManager.launchApplicationUpdate(this)
                buildEvent(EventType.Event, null, "App Update", if (opened) "AppStore Succeeded" else "AppStore Failed", null, null).publish()
                finish()
            }
            "binaryDownload" -> downloadAppBinary()
        }
    }

    /**
     * Shows the progress dialog before enqueuing. The download id is the last path segment of
     * "url" with a trailing ".apk" removed: "a/b/app.apk" gives "app". "a/b/app" has no ".apk", so
     * the end index falls back to the length and also gives "app". In "a.apk/b" the ".apk" comes
     * before the last slash, so it is ignored and the id is "b". Both keys are put into updateInfo
     * before createDownloadRequest reads it.
     */
    private fun downloadAppBinary() {
        showDownloadProgressDialog()
        DialogUtils.showDialogSafely(progressDialog, this, false)
        val url = updateInfo?.get("url")?.toString()
        if (url != null) {
            var id = url.substring(
                url.lastIndexOf('/') + 1,
                url.lastIndexOf(".apk").takeIf { it > url.lastIndexOf('/') } ?: url.length
            )
            updateInfo?.put("id", id)
            updateInfo?.put("fullDeliveryUrl", url)
        }
        val callback = object : APIManager.ApiManagerCallback {
            override fun onResult(call: Call<*>?, header: HashMap<String, String>?, body: Any?, error: Any?, statusCode: Int) {
                // Dialog and install work is posted to the UI thread, whatever thread the download
                // callback arrives on.
                runOnUiThread(object : Runnable {
                    override fun run() {
                        dismissProgressDialog()
                        if (HttpStatusChecks.isSuccessful(statusCode)) {
                            NitroLogger.logDebugFormat("Download succeeded %s", updateInfo?.get("fullDeliveryUrl"))
                            buildEvent(EventType.Event, null, "App Update", "Download Succeeded", null, null).publish()
                            installApp()
                        } else {
                            // Statuses -20 and -10 get their own event names, and any other
                            // failing status is reported as a generic download error. Every
                            // failure ends in the update error dialog.
                            val event = when (statusCode) {
                                -20 -> "Download Storage not Writable"
                                -10 -> "Download no Space Left"
                                else -> "Download Other Error"
                            }
                            buildEvent(EventType.Event, null, "App Update", event, null, null).publish()
                            NitroLogger.logDebugFormat("Download failed %s", error?.toString() ?: statusCode)
                            showUpdateErrorDialog()
                        }
                    }
                })
            }
        }

        APIManager.getInstance().enqueueDownload(
            DownloadRequest.createDownloadRequest(updateInfo, callback, NotificationHelper.DownloadKind.NORMAL_DOWNLOAD, getString(R.string.app_name))
        )
    }

    /**
     * Cancelable only when the update is not forced, and never by touching outside, so a forced
     * download cannot be backed out of. The maximum of 100 bounds the progress values set by
     * onProgressEvent.
     */
    private fun showDownloadProgressDialog() {
        progressDialog = ProgressDialog(this@SplashActivity).apply {
            setTitle(LocalizationManager.getInstance().getTranslatedStringById(com.quaravex.nitro.R.string.downloadAppUpdate_progressDialog_title))
            setMessage(LocalizationManager.getInstance().getTranslatedStringById(com.quaravex.nitro.R.string.downloadAppUpdate_progressDialog_message))
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            max = 100
            setCancelable(!Utils.toBoolean(updateInfo?.get("forceUpdate")))
            setCanceledOnTouchOutside(false)
            setOnCancelListener(downloadCancelListener)
        }
    }

    /**
     * After a successful install the package is launched again. Only if that launch succeeds does
     * start-up continue with fetchDeviceId; otherwise the flow stops after logging. Failure and
     * cancellation both go through continueOrExitUpdate.
     */
    private fun installApp() {
        ApplicationManager.installApp(this, updateInfo, object : AppInstaller.InstallCallback {
            override fun onSuccess(source: InstallerSource) {
                if (Utils.launchApp(this@SplashActivity, this@SplashActivity.packageName)) {
                    fetchDeviceId()
                } else {
                    NitroLogger.logDebug("couldn't start updated app")
                }
            }

            override fun onFailure(source: InstallerSource, error: InstallError) {
                NitroLogger.logDebugFormat("couldn't install updated app %s", updateInfo?.get("fullDeliveryUrl"))
                continueOrExitUpdate()
            }

            override fun onCancelled(source: InstallerSource) {
                NitroLogger.logDebugFormat("couldn't install updated app %s", updateInfo?.get("fullDeliveryUrl"))
                continueOrExitUpdate()
            }
        })
    }

    /**
     * The single OK button goes through continueOrExitUpdate, so a failed forced update closes the
     * splash, while an optional one lets start-up carry on without the update.
     */
    private fun showUpdateErrorDialog() {
        AlertDialog.Builder(this)
            .setTitle(LocalizationManager.getInstance().getTranslatedStringById(com.quaravex.nitro.R.string.downloadAppUpdate_errorDialog_title))
            .setMessage(LocalizationManager.getInstance().getTranslatedStringById(com.quaravex.nitro.R.string.downloadAppUpdate_errorDialog_message_other))
            .setPositiveButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_ok)) { _, _ ->
                continueOrExitUpdate()
            }
            .show()
    }

    /**
     * Does nothing when no dialog was created or it is not showing. Both the cancel listener and
     * the download callback call it.
     */
    private fun dismissProgressDialog() {
        progressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    /**
     * Obtains the device id before configuration is loaded. Success continues to loadAppConfig.
     * The failure without data opens the network error screen with no status or error. The failure
     * with result data passes its "httpStatusCode" and "error", and substitutes a generic
     * exception when no error is given.
     */
    private fun fetchDeviceId() {
        NitroApplication.getInstance().userManager.getDeviceId(object : OperationCallback {
            override fun onFailed() {
                super.onFailed()
                launchNetworkErrorActivity(null, null)
            }

            override fun onSucceeded() {
                loadAppConfig()
            }

            override fun onFailed(resultData: HashMap<String, Any>?) {
                super.onFailed(resultData)
                val httpStatusCode = resultData?.get("httpStatusCode") as Int?
                val error = resultData?.get("error") ?: Exception("getDeviceId unknown failure")
                launchNetworkErrorActivity(httpStatusCode, error)
            }
        })
    }

    /**
     * Resets every stored pending-purchase article to PURCHASABLE and stores the list back. A null
     * or empty list leaves storage untouched.
     */
    private fun markPendingPurchaseArticles() {
        val uncompletedPurchases = DataManager.getInstance().pendingPurchaseArticles
        if (uncompletedPurchases?.isNotEmpty() == true) {
            for (uncompletedPurchase in uncompletedPurchases) {
                uncompletedPurchase["articleState"] = ArticleState.PURCHASABLE
            }
            DataManager.getInstance().storeArticles(uncompletedPurchases)
        }
    }

    /**
     * Reads "authMode" from the client config, defaulting to "AUTO". Login success and failure
     * both continue to the permission check; a failure is only logged, so start-up never stops on
     * auto-login.
     */
    private fun autoLogin2() {
        val authMode = NitroApplication.getInstance().settingsManager.getValueFromClientConfig("authMode", "AUTO")
        NitroApplication.getInstance().userManager.autoLogin(this, object : UserManager.LoginCallback {
            override fun onLoginSucceeded(userToken: String, refreshToken: String) {
                LoginCallbackHelper.onLoginSucceeded(this, userToken, refreshToken)
                checkStoragePermission()
            }

            override fun onLoginFailed(error: String) {
                NitroLogger.logDebugFormat("Failed to login: %s", error)
                checkStoragePermission()
            }
        }, authMode)
    }

    /**
     * With write-storage permission granted, the flow navigates on. Otherwise it requests the
     * permission under code 101, and the answer arrives in onPermissionsGranted or
     * onPermissionsDenied. After a permanent denial it does nothing and waits for the settings
     * screen result in onActivityResult.
     */
    private fun checkStoragePermission() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            checkSignedInAndNavigate()
        } else if (!permanentlyDenied) {
            EasyPermissions.requestPermissions(PermissionRequest.Builder(this, 101, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .setRationale(LocalizationManager.getInstance().getTranslatedStringById(R.string.externalStorageRationale_message))
                .setTheme(R.style.AppTheme_AlertDialog)
                .setPositiveButtonText(LocalizationManager.getInstance().getTranslatedStringById(R.string.externalStorageSettingsRequest_positiveButton))
                .build()
            )
        }
    }

    /**
     * Refreshes purchase user data only when signed in; navigation does not wait for it.
     */
    private fun checkSignedInAndNavigate() {
        if (AppSettingsManager.signedIn.value == true) {
            PurchaseManager.fetchUserData()
        }
        navigateToMain()
    }

    /**
     * Without shouldLogin, MainActivity opens directly. With it, an interactive login runs first
     * and MainActivity opens whether the login succeeds or fails; a failure also shows the
     * silent-login failure message. The splash finishes in each case.
     */
    private fun navigateToMain() {
        if (!shouldLogin) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            NitroApplication.getInstance().userManager.userLogin(this, object : UserManager.LoginCallback {
                override fun onLoginSucceeded(userToken: String, refreshToken: String) {
                    LoginCallbackHelper.onLoginSucceeded(this, userToken, refreshToken)
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                }

                override fun onLoginFailed(errorMessage: String?) {
                    LoginCallbackHelper.showSilentLoginFailure(this, errorMessage)
                    NitroLogger.logDebugFormat("Failed to login: %s", errorMessage)
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                }
            }, NitroApplication.getInstance().settingsManager.getValueFromClientConfig("authMode", "AUTO"))
        }
    }

    /**
     * The branch point for skipping or abandoning an update: a forced update finishes the splash,
     * and anything else continues start-up at fetchDeviceId.
     */
    private fun continueOrExitUpdate() {
        if (Utils.toBoolean(updateInfo?.get("forceUpdate"))) {
            finish()
            return
        }

        fetchDeviceId()
    }

    /**
     * The delay length comes from the default_splash_delay integer resource and is passed to
     * postDelayed as milliseconds.
     */
    private fun scheduleSplashDelay() {
        delayPending = true
        handler.postDelayed(splashDelayRunnable, resources.getInteger(com.quaravex.nitro.R.integer.default_splash_delay).toLong())
    }

    /**
     * Counts finished load steps, and the step that brings doneSteps up to totalSteps schedules
     * the delay. With two requests, the first completion makes doneSteps 1 of 2 and does nothing;
     * the second makes it 2 of 2 and schedules the delay.
     */
    private fun onLoadStepDone(totalSteps: AtomicInteger, doneSteps: AtomicInteger) {
        if (totalSteps.get() == doneSteps.incrementAndGet()) {
            scheduleSplashDelay()
        }
    }

    /**
     * Reposts the pending splash runnable without a delay on return to the foreground, unless the
     * permission was permanently denied and the flow is waiting on the settings screen.
     */
    override fun onStart() {
        super.onStart()
        if (delayPending && !permanentlyDenied) {
            handler.post(splashDelayRunnable)
        }
    }

    /**
     * Stops a pending delay from firing in the background; delayPending stays true so that onStart
     * can resume it.
     */
    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(splashDelayRunnable)
    }

    /**
     * Pairs with the event bus registration in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        Utils.unregisterEventBus(this)
    }

    /**
     * Code 101 is this activity's storage request; other codes are passed to the base class.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == 101) {
            checkSignedInAndNavigate()
        } else {
            super.onPermissionsGranted(requestCode, perms)
        }
    }

    /**
     * Re-enters checkStoragePermission, which requests the permission again unless it is already
     * granted.
     */
    override fun onRationaleAccepted(requestCode: Int) {
        checkStoragePermission()
    }

    /**
     * Declining the rationale ends start-up by closing the splash.
     */
    override fun onRationaleDenied(requestCode: Int) {
        finish()
    }

    /**
     * Denials after a permanent one are ignored. A new permanent denial sets the flag and shows
     * the settings dialog, whose result returns to onActivityResult. An ordinary denial asks again
     * through checkStoragePermission, so the request repeats until it is granted, permanently
     * denied or the rationale is declined.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsDenied(requestCode, perms)

        if (permanentlyDenied) {
            return
        }
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            permanentlyDenied = true
            AppSettingsDialog.Builder(this)
                .setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.externalStorageSettingsRequest_title))
                .setRationale(LocalizationManager.getInstance().getTranslatedStringById(R.string.externalStorageSettingsRequest_message))
                .setPositiveButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.externalStorageSettingsRequest_positiveButton))
                .build()
                .show()
        } else {
            checkStoragePermission()
        }
    }

    /**
     * Delivered on the main thread by the event bus; it has no effect before a progress dialog
     * exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProgressEvent(event: FileDownloadingProgressEvent) {
        progressDialog?.progress = event.progress
    }

    /**
     * Request 1 continues or abandons the update flow: OK proceeds to fetchDeviceId, cancel or
     * first-user runs continueOrExitUpdate, and any other result code stops here. For request
     * 16061 the storage permission is checked again; without it a toast explains and the splash
     * closes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            when (resultCode) {
                Activity.RESULT_OK -> fetchDeviceId()
                Activity.RESULT_CANCELED,
                Activity.RESULT_FIRST_USER -> continueOrExitUpdate()
            }
            return
        }
        if (requestCode == 16061) {
            if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                checkSignedInAndNavigate()
            } else {
                Toast.makeText(
                    this,
                    LocalizationManager.getInstance().getTranslatedStringById(R.string.externalStorageSettingsRequest_message),
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        }
    }

    /**
     * Loads configuration with two parallel structure requests and counts their completions, so
     * the splash delay follows both. A failed configuration request is fatal; a failed image
     * request is not.
     */
    fun loadAppConfig() {
        // The splash delay starts once every request below has completed
        val totalSteps = AtomicInteger()
        val doneSteps = AtomicInteger()

        totalSteps.incrementAndGet()
        APIManager.getInstance().performCall("structure","structure", object : APIManager.ApiManagerCallback {
                override fun onResult(
                    call: Call<*>?,
                    header: HashMap<String, String>?,
                    body: Any?,
                    error: Any?,
                    statusCode: Int
                ) {
                    // The configuration sits at data.customProperties. A missing path or a
                    // non-object value throws inside runCatching and is handled like a network
                    // error.
                    if (HttpStatusChecks.isErrorResponse(statusCode, body)) {
                        launchNetworkErrorActivity(statusCode, error)
                    } else {
                        val opConfig = runCatching {
                            val parent = "data"
                            val name = "customProperties"

                            val path = "%s.%s".format(parent, name)

                            val customProperties =
                                Utils.getJsonElementByPath(body as JsonObject, path) as JsonObject
                            customProperties
                        }
                        if (opConfig.isSuccess) {
                            val appConfig = opConfig.getOrThrow()
                            NitroLogger.logDebug("App config: $appConfig")
                            val appConfigMap = Utils.toMap(appConfig) as HashMap<String, HashMap<String, Any>>
                            // Popup configuration is taken from the whole body, while client
                            // configurations get only the customProperties map. The push
                            // notification default and analytics initialisation run after that map
                            // is set.
                            AppSettingsManager.setPopupsConfigurationsProperty(body as JsonObject)
                            AppSettingsManager.clientConfigurations.value = appConfigMap
                            NitroApplication.getInstance().settingsManager.setDefaultPushNotificationOption()
                            analyticsManager.initialize()

                            // "structureRoot" is optional; when present it updates the structure
                            // root.
                            if (appConfigMap.containsKey("structureRoot")) {
                                val structureRoot = appConfigMap["structureRoot"] as HashMap<String, Any?>
                                AppSettingsManager.updateStructureRoot(structureRoot)
                            }
                            onLoadStepDone(totalSteps, doneSteps)
                        } else {
                            launchNetworkErrorActivity(statusCode, error)
                        }
                    }
                }
            },
            getString(com.quaravex.nitro.R.string.structure_config),
            false,
            APIManager.getCustomParamsForService("structure", StructureRequestParams())
        )

        totalSteps.incrementAndGet()
        APIManager.getInstance().performCall("structure","structure", object : APIManager.ApiManagerCallback {
                override fun onResult(
                    call: Call<*>?,
                    header: HashMap<String, String>?,
                    body: Any?,
                    error: Any?,
                    statusCode: Int
                ) {
                    // Anything other than HTTP 200 with a body leaves images unset but still
                    // counts the step, so a failed image load never blocks start-up. On success
                    // the images come from the "substructure" array.
                    if (statusCode == HttpURLConnection.HTTP_OK && body != null) {
                        val images = Utils.getJsonElementByPath(body as JsonObject, "substructure") as JsonArray
                        NitroLogger.logDebug("Images list: $images")
                        AppSettingsManager.images.value = Utils.toList(images) as List<HashMap<String, Any>>
                        onLoadStepDone(totalSteps, doneSteps)
                    } else {
                        onLoadStepDone(totalSteps, doneSteps)
                    }
                }
            },
            Utils.buildStructureId(getString(R.string.structure_images)),
            false,
            APIManager.getCustomParamsForService("structure", ImageRequestParams())
        )
    }

    /**
     * Each request's parameter map holds "omitCache" set to "true" and is passed through
     * getCustomParamsForService.
     */
    class StructureRequestParams : HashMap<String, String>() {
        init {
            put("omitCache", "true")
        }
    }

    class ImageRequestParams : HashMap<String, String>() {
        init {
            put("omitCache", "true")
        }
    }

    /**
     * Finishing the splash removes it from the task, so leaving the error screen does not return
     * to a half-finished start-up.
     */
    private fun launchNetworkErrorActivity(statusCode: Int?, error: Any?) {
        startActivity(NetworkErrorActivity.createIntent(this, statusCode, error))
        finish()
    }
}
