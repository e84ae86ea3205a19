/*
 * Feeds the Adjust analytics client its settings, reading event mapper, push token and token from
 * the settings manager under the "Adjust" key on every access, and debug mode from the injected
 * predicate.
 */
package com.quaravex.nitro.analytics

import analytics.AdjustAnalyticsClient
import com.google.gson.JsonObject
import com.quaravex.nitro.NitroApplication

class AdjustConfigurator(
    application: NitroApplication,
    superPropertiesComposer: SuperPropertiesComposer = SuperPropertiesComposer(application),
    private val debugModePredicate: () -> Boolean
) : Configurator(application, superPropertiesComposer), AdjustAnalyticsClient.AdjustConfigurator {
    override val eventMapper: JsonObject?
        get() = (application.settingsManager.getJsonValueFromAnalyticsClient("Adjust", "eventMapper"))

    override val pushToken: String?
        get() = (application.settingsManager.getStringValueFromAnalyticsClient("Adjust", "pushToken"))

    override val token: String
        get() = (application.settingsManager.getAnalyticsClientToken("Adjust"))

    /**
     * Invoked on every read, so the answer can change during the object's lifetime.
     */
    override val isDebugModeEnabled: Boolean
        get() = (debugModePredicate.invoke())

    override val clientConfigurationsKey: String
        get() = ("Adjust")
}
