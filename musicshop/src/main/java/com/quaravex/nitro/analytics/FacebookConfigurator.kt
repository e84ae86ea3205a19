/*
 * Supplies the Facebook tracker with its configuration: the key naming its client settings and a
 * debug flag that the injected predicate recomputes on every read.
 */
package com.quaravex.nitro.analytics

import com.quaravex.nitro.NitroApplication
import analytics.FacebookTracker

/**
 * Implementation of NitroApplication specific [FacebookConfigurator]
 */
class FacebookConfigurator(
    application: NitroApplication,
    superPropertiesComposer: SuperPropertiesComposer = SuperPropertiesComposer(application),
    private val debugModePredicate: () -> Boolean
) : Configurator(application, superPropertiesComposer), FacebookTracker.FacebookConfigurator {

    override val clientConfigurationsKey: String
        get() = "Facebook"

    override val isDebugModeEnabled: Boolean
        get() = debugModePredicate.invoke()

}
