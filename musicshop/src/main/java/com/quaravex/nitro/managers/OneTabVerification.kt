/*
 * Drives a phone-number PIN sign-in: it listens for the SMS through the SMS User Consent API and
 * asks the server to send and then verify a PIN. registerBroadcast builds an SmsReceiver bound to
 * the activity and registers it. startListenForUserConsent starts the retriever, so a matching SMS
 * reaches the receiver, which opens the consent screen with request code SMS_CONSENT_REQUEST.
 * sendPin stores the server's token in shared state that verifyPin later sends with the PIN, so
 * sendPin's reply must have arrived first. Both network calls run on IO and handle the reply on
 * the main thread.
 */
package com.quaravex.nitro.managers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.gson.JsonObject
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.api.Result
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.performApiCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.android.gms.tasks.Task

internal object OneTabVerification {

    /**
     * Set only by initBroadcastReceiver, so calling unRegisterBroadcast before any
     * registerBroadcast throws UninitializedPropertyAccessException.
     */
    private lateinit var smsVerificationReceiver: BroadcastReceiver
    /**
     * Token from the latest successful sendPin reply; it stays empty until then, and each later
     * reply overwrites it.
     */
    private var genericToken = ""
    /**
     * Request code the activity matches in onActivityResult to pick up the consent dialog's
     * result.
     */
    internal const val SMS_CONSENT_REQUEST = 2

    /**
     * Keeps the activity so it can start the consent screen for a result; status codes other than
     * success and timeout are ignored.
     */
    class SmsReceiver(private val activity: Activity) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                val extras: Bundle? = intent.extras
                val smsRetrieverStatus = extras?.get(SmsRetriever.EXTRA_STATUS) as Status
                when (smsRetrieverStatus.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // Get consent intent
                        val consentIntent = extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                        try {
                            // Start activity to show consent dialog to user
                            activity.startActivityForResult(consentIntent, SMS_CONSENT_REQUEST)
                        } catch (e: ActivityNotFoundException) {
                            NitroLogger.logError(e.message)
                        }
                    }
                    CommonStatusCodes.TIMEOUT -> {
                        // Time out occurred, handle the error.
                        NitroLogger.logError(smsRetrieverStatus.toString())
                    }
                }
            }
        }
    }

    fun initBroadcastReceiver(activity: Activity) {
        smsVerificationReceiver = SmsReceiver(activity)
    }

    fun registerBroadcast(activity: Activity) {
        // Builds a fresh receiver on each call, so unRegisterBroadcast removes the one from the
        // latest registration.
        initBroadcastReceiver(activity)
        val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        // Passing SEND_PERMISSION limits delivery to broadcasters holding that permission.
        activity.registerReceiver(smsVerificationReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null)
    }

    fun unRegisterBroadcast(activity: Activity) {
        activity.unregisterReceiver(smsVerificationReceiver)
    }

    fun startListenForUserConsent(context: Context): Task<Void> {
        // A null sender number lets a message from any sender trigger the consent prompt; the Task
        // reports whether listening started.
        return SmsRetriever.getClient(context).startSmsUserConsent(null)!!
    }

    fun sendPin(msisdn: String, activity: AppCompatActivity) {
        // Bound to the activity's lifecycle, so the call is cancelled if the activity is destroyed
        // before the reply arrives.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val serverResponse = performApiCall(
                APIManager.getInstance(),
                "lcm",
                "sendPin",
                arrayOf(msisdn))
            withContext(Dispatchers.Main) {
                if (serverResponse is Result.Success) {
                    val map = Utils.toMap(serverResponse.data as JsonObject)
                    // Reads the token field of the reply object as a string and keeps it for
                    // verifyPin.
                    genericToken = map?.get("token").toString()
                } else if (serverResponse is Result.Failure) {
                    // Failures are only logged, and genericToken keeps its earlier value.
                    NitroLogger.logDebug(serverResponse.error.toString())
                }
            }
        }
    }

    fun verifyPin(pin: String, activity: AppCompatActivity, callBack: PinVerificationCallBack) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // Sends the PIN together with genericToken, which ties this check to the preceding
            // sendPin.
            val serverResponse = performApiCall(
                APIManager.getInstance(),
                "lcm",
                "verifyPin",
                arrayOf(pin, genericToken)
            )

            withContext(Dispatchers.Main) {
                if (serverResponse is Result.Failure) {
                    // An error that is not a String reaches the callback as an empty message.
                    callBack.verifyFailed((serverResponse.error as? String).orEmpty())
                }
                else if (serverResponse is Result.Success) {
                    val map = Utils.toMap(serverResponse.data as JsonObject)
                    // Two reply shapes are accepted: tokens nested under userAccessToken, or flat
                    // access_token and refresh_token fields. For example,
                    // {userAccessToken:{accessToken:"a"}} yields "a" and an empty refresh token.
                    val userTokenData = map?.get("userAccessToken") as? HashMap<*, *>
                    val accessToken =
                        (if (userTokenData != null) {
                        userTokenData["accessToken"]
                    } else {
                        map?.get("access_token")
                    }) as? String ?: ""

                    val refreshToken =
                        (if (userTokenData != null) {
                            userTokenData["refreshToken"]
                        } else {
                            map?.get("refresh_token")
                        }) as? String ?: ""

                    // Success is reported even when a token is missing; the missing one arrives as
                    // an empty string.
                    callBack.verifySuccess(accessToken, refreshToken)
                }
            }
        }
    }
}
