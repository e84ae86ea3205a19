package com.quaravex.android.app.music.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.android.supportv7.app.AppCompatPreferenceActivity;
import com.atinternet.tag.ATParams;
import com.quaravex.android.app.music.R;

import java.io.File;
import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On handset devices,
 * settings are presented as a single list. On tablets, settings are split by category, with
 * category headers shown to the left of the list of settings.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {


	/**
	 * A preference value change listener that updates the preference's summary to reflect its new
	 * value.
	 */
	private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// value is never null when called from bindSummaryToValue, which falls back to an
			// empty string when nothing is stored under the key.
			String stringValue = value.toString();
			String key = preference.getKey();
			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue gives -1 when the value is not one of the entry values; the
				// summary is then cleared to null rather than showing the raw value.
				int index = listPreference.findIndexOfValue(stringValue);
				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index]
						: null);

			} else if (preference.getContext().getResources().getString(R.string.key_version).equals(key)) {
				// For the version entry the passed value is ignored and the summary shows the
				// installed versionName. If the lookup throws, the summary is left as it was.
				PackageManager packageManager = preference.getContext().getPackageManager();
				PackageInfo packageInfo;
				try {
					packageInfo = packageManager.getPackageInfo(preference.getContext().getPackageName(), 0);
					preference.setSummary(packageInfo.versionName);
				} catch (android.content.pm.PackageManager.NameNotFoundException e) {
				} catch (Exception e) {
				}
			} else {
				// For other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}

			// Returning true lets the new value be stored.
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// In two-pane mode PreferenceActivity's own layout stays, as it holds the frame the headers' fragment goes into.
		if (isSinglePane(this)) {
			setContentView(R.layout.activity_settings);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			toolbar.setVisibility(View.VISIBLE);
			toolbar.setClickable(true);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		setupPreferences();

		ATParams params = new ATParams();
		params.setPage("Settings");
		params.xt_sendTag();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag;
		switch (item.getItemId()) {

			case android.R.id.home:
				this.onBackPressed();
				flag = true;
				break;
			default:
				flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Shows the simplified settings UI if the device configuration dictates that a simplified,
	 * single-pane UI should be shown.
	 */
	private void setupPreferences() {
		// In two-pane mode GeneralPreferenceFragment loads pref_general through the headers, so
		// the activity adds nothing itself.
		if (!isSinglePane(this)) {
			return;
		}

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		// Add 'general' preferences.
		addPreferencesFromResource(R.xml.pref_general);
		// This sets the listener and also fills the summary at once with the current value.
		bindSummaryToValue(findPreference(getResources().getString(R.string.key_version)));
		Preference migrationPreference = findPreference(getResources().getString(R.string.key_migrate_music_files));
		// Must follow addPreferencesFromResource, because the entry is looked up on the screen
		// that call builds.
		removeMigrationPreference(getPreferenceScreen(), migrationPreference);
	}

	@Override
	public boolean onIsMultiPane() {
		return isLargeScreen(this) && !isSinglePane(this);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For example, 10" tablets
	 * are extra-large.
	 */
	private static boolean isLargeScreen(Context context) {
		// Only the size bits of screenLayout are compared. Using >= also accepts any size bucket
		// numbered above XLARGE.
		return (context.getResources().getConfiguration().screenLayout
		        & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is true if the device is
	 * running an old version of android or the devices is not large. In the simplified UI, a single
	 * pane view is used.
	 */
	private static boolean isSinglePane(Context context) {
		// Below Honeycomb there are no fragments or headers, so the UI is always single-pane
		// there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isLargeScreen(context);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		// In single-pane mode no headers are loaded, and setupPreferences fills the screen
		// instead.
		if (!isSinglePane(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return GeneralPreferenceFragment.class.getName().equals(fragmentName);
	}

	/**
	 * Binds a preference's summary to its value. More specifically, when the preference's value is
	 * changed, its summary (line of text below the preference title) is updated to reflect the
	 * value. The summary is also immediately updated upon calling this method. The exact display
	 * format is dependent on the type of preference.
	 * 
	 * @see #preferenceChangeListener
	 */
	private static void bindSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(preferenceChangeListener);

		// Trigger the listener immediately with the preference's
		// current value.
		preferenceChangeListener.onPreferenceChange(preference, PreferenceManager
		        .getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}

	/**
	 * The migration entry stays only while the stored flag is false and the old folder still
	 * exists under the public Music directory. Otherwise it is removed, and nothing here ever adds
	 * it back.
	 */
	private static void removeMigrationPreference(PreferenceScreen preferenceScreen, Preference migrationPreference) {
		// The flag is read under the entry's own key. A missing value counts as not migrated.
		boolean migrationIsDone = migrationPreference.getSharedPreferences().getBoolean(migrationPreference.getKey(), false);
		String mmsMusicDirectoryName = migrationPreference.getContext().getResources().getString(R.string.preferences_migrateMusicFilesPreference_mmsDirectory);
		File musicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		File oldMusicDirectory = new File(musicDirectory, mmsMusicDirectoryName);
		final boolean showMusicFileDirectory = !migrationIsDone && oldMusicDirectory.exists();
		if (!showMusicFileDirectory) {
			preferenceScreen.removePreference(migrationPreference);
		}
	}

	/**
	 * Re-runs the visibility check, for example after the flag changes, so the entry disappears
	 * once it no longer applies.
	 */
	public void checkMigrationNeeded() {
		final Preference migrationPreference = findPreference(getString(R.string.key_migrate_music_files));
		removeMigrationPreference(getPreferenceScreen(), migrationPreference);
	}

	/**
	 * This fragment shows general preferences only. It is used when the activity is showing a
	 * two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The same XML and checks as setupPreferences, used when the activity shows two panes.
			addPreferencesFromResource(R.xml.pref_general);

			bindSummaryToValue(findPreference(getResources().getString(R.string.key_version)));
			Preference migrationPreference = findPreference(getString(R.string.key_migrate_music_files));
			removeMigrationPreference(getPreferenceScreen(), migrationPreference);

		}

	}
}
