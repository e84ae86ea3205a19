/*
 * Holds process-wide session state for the app and prepares shared resources when the process
 * starts. The constructor publishes the object through a static field, so getInstance returns it
 * to any code that runs after Android has created the application. onCreate runs in a fixed order:
 * logging gets its context, string and typeface constants are filled in, the stored version code
 * is compared with the installed one, the wallet store and credits observable are created, and the
 * ATTag tracker is set up. The remaining fields are plain flags, lists and counters read and
 * written through accessors, with no synchronization.
 */
package com.quaravex.android.app.music.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.atinternet.tag.ATTag;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.application.list.RemainingCreditsObservable;
import com.quaravex.android.app.music.application.list.WalletStore;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.utils.log.Logger;

import java.util.List;

public class MmmsApplication extends Application {
	/**
	 * Assigned in the constructor rather than in onCreate, so getInstance is non-null as soon as
	 * the framework creates the object, even before onCreate has set walletStore and the other
	 * fields.
	 */
	private static MmmsApplication instance;
	private WalletStore walletStore;

	/**
	 * Starts at -1 and keeps that value until setRemainingCredits is called; nothing else in the
	 * class changes it.
	 */
	private int remainingCredits = -1;
	private boolean downloadedPromotionItem = false;
	/**
	 * Both subscription lists stay null until their setters are called, so callers must handle
	 * null before the first set.
	 */
	private List<Long> activeSubscriptions;
	private List<Long> notActiveSubscriptions;
	private boolean downloadedSubscriptions = false;

	/**
	 * The maximum number of screen changes allowed for a trial user.<br/>
	 * Default: 1
	 */
	private int maxScreenCount = 1;

	/**
	 * The number of screen changes counted so far.
	 */
	private int actScreenCount = 0;

	private boolean smsSwallowEnabled = true;

	private boolean loggedIn = false;

	private boolean registeredToGCM = false;
	private boolean appNowUpdated = false;

        /**
         * Defaults to false like any boolean field and changes only through setHeavyCheckDone.
         */
        private boolean heavyCheckDone;

	public static MmmsApplication getInstance() {
		return instance;
	}

	public MmmsApplication() {
		instance = this;
	}

	public int getRemainingCredits() {
		return remainingCredits;
	}

	public void setRemainingCredits(int remainingCredits) {
		this.remainingCredits = remainingCredits;
	}

	public boolean isDownloadedPromotionItem() {
		return downloadedPromotionItem;
	}

	public void setDownloadedPromotionItem(boolean downloadedPromotionItem) {
		this.downloadedPromotionItem = downloadedPromotionItem;
	}

	public List<Long> getActiveSubscriptions() {
		return activeSubscriptions;
	}

	public void setActiveSubscriptions(List<Long> activeSubscriptions) {
		this.activeSubscriptions = activeSubscriptions;
	}

	public List<Long> getNotActiveSubscriptions() {
		return notActiveSubscriptions;
	}

	public void setNotActiveSubscriptions(List<Long> notActiveSubscriptions) {
		this.notActiveSubscriptions = notActiveSubscriptions;
	}

	public boolean isDownloadedSubscriptions() {
		return downloadedSubscriptions;
	}

	public void setDownloadedSubscriptions(boolean downloadedSubscriptions) {
		this.downloadedSubscriptions = downloadedSubscriptions;
	}

	public int getMaxScreenCount() {
		return maxScreenCount;
	}

	public void setMaxScreenCount(int maxScreenCount) {
		this.maxScreenCount = maxScreenCount;
	}

	/**
	 * Each call adds one; with the default limit of 1, a single call is enough for
	 * reachedMaxScreenCount to return true.
	 */
	public void incActScreenCount() {
		this.actScreenCount++;
		Logger.debug("Trial: Screen change count updated. Count:" + actScreenCount);
	}

	public void resetActScreenCount() {
		this.actScreenCount = 0;
	}

	/**
	 * True once the counter equals or exceeds the limit, e.g. count 2 with limit 1; lowering
	 * maxScreenCount below the current count makes it true at once, and resetActScreenCount makes
	 * it false again for any positive limit.
	 */
	public boolean reachedMaxScreenCount() {
		return actScreenCount >= maxScreenCount;
	}

	public boolean isSmsSwallowEnabled() {
		return smsSwallowEnabled;
	}

