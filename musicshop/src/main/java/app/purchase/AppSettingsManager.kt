/*
 * Extends the shared settings manager with app-level values. Each outgoing request gets login,
 * subscription, wallet-empty and user-agent headers added after the base headers. The manager also
 * keeps a wallet item counter and reads the app and database names from the same app_name string.
 */
package app.purchase

import com.quaravex.nitro.managers.SettingsManager
import com.quaravex.nitro.tools.Property
import com.quaravex.nitro.tools.getFormattedString
import com.quaravex.android.app.music.R
import okhttp3.Request

object AppSettingsManager : SettingsManager() {
    private val walletItemsCountProperty = Property<Int?>("walletItemsCount", null, true)
    val promoPopup: Property<Any?> = Property<Any?>("promoPopup", null, true)


    /**
     * Base headers are added first. A null signedIn or subscribed value is sent as the literal
     * text "null", so the header is never left out.
     */
    override fun buildHeaders(builder: Request.Builder, request: Request?) {
        super.buildHeaders(builder, request)
        builder.header(
            "loggedIn",
            signedIn.value?.toString() ?: "null",
        )
        builder.header(
            "subscribed",
            subscribed.value?.toString() ?: "null",
        )
        builder.header("walletEmpty", isWalletEmpty().toString())
        builder.header("X-Mm-UserAgent", getUserAgent())

        val deviceId = deviceId
        // The browsing device header is sent only when a non-blank device id exists.
        if (!deviceId.value.isNullOrBlank()) {
            builder.header("x-device-id-browsing", deviceId.value.toString())
        }
    }

    val deliveryServiceName: String
        get() = getFormattedString(R.string.delivery_service_name)

    val walletItemsCount: Property<Int?>
        get() = walletItemsCountProperty

    fun isWalletEmpty(): Boolean {
        // A counter that was never set (null) counts as empty, the same as 0.
        return walletItemsCountProperty.value == null || walletItemsCountProperty.value == 0
    }

    override fun getAppName(): String {
        return getFormattedString(R.string.app_name)
    }

    override fun getDatabaseName(): String {
        return getFormattedString(R.string.app_name)
    }

    fun incrementWalletItemsCount() {
        // A null counter is treated as 0, so the first call stores 1 and the next stores 2.
        walletItemsCountProperty.value = (if (walletItemsCountProperty.value ==
            null
        ) 0 else walletItemsCountProperty.value!!) +
                1
    }
}
