/*
 * Builds the Adjust, CleverTap, Facebook, GTM and Mixpanel trackers on construction and links them
 * to two shared objects: an event dispatcher that carries published events and a subscription
 * listener for initialization. Each tracker's onInit callback subscribes it to the listener and
 * registers it on the dispatcher. Until initialize runs, the dispatcher lets every event through;
 * initialize then ties it to the analytics setting and starts the listener. Mixpanel gets Adjust's
 * super properties through the adjustTracker field.
 */
package com.quaravex.nitro.analytics

import androidx.lifecycle.ProcessLifecycleOwner
import com.quaravex.nitro.NitroApplication
import re.AnalyticsEvent2
import re.EventWrapper
import re.sendEvent
import re.sendWrapper
import ve.EventDispatcher
import ve.SubscriptionStateListener
import ve.create
import analytics.AdjustAnalyticsClient
import analytics.FirebaseTracker
import analytics.createClientFor
import analytics.createCleverTapTracker
import analytics.createFacebookTracker
import analytics.createGtmTracker
import analytics.createMixpanelTracker

/**
 * Implementation of analytics manager that sets up all analytics trackers.
 *
 * Additional analytics trackers can be added, for reference consult implementations of
 * [initializeAdjustAnalytics]
 */
internal class NitroAnalyticsManager(
    private val application: NitroApplication,
    private val superPropertiesComposer: SuperPropertiesComposer = SuperPropertiesComposer(
        application
    ),
    private val debugModePredicate: () -> Boolean
) : AnalyticsManager {

    // Events pass until [initialize] installs the settings based check
    private val eventStream: EventDispatcher by lazy {
        create { setEnabledCheck { true } }
    }

    private val initializationStream: SubscriptionStateListener by lazy {
        SubscriptionStateListener()
    }

    /**
     * Kept so the Mixpanel configurator can pull Adjust's super properties; it holds null until
     * createClientFor returns, so a read before then yields no attribution data.
     */
    private var adjustTracker : AdjustAnalyticsClient? = null

    private fun initializeAdjustAnalytics() {
        // The filter admits a client only when it is non-null and reports isClientEnabled; a null
        // client counts as disabled.
        adjustTracker = createClientFor(
            application,
            AdjustConfigurator(application, superPropertiesComposer, debugModePredicate),
            provider = AnalyticsStateProvider(application),
            filter = { client, _ -> client?.isClientEnabled ?: false },
            onInit = { adjust ->
                initializationStream?.let { subscribe -> adjust.subscribeToInitializer(subscribe) }
                eventStream?.let { stream -> adjust.registerStream(stream) }
            }
        )
    }

    private fun initializeCleverTapAnalytics()
    {
        createCleverTapTracker(application,
            CleverTapConfigurator(application, superPropertiesComposer),
            provider = AnalyticsStateProvider(application),
            onInit = { trackerClient ->
                initializationStream?.let { subscribe -> trackerClient.subscribeToInitializer(subscribe) }
                eventStream?.let { stream -> trackerClient.registerStream(stream) }
            })
    }

    private fun initializeFacebookAnalytics() {
        createFacebookTracker(
            application,
            FacebookConfigurator(application, superPropertiesComposer, debugModePredicate),
            AnalyticsStateProvider(application),
            onInit = { trackerClient ->
                initializationStream?.let { subscribe -> trackerClient.subscribeToInitializer(subscribe) }
                eventStream?.let { stream -> trackerClient.registerStream(stream) }
            }
        )
    }

    private fun initializeGtmAnalytics() {
        createGtmTracker(
            application,
            GtmConfigurator(application, superPropertiesComposer),
            AnalyticsStateProvider(application),
            eventAdapter = FirebaseTracker.FirebaseEventAdapter(specialGtmKeys),
            onInit = { trackerClient ->
                initializationStream?.let { subscribe -> trackerClient.subscribeToInitializer(subscribe) }
                eventStream?.let { stream -> trackerClient.registerStream(stream) }
            }
        )
    }

    private fun initializeMixpanelTracker() {
        val mixpanelConfigurator = MixpanelConfigurator(
            application,
            superPropertiesComposer,
            attributionPropertiesRetriever = {
                adjustTracker?.getSuperProperties()
            }
        )
        // Besides the shared subscriptions, Mixpanel is attached to the process lifecycle before
        // its stream is registered.
        createMixpanelTracker(
            application,
            mixpanelConfigurator,
            AnalyticsStateProvider(application),
            onInit = { client ->
                initializationStream?.let { subscribe -> client.subscribeToInitializer(subscribe) }
                client.addLifecycleObserver(ProcessLifecycleOwner.get().lifecycle)
                eventStream?.let { stream -> client.registerStream(stream) }
            }
        )
    }

    private fun initializeTrackers() {
        // Mixpanel is created before Adjust. Its retriever reads adjustTracker only when super
        // properties are read, not when the configurator is built, so reads made before Adjust's
        // client is assigned get null.
        initializeMixpanelTracker()
        initializeGtmAnalytics()
        initializeFacebookAnalytics()
        initializeAdjustAnalytics()
        initializeCleverTapAnalytics()
    }

    /**
     * Trackers exist from construction, but the settings-based gate only applies once initialize
     * is called.
     */
    init {
       initializeTrackers()
    }

    override fun initialize() {
        // Replaces the pass-all check set when the dispatcher was created; the new lambda reads
        // the analytics setting each time it is invoked.
        eventStream?.setEnabledCheck { application.settingsManager.isAnalyticsEnabled }
        // Starts the listener that every tracker subscribed to in its onInit.
        initializationStream?.start()
    }

    override fun publishEvent(event: AnalyticsEvent2, priority: Int) {
        // The priority is handed to the dispatcher unchanged.
        event.sendEvent(eventStream, priority)
    }

    override fun publishWrapper(wrapper: EventWrapper) {
        wrapper.sendWrapper(eventStream)
    }

}
