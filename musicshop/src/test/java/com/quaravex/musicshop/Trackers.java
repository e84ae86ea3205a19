package com.quaravex.musicshop;

import android.os.Bundle;

import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustInstance;
import com.clevertap.android.sdk.CleverTapAPI;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test instrument: what reaches the event calls of the analytics SDKs the app's trackers hand their events to, one
 * line per event ("Mixpanel", "Firebase", "CleverTap", "Adjust" or "Facebook", then the event). Apply with
 * {@code @Config(shadows = {Trackers.Mixpanel.class, ...}, instrumentedPackages = {...})}, instrumenting just the shadowed
 * classes (com.mixpanel.android.mpmetrics.MixpanelAPI, com.google.firebase.analytics.FirebaseAnalytics,
 * com.clevertap.android.sdk.CleverTapAPI, com.adjust.sdk.AdjustInstance, com.facebook.appevents.AppEventsLogger): some
 * classes of those SDKs name classes of libraries the app does not ship, which an instrumented class may not.
 */
public final class Trackers {
    private static final List<String> seen = new ArrayList<>();

    private static void seen(String line) {
        synchronized (seen) {
            seen.add(line.replace('_', ' '));
        }
    }

    /** The events the SDKs received so far. */
    public static List<String> seen() {
        synchronized (seen) {
            return new ArrayList<>(seen);
        }
    }

    /** Whether this SDK received an event mentioning this text. */
    public static boolean received(String sdk, String text) {
        return seen().stream().anyMatch(line -> line.startsWith(sdk + " ") && line.contains(text));
    }

    @Implements(MixpanelAPI.class)
    public static class Mixpanel {
        @Implementation
        protected void track(String eventName, JSONObject properties) {
            seen("Mixpanel " + eventName + " " + properties);
        }
    }

    @Implements(FirebaseAnalytics.class)
    public static class Firebase {
        @Implementation
        protected void logEvent(String name, Bundle params) {
            seen("Firebase " + name + " " + params);
        }
    }

    @Implements(CleverTapAPI.class)
    public static class CleverTap {
        @Implementation
        protected void pushEvent(String eventName, Map<String, Object> eventActions) {
            seen("CleverTap " + eventName + " " + eventActions);
        }
    }

    @Implements(AdjustInstance.class)
    public static class Adjust {
        @Implementation
        protected void trackEvent(AdjustEvent event) {
            seen("Adjust " + event);
        }
    }

    @Implements(AppEventsLogger.class)
    public static class Facebook {
        @Implementation
        protected void logEvent(String eventName, Bundle parameters) {
            seen("Facebook " + eventName + " " + parameters);
        }
    }
}
