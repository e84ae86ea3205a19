package analytics

import analytics.AnalyticsClient.EventAdapter
import analytics.AnalyticsClient.EventFilter
import android.content.Context
import state.AnalyticsStateListener

/**
 * Uses the default adapter and filter unless others are given. The initializer runs on the new
 * tracker before the tracker is returned.
 */
fun createFacebookTracker(
    context: Context,
    configurator: FacebookTracker.FacebookConfigurator,
    stateProvider: AnalyticsStateListener.AnalyticsStateProvider,
    eventsAdapter: EventAdapter<FacebookTracker.FacebookEvent> = FacebookTracker.FacebookEventAdapter(),
    eventsFilter: EventFilter = FacebookTracker.FacebookEventFilter(),
    initializer: FacebookTracker.() -> Unit
): FacebookTracker {

    val clientInstance = FacebookTracker(context, configurator, stateProvider, eventsAdapter, eventsFilter)
    clientInstance.initializer()
    return clientInstance
}
