package analytics

import analytics.AnalyticsClient.EventAdapter
import analytics.AnalyticsClient.EventFilter
import android.content.Context

/**
 * Uses the default adapter and filter unless others are given. The builder runs on the new
 * tracker, with access to its members, before the tracker is returned.
 */
fun createCleverTapTracker(
    context: Context,
    configurator: CleverTapTracker.CleverTapConfigurator,
    stateProvider: CleverTapTracker.CleverTapStateProvider,
    eventsAdapter: EventAdapter<CleverTapTracker.CleverTapEvent> = CleverTapTracker.CleverTapEventAdapter(),
    eventsFilter: EventFilter = CleverTapTracker.CleverTapEventFilter(),
    builder: CleverTapTracker.() -> Unit
): CleverTapTracker {

    val clientInstance = CleverTapTracker(context, configurator, stateProvider, eventsAdapter, eventsFilter)
    clientInstance.builder()
    return clientInstance
}
