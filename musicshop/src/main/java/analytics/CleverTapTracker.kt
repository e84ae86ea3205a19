/*
 * Sends app analytics to CleverTap and keeps the CleverTap user profile in step with the app's
 * consent and subscription state. The base AnalyticsClient receives the adapter, filter,
 * configurator and state provider. createClient builds the CleverTapAPI instance. After that,
 * publishEvent and the listener callbacks act on client through safe calls, so they do nothing
 * while it is null. Events pass through CleverTapEventAdapter into a name plus a map with no null
 * values. The profile keys MSG-sms, MSG-email, MSG-whatsapp, MSG-push and Subscription State are
 * written at creation, on user login and on each state change.
 */
package analytics

import analytics.AnalyticsClient.ClientSettings
import analytics.AnalyticsClient.EventAdapter
import analytics.AnalyticsClient.EventFilter
import android.app.Application
import android.content.Context
import com.clevertap.android.sdk.ActivityLifecycleCallback
import com.clevertap.android.sdk.CleverTapAPI
import com.clevertap.android.sdk.CleverTapInstanceConfig
import re.AppEvent
import oe.bundleToMap
import oe.debug
import oe.eventName
import oe.info
import oe.isDebugEnabled
import oe.mergeProperties
import oe.warn
import ue.AnalyticsStateListener
import ue.NotificationStateListener
import ue.StringSink
import ue.SubscriptionStateListener

