/*
 * Sends app events to Mixpanel through the generic AnalyticsClient base. EventsAdapter turns an
 * AppEvent into a name plus JSON properties, EventsFilter decides from the configuration and the
 * event type bits whether an event passes, and publishEvent tracks it. The Mixpanel instance
 * exists only when a token is configured. Opt-in state and the visitor id are always read from
 * stateProvider when they are applied. Events are flushed on stop once addLifecycleObserver has
 * registered the client.
 */
package evtetra.nitro.analytics.client

import analytics.AnalyticsClient
import re.AppEvent
import oe.eventName
import oe.eventType
import oe.log
import oe.toJsonObject
import ue.AnalyticsStateListener
import ue.StringSink
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject

class MixpanelAnalyticsClient(
    context: Context,
    private val configurator: Configurator,
    private val stateProvider: StateProvider,
    eventsAdapter: AnalyticsClient.EventAdapter<MixpanelAnalyticsClient.MixpanelEvent>,
    eventsFilter: AnalyticsClient.EventFilter
) : AnalyticsClient<MixpanelAPI, MixpanelAnalyticsClient.MixpanelEvent>(context, configurator, stateProvider, eventsAdapter, eventsFilter), LifecycleObserver, AnalyticsStateListener, StringSink {

    interface Configurator : AnalyticsClient.ClientSettings {

        /**
         * Token of the Mixpanel project.
         */
        val token: String?

        /**
         * People property key under which the visitor id is also stored.
         */
        val preferenceKeyUUID: String?
    }

    interface StateProvider : AnalyticsStateListener.AnalyticsStateProvider, StringSink.VisitorStateProvider

    /**
     * Reads the opt-in flag and visitor id from stateProvider on every call, not from any
     * argument. It also stores the flag as the people property analyticsEnabled and re-identifies
     * the visitor when an id exists.
     */
    private val optInStateUpdater = { client: MixpanelAPI ->
        val isOptedIn = stateProvider.isOptedInAnalytics
        val visitorId = stateProvider.visitorId

        when (isOptedIn) {
            true -> client.optInTracking()
            false -> client.optOutTracking()
        }

        client.people.set("analyticsEnabled", isOptedIn)
        visitorId?.let { visitorIdUpdater(client, it) }
    }

    /**
     * Ends with Unit so the result is never null, which keeps the elvis in updateVisitorId from
     * also calling reset().
     */
    private val visitorIdUpdater = { client: MixpanelAPI, visitorId: String ->
        client.identify(visitorId)
        client.people?.run {
            identify(visitorId)
            configurator.preferenceKeyUUID?.let { set(it, visitorId) }
        }
        Unit
    }

    /**
     * Runs only after addLifecycleObserver has registered this object, and then flushes pending
     * events each time that lifecycle stops.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun flushEvents() {
        client?.flush()
    }

    override fun createClient(): MixpanelAPI? {
        // Without a token no instance is fetched, so null is logged and returned.
        val client = configurator.token?.let { MixpanelAPI.getInstance(context, it) }
        if (client == null) {
            log("Initialization Failed -> No token configured")
        }
        log("Initialized with instance -> $client")
        if (client != null) {
            // Clearing first leaves only the configured super properties registered.
            client.clearSuperProperties()
            configurator.superProperties?.run { client.registerSuperProperties(toJsonObject()) }
            optInStateUpdater(client)
        }
        return client
    }

    override fun publishEvent(event: MixpanelEvent) {
        log("Publishing event -> $event")
        client?.run {
            // Super properties are cleared and registered again before each track, so a change to
            // configurator.superProperties applies to the next event.
            clearSuperProperties()
            configurator.superProperties?.let { registerSuperProperties(it.toJsonObject()) }
            track(event.name, event.properties)
        }
    }

    override fun optOutAnalytics() {
        log("Updating State -> Opting out analytics")
        client?.let { optInStateUpdater(it) }
    }

    /**
     * The visitorId argument is ignored, and the id is read again from stateProvider.
     */
    override fun updateVisitorId(visitorId: String?) {
        log("Updating State -> Updating visitor Id")
        updateVisitorId()
    }

    override fun optInAnalytics() {
        log("Updating State -> Opting in analytics")
        client?.let { optInStateUpdater(it) }
    }

    private fun updateVisitorId() {
        // reset() runs only when there is no visitor id; without a client neither branch does
        // anything.
        stateProvider.visitorId?.let { client?.let { client -> visitorIdUpdater(client, it) } } ?: client?.reset()
    }

    fun addLifecycleObserver(lifecycle: Lifecycle) {
        lifecycle.addObserver(this)
    }

    class EventsAdapter : AnalyticsClient.EventAdapter<MixpanelEvent> {

        override fun adapt(configurator: AnalyticsClient.ClientSettings?, event: AppEvent): MixpanelEvent {
            // An explicit event name wins; otherwise the name is derived from the event and the
            // configurator.
            val name = event.name ?: event.eventName(configurator)
            // This changes the event's own properties Bundle, so the added Event Type also stays
            // on the AppEvent after adapting.
            addEventTypeProperty(event)
            return MixpanelEvent(
                name = name,
                properties = event.properties.toJsonObject()
            )
        }

        private fun addEventTypeProperty(event: AppEvent) =
            event.properties.putEventType(if (event.eventType() != "Event") "Screen View" else "Event")

        private fun Bundle.putEventType(type: String) = putString("Event Type", type)
    }

    data class MixpanelEvent(val name: String, val properties: JSONObject)

    class EventsFilter : AnalyticsClient.EventFilter {

        override fun filter(configurator: AnalyticsClient.ClientSettings?, appEventType: Int): Boolean {
            // A null configurator or a disabled client rejects every event.
            if (configurator?.isClientEnabled != true) {
                return false
            }
            // Only event types with one of the two lowest bits set are tracked
            return (appEventType and 3) != 0
        }
    }
}
