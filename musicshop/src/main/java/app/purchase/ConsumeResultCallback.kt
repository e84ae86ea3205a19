/*
 * Handles the response of a first request and, on success, sends the consumeSubscription request
 * with the caller's params and callback, so the caller receives that second response. A
 * subscription id from the response is copied into params first. When the payment is still pending
 * because of a timeout, subscriptions are fetched again and the id is replaced from the matching
 * settings entry before sending. Error responses only show a message.
 */
package app.purchase

import android.content.Context
import com.google.gson.JsonObject
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.api.HttpStatusChecks
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.managers.UserManager
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import retrofit2.Call
import java.util.HashMap

/**
 * params is changed in place before it is sent on. articleData supplies the purchaseIdentifier
 * that the timeout path looks up.
 */
internal class ConsumeResultCallback(
    private val params: HashMap<String, Any?>,
    private val articleData: HashMap<String, Any?>?,
    private val callback: APIManager.ApiManagerCallback,
    private val context: Context
) : APIManager.ApiManagerCallback {

    override fun onResult(
        call: Call<*>?,
        headers: HashMap<String, String>?,
        data: Any?,
        jsonObject: Any?,
        statusCode: Int
    ) {
        val success = HttpStatusChecks.isSuccessful(statusCode)
        if (success) {
            val subscriptionResultDataMap = Utils.toMap(data as JsonObject?) as Map<String, Any>
            // This is written even when the key is absent, so params then holds a null
            // subscriptionId unless the timeout path replaces it.
            params["subscriptionId"] = subscriptionResultDataMap["subscriptionId"]
            val paymentStatus = Utils.findStringValue(subscriptionResultDataMap, "paymentStatus")
            val statusReasonCode = Utils.findStringValue(subscriptionResultDataMap, "statusReasonCode")
            // Both values must match. For example, PENDING with any other reason code goes to the
            // else branch and consumes immediately.
            if ("PENDING" == paymentStatus && "TIMEOUT" == statusReasonCode) {
                // The request is sent only after the subscription fetch completes, so the lookup
                // below reads the fetched settings.
                NitroApplication.getInstance().userManager.fetchSubscriptions(object : Runnable {
                    override fun run() {
                        val purchaseIdentifierKey = "purchaseIdentifier"
                        val purchaseIdentifier = Utils.findStringValue(articleData, purchaseIdentifierKey)
                        val services = NitroApplication.getInstance()
                            .settingsManager
                            .subscriptions
                            .value
                            .values
                            .find {
                                // Takes the first subscription whose typeId equals the article's
                                // purchaseIdentifier. If none matches, the id copied from the
                                // response stays in params.
                                it["typeId"] == purchaseIdentifier
                            }
                        val subscriptionId = services?.get("id")?.toString()
                        if (subscriptionId != null) {
                            val subscriptionIdKey = "subscriptionId"
                            params[subscriptionIdKey] = subscriptionId
                        }

                        APIManager.getInstance()
                            .performCall(
                                "lcm",
                                "consumeSubscription",
                                callback,
                                params
                            )
                    }

                })
            } else {
                APIManager.getInstance()
                    .performCall(
                        "lcm",
                        "consumeSubscription",
                        callback,
                        params
                    )
            }
        } else if (HttpStatusChecks.isClientOrServerError(statusCode) && data != null && (data as JsonObject).has("error")) {
            // The error text is read from the body. A missing or blank value shows nothing.
            val error = Utils.toMap(data)?.get("error") as String?
            if (!error.isNullOrBlank()) {
                ArticlePurchaseManager.showErrorMessage(
                    context,
                    UserManager.getConsumerErrorMessage(error)
                )
            }
        } else {
            // Any other outcome, including an error status without an error field, shows the
            // localized internal server error text.
            val errorMessage = LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_INTERNAL_SERVER_ERROR)
            ArticlePurchaseManager.showErrorMessage(context, errorMessage)
        }
    }
}