class CleverTapTracker(
    context: Context,
    private val configurator: CleverTapConfigurator,
    private val stateProvider: CleverTapStateProvider,
    adapter: EventAdapter<CleverTapEvent>,
    filter: EventFilter
) : AnalyticsClient<CleverTapAPI, CleverTapTracker.CleverTapEvent>(
    context,
    configurator,
    stateProvider,
    adapter,
    filter
), NotificationStateListener, AnalyticsStateListener, StringSink, SubscriptionStateListener {

    /**
     * Name and property map as handed to pushEvent; when built by CleverTapEventAdapter,
     * properties holds no null values.
     */
    data class CleverTapEvent(
        val name: String,
        val properties: HashMap<String, Any>
    )

    class CleverTapEventAdapter : EventAdapter<CleverTapEvent> {

        override fun adapt(settings: ClientSettings?, event: AppEvent): CleverTapEvent {
            val combinedProperties = mergeProperties(
                event.properties,
                settings?.superProperties
            )

            // Null values are dropped because the target map is typed HashMap<String, Any>; for
            // example, a merged map {genre=rock, artist=null} becomes {genre=rock}.
            val properties = HashMap(combinedProperties.bundleToMap().mapNotNull { entry ->
                val value = entry.value
                if (value != null) {
                    Pair(entry.key, value)
                } else null
            }.toMap())

            val eventName = event.eventName(settings)

            return CleverTapEvent(eventName, properties)
        }
    }

    class CleverTapEventFilter : EventFilter {

        override fun filter(settings: ClientSettings?, flags: Int): Boolean {
            // Passes only when the client is enabled and flags shares at least one bit with 0x21:
            // flags 0x01 or 0x20 pass, 0x02 fails, and a null settings always fails.
            return settings?.isClientEnabled == true && (flags and 0x21) != 0
        }
    }

    /**
     * One object supplies the visitor, analytics opt-in, notification opt-in and subscription
     * state that the implemented listener interfaces read.
     */
    interface CleverTapStateProvider : StringSink.VisitorStateProvider, AnalyticsStateListener.AnalyticsStateProvider,
                                       NotificationStateListener.NotificationStateProvider,
                                       SubscriptionStateListener.SubscriptionStateProvider

    interface CleverTapConfigurator : ClientSettings {

        val accountId: String?
        val token: String?
        val isPushNotificationsOptedIn: Boolean
    }



    override fun createClient(): CleverTapAPI? {
        val clientId = configurator.accountId
        val clientToken = configurator.token
        // Both account id and token are required; if either is null, nothing is registered and
        // null is returned.
        if(clientId != null && clientToken != null) {
            (context as? Application)?.let{
                ActivityLifecycleCallback.register(it)
            } ?: run{
                warn("Couldn't attach CleverTap lifecycle because $context is not a subclass of Application")
                return null
            }
            val builder =  CleverTapInstanceConfig.createInstance(context, clientId, clientToken)
            builder.setDebugLevel(resolveLogLevel())
            val instance = CleverTapAPI.instanceWithConfig(context, builder)
            // Opt-out follows the provider at creation time. The initial profile turns off the
            // SMS, email and WhatsApp channels, while push follows the configurator.
            instance?.let{
                it.setOptOut(stateProvider.isOptedInAnalytics.not())
                it.pushProfile(mapOf(
                    "MSG-sms" to false,
                    "MSG-email" to false,
                    "MSG-whatsapp" to false,
                    "MSG-push" to configurator.isPushNotificationsOptedIn,
                    "Subscription State" to subscriptionLabel(stateProvider.isSubscribed)
                ))
            }
            // This also logs when instanceWithConfig returned null, in which case the id prints as
            // null.
            info("Initialized with CleverTapID: " + instance?.cleverTapID)
            return instance
        }
        else{
            warn("Couldn't initialize CleverTap client with id: $clientId and token: $clientToken")
            return null
        }
    }

    override fun publishEvent(event: CleverTapEvent) {
        client?.pushEvent(event.name, event.properties)
        debug("Published event -> $event")
    }

    /**
     * A null visitor id leaves the profile unchanged.
     */
    override fun updateVisitorId(visitorId: String?) {
        debug("Updating State -> Updating visitor id")
        visitorId?.let {
            client?.pushVisitorProperties(it)
        }
    }

    override fun onSubscriptionStateChanged(isSubscribed: Boolean) {
        debug("Updating State -> Updating subscription state")
        client?.apply {
            val properties = mapOf(
                "Subscription State" to subscriptionLabel(isSubscribed)
            )
            pushProfile(properties)
        }
    }

    override fun optInAnalytics() {
        debug("Updating State -> Opting in analytics")
        client?.setOptOut(false)
    }

    override fun optOutAnalytics() {
        debug("Updating State -> Opting out analytics")
        client?.setOptOut(true)
    }

    /**
     * Only the MSG-push key is updated; the other channel flags keep their last pushed values.
     */
    override fun optInNotifications() {
        debug("Updating State -> Opting in notifications")
        client?.apply {
            pushProfile(mapOf("MSG-push" to true))
        }
    }

    override fun optOutNotifications() {
        debug("Updating State -> Opting out notifications")
        client?.apply {
            pushProfile(mapOf("MSG-push" to false))
        }
    }

    private fun subscriptionLabel(isSubscribed: Boolean): String {
        return if(isSubscribed) "Subscribed" else "Unsubscribed"
    }

    /**
     * Logs the visitor in through onUserLogin with a full profile, taking push opt-in from
     * stateProvider rather than from the configurator used in createClient.
     */
    private fun CleverTapAPI.pushVisitorProperties(visitorId: String) {
        onUserLogin(HashMap<String, Any>().apply{
            this["identity"] = visitorId

            //Deactivate all channels
            this["MSG-sms"] = false
            this["MSG-email"] = false
            this["MSG-whatsapp"] = false

            //Add current subscription status
            this["MSG-push"] = stateProvider.isOptedInNotifications
            this["Subscription State"] =  subscriptionLabel(stateProvider.isSubscribed)
        })
    }

    private fun resolveLogLevel(): CleverTapAPI.LogLevel {
        // CleverTap logging is on only when isDebugEnabled is true.
        return if(isDebugEnabled) CleverTapAPI.LogLevel.DEBUG else CleverTapAPI.LogLevel.OFF
    }
}
