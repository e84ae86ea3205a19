/*
 * Configures the GTM tracker, which uses the Firebase tracker's configurator interface. It
 * supplies its client-settings key and the data-collection switch from settings, and it stores the
 * visitor ID.
 */
package com.quaravex.nitro.analytics

import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.managers.SettingsManager
import analytics.FirebaseTracker

/**
 * Implementation of NitroApplication specific [GtmConfigurator]
 */
class GtmConfigurator(
    application: NitroApplication,
    superPropertiesComposer: SuperPropertiesComposer = SuperPropertiesComposer(application)
) : Configurator(application, superPropertiesComposer), FirebaseTracker.FirebaseConfigurator {

    fun isDataCollectionEnabled(): Boolean = application.settingsManager.isDataCollectionEnabled

    override val clientConfigurationsKey: String
        get() = "GTM"

    /**
     * Returns null both when nothing is stored and when the stored value is not a String;
     * saveVisitorId writes under the same key.
     */
    override fun getSavedVisitorID(): String? = SettingsManager.fetchValue("gtmVisitorId") as? String

    override fun saveVisitorId(visitorId: String?) {
        SettingsManager.storeValue("gtmVisitorId", visitorId)
    }
}
