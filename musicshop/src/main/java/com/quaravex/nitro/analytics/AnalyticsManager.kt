/*
 * Contract for publishing analytics events and wrappers, with destinations defaulting to 1.
 */
package com.quaravex.nitro.analytics

import re.AnalyticsEvent2
import re.EventWrapper

interface AnalyticsManager {

    fun publishEvent(event: AnalyticsEvent2, intendedDestinations: Int = 1)
    fun publishWrapper(event: EventWrapper)
    fun initialize()
}
