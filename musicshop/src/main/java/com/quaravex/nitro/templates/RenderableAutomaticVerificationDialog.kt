/*
 * Shows a pop-up that tries to verify a phone number automatically from an incoming SMS while a
 * progress bar counts down. setData fills the title and description, keeps the phone number,
 * starts listening for the SMS, registers the result callback and starts the countdown. If the SMS
 * result arrives first, the callback cancels the countdown job and submits the extracted code. If
 * the bar fills first, this pop-up is dismissed and the manual verification pop-up is shown.
 */
package com.quaravex.nitro.templates

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.widget.ProgressBar
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.R
import com.quaravex.nitro.managers.OneTabVerification
import com.quaravex.nitro.tools.ActivityResultCallback
import com.quaravex.nitro.tools.ActivityResultHelper
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.getOtpFromMessage
import com.quaravex.nitro.tools.setDynamicViewContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RenderableAutomaticVerificationDialog : RenderableConstraintLayout {
    /**
     * Scope for the countdown coroutine; the job field lets the SMS callback and detach cancel it.
     */
    val scope = MainScope()
    var job: Job? = null

    var phoneNumber: String = ""

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun setData(data: HashMap<String, Any>?) {
        super.setData(data)
        if (data != null) {
            data.setDynamicViewContent(
                TITLE,
                findViewById<DynamicTextView>(R.id.titleTextView)
            )
            data.setDynamicViewContent(
                DESCRIPTION,
                findViewById<DynamicTextView>(R.id.descriptionTextView)
            )
            // Kept so the result callback can send it with the code later.
            phoneNumber = data.get(PHONE_NUMBER).toString()
        }

        listenForMessage()
        initActivityCallBack()
        setupProgress(SPEED_PROGRESS_BAR, data?.get(PHONE_NUMBER).toString())
    }

    private val resultCallback = object : ActivityResultCallback {
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Only a result carrying the SMS text is acted on; any other result is ignored and the
            // countdown keeps running.
            val message = data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
            message?.let {
                NitroLogger.logDebugFormat("pin message", it)
                // Cancelling first stops the countdown from also opening the manual pop-up while
                // this code is being verified.
                job?.cancel()
                NitroApplication.getInstance().userManager.verifyPinLogin(
                    it.getOtpFromMessage(),
                    POPUP_KEY,
                    phoneNumber
                )
            }
        }
    }

    private fun initActivityCallBack() {
        ActivityResultHelper(2, resultCallback)
    }

    private fun listenForMessage() {
        // The view must be hosted in an Activity context, or this cast throws.
        OneTabVerification.startListenForUserConsent(context as Activity)
    }

    companion object {
        const val POPUP_KEY = "autoVerifyPopUp"
        const val TITLE = "title"
        const val DESCRIPTION = "description"
        const val PHONE_NUMBER = "phoneNumber"
        /**
         * Progress added every 100 ms: at 1, the bar needs 100 steps, about ten seconds, to reach
         * 100.
         */
        const val SPEED_PROGRESS_BAR = 1
    }

    // Fills the progress bar step by step; once full, falls back to the manual verification pop-up.
    private fun setupProgress(speed: Int, phone: String) {
        // Stops the countdown from an earlier setData call so only one job updates the bar.
        job?.cancel()
        findViewById<ProgressBar>(R.id.progressBar).progress = 0
        var progressStatus = 0
        val max = 100
        job = scope.launch(Dispatchers.Default) {
            while (progressStatus < max) {
                progressStatus += speed
                delay(100)
                // The progress bar is only touched on the main thread, while the loop itself runs
                // on a background dispatcher.
                withContext(Dispatchers.Main) {
                    findViewById<ProgressBar>(R.id.progressBar).progress = progressStatus
                }
            }
            // The fallback runs only if the job was not cancelled by the SMS callback or detach.
            if (job!!.isActive) {
                Utils.postOnMainThread(Runnable {
                    Utils.postDismissEvent(POPUP_KEY)
                    NitroApplication.getInstance().userManager.showVerifyPopUp(
                        context,
                        phone
                    )
                })
            }
        }
    }

    override fun onAttachedToWindow() {
        OneTabVerification.registerBroadcast(context as Activity)
        listenForMessage()
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        // Ends the countdown so no fallback pop-up opens after the view has left the window.
        job?.cancel()
        OneTabVerification.unRegisterBroadcast(context as Activity)
        super.onDetachedFromWindow()
    }
}
