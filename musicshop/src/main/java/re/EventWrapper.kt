/*
 * Pairs an analytics event with the integer intent passed to the dispatcher.
 */
package re

data class EventWrapper(val event: AnalyticsEvent2,val intent: Int)
