package com.quaravex.android.app.music.database.tables;

import java.util.Locale;

/**
 * Download state of a row of the downloadedtracks table, stored as its string value.
 */
public enum DownloadedState {

    NEW("new"),
    IN_PROGRESS("in_progress"),
    PAUSED("paused"),
    DONE("done"),
    FAILED("failed");

    private final String value;

    DownloadedState(String value) {
        this.value = value;
    }

    public boolean equalsName(String otherName) {
        return otherName != null && value.equals(otherName.toLowerCase(Locale.getDefault()));
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Returns null for null or unrecognised values.
     */
    public static DownloadedState resolveFromValue(String value) {
        for (DownloadedState state : DownloadedState.values()) {
            if (state.equalsName(value)) return state;
        }
        return null;
    }
}
