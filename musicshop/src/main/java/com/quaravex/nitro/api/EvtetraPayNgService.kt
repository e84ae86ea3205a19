/*
 * Declares Retrofit calls that consume, delete and one-click purchase subscriptions, and builds
 * browser dialog URLs for login and subscription creation. Each URL getter reads values from the
 * application's settings into a query map and hands it, with fixed path segments, to buildUrl.
 * buildUrl takes the host from the "evtetraPayNg" service config and returns the URL without a
 * scheme.
 */
package com.quaravex.nitro.api

import android.net.Uri

import okhttp3.ResponseBody

import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.tools.NitroLogger

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.HashMap

import retrofit2.Call

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

typealias QueryArguments = Map<String, String?>

interface EvtetraPayNgService {

    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("subscription/consume")
    fun consumeSubscription(@Body body: HashMap<String, Any>): Call<ResponseBody>

    // Retrofit leaves out a null @Query value, so passing null for immediately sends no
    // immediately parameter at all.
    @DELETE("subscription/{subscriptionId}")
    fun deleteSubscription(@Path("subscriptionId") subscriptionId: String,
                           @Query("immediately") immediately: Boolean?): Call<ResponseBody>

    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("subscription/oneClick")
    fun purchaseSubscription(@Body body: HashMap<String, Any>): Call<ResponseBody>

    companion object {

        fun getLoginDialogUrl(): String? {
            val nitroApplication = NitroApplication.getInstance()
            // Values may be null, because the clientId setting can be unset.
            val queries: QueryArguments = mapOf(
                "clientId" to nitroApplication.settingsManager.clientId.get(),
                "redirectUrl" to LcmUrlBuilder.getEncodedRedirectUrl()
            )
            return buildUrl(queries, "web", "auth", "dialog")
        }

        fun getSubscriptionDialogUrl(subscriptionID: String): String? {
            val nitroApplication = NitroApplication.getInstance()

            val queries: QueryArguments = mapOf(
                "userToken" to nitroApplication.settingsManager.accessToken.get(),
                "subscriptionTypeId" to subscriptionID,
                "redirect" to "https://redirect.example/app"
            )

            return buildUrl(queries, "subscription", "createSubscription")
        }

        // Uri.Builder is given an authority but no scheme, so build().toString() yields
        // "//host/path?query". The decoded form has its leading "//" cut off. For example, baseURL
        // "pay.host" with paths "web", "auth", "dialog" gives
        // "pay.host/web/auth/dialog?clientId=…".
        private fun buildUrl(queryArgs: QueryArguments, vararg pathElements: String): String? {
            // Throws NullPointerException if there is no "evtetraPayNg" config. baseURL is used as
            // the authority, so it must carry no scheme.
            val baseUrl = APIManager.getServiceConfig("evtetraPayNg")!!["baseURL"].asString

            val queryBuilder = Uri.Builder()
                .authority(baseUrl)

            pathElements.forEach {
                queryBuilder.appendPath(it)
            }

            // Entries are appended in the map's iteration order, which for mapOf is insertion
            // order.
            for ((name, value) in queryArgs) {
                queryBuilder.appendQueryParameter(name, value)
            }

            var clipString: String? = null

            try {
                // Decoding turns the percent-encoding added by appendQueryParameter back into
                // plain characters, so the returned query values are not URL-encoded.
                clipString = URLDecoder.decode(queryBuilder.build().toString(), "UTF-8")
                // Skipping the "//"
                val urlString = clipString.substring(2)

                // The query may hold the user token, so it is left out of the log.
                NitroLogger.logDebugFormat("Loading acme pay NG url: %s", urlString.substringBefore('?'))

                return urlString
            } catch (t: UnsupportedEncodingException) {
                NitroLogger.logErrorFormat("Failed at decoding the acme pay NG url: %s", t)
            }
            // This line is reached only when decoding threw, and clipString is still null at that
            // point.
            return clipString
        }
    }
}
