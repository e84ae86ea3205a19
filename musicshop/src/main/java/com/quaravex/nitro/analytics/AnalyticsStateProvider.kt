/*
 * Answers the analytics trackers' state queries by reading live values from the application's
 * settings manager on every call, caching nothing.
 */
package com.quaravex.nitro.analytics

import com.quaravex.nitro.NitroApplication
import evtetra.nitro.analytics.client.MixpanelAnalyticsClient
import analytics.CleverTapTracker
import analytics.FirebaseTracker

class AnalyticsStateProvider(private val application: NitroApplication) :
        CleverTapTracker.CleverTapStateProvider, FirebaseTracker.FirebaseStateProvider, MixpanelAnalyticsClient.StateProvider {

    override fun isOptedInAnalytics() = application.settingsManager.isAnalyticsOptedIn

    /**
     * An unset option reads as null and is reported as false, the same as in isSubscribed.
     */
    override fun isOptedInNotifications() = application.settingsManager.pushNotificationOption.get() ?: false

    override fun getVisitorId() = application.settingsManager.userUuid.get()

    override fun isSubscribed(): Boolean = application.settingsManager.subscribed.get() ?: false

}
