/*
 * Wraps any AnalyticsEvent2 with an intent code and dispatches it; a null dispatcher drops it.
 */
package re

import ve.EventDispatcher

fun AnalyticsEvent2.sendEvent(dispatcher: EventDispatcher?, intent: Int) {

    dispatcher?.dispatch(EventWrapper(this, intent))
}
