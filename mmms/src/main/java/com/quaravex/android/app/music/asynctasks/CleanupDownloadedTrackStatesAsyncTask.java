/*
 * Resets downloaded-track rows whose recorded file is gone, doing the work on a background thread
 * behind a progress dialog. The constructor shows the dialog at once and keeps the content
 * resolver; doInBackground runs executeCleanup, and onPostExecute dismisses the dialog.
 * executeCleanup queries rows in the DONE state, checks each row's local file URI, and sets rows
 * whose URI is empty or whose file is missing back to NEW with the URI cleared.
 */
package com.quaravex.android.app.music.asynctasks;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.database.contentprovider.MmmsContentProvider;
import com.quaravex.android.app.music.database.tables.DownloadedState;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.string.StringUtil;

import java.io.File;
import java.util.Locale;

public class CleanupDownloadedTrackStatesAsyncTask extends AsyncTask<Void, Void, Void> {
	private ProgressDialog progressDialog;
	private final ContentResolver contentResolver;

	public CleanupDownloadedTrackStatesAsyncTask(Context context) {
		progressDialog = ProgressDialog.show(context, null, context.getString(R.string.please_wait));
		contentResolver = context.getContentResolver();
	}

	@Override
	protected Void doInBackground(Void... params) {
		executeCleanup(contentResolver);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		progressDialog.dismiss();
		super.onPostExecute(result);
	}

	/**
	 * Public, so it can also run the cleanup on the caller's thread without the task; the cursor
	 * is closed in finally even if an update throws.
	 */
	public void executeCleanup(final ContentResolver contentResolver) {

		Cursor tracks = queryDownloadedTracks(contentResolver);
		try {

		Logger.debug(R.string.cleanupTrackDownloadedStateTask_cleaningUpTracks, tracks.getCount());

		while (tracks.moveToNext()) {

			long trackId = tracks.getLong(tracks.getColumnIndex("_id"));
			String downloadedFileUri = tracks.getString(tracks.getColumnIndex("localfileUri"));
			// A null result means the file exists and the row stays DONE, which is what the log
			// line records.
			String newState = resolveCleanupState(downloadedFileUri);

			if (newState == null) {
				Logger.debug(R.string.cleanupTrackDownloadedStateTask_trackNoStateCleanup, trackId, DownloadedState.DONE.toString());
			} else {
				updateTrackState(contentResolver, trackId, newState);
			}
		}
		} finally {
			tracks.close();
		}
	}

	private Cursor queryDownloadedTracks(final ContentResolver contentResolver)
	{
		return contentResolver.query(
				MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS,
				new String[] { "_id", "state", "localfileUri" },
				String.format(Locale.US, "%1$s = ?", "state"),
				new String[] { DownloadedState.DONE.toString() }, null);
	}

	/**
	 * Returns the NEW state when the URI is null, empty, or names a path that does not exist on
	 * disk, and null to leave the row alone; the stored string is used directly as a file path.
	 */
	private String resolveCleanupState(String downloadedFileUri)
	{
		if (StringUtil.isNullOrEmpty(downloadedFileUri)) {
			return DownloadedState.NEW.toString();
		} else if (!new File(downloadedFileUri).exists()) {
			return DownloadedState.NEW.toString();
		}
		return null;
	}

	private void updateTrackState(final ContentResolver contentResolver, long trackId, String newState)
	{
		ContentValues values = new ContentValues();
		values.put("state", newState);

		// Resetting to NEW also clears localfileUri, so the row no longer points at the missing
		// file.
		if (newState.equals(DownloadedState.NEW.toString())) {
			values.put("localfileUri", (String) null);
		}

		// Matches the row by _id; an update count of 0 means no row changed, and that case is only
		// logged.
		if (contentResolver.update(MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS, values,
				String.format(Locale.US, "%1$s = ?", "_id"),
				new String[] { Long.toString(trackId) }) > 0) {
			Logger.debug(R.string.cleanupTrackDownloadedStateTask_trackCleanup, trackId, newState);
		} else {
			Logger.debug(R.string.cleanupTrackDownloadedStateTask_trackCleanupFailed, trackId, newState);
		}
	}
}
