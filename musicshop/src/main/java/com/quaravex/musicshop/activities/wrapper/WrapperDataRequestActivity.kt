/*
 * Answers another app's request for this app's access token. On creation, the caller's package
 * signatures are checked. Only when one of their hash codes is in a fixed set does the activity
 * call the subscription endpoint. On success it returns RESULT_OK with the access token under
 * "result" and the response under "extraData". An auth failure on a mobile network, with auto
 * login enabled and the user not signed in, triggers one auto login, which stores new tokens and
 * retries the subscription call. Every other path ends with RESULT_CANCELED.
 */
package com.quaravex.musicshop.activities.wrapper

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.analytics.publish
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.managers.SettingsManager
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.Utils
import re.EventType
import re.buildEvent
import retrofit2.Call

class WrapperDataRequestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        verifyCallingPackage()
    }


    /**
     * callingPackage is set only when the activity was started for a result, so a plain start ends
     * at once.
     */
    private fun verifyCallingPackage() {
        if (callingPackage == null) {
            finishWithNoResult()
            return
        }
        try {
            val signatures = getCallingPackageSignatures(callingPackage)
            if (signatures.isNullOrEmpty()) {
                finishWithNoResult()
            } else {
                var fromMp: Boolean
                // Only callers signed with one of these certificates (by hash code) are served
                for (signature in signatures) {
                    fromMp = when (signature.hashCode()) {
                        1759171720 -> true
                        -988694674 -> true
                        -1692423727 -> true
                        2129226040 -> true
                        388643446 -> true
                        -1437377281 -> true
                        else -> false
                    }
                    // The first matching signature starts the subscription request and ends the
                    // loop; if none matches, the request is cancelled.
                    if (fromMp) {
                        requestSubscription(false)
                        return
                    }
                }
                finishWithNoResult()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // A calling package that can't be found is treated like an unmatched one.
            e.printStackTrace()
            finishWithNoResult()
        }
    }

    /**
     * Returns null for an empty package name. Otherwise it asks PackageManager for the signatures
     * of this.callingPackage, which at the call site is the same value as the argument.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun getCallingPackageSignatures(callingPackage: String?): Array<Signature>? {
        return if (TextUtils.isEmpty(callingPackage)) null else packageManager.getPackageInfo(
            this.callingPackage.toString(),
            PackageManager.GET_SIGNATURES
        )
            .signatures
    }

    /**
     * The caller receives an empty Intent along with RESULT_CANCELED.
     */
    private fun finishWithNoResult() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * @param skipAutoLogin Indicates whether auto login re-attempt should be skipped or not.
     * We need this parameter to avoid infinite auto login request.
     * If auto login successful and subscription request fails, after auto login process call `requestSubscription`
     * with skipAutologin = true
     */
    private fun requestSubscription(skipAutoLogin: Boolean) {
        APIManager.getInstance()
            .performCall("lcm", "subscription", object : APIManager.ApiManagerCallback {
                override fun onResult(
                    call: Call<*>?,
                    params: HashMap<String, String>?,
                    result: Any?,
                    extra: Any?,
                    statusCode: Int
                ) {
                    // Success needs a 200 status, a non-null body and a stored access token value;
                    // the body goes back in its string form.
                    if (statusCode == 200 && result != null
                        && SettingsManager.getInstance().accessToken != null
                        && SettingsManager.getInstance().accessToken.value != null
                    ) {
                        val data = Intent()
                        data.putExtra(
                            "result",
                            SettingsManager.getInstance().accessToken.value
                        )
                        data.putExtra("extraData", result.toString())
                        setResult(Activity.RESULT_OK, data)
                        finish()
                    } else if ((statusCode == 401 || statusCode == 403)
                        && Utils.isNetworkMobile()
                        && SettingsManager.getInstance().autoLoginEnabled()
                        && SettingsManager.getInstance().signedIn.value == false && !skipAutoLogin
                    ) {
                        // Auto login runs only for 401 or 403 on a mobile network, with auto login
                        // enabled, signedIn exactly false and skipAutoLogin false. The retry after
                        // auto login passes true, so there is at most one attempt.
                        performAutoLogin()
                    } else {
                        // Any other outcome, including a 200 without a stored token, cancels the
                        // request.
                        finishWithNoResult()
                        return
                    }
                }
            }, ArrayList(NitroApplication.getInstance().userManager.subscriptionCallContentTypes), NitroApplication.getInstance().settingsManager.locale.language)
    }

    private fun performAutoLogin() {
        APIManager.getInstance().performCall("lcm", "autologin", object : APIManager.ApiManagerCallback {
            override fun onResult(
                call: Call<*>?,
                params: HashMap<String, String>?,
                result: Any?,
                extra: Any?,
                statusCode: Int
            ) {
                // The body is expected to be a JsonObject or null; a non-null body of another type
                // makes this cast throw.
                val resultJSON: JsonObject? = result as JsonObject?
                if (statusCode == 200 && result != null) {
                    if (resultJSON?.has("accessToken") == true
                        && resultJSON?.get("accessToken")?.asString != null
                        && resultJSON.has("refreshToken") == true
                        && resultJSON?.get("refreshToken")?.asString != null
                    ) {
                        buildEvent(
                            EventType.View,
                            category = "Login",
                            action = "Auto Login Success"
                        ).publish()
                        // Both tokens are stored before the retry. The retry passes skipAutoLogin
                        // true, so a second auth failure cancels instead of looping.
                        SettingsManager.getInstance().updateAuthorizationTokens(
                            resultJSON?.get("accessToken")?.asString,
                            resultJSON.get("refreshToken")?.asString
                        )
                        requestSubscription(true)
                    } else {
                        buildEvent(
                            EventType.View,
                            category = "Login",
                            action = "Auto Login Failed Login LCM Refresh Token"
                        ).publish()
                        finishWithNoResult()
                    }
                } else {
                    // A non-200 status or an empty body publishes the same failure event as
                    // missing tokens, then cancels.
                    NitroLogger.logDebug("Failed to auto userLogin")
                    buildEvent(
                        EventType.View,
                        category = "Login",
                        action = "Auto Login Failed Login LCM Refresh Token"
                    ).publish()
                    finishWithNoResult()
                }
            }
        }, SettingsManager.getInstance().accessToken.value, "APP")
    }
}
