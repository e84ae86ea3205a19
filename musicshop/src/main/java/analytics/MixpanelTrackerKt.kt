package analytics

import analytics.AnalyticsClient.EventAdapter
import analytics.AnalyticsClient.EventFilter
import android.content.Context
import evtetra.nitro.analytics.client.MixpanelAnalyticsClient

/**
 * Uses the default adapter and filter unless others are given. onInit runs on the new tracker
 * before the tracker is returned.
 */
fun createMixpanelTracker(
    context: Context,
    configurator: MixpanelAnalyticsClient.Configurator,
    provider: MixpanelAnalyticsClient.StateProvider,
    eventAdapter: EventAdapter<MixpanelAnalyticsClient.MixpanelEvent> = MixpanelAnalyticsClient.EventsAdapter(),
    filter: EventFilter = MixpanelAnalyticsClient.EventsFilter(),
    onInit: (MixpanelAnalyticsClient) -> Unit
): MixpanelAnalyticsClient {

    val clientInstance = MixpanelAnalyticsClient(context, configurator, provider, eventAdapter, filter)
    onInit(clientInstance)
    return clientInstance
}
