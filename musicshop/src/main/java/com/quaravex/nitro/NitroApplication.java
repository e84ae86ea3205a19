/*
 * Abstract Application base that the app and the static Library code reach through getInstance. It
 * keeps a singleton reference, counts created and started activities through lifecycle callbacks,
 * and holds a weak reference to the current activity. It registers a connectivity broadcast
 * receiver on activity creation when the flavor enables it and drops it when no activity is
 * started. It also applies a locale to the base context, lazily builds the video download tracker
 * and can relaunch the app. Subclasses supply identifiers, versions, flavor behaviour and
 * analytics.
 */
package com.quaravex.nitro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.google.gson.JsonObject;
import com.quaravex.nitro.analytics.AnalyticPublicationsProvider;
import com.quaravex.nitro.analytics.AnalyticsManager;
import com.quaravex.nitro.analytics.CleverTapConfigurator;
import com.quaravex.nitro.analytics.NitroPublicationsProvider;
import com.quaravex.nitro.analytics.SuperPropertiesComposer;
import com.quaravex.nitro.interfaces.FlavorDelegation;
import com.quaravex.nitro.managers.ApplicationManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.receivers.NetworkStateBroadcastReceiver;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.tools.PlayerFactories;
import com.quaravex.nitro.tools.PrefsMigrator;
import com.quaravex.nitro.tools.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import clevertap.CleverTapNotificationResolver;
import notifications.NotificationResolver;
import notifications.NotificationResolverProvider;

