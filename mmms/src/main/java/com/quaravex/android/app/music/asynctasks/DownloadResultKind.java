/*
 * Outcomes a download can end with: success, cancellation, unwritable external storage, or another
 * error.
 */
package com.quaravex.android.app.music.asynctasks;

public enum DownloadResultKind {
	OK, CANCELLED, ERROR_EXTERNAL_STORAGE_NOT_WRITABLE, ERROR_OTHER
}
