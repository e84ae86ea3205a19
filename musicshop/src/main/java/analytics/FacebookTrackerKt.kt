package analytics

import analytics.AnalyticsClient.EventAdapter
import analytics.AnalyticsClient.EventFilter
import android.content.Context
import ue.AnalyticsStateListener

/**
 * Uses the default adapter and filter unless others are given. onInit runs on the new
 * tracker before the tracker is returned.
 */
fun createFacebookTracker(
    context: Context,
    configurator: FacebookTracker.FacebookConfigurator,
    provider: AnalyticsStateListener.AnalyticsStateProvider,
    eventAdapter: EventAdapter<FacebookTracker.FacebookEvent> = FacebookTracker.FacebookEventAdapter(),
    filter: EventFilter = FacebookTracker.FacebookEventFilter(),
    onInit: (FacebookTracker) -> Unit
): FacebookTracker {

    val clientInstance = FacebookTracker(context, configurator, provider, eventAdapter, filter)
    onInit(clientInstance)
    return clientInstance
}
