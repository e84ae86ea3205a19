/*
 * Forwards app events to the Facebook AppEventsLogger and ties advertiser-ID collection to the
 * analytics opt-in state. createClient sets global FacebookSdk options and returns a logger only
 * when the configurator reports the client enabled. FacebookEventAdapter maps each event to a name
 * and a Bundle, and publishEvent logs them through that logger.
 */
package analytics

import analytics.AnalyticsClient.ClientSettings
import analytics.AnalyticsClient.EventAdapter
import analytics.AnalyticsClient.EventFilter
import android.content.Context
import android.os.Bundle
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger
import re.AppEvent
import oe.debug
import oe.eventType
import oe.mergeProperties
import ue.AnalyticsStateListener

class FacebookTracker(
    context: Context,
    private val configurator: FacebookConfigurator,
    private val stateProvider: AnalyticsStateListener.AnalyticsStateProvider,
    eventsAdapter: EventAdapter<FacebookEvent>,
    eventsFilter: EventFilter
) : AnalyticsClient<AppEventsLogger, FacebookTracker.FacebookEvent>(
    context,
    configurator,
    stateProvider,
    eventsAdapter,
    eventsFilter
),
    AnalyticsStateListener {

    data class FacebookEvent(
        val name: String,
        val properties: Bundle
    )

    interface FacebookConfigurator : ClientSettings {
        val isDebugModeEnabled: Boolean
    }

    class FacebookEventAdapter : EventAdapter<FacebookEvent> {

        override fun adapt(settings: ClientSettings?, event: AppEvent): FacebookEvent {
            // The name comes from a property chosen by event type: Event uses Event Category, and
            // View uses Page Category. Any other type, or a missing value, gives an empty name.
            val eventName = when(event.eventType()){
                "Event" -> event.getString("Event Category")
                "View" -> event.getString("Page Category")
                else -> null
            } ?: ""
            val properties = mergeProperties(event.properties, settings?.superProperties)
            return FacebookEvent(
                name = eventName,
                properties = properties
            )
        }
    }

    class FacebookEventFilter : EventFilter {

        override fun filter(settings: ClientSettings?, flags: Int): Boolean {
            // Passes only when bit 8 is set in flags and the client is enabled; for example, flags
            // 9 passes and flags 4 fails.
            return (flags and 8) != 0 && settings?.isClientEnabled == true
        }
    }

    override fun createClient(): AppEventsLogger? {
        if(configurator.isClientEnabled) {
            // SDK-wide flags are set before newLogger, so the logger is created under them; debug
            // logging of app events is added only in debug mode.
            FacebookSdk.setAutoLogAppEventsEnabled(true)
            FacebookSdk.setAutoInitEnabled(true)
            FacebookSdk.setAdvertiserIDCollectionEnabled(stateProvider.isOptedInAnalytics)
            if(configurator.isDebugModeEnabled){
                FacebookSdk.setIsDebugEnabled(true)
                FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
            }

            val instance = AppEventsLogger.newLogger(context)
            debug("Initialized with instance -> $instance")
            return instance
        }
        else{
            debug("Initialization Failed -> Client is not enabled/configured")
            return null
        }
    }

    override fun publishEvent(event: FacebookEvent) {
        debug("Publishing event -> $event")
        client?.logEvent(event.name, event.properties)
    }

    /**
     * Acts on the global FacebookSdk setting rather than on client, so it takes effect even when
     * no logger was created.
     */
    override fun optInAnalytics() {
        debug("Updating State -> Opting in analytics")
        FacebookSdk.setAdvertiserIDCollectionEnabled(true)
    }

    override fun optOutAnalytics() {
        debug("Updating State -> Opting out analytics")
        FacebookSdk.setAdvertiserIDCollectionEnabled(false)
    }
}
