/*
 * Reports streaming playback durations through the "gatewayVideos"/"reportStreaming" API call and
 * queues records in settings while offline. addTrackingRecord drops records whose durations are
 * not above 1. It sends a record at once when the network is connected, otherwise it appends
 * non-partial records to the persisted list. The lazily created singleton registers itself on the
 * event bus when constructed, and a connectivity-change event that reports internet available
 * replays the queued list. Each call's response removes its record from the list held by settings,
 * whether or not the call succeeded.
 */
package com.quaravex.nitro.managers;

import android.content.Context;
import android.text.TextUtils;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.api.HttpStatusChecks;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StreamingTrackingManager {

    public static final String STREAMING_USAGE_DURATION = "usageDuration";
    public static final String STREAMING_MAX_DURATION = "maxUsageDuration";
    public static final String STREAMING_TICKET_KEY = "ticket";

    /**
     * Created on the first getInstance call; building it registers it for events.
     */
    private static StreamingTrackingManager sInstance;

    /**
     * Holds the list last loaded from or written to settings; it is reloaded on each offline add.
     */
    private List<HashMap<String, Object>> mTrackingRecordsQueue;

    /**
     * Because registration happens here, onNitroEventReceived fires only after getInstance has
     * been called once.
     */
    private StreamingTrackingManager() {
        Utils.registerEventBus(this);
    }

    public static StreamingTrackingManager getInstance() {
        if (sInstance == null) {
            synchronized (StreamingTrackingManager.class) {
                if (sInstance == null) {
                    sInstance = new StreamingTrackingManager();
                }
            }
        }
        return sInstance;
    }

    public void addTrackingRecord(final HashMap<String, Object> trackingRecord) {
        // Do not register 1 secs records
        if (Integer.parseInt(trackingRecord.get(STREAMING_MAX_DURATION).toString()) > 1 &&
                Integer.parseInt(trackingRecord.get(STREAMING_USAGE_DURATION).toString()) > 1) {
            if (Utils.isNetworkConnected()) {
                performTrackingCall(trackingRecord);
            } else {
                if (SettingsManager.getInstance().streamingTrackingRecords.get() == null) {
                    mTrackingRecordsQueue = new ArrayList<>();
                } else {
                    mTrackingRecordsQueue = SettingsManager.getInstance().streamingTrackingRecords.get();
                }

                // With true as the default, a missing partial flag counts as partial, so only
                // records marked non-partial are queued offline.
                if (!Utils.toBooleanOrDefault(trackingRecord.get("partial"), true)) {
                    mTrackingRecordsQueue.add(trackingRecord);
                }

                // The list is written back even when nothing was added, so a null setting becomes
                // an empty list.
                SettingsManager.getInstance().streamingTrackingRecords.set(mTrackingRecordsQueue);
            }
        }
    }

    private void emptyTrackingRecordsQueue() {
        if (SettingsManager.getInstance().streamingTrackingRecords.get() != null && !SettingsManager.getInstance().streamingTrackingRecords.get().isEmpty()) {
            for (HashMap<String, Object> record : SettingsManager.getInstance().streamingTrackingRecords.get()) {
                // Records without a ticket are skipped and stay in the list, because only a call's
                // response removes a record.
                if (TextUtils.isEmpty((String) record.get(STREAMING_TICKET_KEY))) {
                    continue;
                }
                performTrackingCall(record);
            }
        }
    }

    private void performTrackingCall(final HashMap<String, Object> trackingRecord) {

        // Builds a new payload: selected fields are copied from the record, and date, realm "app"
        // and type "listened" are added.
        final HashMap<String, Object> data = new HashMap<>();
        data.put("date", Utils.getCurrentDateTime(Locale.ENGLISH));
        data.put("realm", "app");
        data.put(STREAMING_USAGE_DURATION, trackingRecord.get(STREAMING_USAGE_DURATION));
        data.put(STREAMING_MAX_DURATION, trackingRecord.get(STREAMING_MAX_DURATION));
        data.put("offline", trackingRecord.get("offline"));
        data.put("type", "listened");
        data.put("partial", trackingRecord.get("partial"));

        // Tickets starting with "d" are reported without the partial flag
        if (String.valueOf(trackingRecord.get(STREAMING_TICKET_KEY)).startsWith("d")) {
            data.remove("partial");
        }

        APIManager.getInstance().performCall("gatewayVideos", "reportStreaming", (apiCall, response, object, errorObject, status) -> {
            if (SettingsManager.getInstance().streamingTrackingRecords.get() != null) {
                // The record is removed before the status check, so a failed report is not queued
                // again. Removal uses map equality.
                SettingsManager.getInstance().streamingTrackingRecords.get().remove(trackingRecord);
            }

            if (HttpStatusChecks.isSuccessful(status)) {
                NitroLogger.logDebugFormat("Streaming reported successfully with usage duration of %s sec and max duration of %s sec", data.get(STREAMING_USAGE_DURATION), data.get(STREAMING_MAX_DURATION));
            } else {
                String errorMsg;
                // The error text comes from errorObject first, then from the response object, else
                // it is empty.
                if (errorObject != null) {
                    errorMsg = errorObject.toString();
                } else {
                    errorMsg = (object != null) ? object.toString() : "";
                }
                NitroLogger.logDebugFormat("Failed to report Streaming with usage duration of %s sec and max duration of %s sec because %s", data.get(STREAMING_USAGE_DURATION), data.get(STREAMING_MAX_DURATION), errorMsg);
            }
        }, trackingRecord.get(STREAMING_TICKET_KEY), data);
    }

    /**
     * Returns the application singleton as the context.
     */
    public static Context getApplicationContext() {
        return NitroApplication.getInstance();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNitroEventReceived(NitroEvent event) {

        // Only connectivity changes are handled. extraData is read as a boolean with false as the
        // default, so missing data does not trigger a replay.
        if (NitroEvent.CONNECTIVITY_CHANGE.equals(event.getEventType())) {
            boolean isInternetAvailable = Utils.toBooleanOrDefault(event.getExtraData(), false);
            if (isInternetAvailable) {
                emptyTrackingRecordsQueue();
            }
        }
    }
}
