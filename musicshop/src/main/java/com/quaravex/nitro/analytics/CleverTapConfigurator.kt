/*
 * Supplies CleverTap tracker settings, reading account credentials and push opt-in from the
 * settings manager each time a property is read.
 */
package com.quaravex.nitro.analytics

import com.quaravex.nitro.NitroApplication
import analytics.CleverTapTracker

class CleverTapConfigurator(application: NitroApplication,
                            superPropertiesComposer: SuperPropertiesComposer = SuperPropertiesComposer(application))
	: Configurator(application, superPropertiesComposer), CleverTapTracker.CleverTapConfigurator {
	override val clientConfigurationsKey: String
		get() = "CleverTap"

	/**
	 * Looked up under the literal "CleverTap", the same text clientConfigurationsKey returns;
	 * editing one literal does not update the other.
	 */
	override val accountId: String
		get() = application.settingsManager.getStringValueFromAnalyticsClient("CleverTap", "accountId")
	override val token: String
		get() = application.settingsManager.getStringValueFromAnalyticsClient("CleverTap", "token")
	override val isPushNotificationsOptedIn
		get() = application.settingsManager.pushNotificationOption.get() ?: false
}
