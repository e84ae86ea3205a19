package analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustInstance
import com.adjust.sdk.LogLevel
import com.google.gson.JsonObject
import oe.eventType
import oe.log
import re.AppEvent
import java.util.regex.Pattern
import ue.AnalyticsStateListener
import ue.AnalyticsStateListener.AnalyticsStateProvider

/*
 * Concrete implementation of Adjust analytics events publisher
 * Provides all required features to track an event n ensures it is compatible
 * with the local environment
 */
class AdjustAnalyticsClient (
    context : Context,
    /** Defines configuration settings for the client
     */
    private val configurator: AdjustConfigurator,
    private val stateProvider: AnalyticsStateProvider,
    eventsAdapter: AnalyticsClient.EventAdapter<AdjustEvent>,
    eventsFilter : AnalyticsClient.EventFilter
) : AnalyticsClient<AdjustInstance, AdjustEvent>(context, configurator, stateProvider, eventsAdapter, eventsFilter), AnalyticsStateListener {

    /**
     * token is passed to the provider config. pushToken is applied only when non-null.
     */
    interface AdjustConfigurator : AnalyticsClient.ClientSettings {
        val token : String
        val pushToken : String?
        /** Selects the sandbox environment and verbose logging
         */
        val isDebugModeEnabled : Boolean
        /** Provides config mapping for Adjust events on different environment to current provider specific id
         */
        val eventMapper: JsonObject?
    }

    /** Builds the attribution properties, or null while the client is pending or disabled
     */
    fun getSuperProperties(): Bundle? {
        // This is checked before touching client, so the lazy client is not created here while
        // pending or disabled.
        return if (!isPendingStart && configurator.isClientEnabled) {
            client?.attribution?.let { attr : AdjustAttribution ->
                Bundle().apply {
                    // Null or empty attribution fields leave their key out of the bundle.
                    attr.network?.let {
                        if (it.isNotEmpty()) {
                            putString("[Adjust]Network", it)
                        }
                    }
                    attr.campaign?.let {
                        if (it.isNotEmpty()) {
                            putString("[Adjust]Campaign", it)
                        }
                    }
                    attr.adgroup?.let {
                        if (it.isNotEmpty()) {
                            putString("[Adjust]Adgroup", it)
                        }
                    }
                    attr.creative?.let {
                        if (it.isNotEmpty()) {
                            putString("[Adjust]Creative", it)
                        }
                    }
                }
            }
        } else null
    }

    /** Lifecycle callbacks with empty defaults, so only the needed ones get overridden
     */
    private interface ActivityLifecycleHandler : Application.ActivityLifecycleCallbacks {
        /**
         * onActivityPaused and onActivityResumed have no default, so every implementer must supply
         * them.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityDestroyed(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}
    }

    // Pauses and resumes the adjust session with the activities
    private val lifecycleCallbacks = object : ActivityLifecycleHandler {
        override fun onActivityPaused(activity: Activity) {
            this@AdjustAnalyticsClient.log ("Pausing session on activity -> $activity")
            // These callbacks are registered inside createClient, so the client already exists
            // when they run.
            client?.onPause()
        }

        override fun onActivityResumed(activity: Activity) {
            this@AdjustAnalyticsClient.log ("Resuming session on activity -> $activity")
            client?.onResume()
        }
    }

    // Applies the current analytics opt-in state to a new instance
    private val initializer: AdjustInstance.() -> Unit = {
        setEnabled(stateProvider.isOptedInAnalytics)
    }

    private fun debugEnvironmentName () : String {
        return if (configurator.isDebugModeEnabled) {
            "sandbox"
        } else {
            "production"
        }
    }

    private fun debugLogLevel () : LogLevel {
        return if (configurator.isDebugModeEnabled) {
            LogLevel.VERBOSE
        } else {
            LogLevel.SUPRESS
        }
    }

    /**
     * The opt-in state is applied before the config call. A non-Application context throws
     * IllegalArgumentException after the instance has already been configured.
     */
    override fun createClient(): AdjustInstance {
        // Get the instance
        val instance = Adjust.getDefaultInstance()
        // Initialize
        initializer.invoke(instance)
        // Prepare a config
        val config = AdjustConfig(context, configurator.token, debugEnvironmentName())
        config.setLogLevel(debugLogLevel())
        // Start and mark resumed
        instance.onCreate(config)
        instance.onResume()
        // Handle callbacks
        val application : Application = context as? Application ?:
        throw IllegalArgumentException(
            "Context for Adjust must be of Application supertype"
        )
        // Registered once, since createClient runs only once through the lazy delegate.
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        // Set push token if provided
        configurator.pushToken?.let {
            instance.setPushToken(it, context)
        }
        // Return client
        log("Initialized with -> $instance")
        return instance
    }

    override fun publishEvent(event: AdjustEvent) {
        log ("Publishing Event -> $event")
        client?.trackEvent(event)
    }

    override fun optOutAnalytics() {
        log ("Updating State -> OptingOut Analytics")
        // Accessing client creates it if it does not exist yet, even while streams are pending
        // start.
        client?.setEnabled(false)
    }

    override fun optInAnalytics() {
        log ("Updating State -> OptingIn Analytics")
        client?.setEnabled(true)
    }

    /** Simple filter which passes events carrying flag 0x10 while the client is enabled
     */
    class AdjustEventFilter : AnalyticsClient.EventFilter {
        override fun filter(settings: AnalyticsClient.ClientSettings?, flags: Int): Boolean {
            // Check the flag and add if client is enabled
            return if (flags and 0x10 != 0) {
                settings?.isClientEnabled ?: false
            } else false
        }
    }

    /** Provides mapper to help with transforming events to match provider config flow
     */
    class AdjustEventAdapter : AnalyticsClient.EventAdapter<AdjustEvent> {

        private fun findEventMapping (
            configuration: AdjustConfigurator, event : String
        ) : JsonObject? {
            // An exact key match wins. Gson throws IllegalStateException if the mapped value is
            // not a JSON object.
            configuration.eventMapper?.get(event)?.asJsonObject?.let {
                return it
            }
            // Keys are used as regular expressions matched anywhere in the name, so key "Buy"
            // matches "Shop Buy/3". Regex metacharacters in keys change the match.
            var mapping = configuration.eventMapper?.entrySet()?.find {
                Pattern.compile("[\\w\\W]*${it.key}[\\w\\W]*").matcher(event).matches()
            }?.value?.asJsonObject
            // Only the first matching entry is considered. It is used only if it carries
            // "patternMatch": true, and no later entry is tried.
            if (mapping?.get("patternMatch")?.asBoolean == true) {
                return mapping
            }
            return null
        }

        // Event revenue object
        private fun getRevenueObject (event : JsonObject?) : JsonObject? {
            return event?.get("revenue")?.asJsonObject
        }
        // Revenue currency, if provided
        private fun getRevenueCurrency (event : JsonObject?) : String? {
            return getRevenueObject(event)?.get("currency")?.asString
        }
        // Revenue value, if provided
        private fun getRevenueValue (event : JsonObject?) : String? {
            return getRevenueObject(event)?.get("value")?.asString
        }

        private fun getEventToken (event : JsonObject?) : String? {
            return event?.get("token")?.asString
        }

        private fun hasRevenue (event: JsonObject?) : Boolean {
            // Revenue is applied only when the object, its value and its currency are all present.
            return (getRevenueObject(event) != null) && (getRevenueValue(event) != null) && (getRevenueCurrency(event) != null)
        }

        // Returns the Adjust event mapped to the telemetry event, if one exists
        override fun adapt(settings: AnalyticsClient.ClientSettings?, event: AppEvent): AdjustEvent? {
            // Lets get the name for event sent
            val name = when (event.eventType()) {
                "Event" -> event.getString("Event Action")
                "View" -> event.getString("Page Title")
                else -> null
            }
            // If value is present, lets append it in the key
            val value = event.getString("Event Value").let {
                // For example, Event Action "Buy" with Event Value "3" gives "Buy/3", and a blank
                // value gives "Buy".
                if (it.isNullOrBlank()) {
                    ""
                } else {
                    "/$it"
                }
            }
            // Get composite key now so we can process it
            val completeName = "$name$value"
            // Settings that are not an AdjustConfigurator yield no mapping and therefore no event.
            val configValue = (settings as? AdjustConfigurator)?.let {
                findEventMapping(it, completeName)
            }
            var event: AdjustEvent? = null
            configValue?.let {
                // Log
                log("Adapting event -> $completeName with token $it")
                // Create adjust event
                event = AdjustEvent(getEventToken(it))
                if (hasRevenue(it)) {
                    // A non-numeric revenue value throws NumberFormatException here.
                    event?.setRevenue(getRevenueValue(it)?.toDouble() ?: 0.0, getRevenueCurrency(it))
                }
            }
            return event
        }
    }
}
