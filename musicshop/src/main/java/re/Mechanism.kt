/*
 * Event carrying a block that handle runs with the given EventSink as its receiver.
 */
package re

import ue.EventSink

open class Mechanism(private val mechanism: EventSink.() -> Unit) : AnalyticsEvent2 {

    fun handle(handler: EventSink) =
        handler.mechanism()
}
