package com.quaravex.nitro.tools

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.R
import java.util.HashMap
import java.util.Locale

object CountryCodeHelper {

    /**
     * Returns the country code depending on
     *
     * 1. SIM card code - works if SIM card is inserted
     * 2. Network code - otherwise, works if phone is registered to a GSM/LTE mobile operator
     * 3. Device locale based country code (en_NL -> NL)
     * fall back to the default country code from the text resources as final fallback
     */
    @JvmStatic
    fun getCountryCode(context: Context): String {
        val telephonyManager: TelephonyManager = context
            .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // simCountryIso is empty when no SIM is present, so the length check rejects it along with
        // null.
        val defaultCountryCode: String? = telephonyManager.simCountryIso

        // Return country code from SIM
        if (defaultCountryCode != null && defaultCountryCode.length == 2) {
            return defaultCountryCode.toUpperCase(Locale.ROOT)
        }

        // If not available, use network based country code
        val networkCountryIso: String? =
            // try obtain country code from CDMA network
            if (telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                // For CDMA phones the country comes from the home operator's MCC, and is null when
                // that MCC is not in MccCountryMap.
                readCdmaCountryCode()
            }
            // otherwise, from network (LTE, GSM, etc.)
            else {
                telephonyManager.networkCountryIso
            }

        // Return country code from network
        if (networkCountryIso != null && networkCountryIso.length == 2) {
            return networkCountryIso.toUpperCase(Locale.ROOT)
        }

        // otherwise, get the device locale country code
        val configurationCountryCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // locales[0] is the highest-priority locale; its country is empty for a language-only
            // locale such as "en", which falls through to the resource default.
            context.resources.configuration.locales[0].country
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale.country
        }
        // if something is wrong with it, assign the fallback from text resources
        val countryCode: String =
            if (configurationCountryCode?.length == 2) configurationCountryCode.toUpperCase(Locale.getDefault())
            else NitroApplication.getInstance().getString(R.string.defaultCountryCode)

        // Return country code from Locale
        return countryCode
    }

    /**
     * Obtains the country code for CDMA devices; the ro.cdma.home.operator.numeric system
     * property is private and can be obtained only via reflection.
     */
    @SuppressLint("PrivateApi")
    private fun readCdmaCountryCode(): String? {
        return try {
            val systemPropertiesClazz = Class.forName("android.os.SystemProperties")
            val get = systemPropertiesClazz.getMethod("get", String::class.java)
            @Suppress("SpellCheckingInspection")
            val key = "ro.cdma.home.operator.numeric"
            // get is static, so the receiver argument is ignored. An unset property returns an
            // empty string, making substring throw; that is caught below.
            val homeOperator = get.invoke(systemPropertiesClazz, key) as String
            // The first three digits are the MCC, e.g. "310120" gives 310, which maps to "US".
            // Non-digit input throws NumberFormatException.
            val mcc = Integer.valueOf(homeOperator.substring(0, 3))
            // The map is rebuilt on every call.
            createMccMap()?.let { map ->
                if (map.containsKey(mcc)) map[mcc]
                else null
            }
        } catch (ex: Exception) {
            // Any failure, such as a missing class or method or a malformed value, yields null so
            // the caller moves on to the locale.
            NitroLogger.logWarningThrowable(ex,"Error occurred when trying to obtain country code for CDMA device")
            null
        }
    }

    /**
     * Returns a map of MCC (numeric countries code) to ISO 3166 alpha 2 country code, required
     * to obtain code for CDMA based devices
     */
    private fun createMccMap(): HashMap<Int, String> = MccCountryMap()

    /**
     * @return The network type: "3G" or "2G", etc.
     */
    @JvmStatic
    fun getNetworkType(): String {
        // active network
        val subType = getActiveNetworkInfo2()?.subtype

        // The subtype is null when there is no active network, which gives "Unknown network type".
        return when (subType) {
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_GSM,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN    -> "2G"

            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G"

            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_IWLAN,
            // LTE_CA, hidden constant in TelephonyManager
            19                                   -> "4G"

            TelephonyManager.NETWORK_TYPE_NR     -> "5G"

            else                                        -> "Unknown network type"
        }
    }

    @JvmStatic
    fun getActiveNetworkInfo2(): NetworkInfo? {
        val connectionManager: ConnectivityManager =
            Utils.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // This is null when no network is connected.
        return connectionManager.activeNetworkInfo
    }
}
