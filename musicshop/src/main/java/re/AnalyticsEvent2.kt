package re

/**
 * Anything that can travel through an event stream: an [AppEvent] or a [Mechanism].
 */
interface AnalyticsEvent2
