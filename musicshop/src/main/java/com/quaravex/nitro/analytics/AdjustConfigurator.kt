package com.quaravex.nitro.analytics

import analytics.AdjustAnalyticsClient
import com.google.gson.JsonObject
import com.quaravex.nitro.NitroApplication

/**
 * All Adjust settings are read from the analytics client configuration under "Adjust". Debug mode
 * is computed by the injected predicate on every call, not fixed at construction.
 */
class AdjustConfigurator(
    application: NitroApplication,
    superPropertiesComposer: SuperPropertiesComposer = SuperPropertiesComposer(application),
    private val debugModePredicate: () -> Boolean
) : Configurator(application, superPropertiesComposer), AdjustAnalyticsClient.AdjustConfigurator {
    override fun getEventMapper(): JsonObject {
        return (application.settingsManager.getJsonValueFromAnalyticsClient("Adjust", "eventMapper"))
    }

    override fun getPushToken(): String {
        return (application.settingsManager.getStringValueFromAnalyticsClient("Adjust", "pushToken"))
    }

    override fun getToken(): String {
        return (application.settingsManager.getAnalyticsClientToken("Adjust"))
    }

    override fun isDebugModeEnabled(): Boolean {
        return (debugModePredicate.invoke())
    }

    /**
     * Must stay equal to the "Adjust" key used by the settings lookups above.
     */
    override fun getClientConfigurationsKey(): String {
        return ("Adjust")
    }
}
