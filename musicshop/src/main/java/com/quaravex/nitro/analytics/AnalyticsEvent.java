/*
 * Wraps one mutable map of tracking settings that can be replaced after construction; the getter
 * returns the stored map itself, not a copy.
 */
package com.quaravex.nitro.analytics;

import java.util.HashMap;

public class AnalyticsEvent {

    private HashMap<String, Object> mTrackingConfig;

    public AnalyticsEvent(HashMap<String, Object> trackingConfig) {
        this.mTrackingConfig = trackingConfig;
    }

    public HashMap<String, Object> getTrackingConfig() {
        return mTrackingConfig;
    }

    public void setTrackingConfig(HashMap<String, Object> trackingConfig) {
        this.mTrackingConfig = trackingConfig;
    }

}
