package analytics

import android.content.Context
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import re.AppEvent
import re.EventWrapper
import re.Mechanism
import ue.AnalyticsStateListener.AnalyticsStateProvider
import ue.EventSink
import ve.EventDispatcher
import ve.InitializerStream

/*
 * Abstract analytics client for syncing event streams to a provider sdk
 * It filters events for correctly assigning them to configuration settings
 * Also, adapts the events to remote provider required ones
 * Publishes them if required
 */
abstract class AnalyticsClient<Client, PublishableEvent> (
    /** Returns any application context obtained from the constructor
     * Should always be non-null
     */
    protected val context : Context,
    private val configurator : ClientSettings,
    private val stateProvider : AnalyticsStateProvider,
    eventsAdapter : EventAdapter<PublishableEvent>,
    eventsFilter : EventFilter
) : EventSink {
    /** Defines configuration settings for the client
     */
    interface ClientSettings {
        val superProperties : Bundle?

        /** Defines if client preferences is enabled for tracking
         */
        val isClientEnabled : Boolean

        /** Fetch any provider specific config value
         */
        fun getConfigValue (id : String) : String?
    }

    /** Adapts common events into provider specific events
     */
    protected var eventsAdapter = eventsAdapter
        private set

    /** Decides which events are passed on to this client
     */
    protected var eventsFilter = eventsFilter
        private set

    /**
     * Lazy so that createClient runs on first access, not during base construction, when subclass
     * properties are not yet initialized.
     */
    private val clientLazy = lazy { createClient() }
    /** Provides client instance to be used for all usages
     * Never use '[clientLazy]' for any usages other than in here!
     */
    protected val client by clientLazy

    /** Returns if the client is pending a start call, will be true if subscribed to initializer values and false once the client streams start
     */
    protected val isPendingStart
        get() = !started && subscribed
    // Keeps a track if the streams is started
    private var started = false
    // Keeps a track if the client is subscribed to initializer's events or not
    private var subscribed = false

    // Keeps track of the collection of a stream from a job spawned for it
    private val streamJobs = HashMap<EventDispatcher, Job>()

    /** Pairs a provided stream with the current client and assigns a job for collecting future
     * events to be synced
     */
    fun registerStream (stream : EventDispatcher) {
        // A job starts at once unless subscribeToInitializer was called first and streams have not
        // started. Otherwise it stays lazy until startStreams, so subscribe before registering.
        synchronized(streamJobs) {
            streamJobs[stream] = createCollectionJob(stream, isPendingStart)
        }
    }

    /** Based on initializer values, decides if we should publish the events
     * from this client or not
     */
    fun subscribeToInitializer (initializer : InitializerStream) {
        // Mark client pending
        subscribed = true
        // Add a collection job on the default dispatcher
        GlobalScope.launch(Dispatchers.Default) {
            // Get flow and collect values
            val flow = initializer.initializerValues()
            // This is the launched coroutine's own scope, passed on so startStreams can cancel
            // this collection once streams have started.
            val outer = this
            flow.collect {
                // Process if the client is successfully initialized
                startStreams(it, outer)
            }
        }
    }

    /** Returns a new job for listening to the events stream
     */
    private fun createCollectionJob (stream : EventDispatcher, isPending : Boolean) : Job {
        val job = GlobalScope.launch (start = CoroutineStart.LAZY) {
            // Collect and publish as soon as events arrive
            val eventsFlow = stream.events()
            eventsFlow.collect {
                // Filter events and consider their intent
                val event = it as EventWrapper
                if (eventsFilter.filter(configurator, event.intent)) {
                    // Unwrapped values that are neither AppEvent nor Mechanism are dropped.
                    when (val unwrapped = event.event) {
                        // Publish events
                        is AppEvent -> publish(unwrapped)
                        // Handle any mechanisms
                        is Mechanism -> unwrapped.handle(this@AnalyticsClient)
                    }
                }
            }
        }
        // Start if not pending
        if (!isPending) {
            job.start()
        }
        // Give job handle
        return job
    }

    /** Provides the subscription status from initializer
     */
    private fun startStreams (subscribed : Boolean, scope : CoroutineScope) {
        // A false value or a disabled client leaves the jobs pending and keeps listening for later
        // values.
        if (subscribed && configurator.isClientEnabled) {
            synchronized(streamJobs) {
                // Mark started
                started = true
                // Start desired jobs
                for ((_, job) in streamJobs) {
                    // Calling start on a job that is already running has no effect, so jobs started at
                    // registration are unaffected.
                    job.start()
                }
            }
            // Cancel scope to remove the job
            // It will still continue for the existing jobs
            scope.cancel()
        }
    }

    /**
     * Opt-in is checked on the caller's thread at publish time, before switching to IO.
     */
    private fun publish (event: AppEvent) {
        // Check if status is opted out
        if (!stateProvider.isOptedInAnalytics) return
        // Get copy for processing
        // Publish on the IO dispatcher
        GlobalScope.launch(Dispatchers.IO) {
            // Adapt events and track if target event is ready
            val publishable = eventsAdapter.adapt(configurator, event.copy())
            // Null means the adapter has no mapping for this event, so nothing is sent.
            if (publishable != null) {
                publishEvent(publishable)
            }
        }
    }

    /**
     * Called once, on the first access to client.
     */
    protected abstract fun createClient () : Client?

    /** Tracks the passed event onto the trackClient with provided sdk mechanism
     */
    protected abstract fun publishEvent (event : PublishableEvent)

    /** Abstracted logic to check validity for an intended event
     */
    fun interface EventFilter {
        /** Processes the passed event and returns true if it is valid for further processing
         */
        fun filter (settings : ClientSettings?, flags : Int) : Boolean
    }

    /** Abstracted logic to transform common event class into targeted provider specific event
     * class so that it can be tracked. Returns null if event is incompatible with provider
     */
    interface EventAdapter<PublishableEvent> {
        /** Consumes the passed inputs and prepares a new event class to be passed over to provider sdk.
         * It may return null if current input is incompatible with the event class
         */
        fun adapt (settings : ClientSettings?, event: AppEvent) : PublishableEvent?
    }
}
