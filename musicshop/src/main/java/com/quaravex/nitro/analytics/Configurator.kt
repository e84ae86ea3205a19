/*
 * Base settings for an analytics client: subclasses name their configuration key, and the enabled
 * flag, config values and super properties are all fetched from the application on access.
 */
package com.quaravex.nitro.analytics

import android.os.Bundle
import com.quaravex.nitro.NitroApplication
import analytics.AnalyticsClient

abstract class Configurator(protected val application: NitroApplication, protected val superPropertiesComposer: SuperPropertiesComposer) : AnalyticsClient.ClientSettings {
	override val isClientEnabled: Boolean
		get() = application.settingsManager.isAnalyticsClientEnabled(clientConfigurationsKey)

	/**
	 * The composer is invoked again on every read.
	 */
	override val superProperties: Bundle?
		get() = superPropertiesComposer.invoke()

	abstract val clientConfigurationsKey: String
	override fun getConfigValue(key: String): String {
		return application.settingsManager.getAnalyticsValue(key)
	}
}
