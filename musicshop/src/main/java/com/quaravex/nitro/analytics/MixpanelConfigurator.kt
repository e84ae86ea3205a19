/*
 * Configures the Mixpanel tracker with its client-settings key, the preference key for its UUID
 * and a token read from settings. Its super properties are extended with attribution data, which
 * the injected retriever fetches each time they are read.
 */
package com.quaravex.nitro.analytics

import android.os.Bundle
import com.quaravex.nitro.NitroApplication
import evtetra.nitro.analytics.client.MixpanelAnalyticsClient
import oe.mergeProperties

/**
 * Implementation of NitroApplication specific [MixpanelConfigurator]
 */
class MixpanelConfigurator(
    application: NitroApplication,
    superPropertiesComposer: SuperPropertiesComposer = SuperPropertiesComposer(application),
    private val attributionPropertiesRetriever: () -> Bundle?
) : Configurator(application, superPropertiesComposer), MixpanelAnalyticsClient.Configurator {

    override val clientConfigurationsKey: String
        get() = "mixpanel"

    override val preferenceKeyUUID: String
        get() = "uuid"

    override val token: String?
        get() = application.settingsManager.getAnalyticsClientToken("mixpanel")

    /**
     * If the shared super properties are null, the result stays null and the retriever is never
     * called; otherwise the retriever's Bundle, which may be null, is merged in.
     */
    override val superProperties: Bundle?
        get() = super.superProperties?.let { properties ->
            mergeProperties(properties, attributionPropertiesRetriever.invoke())
        }

}
