/*
 * Event that turns analytics opt-in on or off for a sink implementing AnalyticsStateListener;
 * other sinks ignore it.
 */
package re

import ue.AnalyticsStateListener

class FlagMechanism(enabled: Boolean) :
    Mechanism({
        if (this is AnalyticsStateListener) {
            if (enabled)
                optInAnalytics()
            else
                optOutAnalytics()
        }
    })
