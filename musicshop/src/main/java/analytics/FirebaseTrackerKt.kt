package analytics

import analytics.AnalyticsClient.EventAdapter
import analytics.AnalyticsClient.EventFilter
import android.content.Context

/**
 * The adapter carries the GTM key names, so it has no default. onInit runs on the new tracker
 * before the tracker is returned.
 */
fun createGtmTracker(
    context: Context,
    configurator: FirebaseTracker.FirebaseConfigurator,
    provider: FirebaseTracker.FirebaseStateProvider,
    eventAdapter: EventAdapter<FirebaseTracker.GtmEvent>,
    filter: EventFilter = FirebaseTracker.FirebaseEventFilter(),
    onInit: (FirebaseTracker) -> Unit
): FirebaseTracker {

    val clientInstance = FirebaseTracker(context, configurator, provider, eventAdapter, filter)
    onInit(clientInstance)
    return clientInstance
}
