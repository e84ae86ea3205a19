/*
 * Wraps an event built by a lambda, with intent defaulting to 1, and dispatches it if a dispatcher
 * exists.
 */
package re

import ve.EventDispatcher

fun <T : AnalyticsEvent2> wrapEvent(intent: Int = 1, event: () -> T) =
    EventWrapper(event(), intent)

fun EventWrapper.sendWrapper(dispatcher: EventDispatcher?) {

    dispatcher?.dispatch(this)
}