	public void setSmsSwallowEnabled(boolean smsSwallowEnabled) {
		this.smsSwallowEnabled = smsSwallowEnabled;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public boolean isRegisteredToGCM() {
		return registeredToGCM;
	}

	public void setRegisteredToGCM(boolean registeredToGCM) {
		this.registeredToGCM = registeredToGCM;
	}

	public WalletStore getWalletStore() {
		return walletStore;
	}

	private RemainingCreditsObservable remainingCreditsObservable;

	public RemainingCreditsObservable getRemainingCreditsObservable() {
		return remainingCreditsObservable;
	}

	/**
	 * True only when checkAppVersionCode, run from onCreate, found a stored version code different
	 * from the installed one; nothing here sets it back to false during the process.
	 */
	public boolean isAppNowUpdated() {
		return appNowUpdated;
	}

	/**
	 * Compares the version code kept in the default shared preferences with the installed
	 * package's versionCode, and records the new code when they differ.
	 */
	private void checkAppVersionCode() {
		// The current app version code. We'll store this later
		int appVersionCode;

		// Check old app version code
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key leaves 0 here, so on a first launch any non-zero installed version code
		// counts as an update and is written out.
		int oldAppVersionCode = 0;
		final String APP_VERSION_CODE_KEY = "AppVersionCode";
		if (defaultSharedPreferences.contains(APP_VERSION_CODE_KEY)) {
			oldAppVersionCode = defaultSharedPreferences.getInt(APP_VERSION_CODE_KEY, 0);
		}

		// Get current app version code
		try {
			appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The checked exception is rethrown unchecked, so if it ever occurred it would
			// propagate out of onCreate.
			throw new RuntimeException(e);
		}

		// Compare app version code with old app version code
		if (oldAppVersionCode != appVersionCode) {
			appNowUpdated = true;
			// Store new app version code
			SharedPreferences.Editor edit = defaultSharedPreferences.edit();
			edit.putInt(APP_VERSION_CODE_KEY, appVersionCode);
			// apply writes to disk asynchronously but updates the in-memory preferences at once,
			// so a later read in the same process already sees the new code.
			edit.apply();
		}
	}

        public boolean isHeavyCheckDone() {
            return heavyCheckDone;
        }

        public void setHeavyCheckDone(boolean heavyCheckDone) {
            this.heavyCheckDone = heavyCheckDone;
        }
        
	@Override
	public void onCreate() {
		super.onCreate();

		Logger.setApplicationContext(getApplicationContext());

		// Fills the static Constants.Resources fields before the other objects are created, so
		// code that reads those strings and fonts after onCreate finds them set.
		initResourcesAndFonts();

		checkAppVersionCode();

		// Created here rather than in the constructor, so getWalletStore and
		// getRemainingCreditsObservable return null until onCreate has run.
		walletStore = new WalletStore();
		remainingCreditsObservable = new RemainingCreditsObservable();

		// The static attag field stays null until this line; the tracker starts on the standard
		// subdomain and is then switched to HTTPS with the secure subdomain.
		attag = ATTag.init(this, Constants.AtInternetParameters.SUBDOMAIN_STANDARD, Constants.EnvParameters.AtInternetEnvParameters.SITE_ID);
		attag.setModeHttps(true);
		attag.setSubDomain(Constants.AtInternetParameters.SUBDOMAIN_SECURE);
		attag.setOfflineMode(ATTag.OfflineMode.OfflineModeRequired);
	}

	/**
	 * Copies formatting strings from resources into static fields and picks four typefaces: when
	 * the custom_font_enabled bool is true they load from asset paths named in string resources,
	 * otherwise the platform sans-serif family is used in normal, bold, italic and bold-italic.
	 */
	private void initResourcesAndFonts() {
		Constants.Resources.UNDISCLOSED_SENSITIVE_INFO = getString(R.string.general_undiscloded);
		Constants.Resources.CURRENCY_SIGN = getString(R.string.currency_sign);
		Constants.Resources.CREDIT_SIGN = getString(R.string.credit_sign);
		Constants.Resources.FORMAT_CURRENCY_SIGN = getString(R.string.payment_options_string_format_currency);
		Constants.Resources.FORMAT_CREDIT_SIGN = getString(R.string.payment_options_string_format_credit);
		Constants.Resources.FORMAT_MONEY = getString(R.string.payment_options_string_format_money);
		if (getResources().getBoolean(R.bool.custom_font_enabled)) {
			Constants.Resources.CUSTOM_FONT = Typeface.createFromAsset(getAssets(), getString(R.string.CUSTOM_FONT));
			Constants.Resources.CUSTOM_FONT_BOLD = Typeface.createFromAsset(getAssets(), getString(R.string.CUSTOM_FONT_BOLD));
			Constants.Resources.CUSTOM_FONT_ITALIC = Typeface.createFromAsset(getAssets(), getString(R.string.CUSTOM_FONT_ITALIC));
			Constants.Resources.CUSTOM_FONT_BOLD_ITALIC = Typeface.createFromAsset(getAssets(), getString(R.string.CUSTOM_FONT_BOLD_ITALIC));
		} else {
			Constants.Resources.CUSTOM_FONT = Typeface.create("sans-serif", Typeface.NORMAL);
			Constants.Resources.CUSTOM_FONT_BOLD = Typeface.create("sans-serif", Typeface.BOLD);
			Constants.Resources.CUSTOM_FONT_ITALIC = Typeface.create("sans-serif", Typeface.ITALIC);
			Constants.Resources.CUSTOM_FONT_BOLD_ITALIC = Typeface.create("sans-serif", Typeface.BOLD_ITALIC);
		}

	}
	// -- ATInternet
	public static ATTag attag = null;
}
