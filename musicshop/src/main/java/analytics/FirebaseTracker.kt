/*
 * Sends app events to Firebase Analytics with a visitor id attached to each event. createClient
 * loads the saved visitor id or generates one, hands it to FirebaseEventAdapter, and sets
 * analytics collection from the provider's opt-in state. Later visitor-id updates take the id from
 * the state provider, save it through the configurator and pass it to the adapter again. The
 * adapter turns each AppEvent into a GtmEvent whose type and string-only, length-limited
 * properties are passed to logEvent.
 */
package analytics

import analytics.AnalyticsClient.ClientSettings
import analytics.AnalyticsClient.EventAdapter
import analytics.AnalyticsClient.EventFilter
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import re.AppEvent
import java.security.MessageDigest
import java.util.Date
import java.util.Locale
import oe.debug
import oe.eventType
import oe.mergeProperties
import oe.putProperty
import ue.AnalyticsStateListener
import ue.StringSink

class FirebaseTracker(
    context: Context,
    private val configurator: FirebaseConfigurator,
    private val stateProvider: FirebaseStateProvider,
    eventsAdapter: EventAdapter<GtmEvent>,
    eventsFilter: EventFilter
) : AnalyticsClient<FirebaseAnalytics, FirebaseTracker.GtmEvent>(
    context,
    configurator,
    stateProvider,
    eventsAdapter,
    eventsFilter
),
    AnalyticsStateListener,
    StringSink {

    data class GtmEvent(
        val type: String,
        val properties: Bundle
    )

    interface FirebaseStateProvider : StringSink.VisitorStateProvider, AnalyticsStateListener.AnalyticsStateProvider

    interface FirebaseConfigurator : ClientSettings {
        fun saveVisitorId(visitorId: String?)
        fun getSavedVisitorID(): String?
    }

    /**
     * specialKeys maps property keys to fixed output keys and takes priority over abbreviation;
     * visitorId starts null until the tracker sets it.
     */
    class FirebaseEventAdapter(
        private val specialKeys: HashMap<String, String>,
        private var visitorId: String? = null
    ) : EventAdapter<GtmEvent> {

        /**
         * Returns the uppercased first letter of each space-separated word in the key.
         * A key with fewer than two words is returned unchanged.
         *
         * @param key present in properties
         * @return first letter of each word joined together and uppercased
         */
        private fun abbreviateKey(key: String): String {
            // Example: Page Category gives PC, and Visitor Id gives VI unless specialKeys maps it.
            // A single word such as genre stays genre.
            return key.split(" ").let{
                if(it.size < 2) return key
                StringBuilder().run {
                    it.forEach { word -> append(word[0]) }
                    toString().uppercase(Locale.US)
                }
            }
        }

        private fun addVisitorId(event: AppEvent): AppEvent {
            // With no visitor id set, the event is returned without a Visitor Id property.
            visitorId?.let{
                event.putProperty("Visitor Id", it)
            }
            return event
        }

        private fun resolveKey(key: String): String {
            return specialKeys[key] ?: abbreviateKey(key)
        }

        private fun resolveType(event: AppEvent): String {
            // View events are logged as Screen; other types pass through unchanged, and a missing
            // type becomes an empty string.
            return if(event.eventType() == "View") "Screen"
            else event.eventType() ?: ""
        }

        private fun sanitizeProperties(properties: Bundle): Bundle {
            val sanitizedBundle = Bundle()

            // Only values readable by getString are kept, so non-string entries are left out of
            // the result.
            properties.keySet().forEach { key ->
                properties.getString(key)?.let { value ->
                    val loweredValue = value.lowercase(Locale.US)
                    // Values that read as null in any letter case, such as NULL, are skipped
                    // rather than sent.
                    if(loweredValue == "null") return@let

                    val underScoredValue = value.replace(" ", "_")
                    // Spaces become underscores and the result is cut to 36 characters. For
                    // example, Rock and Roll becomes Rock_and_Roll, while a 40-character value
                    // keeps only its first 36.
                    val finalValue = if(underScoredValue.length > 36){
                        underScoredValue.substring(0, 36)
                    }
                    else{
                        underScoredValue
                    }
                    sanitizedBundle.putString(
                        resolveKey(key),
                        finalValue
                    )
                }
            }
            return sanitizedBundle
        }

        override fun adapt(settings: ClientSettings?, event: AppEvent): GtmEvent {
            // The visitor id is added before mergeProperties reads event.properties, so it reaches
            // the sanitized bundle.
            addVisitorId(event)
            val properties = mergeProperties(event.properties, settings?.superProperties)
            return GtmEvent(resolveType(event), sanitizeProperties(properties))
        }

        fun setVisitorId(visitorId: String?){
            this.visitorId = visitorId
        }
    }

    class FirebaseEventFilter : EventFilter {

        override fun filter(settings: ClientSettings?, flags: Int): Boolean {
            // Passes when the client is enabled and flags has the 1 or 4 bit set; for example,
            // flags 4 passes and flags 2 fails.
            return settings?.isClientEnabled == true && (flags and 5) != 0
        }
    }

    /**
     * Current visitor id, set in createClient and replaced on each update; it is mirrored into the
     * adapter when that adapter is a FirebaseEventAdapter.
     */
    private var visitorId: String? = null

    override fun createClient(): FirebaseAnalytics {

        // A saved id takes priority; a new one is generated only when none is saved.
        visitorId = configurator.getSavedVisitorID() ?: generateVisitorId()
        (eventsAdapter as? FirebaseEventAdapter)?.setVisitorId(visitorId)

        val instance = FirebaseAnalytics.getInstance(context)
        analyticsOptInAction(instance)
        debug("Initialized with instance -> $instance")
        return instance
    }

    override fun publishEvent(event: GtmEvent) {
        debug("Publishing event -> $event")
        event.let{
            client?.logEvent(it.type, it.properties)
        }
    }

    override fun updateVisitorId(visitorId: String?) {
        debug("Updating State -> Updating visitor id")
        refreshVisitorId()
    }

    override fun optInAnalytics() {
        debug("Updating State -> Opting in analytics")
        // Opt-in and opt-out run the same action, which reads the provider's current flag. The
        // provider must therefore already report the new state when either is called.
        client?.let{
            analyticsOptInAction(it)
        }
    }

    override fun optOutAnalytics() {
        debug("Updating State -> Opting out analytics")
        client?.let{
            analyticsOptInAction(it)
        }
    }

    private fun refreshVisitorId() {
        // Reads the id from stateProvider and saves it through configurator, then passes it to the
        // adapter so later events carry it.
        visitorId = stateProvider.visitorId
        configurator.saveVisitorId(visitorId)
        (eventsAdapter as? FirebaseEventAdapter)?.setVisitorId(visitorId)
    }

    /**
     * This function generates a visitor ID.
     *
     * It formats a string with the Current Timestamp and a Random 4-Digit Number.
     * It then uses an MD5 message digest instance to encode the result as a 32 digit hex number.
     *
     * @return The visitor ID, the uppercase hex MD5 digest of the current timestamp and 4 random digits.
     */
    private fun generateVisitorId(): String {

        // The random part is 1000 to 9999, because Math.random() stays below 1, giving at most
        // 9999.99 before truncation.
        val baseId = String.format(Locale.US, "%d%d", Date().time, (Math.random()*9000+1000).toInt())
        val messageDigest = MessageDigest.getInstance("MD5")
        messageDigest.apply {
            reset()
            update(baseId.toByteArray())
        }

        return messageDigest.digest().let{ bytes ->
            val hexChars = "0123456789ABCDEF".toCharArray()
            CharArray(bytes.size * 2).let{ chars ->
                for (i in bytes.indices) {
                    // Masking with 0xFF turns the signed byte into 0 to 255; for example, byte -86
                    // becomes 170, written as the two characters AA.
                    val b = bytes[i].toInt() and 0xFF
                    chars[i * 2] = hexChars[b ushr 4]
                    chars[i * 2 + 1] = hexChars[b and 0x0F]
                }
                String(chars)
            }
        }
    }

    /**
     * Reads isOptedInAnalytics each time it runs, so it applies whatever the provider reports at
     * that moment.
     */
    private val analyticsOptInAction: (FirebaseAnalytics.() -> Unit) = { setAnalyticsCollectionEnabled(stateProvider.isOptedInAnalytics) }
}