public abstract class NitroApplication extends Application implements Application.ActivityLifecycleCallbacks, NotificationResolverProvider {

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Loads the native library that must provide the two native configuration getters below;
        // calling them before this load would fail.
        System.loadLibrary("keys");
    }

    public static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "download_channel";

    private static final String CONNECTIVITY_CHANGE_ENABLED = "connectivityChangeEnabled";

    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped, so a value above zero
     * means some activity is started.
     */
    private static int mActiveActivitiesCount = 0;
    /**
     * Incremented on each activity creation and decremented on each destruction.
     */
    private static int mCreatedActivitiesCount = 0;
    private static NitroApplication sInstance;
    /**
     * Weak, so a finished activity can still be collected; readers get null once it is gone.
     */
    private static WeakReference<AppCompatActivity> sCurrentActivity;
    protected Locale mLocale;
    public Locale originalDeviceLocale = null;
    private NetworkStateBroadcastReceiver mNetworkStateBroadcastReceiver;
    private VideoDownloadTracker videoDownloadTracker;

    /**
     * The instance is published here, before attachBaseContext or onCreate run, so getInstance
     * works during those calls.
     */
    public NitroApplication() {

        // just another singleton here (so we can use NitroApplication.getInstance())
        sInstance = this;
    }

    public static int getActiveActivitiesCount() {
        return mActiveActivitiesCount;
    }

    public static int getCreatedActivitiesCount() {
        return mCreatedActivitiesCount;
    }

    /**
     * Returns the current activity as a RenderableActivity.
     *
     * @return current activity or null.
     */
    public static RenderableActivity getCurrentActivity() {
        // Throws ClassCastException if the current activity is not a RenderableActivity.
        return (RenderableActivity) getCurrentAppcompatActivity();
    }

    public static AppCompatActivity getCurrentAppcompatActivity() {
        return sCurrentActivity == null ? null : sCurrentActivity.get();
    }

    public static NitroApplication getInstance() {
        return sInstance;
    }

    public static boolean isActivityInForeground() {
        return mActiveActivitiesCount > 0;
    }

    private void registerNetworkStateBroadcast() {
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        mNetworkStateBroadcastReceiver = new NetworkStateBroadcastReceiver();
        // The receiver is kept in a field so that it can be unregistered and so that a second
        // registration is skipped.
        registerReceiver(mNetworkStateBroadcastReceiver, intentFilter);
    }

    /**
     * Set instance of currently visible activity.
     */
    public static void setCurrentActivity(AppCompatActivity activity) {
        // Callers must set this; lifecycle callbacks here never update it.
        sCurrentActivity = new WeakReference<AppCompatActivity>(activity);
    }

    private void unregisterNetworkStateBroadcast() {
        // The null check makes repeated calls harmless, and nulling the field lets
        // onActivityCreated register again later.
        if (mNetworkStateBroadcastReceiver != null) {
            unregisterReceiver(mNetworkStateBroadcastReceiver);
            mNetworkStateBroadcastReceiver = null;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The device locale is captured from the raw base context before it is replaced by the
        // locale-adjusted one.
        saveOriginalDeviceLocale(base);
        super.attachBaseContext(ApplicationManager.updateResources(base, getLocale(base)));
        // MultiDex must be installed after the base context is attached and before any
        // secondary-dex classes load.
        MultiDex.install(this);
    }

    public ApplicationManager getApplicationManager() {
        return ApplicationManager.getInstance();
    }

    public abstract String getApplicationId();

    public native String getConfigEncryptionIv();

    public native String getConfigEncryptionKey();

    public abstract FlavorDelegation getFlavorDelegate();

    public abstract String getFlavorEnvironment();

    public abstract Class<? extends Activity> getHomeActivityClass();

    public Locale getLocale(Context context) {
        // Subclasses can override this to force an app locale; attachBaseContext passes the result
        // to ApplicationManager.updateResources.
        return Locale.getDefault(); // Lets return the default locale.
    }

    public LocalizationManager getLocalizationManager() {
        return LocalizationManager.getInstance();
    }

    public abstract String getLocalizationProjectKey();

    public abstract Class getMainActivityClass();

    @Override
    public ArrayList<NotificationResolver> getNotificationResolvers() {
        // A new list and new resolver objects are built on every call.
        ArrayList<NotificationResolver> notificationResolverList = new ArrayList<NotificationResolver>();

        SuperPropertiesComposer superPropertiesComposer = new SuperPropertiesComposer(this);
        CleverTapConfigurator cleverTapConfigurator = new CleverTapConfigurator(this, superPropertiesComposer);
        CleverTapNotificationResolver cleverTapNotificationResolver = new CleverTapNotificationResolver(cleverTapConfigurator);
        notificationResolverList.add(cleverTapNotificationResolver);

        return notificationResolverList;
    }

    public AnalyticPublicationsProvider getPublicationsProvider() {
        return new NitroPublicationsProvider();
    }

    public SettingsManager getSettingsManager() {
        return SettingsManager.getInstance();
    }

    public PrefsMigrator getSharedPreferencesHelper() {
        return PrefsMigrator.getInstance();
    }

    public abstract AnalyticsManager getAnalyticsManager();

    public String getDefaultActivity() {
        return RenderableActivity.class.getCanonicalName();
    }

    /**
     * Returns current application version code.
     */
    public abstract String getVersionCode();

    /**
     * Returns current application version name.
     */
    public abstract String getVersionName();

    public UserManager getUserManager() {
        return UserManager.getInstance();
    }

    public VideoDownloadTracker getVideoDownloadTracker() {
        // Built on first request and then reused.
        if (videoDownloadTracker == null) {
            videoDownloadTracker = PlayerFactories.createVideoDownloadTracker(this);
        }

        return videoDownloadTracker;
    }

    public boolean isConfigurationsEncrypted() {
        // Default answers that subclasses can override.
        return false;
    }

    public boolean isOnLegacyConfigScheme() {
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        NitroApplication.mCreatedActivitiesCount++;
        // Example: the first created activity registers the receiver when the flavor allows it.
        // Later creations skip registration while the field is non-null.
        if (mNetworkStateBroadcastReceiver == null && getFlavorDelegate().getNetworkStateBroadcastEnabled()) {
            registerNetworkStateBroadcast();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        NitroApplication.mCreatedActivitiesCount--;
        // This checks started activities, not created ones. Once the last started activity has
        // stopped, any destruction removes the receiver.
        if (!isActivityInForeground()) {
            unregisterNetworkStateBroadcast();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        NitroApplication.mActiveActivitiesCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        NitroApplication.mActiveActivitiesCount--;
    }

    @Override
    public void onCreate() {
        // Night mode is forced off before super.onCreate, so activities created afterwards use the
        // light theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate();
        // Counting starts only here, so activities started before registration are not counted.
        registerActivityLifecycleCallbacks(this);
    }

    public void restartApp() {
        restartApp(false);
    }

    public void saveOriginalDeviceLocale(Context context) {
        originalDeviceLocale = Utils.getLocale2(context);
    }

    public void restartApp(boolean keepSignedIn) {
        Context context = getBaseContext();
        PackageManager pm = context.getPackageManager();
        // When the package has no launch intent, nothing happens and the receiver stays
        // registered.
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // The receiver is removed before relaunch; the new task's first activity registers it
            // again because the field is now null.
            unregisterNetworkStateBroadcast();

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // NEW_TASK is required to start an activity from the application context, and
            // CLEAR_TASK removes the old activity stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The login hint is added only when the caller asks for it and the stored signedIn
            // setting is true.
            if (keepSignedIn && Utils.toBoolean(SettingsManager.fetchValue("signedIn"))) {
                intent.putExtra("shouldLogin", true);
            }

            startActivity(intent);
            // The current activity is finished as well, since it may stay alive outside the
            // cleared task.
            if (getCurrentActivity() != null) {
                getCurrentActivity().finish();
            }
        }
    }

    public JsonObject addCustomTemplatesDefinition(JsonObject fileObj) {
        // Default returns the template definitions unchanged.
        return fileObj;
    }

    /**
     * Called from Library.initWithApplication during start-up; this default registers nothing.
     */
    public void registerBroadcastReceivers(Context ctx) {

    }
}
