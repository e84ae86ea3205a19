package analytics

import a1.h_2
import android.content.Context
import ue.AnalyticsStateListener.AnalyticsStateProvider

/**
 * Builds the client and runs initializer on it before returning it, for example to subscribe and
 * register streams.
 */
fun create(
    context: Context,
    configurator: AdjustAnalyticsClient.AdjustConfigurator,
    stateProvider: AnalyticsStateProvider,
    eventsAdapter: AnalyticsClient.EventAdapter<h_2> = AdjustAnalyticsClient.AdjustEventAdapter(),
    eventsFilter: AnalyticsClient.EventFilter = AdjustAnalyticsClient.AdjustEventFilter(),
    initializer: (AdjustAnalyticsClient) -> Unit
): AdjustAnalyticsClient {
    return AdjustAnalyticsClient(context, configurator, stateProvider, eventsAdapter, eventsFilter).also(initializer)
}
