package analytics

import android.content.Context
import com.adjust.sdk.AdjustEvent
import ue.AnalyticsStateListener.AnalyticsStateProvider

/**
 * Builds the client and runs onInit on it before returning it, for example to subscribe and
 * register streams.
 */
fun createClientFor(
    context: Context,
    configurator: AdjustAnalyticsClient.AdjustConfigurator,
    provider: AnalyticsStateProvider,
    eventAdapter: AnalyticsClient.EventAdapter<AdjustEvent> = AdjustAnalyticsClient.AdjustEventAdapter(),
    filter: AnalyticsClient.EventFilter = AdjustAnalyticsClient.AdjustEventFilter(),
    onInit: (AdjustAnalyticsClient) -> Unit
): AdjustAnalyticsClient {
    return AdjustAnalyticsClient(context, configurator, provider, eventAdapter, filter).also(onInit)
}
