/*
 * A preference dialog that hands downloaded track files stored under a folder inside the public
 * Music directory to a shared migration task runner. Clicking the preference starts an
 * asynchronous content-provider query. Its result builds the request list, shows an estimate and
 * enables OK. OK passes the requests to the runner singleton, which calls back here with progress,
 * cancel and finish events. The preference registers itself as the runner's listener and
 * unregisters when its activity is destroyed. On finish it either shows a message in a second
 * dialog or marks the migration done by persisting true. The dialog's view state is parcelled
 * across recreation, but the request list is not, so it is queried again.
 */
package com.quaravex.android.app.music.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.SettingsActivity;
import com.quaravex.android.app.music.asynctasks.MigrateMusicFileRequest;
import com.quaravex.android.app.music.asynctasks.MigrateMusicFilesTask;
import com.quaravex.android.app.music.asynctasks.SingleMigrateMusicFilesTaskRunner;
import com.quaravex.android.app.music.database.contentprovider.MmmsAsyncQueryHandler;
import com.quaravex.android.app.music.database.contentprovider.MmmsContentProvider;
import com.quaravex.android.app.music.utils.io.FileUtil;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class MigrateMusicFilesPreference extends DialogPreference implements MigrateMusicFilesTask.MigrateMusicFilesListener, MmmsAsyncQueryHandler.AsyncQueryListener {
	
	/**
	 * Token passed to startQuery; onQueryComplete does not check it.
	 */
	public static final int TOKEN_QUERY_DEFAULT = 1;
	
	private CustomFontTextView calculatingText;
	private CustomFontTextView moveMusicText;
	private CustomFontTextView percentageText;
	private ProgressBar progressBar;
	private CustomFontButton okButton;
	private CustomFontButton abortButton;
	/**
	 * Second dialog shown over the preference dialog for result messages; its OK button also
	 * dismisses the preference dialog.
	 */
	private AlertDialog alertDialog;
	/**
	 * Last text put into alertDialog, kept so it can be saved and shown again after restore.
	 */
	private String message;
	/**
	 * Null until a query completes; onQueryComplete fills it only with rows whose file exists on
	 * disk.
	 */
	private List<MigrateMusicFileRequest> requests;
	private File musicDirectory;
	private MmmsAsyncQueryHandler queryHandler;

	public MigrateMusicFilesPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		String mmmsDirectoryName = context.getResources().getString(R.string.preferences_migrateMusicFilesPreference_mmsDirectory);
		setDialogLayoutResource(R.layout.preference_migrate_music_files);
		
		File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		// Path prefix for the query, and the directory listed and deleted after a successful run.
		musicDirectory = new File(musicDir, mmmsDirectoryName);
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		// Stops the runner from calling back into this preference and its views once the activity
		// is gone.
		SingleMigrateMusicFilesTaskRunner.getInstance().unregisterListener(this);
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {

		Parcelable superState = super.onSaveInstanceState();
		final PreferenceState myState = new PreferenceState(superState);

		Dialog dialog = getDialog();
		// The view fields are only bound while the dialog exists, so a closed dialog saves only
		// the super state, with ints at 0, strings null and flags off.
		if (dialog != null && dialog.isShowing()) {
			
			myState.setCalculatingVisibility(calculatingText.getVisibility());
			myState.setMoveMusicVisibility(moveMusicText.getVisibility());
			myState.setMoveMusicText(moveMusicText.getText().toString());
			myState.setPercentageVisibility(percentageText.getVisibility());
			myState.setPercentageText(percentageText.getText().toString());
			myState.setProgressVisibility(progressBar.getVisibility());
			myState.setProgress(progressBar.getProgress());
			myState.setDialogMessage(message);
			myState.setDialogShowing(alertDialog.isShowing());
			myState.setOkEnabled(okButton.isEnabled());
			myState.setAbortEnabled(abortButton.isEnabled());
		}
		
		return myState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {

		// Exact class match rather than instanceof; any other state is passed to super unchanged.
		if (state == null || !state.getClass().equals(PreferenceState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}
		
		PreferenceState myState = (PreferenceState) state;
		super.onRestoreInstanceState(myState.getSuperState());

		Dialog dialog = getDialog();
		// super.onRestoreInstanceState re-shows the dialog if it was open, which binds the views
		// used below.
		if (dialog != null && dialog.isShowing()) {
			calculatingText.setVisibility(myState.getCalculatingVisibility());
			moveMusicText.setVisibility(myState.getMoveMusicVisibility());
			moveMusicText.setText(myState.getMoveMusicText());
			percentageText.setVisibility(myState.getPercentageVisibility());
			percentageText.setText(myState.getPercentageText());
			progressBar.setVisibility(myState.getProgressVisibility());
			progressBar.setProgress(myState.getProgress());
			
			if (myState.isDialogShowing()) {
				
				message = myState.getDialogMessage();
				alertDialog.setMessage(message);
				alertDialog.show();	
			}
			
			// The file list is not saved, so it is counted again before OK is enabled.
			if (myState.isOkEnabled() && requests == null) {
				queryHandler = new MmmsAsyncQueryHandler(getContext().getContentResolver());
				queryHandler.setQueryListener(this);
				queryDownloadedTracks();
			}
			// OK stays off until the new query finishes and onQueryComplete enables it.
			okButton.setEnabled(myState.isOkEnabled() && requests != null);
			abortButton.setEnabled(myState.isAbortEnabled());
		}
		
		// Registers again so progress from a task still running reaches the recreated views.
		SingleMigrateMusicFilesTaskRunner.getInstance().registerListener(this);
	}
	
	@Override
	protected void onClick() {
		super.onClick();
		
		// A new handler on each click, with the listener set before the query so the result
		// reaches onQueryComplete.
		queryHandler = new MmmsAsyncQueryHandler(getContext().getContentResolver());
		queryHandler.setQueryListener(this);
		
		queryDownloadedTracks();
	}
	
	private void queryDownloadedTracks() {
		
		// Selects articleId and localfileUri for rows whose path begins with musicDirectory's
		// path, via LIKE with a trailing %; a path such as <musicDirectory>/a.mp3 matches.
		queryHandler.startQuery(
				TOKEN_QUERY_DEFAULT,
				null,
				MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS,
				new String[] {
					"articleId", "localfileUri"
				},
				"localfileUri LIKE '" + musicDirectory.getPath() + "%'",
				null,
				null);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		
		// Removes the default title and buttons so the layout's own OK and abort buttons control
		// the dialog; not cancelable, so back or an outside touch cannot close it.
		builder.setTitle(null);
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		builder.setCancelable(false);
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		calculatingText = (CustomFontTextView) view.findViewById(R.id.waitingForCalculationText);
		moveMusicText = (CustomFontTextView) view.findViewById(R.id.moveMusicFilesText);
		percentageText = (CustomFontTextView) view.findViewById(R.id.percentageDoneText);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		
		okButton = (CustomFontButton) view.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startMigration();
			}
		});
		
		abortButton = (CustomFontButton) view.findViewById(R.id.abortButton);
		abortButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				abortMigration();
			}
		});
		
		// Rebuilt on each bind; the positive button dismisses this alert by default and the
		// preference dialog through the handler.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getDialog().dismiss();
			}
		});
		alertDialog = builder.create();
	}
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		
		// The cursor is closed in finally once all rows have been read.
		if(cursor != null) {
			
			try {
				requests = new LinkedList<MigrateMusicFileRequest>();
				
				while (cursor.moveToNext()) {
					
					String localfileUri = cursor.getString(cursor.getColumnIndex("localfileUri"));
					
					// Only if the file itself exists, execute the request to migrate this file
					if (FileUtil.checkFileExists(localfileUri)) {
						
						long articleId = cursor.getLong(cursor.getColumnIndex("articleId"));
						requests.add(new MigrateMusicFileRequest(articleId, localfileUri));
					}
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		
		calculatingText.setVisibility(View.GONE);
		
		// 30 per file divided by 60 in integer arithmetic, so the division truncates before
		// Math.round; for example, 5 files give 150 / 60 = 2, and 1 file gives 0.
		int time = Math.round((requests.size() * 30) / 60);
		moveMusicText.setText(String.format(getContext().getString(R.string.moveMusicFilesPreference_moveMusic), time));
		moveMusicText.setVisibility(View.VISIBLE);
		
		// Enabled even when the list is empty.
		okButton.setEnabled(true);
	}
	
	private void startMigration() {
		
		percentageText.setVisibility(View.VISIBLE);
		// Starts the display at 0 before the first progress callback.
		percentageText.setText(String.format(getContext().getString(R.string.moveMusicFilesPreference_percentageDone), 0));
		
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		
		// Disabled so the same dialog cannot start a second task.
		okButton.setEnabled(false);
		
		SingleMigrateMusicFilesTaskRunner.getInstance().registerListener(this);
		
		// The runner takes an array, so the list is copied into one sized to match.
		MigrateMusicFileRequest[] requestsArray = requests.toArray(new MigrateMusicFileRequest[requests.size()]);
		SingleMigrateMusicFilesTaskRunner.getInstance().executeNewTask(getContext(), requestsArray);
	}
	
	private void abortMigration() {
		
		// When this call returns false the dialog is closed here; otherwise closing is left to
		// onMigrationCanceled.
		if (!SingleMigrateMusicFilesTaskRunner.getInstance().cancelRunningTask(false)) {
			getDialog().dismiss();
		}
	}

	@Override
	public void onUpdateComplete(int token, Object cookie, int result) {
		// No implementation needed
	}

	@Override
	public void onInsertComplete(int token, Object cookie, Uri uri) {
		// No implementation needed
	}

	@Override
	public void onBulkInsertComplete(int token, Object cookie, int result) {
		// No implementation needed
	}

	@Override
	public void onProgressUpdate(int progress) {
		
		// The same value drives both the percentage text and the bar.
		percentageText.setText(String.format(getContext().getString(R.string.moveMusicFilesPreference_percentageDone), progress));
		progressBar.setProgress(progress);
	}
	
	@Override
	public void onMigrationCanceled() {
		getDialog().dismiss();
	}

	@Override
	public void onMigrationFinished(Integer result) {
		
		// A positive count shows the failure message and does not persist completion, so the
		// preference value is left as it was.
		if (result > 0) {
			message = String.format(getContext().getString(R.string.moveMusicFilesPreference_filesFailedToMigrate), result);
			alertDialog.setMessage(message);
			alertDialog.show();
		}
		else {
			
			File migrationDirectory = musicDirectory;
			// File.list returns null when the path is not a readable directory, and that case
			// takes the delete branch.
			String[] files = migrationDirectory.list();
			
			if (files != null && files.length > 0) {
				
				message = String.format(getContext().getString(R.string.moveMusicFilesPreference_filesCouldNotBeMoved), files.length);
				alertDialog.setMessage(message);
				alertDialog.show();
				
				// Completion is persisted even though entries remain in the directory.
				persistMigrationDone();
			}
			else {
				// Deleting a directory only succeeds when it is empty; the result is ignored.
				migrationDirectory.delete();
				
				persistMigrationDone();
				
				getDialog().dismiss();
			}
		}
	}
	
	private void persistMigrationDone() {

		// Stored under this preference's key, then SettingsActivity is asked to check again, but
		// only when it is the context.
		persistBoolean(true);
		if (getContext() instanceof SettingsActivity) {
			((SettingsActivity) getContext()).checkMigrationNeeded();
		}
	}
	
	/**
	 * Parcelable snapshot of the dialog's views; writeToParcel and the Parcel constructor must use
	 * the same field order.
	 */
	private static class PreferenceState extends Preference.BaseSavedState {

		public static final Parcelable.Creator<PreferenceState> CREATOR = new Parcelable.Creator<PreferenceState>() {
			
			@Override
			public PreferenceState createFromParcel(Parcel in) {
				return new PreferenceState(in);
			}
			
			@Override
			public PreferenceState[] newArray(int size) {
				return new PreferenceState[size];
			}
		};
		
		/**
		 * Booleans are parcelled as bytes, 1 for true and 0 for false.
		 */
		private final byte flagOff = 0;
		private final byte flagOn = 1;
		private int calculatingVisibility;
		private int moveMusicVisibility;
		private String moveMusicTextValue;
		private int percentageVisibility;
		private String percentageTextValue;
		private int progressVisibility;
		private int progress;
		private String dialogMessage;
		private byte dialogShowing;
		private byte okEnabled;
		private byte abortEnabled;

		/**
		 * Reads fields in exactly the order writeToParcel wrote them.
		 */
		public PreferenceState(Parcel in) {
			super(in);
			
			calculatingVisibility = in.readInt();
			moveMusicVisibility = in.readInt();
			moveMusicTextValue = in.readString();
			percentageVisibility = in.readInt();
			percentageTextValue = in.readString();
			progressVisibility = in.readInt();
			progress = in.readInt();
			dialogMessage = in.readString();
			dialogShowing = in.readByte();
			okEnabled = in.readByte();
			abortEnabled = in.readByte();
		}
		
		public PreferenceState(Parcelable superState) {
			super(superState);
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			
			dest.writeInt(calculatingVisibility);
			dest.writeInt(moveMusicVisibility);
			dest.writeString(moveMusicTextValue);
			dest.writeInt(percentageVisibility);
			dest.writeString(percentageTextValue);
			dest.writeInt(progressVisibility);
			dest.writeInt(progress);
			dest.writeString(dialogMessage);
			dest.writeByte(dialogShowing);
			dest.writeByte(okEnabled);
			dest.writeByte(abortEnabled);
		}
		
		public int getCalculatingVisibility() {
			return calculatingVisibility;
		}

		public void setCalculatingVisibility(int calculatingVisibility) {
			this.calculatingVisibility = calculatingVisibility;
		}
		
		public int getMoveMusicVisibility() {
			return moveMusicVisibility;
		}

		public void setMoveMusicVisibility(int moveMusicVisibility) {
			this.moveMusicVisibility = moveMusicVisibility;
		}

		public String getMoveMusicText() {
			return moveMusicTextValue;
		}

		public void setMoveMusicText(String moveMusicText) {
			this.moveMusicTextValue = moveMusicText;
		}

		public int getPercentageVisibility() {
			return percentageVisibility;
		}

		public void setPercentageVisibility(int percentageVisibility) {
			this.percentageVisibility = percentageVisibility;
		}

		public String getPercentageText() {
			return percentageTextValue;
		}

		public void setPercentageText(String percentageText) {
			this.percentageTextValue = percentageText;
		}

		public int getProgressVisibility() {
			return progressVisibility;
		}

		public void setProgressVisibility(int progressVisibility) {
			this.progressVisibility = progressVisibility;
		}

		public int getProgress() {
			return progress;
		}

		public void setProgress(int progress) {
			this.progress = progress;
		}

		public String getDialogMessage() {
			return dialogMessage;
		}

		public void setDialogMessage(String dialogMessage) {
			this.dialogMessage = dialogMessage;
		}

		public boolean isDialogShowing() {
			return dialogShowing == flagOn;
		}

		public void setDialogShowing(boolean dialogShowing) {
			this.dialogShowing = dialogShowing ? flagOn : flagOff;
		}

		public boolean isOkEnabled() {
			return okEnabled == flagOn;
		}

		public void setOkEnabled(boolean okEnabled) {
			this.okEnabled = okEnabled ? flagOn : flagOff;
		}

		public boolean isAbortEnabled() {
			return abortEnabled == flagOn;
		}

		public void setAbortEnabled(boolean abortEnabled) {
			this.abortEnabled = abortEnabled ? flagOn : flagOff;
		}
	}
}
