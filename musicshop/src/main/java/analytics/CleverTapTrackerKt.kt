package analytics

import analytics.AnalyticsClient.EventAdapter
import analytics.AnalyticsClient.EventFilter
import android.content.Context

/**
 * Uses the default adapter and filter unless others are given. onInit runs on the new
 * tracker before the tracker is returned.
 */
fun createCleverTapTracker(
    context: Context,
    configurator: CleverTapTracker.CleverTapConfigurator,
    provider: CleverTapTracker.CleverTapStateProvider,
    eventAdapter: EventAdapter<CleverTapTracker.CleverTapEvent> = CleverTapTracker.CleverTapEventAdapter(),
    filter: EventFilter = CleverTapTracker.CleverTapEventFilter(),
    onInit: (CleverTapTracker) -> Unit
): CleverTapTracker {

    val clientInstance = CleverTapTracker(context, configurator, provider, eventAdapter, filter)
    onInit(clientInstance)
    return clientInstance
}
