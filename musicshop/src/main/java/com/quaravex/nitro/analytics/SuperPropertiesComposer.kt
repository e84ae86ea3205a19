/*
 * Builds a new Bundle of shared analytics properties on each invocation, reading values from
 * settings, the device, the app and the active subscriptions. Optional values such as affiliate,
 * partner, category and campaign data are added only when present, while the fixed fields are
 * always written. Subclasses may override getAffiliateId to change that single value.
 */
package com.quaravex.nitro.analytics

import android.os.Bundle
import android.provider.Settings
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.Subscription
import com.quaravex.nitro.managers.SettingsManager
import java.util.Locale

//marketing flavor types
private const val MARKETING_FLAVOR_ON_PORTAL_ID = 1

private const val MARKETING_FLAVOR_OFF_PORTAL_ID = 2

/**
 * Composes super properties that will be used by *all trackers*.
 * Per-tracker properties can be added by overriding [Configurator.superProperties]
 */
open class SuperPropertiesComposer(protected val application: NitroApplication) {

    operator fun invoke(): Bundle =
        Bundle().apply {
            putString("Environment", getEnvironment())
            getAffiliateId()?.let {
                putString("Affiliate Id", it)
            }
            getSettingsAnalyticsValue("partner")?.let {
                putString("Partner", it)
            }
            getSettingsAnalyticsValue("service")?.let {
                putString("Service", it)
            }
            getSettingsAnalyticsValue("serviceCategory")?.let {
                putString("Service Category", it)
            }
            getSettingsAnalyticsValue("contentCategory")?.let {
                putString("Content Category", it)
            }
            putString("Channel", "APP Android")
            putString("Device ID", getDeviceID())
            putString("Package Name", application.applicationId)
            putString("Marketing Flavor", getMarketingFlavor())
            putString("App Version", application.versionName)
            putString("Authorization Status", getAuthorizationStatus())
            putString("Subscription Types", getSubscriptionTypes())
            getCampaignSource()?.let {
                putString("utm_source", it)
            }
            getCampaignName()?.let {
                putString("utm_campaign", it)
            }
        }

    open fun getAffiliateId(): String? {
        return getSettingsAnalyticsValue("affiliateID")
    }

    private fun getSettingsAnalyticsValue(key : String)= application.settingsManager.getAnalyticsValue(key)

    /**
     * Upper-cased with Locale.US so the result does not depend on the device locale, for example
     * the Turkish dotted i.
     */
    private fun getEnvironment() = SettingsManager.getEnvironment().uppercase(Locale.US)

    private fun getDeviceID(): String = Settings.System.getString(application.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * A null portal tracking id falls back to ONPORTAL. A value of 1 maps to ONPORTAL and 2 maps
     * to OFFPORTAL, while any other value, such as 3, throws IllegalArgumentException and aborts
     * the whole invoke call.
     */
    private fun getMarketingFlavor() = when (val flavor = application.settingsManager.portalTrackingId.value ?: MARKETING_FLAVOR_ON_PORTAL_ID) {
        MARKETING_FLAVOR_ON_PORTAL_ID -> "ONPORTAL"
        MARKETING_FLAVOR_OFF_PORTAL_ID -> "OFFPORTAL"
        else -> throw java.lang.IllegalArgumentException(
            String.format(
                Locale.US,
                "Invalid Value: %s for the Marketing Flavor",
                flavor
            )
        )
    }

    /**
     * Only an explicit true counts as signed in; both false and null give "Not Logged In".
     */
    private fun getAuthorizationStatus() =
        if (application.settingsManager.signedIn.value == true) "Logged In" else "Not Logged In"

    /**
     * The property is the toString form of the returned ids, written as a single string.
     */
    private fun getSubscriptionTypes() =
        Subscription.getActiveSubscriptionTypesIds().toString()

    /**
     * Campaign source and name are reported only when a campaign ID is set; when campaignID is
     * null, both are left out even if values are stored.
     */
    private fun getCampaignSource() = if (null === application.settingsManager.campaignID) null
    else
        application.settingsManager.campaignSource.value

    private fun getCampaignName() = if (null === application.settingsManager.campaignID) null
    else
        application.settingsManager.campaignName.value
}
