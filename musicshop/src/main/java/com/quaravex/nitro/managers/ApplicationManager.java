/*
 * Application-wide behaviour lives here, behind a lazily created singleton. Its
 * initWithApplication reads the API and client configuration, observes settings changes, and
 * registers a set of named click handlers with Library. It then maps structure ids to activity
 * classes and starts App Center crash reporting. Static helpers cover installing downloaded APKs,
 * opening store or web URLs, rendering dialogs and structures, showing messages and applying a
 * locale. Dialog actions sit in a static map keyed by package name: performDialogActions runs a
 * list once, then removes it. Many instance methods are empty or pass-through defaults that a
 * subclass can override. initWithApplication needs SettingsManager's application context to be
 * available, because the class-mapper step reads it.
 */
package com.quaravex.nitro.managers;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.CrashesListener;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.quaravex.nitro.ArticleHelper;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.NitroDialog;
import com.quaravex.nitro.NitroDialogBuilder;
import com.quaravex.nitro.R;
import com.quaravex.nitro.analytics.AnalyticPublicationsProvider;
import com.quaravex.nitro.analytics.AnalyticsExtensionsKt;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.api.HttpStatusChecks;
import com.quaravex.nitro.billing.BillingManager;
import com.quaravex.nitro.download.DownloadRequest;
import com.quaravex.nitro.event.ArticleFlagChangedEvent;
import com.quaravex.nitro.event.DialogListButtonClickedEvent;
import com.quaravex.nitro.model.NavigationEvent;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.tools.FileUtils;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.NitroUtilsKt;
import com.quaravex.nitro.tools.NotificationHelper;
import com.quaravex.nitro.tools.Utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.installer.AppInstaller;

import ue.SubscriptionStateListener;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;

import re.Mechanism;

/**
 * Manager class responsible for application specific overrides
 */
public class ApplicationManager {

    /**
     * String keys from here down: CLICK_ names are click types, some of which initWithApplication
     * registers with Library, and POPUP_KEY_ names identify popups.
     */
    public static final String CLICK_KEY_VIDEO_ACTION_BUTTON = "videoActionButton";
    public static final String CLICK_KEY_GAME_ACTION_BUTTON = "gameActionButton";
    public static final String CLICK_SHOW_POPUP_WITH_DATA = "showPopupWithData";

    public static final String CLICK_KEY_SHOW_DELETE_POPUP = "showDeletePopup";

    public static final String POPUP_KEY_DELETE_VIDEO = "deleteVideoPopup";
    public static final String POPUP_KEY_DELETE_ALL_VIDEOS = "deleteAllVideosPopup";
    public static final String POPUP_KEY_CHANGE_LANGUAGE_POPUP = "changeLanguagePopup";
    public static final String POPUP_KEY_CHANGE_PASSCODE_POPUP = "changePasscodePopup";
    public static final String POPUP_KEY_SETUP_PASSCODE_POPUP = "setupPasscodePopup";
    public static final String POPUP_KEY_VERIFY_PASSCODE_POPUP = "verifyPasscodePopup";

    public static final String POPUP_KEY_CONTENT_BACKGROUND = "contentBackground";

    public static final String POPUP_KEY_TITLE = "title";

    public static final String APPLICATION_WEB_URI_FORMAT = "https://play.google.com/store/apps/details?id=%1$s";

    /**
     * Tried first by launchApplicationUpdate; it resolves only when an app that handles the market
     * scheme is installed.
     */
    private static final String APPLICATION_STORE_URI_FORMAT = "market://details?id=%1$s";

    public static final String CLICK_KEY_SHOW_COMING_SOON = "showComingSoonAction";

    public static final String LOCAL_DATA_PROVIDER_KEY_DOWNLOADS = "downloads";
    public static final String CLICK_TOGGLE_APP_NOTIFICATIONS = "toggleAppNotifications";
    public static final String CLICK_LOGIN = "login";
    public static final String CLICK_LOGOUT = "logout";
    public static final String CLICK_SUBSCRIBE = "subscribe";
    public static final String CLICK_TABS = "clickTabs";
    public static final String CLICK_VERIFY = "verify";
    public static final String CLICK_SHOW_LOGIN_DIALOG = "showLoginDialog";
    public static final String CLICK_RESEND_BIN = "resendPin";
    public static final String CLICK_SHOW_LOGIN_POPUP = "showLoginPopUp";
    /**
     * Backed by a single worker thread, so submitted tasks run one at a time in the order they
     * were submitted.
     */
    public final static ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
    public static final String CLICK_SHOW_PAYMENT_OPTIONS = "showPaymentOptions";
    public static final String CLICK_CHANGE_LIKE_ARTICLE_FLAG = "clickChangeLikeArticleFlag";
    public static final String CLICK_DISCONNECT_ALL_DEVICES = "disconnectAllDevice";
    public static final String CLICK_CONTINUE = "continue";
    public static final String CLICK_MY_SUBSCRIPTIONS_RESTORE_IAP_SUBSCRIPTION = "my_subscriptions_restore_iap_subscription";
    public static final String CLICK_MY_SUBSCRIPTIONS_MANAGE_IAP_SUBSCRIPTION = "my_subscriptions_manage_iap_subscription";
    public static final String CLICK_MY_SUBSCRIPTIONS_CANCEL_SUBSCRIPTION = "my_subscriptions_cancel_subscription";
    public static final String CLICK_MY_SUBSCRIPTIONS_BUY_SUBSCRIPTION = "my_subscriptions_buy_subscription";
    public static final String POPUP_KEY_REFUND_CONFIRMATION_POPUP = "refundConfirmationPopup";
    public static final String POPUP_KEY_REFUND_SUCCESS_POPUP = "refundSuccessPopup";
    public static final String POPUP_KEY_REFUND_FAILED_POPUP = "refundFailedPopup";
    public static final String CLICK_NAVIGATION = "clickNavigation";
    public static final String CLICK_DIALOG_SUBSCRIPTION = "dialogSubscription";
    public static final String CLICK_RENDERABLE_CELL_WITH_DATA_TYPE_ACTION = "renderableCellActionButtonRight";

    /**
     * Maps a package name to a list of action maps. performDialogActions runs a list through
     * Library.handleListOfActions and clearDialogActions then drops it. The map is static, so
     * every instance shares it.
     */
    protected static HashMap<String, List<HashMap<String, Object>>> dialogsActions = new HashMap<>();
    /**
     * Holder for the singleton; getInstance sets it on first use.
     */
    private static ApplicationManager sInstance;
    public static final String POPUP_KEY_HOW_TO_INSTALL_GUIDE_POPUP = "howToInstallGuidePopup";
    public static final String POPUP_KEY_SUBSCRIPTION_ACTIVATED_GUIDE_POPUP = "subscriptionActivatedGuidePopup";
    public static final String POPUP_KEY_VOUCHER_ACTIVATED_POPUP = "voucherActivationPopup";
    public static final String POPUP_KEY_SUBSCRIPTION_ACTIVATED = "activationPopup";
    public static final String POPUP_KEY_SUBSCRIPTION_EXPIRED_POPUP = "subscriptionExpiredPopup";
    public static final String POPUP_KEY_CLOUD_SUBSCRIPTION_EXPIRED_POPUP = "cloudSubscriptionExpiredPopup";
    /**
     * Returned by getBillingManager and dereferenced by restoreInAppSubscription. Nothing in this
     * class assigns it, so it stays null until a subclass or other code sets it.
     */
    protected BillingManager mBillingManager;
    /**
     * Starts false and only initWithApplication sets it, and only to true, when the API config's
     * enableInAppBilling is true.
     */
    protected boolean mInAppBillingFlowEnabled = false;
    /**
     * Structure id to fully qualified activity class name. It is created lazily by getClassMapper
     * or initClassMapper and filled by initClassMapper.
     */
    private static HashMap<String, String> sClassMapper;
    /**
     * Recomputed from client configuration by the observer that initWithApplication registers; it
     * holds false until that observer runs.
     */
    protected boolean oneClickFlowToSubscribeEnabled = false;

    /**
     * Get default instance of ApplicationManager.
     *
     * @return default instance of ApplicationManager
     */
    public static ApplicationManager getInstance() {
        // The first call creates the instance; every later call returns that same object.
        if (sInstance == null) {
            sInstance = new ApplicationManager();
        }
        return sInstance;
    }

    /**
     * Returns the live static map rather than a copy, so callers see entries that initClassMapper
     * adds later, and any change they make is shared.
     */
    public static HashMap<String, String> getClassMapper() {
        if (sClassMapper == null) {
            sClassMapper = new HashMap<>();
        }
        return sClassMapper;
    }

    /**
     * Works through every activity the package manager reports for this app. Each class is loaded
     * reflectively and built with its no-argument constructor, and the getStructureIds method it
     * declares is invoked; each returned id then maps to that activity's class name.
     */
    private static void initClassMapper() {

        if (sClassMapper == null) {
            sClassMapper = new HashMap<>();
        }

        // Maps every structure id declared by an activity of this package to the activity class name
        HashMap<String, String> mapper = new HashMap<String, String>() {{
            // Runs inside the instance initializer of an anonymous HashMap subclass, so "this"
            // below is the new mapper map. It needs SettingsManager's application context to be
            // set already.
            PackageManager pm = SettingsManager.getApplicationContext().getPackageManager();
            String packageName = SettingsManager.getApplicationContext().getApplicationContext().getPackageName();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                for (ActivityInfo s : packageInfo.activities) {
                    try {
                        Class<?> activity = Class.forName(s.name);
                        // The activity is instantiated outside the framework only so the instance
                        // method can be invoked; the class needs an accessible no-argument
                        // constructor or the reflective call throws.
                        Object o = activity.newInstance();
                        // getDeclaredMethod finds only methods declared on that exact class, not
                        // inherited ones. An activity without its own getStructureIds throws
                        // NoSuchMethodException, which the handler below only prints, so that
                        // activity is skipped.
                        Method getStructureIds = activity.getDeclaredMethod("getStructureIds");
                        // Unchecked cast: getStructureIds must return an ArrayList of strings, or
                        // the cast or the loop below fails at runtime.
                        ArrayList<String> ids = (ArrayList<String>) getStructureIds.invoke(o);
                        for (String id : ids) {
                            // When two activities declare the same id, the one reported later by
                            // the package manager overwrites the earlier entry.
                            this.put(id, s.name);
                        }
                    } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
                        e.printStackTrace();
                        NitroLogger.logErrorThrowable(e, e.getMessage());
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                NitroLogger.logErrorThrowable(e, e.getMessage());
            }
        }};

        // Merges into the existing map instead of replacing it, so entries already present survive
        // unless a scanned id has the same key.
        sClassMapper.putAll(mapper);
    }

    /**
     * Returns the live static map; changes made by callers affect performDialogActions and
     * clearDialogActions directly.
     */
    public static HashMap<String, List<HashMap<String, Object>>> getDialogsActions() {
        return dialogsActions;
    }

    /**
     * Resolves the downloaded APK for the article's id and turns it into a content URI under the
     * authority "<package>.provider". It then hands installation to AppInstaller with the allowed
     * SHA-256 signatures, the verification and default-installer flags and a timeout. If the URI
     * is null, nothing runs and the callback is never invoked.
     */
    public static void installApp(Activity act, HashMap<String, Object> article, AppInstaller.InstallCallback callback) {
        File appFile = FileUtils.getArticleFile((String) article.get("id"), DownloadRequest.FileExtension.APK, true);
        Uri appUri = Utils.getUriForFile(act, act.getPackageName() + ".provider", appFile);
        if (appUri != null) {
            HashSet<String> trustedSignatures = NitroApplication.getInstance().getFlavorDelegate().getAllowedSignaturesSHA256();
            boolean verifySignature = NitroApplication.getInstance().getFlavorDelegate().isSignatureVerificationEnabled();
            String installTimeout = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("installerTimeout");
            int timeoutInSeconds;
            // The timeout comes from client config "installerTimeout", in seconds. For example,
            // "45" gives 45, while a null or empty value gives 30. A non-numeric value such as
            // "30s" makes parseInt throw NumberFormatException, which is not caught here.
            if (!TextUtils.isEmpty(installTimeout)) {
                timeoutInSeconds = Integer.parseInt(installTimeout);
            } else {
                timeoutInSeconds = 30;
            }
            // The article must contain "title", since toString is called on it; a missing title
            // throws NullPointerException before the installer starts.
            AppInstaller.getInstance().install(act, article.get("title").toString(), appUri, trustedSignatures, verifySignature, NitroApplication.getInstance().getSettingsManager().isDefaultInstaller(), timeoutInSeconds, callback);
        }
    }

    /**
     * Launch the store application or web browser application with the application update page.
     *
     * @param context used to launch the Activity
     * @return true if the launch is successful otherwise false
     */
    public static boolean launchApplicationUpdate(Context context) {

        // Store app first, using the market scheme with this app's package name.
        Uri mobileAppUri = Uri.parse(String.format(APPLICATION_STORE_URI_FORMAT, context.getPackageName()));
        Intent mobileAppIntent = new Intent(Intent.ACTION_VIEW, mobileAppUri);
        try {
            NitroLogger.logInfoFormat("Launching application update with store app for Uri %1$s.", mobileAppUri);
            context.startActivity(mobileAppIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            NitroLogger.logErrorThrowableFormat(e, "Failed to launch application update with store app for Uri %1$s.", mobileAppUri);
        }

        // Reached only when no activity handles the market URI; the method returns false only when
        // both the store and the web attempt throw ActivityNotFoundException.
        Uri webUri = Uri.parse(String.format(APPLICATION_WEB_URI_FORMAT, context.getPackageName()));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
        try {
            NitroLogger.logInfoFormat("Launching application update with web browser for Uri %1$s.", webUri);
            context.startActivity(webIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            NitroLogger.logErrorThrowableFormat(e, "Failed to application update with web browser for Uri %1$s.", webUri);
        }
        return false;
    }

    /**
     * Acts only on popup data that carries "timesToShow". The stored counter key is the popupKey
     * plus "Count", so popupKey "rateApp" reads "rateAppCount". Nothing here increments that
     * counter; it only decides whether to schedule a reminder.
     */
    public static void onPopupDismissed(HashMap data) {
        if (data != null && data.containsKey("timesToShow")) {
            // Going through String.valueOf accepts both a number and a numeric string, so 3 and
            // "3" both give 3.
            Integer maxPositiveClicks = Integer.valueOf(String.valueOf(data.get("timesToShow")));

            String keyShortCode = data.get("popupKey") + "Count";

            Integer positiveClicksCount = (Integer) SettingsManager.fetchValue(keyShortCode);
            // Only an exact match with timesToShow stops here; a missing counter (null) continues
            // to scheduling.
            if (positiveClicksCount != null && positiveClicksCount.intValue() == maxPositiveClicks.intValue()) {
                return;
            }

            if (data.containsKey("nextTimeToShow")) {
                // The value is in hours. For example, 24 schedules the launch notification
                // 86,400,000 ms ahead, with HTML-formatted localized title and text taken from the
                // same data map.
                int nextTimeToShow = Integer.parseInt(String.valueOf(data.get("nextTimeToShow")));
                NotificationHelper.scheduleNotification(NotificationHelper.buildLaunchNotification(
                        HtmlCompat.fromHtml(Utils.getLocalizedString(data.get("notificationTitle")), HtmlCompat.FROM_HTML_MODE_LEGACY),
                        HtmlCompat.fromHtml(Utils.getLocalizedString(data.get("notificationText")), HtmlCompat.FROM_HTML_MODE_LEGACY)
                ), TimeUnit.HOURS.toMillis(nextTimeToShow));
            }
        }
    }

    /**
     * Opens a given URL in the best activity based on the Android Intent.ACTION_VIEW mechanism. No
     * restrictions are placed on the activity that can be chosen by the user.
     *
     * @param context the Android application context.
     * @param url     the URL to be opened.
     * @param params  optional query parameters appended to the URL.
     * @return {@code true} if the URL was opened successfully, otherwise {@code false}.
     */
    public static boolean openUrl(Context context, String url, HashMap<String, String> params) {
        try {
            // The url first passes through Utils.ensureHttpScheme. Query parameters are appended
            // in HashMap iteration order, which is unspecified, so their order in the final URL is
            // not fixed.
            Uri.Builder builder = Uri.parse(Utils.ensureHttpScheme(url)).buildUpon();

            if (params != null) {
                for (String key : params.keySet()) {
                    builder.appendQueryParameter(key, params.get(key));
                }
            }

            context.startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
            return true;
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is handled; any other exception from parsing or
            // launching reaches the caller.
            NitroLogger.logErrorFormat("No activity found to show URL '%1$s' when trying to launch a browser to view it.", e, url);
        }

        return false;
    }

    /**
     * Handle processing of RenderableActivity data.
     *
     * @param structureRefURL URL of the structure to load into the renderable activity
     * @param data            The return data
     */
    public static void processRenderableActivityData(String structureRefURL, final HashMap data, RenderableActivity activity) {
        // Does nothing when either the URL or the data is null.
        if (structureRefURL != null && data != null) {
            activity.renderURL(structureRefURL, data);
        }
    }

    /**
     * Register crash report
     */
    private void registerCrashReport(Application application) {
        // A stored "sendCrashReports" preference overrides the resource default. On the first run
        // the default is written back, so later runs read the stored value. Comparison goes
        // through String.valueOf and parseBoolean, so Boolean true and "true" both enable
        // reporting, while any other value disables it.
        Object sendCrashReports = SettingsManager.fetchValue("sendCrashReports");
        boolean crashReportEnabled = application.getResources().getBoolean(R.bool.appCenter_crashReportEnabled);
        boolean isChecked = sendCrashReports == null ? crashReportEnabled : Boolean.parseBoolean(String.valueOf(sendCrashReports));
        if (sendCrashReports == null) {
            SettingsManager.storeValue("sendCrashReports", crashReportEnabled);
        }
        if (isChecked) {
            // This listener processes every report, sends without waiting for user confirmation
            // and attaches nothing, because getErrorAttachments returns null.
            Crashes.setListener(new CrashesListener() {
                @Override
                public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report) {
                    return null;
                }

                @Override
                public void onBeforeSending(ErrorReport report) {

                }

                @Override
                public void onSendingFailed(ErrorReport report, Exception exception) {

                }

                @Override
                public boolean shouldProcess(ErrorReport report) {
                    return true;
                }

                @Override
                public void onSendingSucceeded(ErrorReport report) {

                }

                @Override
                public boolean shouldAwaitUserConfirmation() {
                    return false;
                }
            });
            // The log level is applied before start. AppCenter.start runs only when reporting is
            // enabled, so Analytics is started only in that case too.
            AppCenter.setLogLevel(NitroApplication.getInstance().getSettingsManager().getLogLevel());
            AppCenter.start(application, application.getString(R.string.appCenter_key), Analytics.class, Crashes.class);
        }
    }

    /**
     * Register a Favourite Manager.
     *
     * @param manager The favourite manager
     */
    public static void registerFavoriteManager(FavouriteManager manager) {
        // Thin delegate to Library, which keeps the registered manager.
        Library.registerFavoriteManager(manager);
    }

    /**
     * Register a State Manager.
     *
     * @param manager The state manager
     */
    public static void registerStateManager(StateManager manager) {
        // Thin delegate to Library, which keeps the registered manager.
        Library.registerStateManager(manager);
    }

    /**
     * Render a dialog
     *
     * @param context Context or in which contaxt dialog should be shown
     * @param params  {@link HashMap<>} that contains parameters that defines how dialog will be presented
     */
    public static void renderDialog(Context context, HashMap params) {
        // A dialog is shown only when params include "url", which is loaded as structure HTML. A
        // missing title becomes the text "null" through String.valueOf.
        boolean isValid = params != null && params.containsKey("url");
        if (isValid) {
            // Building and showing run on the main thread, so this method can be called from any
            // thread; it returns before the dialog appears.
            Utils.postOnMainThread(() -> {
                NitroDialogBuilder builder = new NitroDialogBuilder(context)
                        .setTitle(String.valueOf(params.get("title")))
                        .setMessage(String.valueOf(params.get("url")), NitroDialogBuilder.ContentType.STRUCTURE_HTML_URL)
                        .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_close), DialogInterface.BUTTON_POSITIVE)
                        .setDelegate((dialog, which, url, isFinished) -> {
                            // Only the positive button dismisses. The click callback, when one is
                            // provided, is notified for every button.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                dialog.dismiss();
                            }
                            if (isFinished != null) {
                                isFinished.isFinished();
                            }
                            NitroLogger.logDebug("Clicked button: " + which + " URL: " + url);
                        })
                        .setPaddingBottom((String) params.get("paddingBottom"))
                        .setContentBackground((String) params.get(POPUP_KEY_CONTENT_BACKGROUND))
                        .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL);

                // The value is read as a string and falls back to true, the default passed here,
                // so the message background is on unless params turn it off.
                Boolean messageBackgroundEnabled = Utils.parseBooleanOrDefault((String) params.get("messageBackgroundEnabled"), true);
                builder.setMessageBackgroundEnabled(messageBackgroundEnabled)
                        .show();
            });
        }
    }

    /**
     * Reads the URL from the keyToLoadStructure entry, or from "clickUrl" when that key is null.
     * For example, key "detailUrl" reads article.get("detailUrl"). The isFinished callback is
     * notified on every path, including a null article.
     */
    public static void renderStructureUsingClickUrl(final Context context, final HashMap article, final Library.ClickCallback isFinished, String keyToLoadStructure) {
        if (article == null) {
            Utils.notifyCallbackFinished(isFinished);
            return;
        }
        NitroLogger.logDebugFormat("Item Click %1s, %2s", "renderStructure", String.valueOf(article.get("clickUrl")));

        String clickUrl;
        if (keyToLoadStructure == null) {
            clickUrl = String.valueOf(article.get("clickUrl"));
        } else {
            clickUrl = String.valueOf(article.get(keyToLoadStructure));
        }
        // A URL containing "structureref" is rendered by DynamicRenderer with the article as data.
        // Anything else, including the text "null" from a missing key, goes to Library.handleClick
        // under the "clickUrl" key.
        if (clickUrl.contains("structureref")) {
            DynamicRenderer.renderUrl(context, clickUrl, article);
        } else {
            Library.handleClick(context, null, "clickUrl", article);
        }

        Utils.notifyCallbackFinished(isFinished);
    }

    /**
     * Displays a given message as a snackbar or a long toast.
     *
     * @param message the message to show.
     */
    public static void showMessage(String message) {
        // Passes a null color to the two-argument overload.
        showMessage(message, null);
    }

    /**
     * Displays the translated string identified by the given message ID.
     *
     * @param id            the ID of the message key in the strings.xml resource file.
     * @param formatOptions optional formatting substitutions used to format the message.
     */
    public static void showMessage(final int id, final Object... formatOptions) {
        // Uses the warning snackbar color for every message shown through this overload.
        showMessage(LocalizationManager.getInstance().getTranslatedStringById(id, formatOptions), R.color.top_snack_bar_warning);
    }

    /**
     * Update the application's configuration for the given locale.
     *
     * @param context the Android application context to be updated.
     * @return the application context with the updated configuration.
     */
    public static Context updateResources(final Context context) {
        // The locale comes from settings; a null locale is replaced with the current default by
        // the two-argument overload.
        Locale locale = NitroApplication.getInstance().getSettingsManager().getLocale();
        return updateResources(context, locale);
    }

    /**
     * @param id       unique id for each suggestion
     * @param text1    primary text to be shown in each suggestion
     * @param text2    less priority text to be shown in each suggestion
     * @param icon1    icon to be shown in the left side of suggestion
     * @param dataUri  uri for the item to be shown
     */
    public void addSearchSuggestionsCursorRow(MatrixCursor cursor, final String id, final String text1, final String text2, int icon1, String dataUri) {
        // Values must follow the cursor's column order: id, primary text, secondary text, icon,
        // intent action, data URI. MatrixCursor.addRow throws IllegalArgumentException when the
        // array length differs from the cursor's column count.
        cursor.addRow(new Object[]{
                id,
                text1,
                text2,
                icon1,
                Intent.ACTION_VIEW,
                dataUri
        });
    }

    public boolean canSupportInAppPurchase() {

        // Returns true whenever the app was not installed from the Play Store. Otherwise the
        // client config "inAppPurchaseEnable" decides, defaulting to "true". For example, a store
        // install with the config set to "false" returns false.
        if (!Utils.toBoolean(NitroApplication.getInstance().getSettingsManager().installedFromPlayStore.getValue())) {
            return true;
        }

        if (!Utils.toBoolean(NitroApplication.getInstance().getSettingsManager().installedFromPlayStore.getValue())
                || !Utils.toBoolean(Utils.getClientConfigValue("inAppPurchaseEnable", "true"))) {
            return false;
        }

        return true;
    }


    /**
     * Removes the entry only when its list is non-empty; a key mapped to an empty list stays in
     * the map.
     */
    protected void clearDialogActions(String packageName) {
        if (dialogsActions.get(packageName) != null && !dialogsActions.get(packageName).isEmpty()) {
            dialogsActions.remove(packageName);
        }

    }

    /**
     * Get the array of content types the application can support.
     * This property helps to handle only supported types in Nitro components.
     *
     * @return The array of application content types
     */
    public List<String> getAppContingentContentTypes() {
        // By default the application declares no contingent content types.
        return Collections.emptyList();
    }

    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    public boolean inAppBillingFlowEnabled() {
        return mInAppBillingFlowEnabled;
    }

    /**
     * Initialize application manager
     */
    public void initWithApplication(final Application application) {
        // enableInAppBilling must be a JSON primitive for getAsBoolean to succeed. The flag only
        // moves from false to true here and is never reset.
        com.google.gson.JsonElement enableInAppBilling = NitroApplication.getInstance().getSettingsManager().getAPIConfig().get("enableInAppBilling");
        if (enableInAppBilling != null && enableInAppBilling.getAsBoolean()) {
            mInAppBillingFlowEnabled = true;
        }

        // Registered with this instance as owner; each client configuration change re-reads
        // "oneClickFlowToSubscribeEnabled", with a default of "false".
        NitroApplication.getInstance().getSettingsManager().clientConfigurations.addChangeObserver(this, clientConfigurations -> {
            oneClickFlowToSubscribeEnabled = Utils.toBoolean(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("oneClickFlowToSubscribeEnabled", "false"));
        });

        // Each change of the subscribed setting is published with a second argument of 1. The
        // lambda ignores any target that is not a SubscriptionStateListener and passes the new
        // state to those that are.
        NitroApplication.getInstance().getSettingsManager().subscribed.addChangeObserver(this, isSubscribed -> {
            AnalyticsExtensionsKt.publish(new Mechanism(target -> {
                if (!(target instanceof SubscriptionStateListener)) return Unit.INSTANCE;
                ((SubscriptionStateListener) target).onSubscriptionStateChanged(isSubscribed);
                return Unit.INSTANCE;
            }), 1);
        });
        // These first three handlers are registered with this instance as owner, the rest with
        // ApplicationManager.class. This one uses only the context and does not notify isFinished.
        Library.registerClickHandler(CLICK_SHOW_LOGIN_POPUP, this, (context, clickType, view, params, isFinished, actionKey) -> {
            UserManager userManager = UserManager.getInstance();
            userManager.lcmLogin(context);
        });


        Library.registerClickHandler(CLICK_VERIFY, this, (context, clickType, view, params, isFinished, actionKey) -> {
            // params must contain "pin", "dismissPopupKey" and "phoneNumber"; toString on a
            // missing entry throws NullPointerException.
            String pin = params.get("pin").toString();
            NitroApplication.getInstance().getUserManager().verifyPinLogin(pin, params.get("dismissPopupKey").toString(), params.get("phoneNumber").toString());
        });
        Library.registerClickHandler(CLICK_RESEND_BIN, this, (context, clickType, view, params, isFinished, actionKey) -> {
            // Order matters: the current popup is dismissed first, then a new PIN is sent using
            // the current AppCompat activity, then the auto-verify popup is shown for the same
            // number.
            Utils.postDismissEvent(params.get("dismissPopupKey").toString());
            OneTabVerification.INSTANCE.sendPin(params.get("phoneNumber").toString(), NitroApplication.getCurrentAppcompatActivity());
            NitroApplication.getInstance().getUserManager().showAutoVerifyPopUp(context, params.get("phoneNumber").toString());
        });

        Library.registerClickHandler("renderStructure", ApplicationManager.class, ((context, clickType, view, params, isFinished, actionKey) -> {
            // The action key is passed as keyToLoadStructure, so it chooses which params entry
            // holds the URL to render.
            renderStructureUsingClickUrl(context, params, isFinished, actionKey);
        }));

        Library.registerClickHandler("showPopup", ApplicationManager.class, ((context, clickType, view, params, isFinished, actionKey) -> {
            // Opens the popup named by "popupKey" with the click callback; the showPopupWithData
            // handler below passes the whole params map instead.
            NitroApplication.getInstance().getUserManager().showPopup(context, (String) params.get("popupKey"), false, isFinished, null);
        }));

        Library.registerClickHandler(CLICK_SHOW_POPUP_WITH_DATA, ApplicationManager.class, ((context, clickType, view, params, isFinished, actionKey) -> {
            NitroApplication.getInstance().getUserManager().showPopup(context, (String) params.get("popupKey"), params);
        }));

        Library.registerClickHandler("performFunction", ApplicationManager.class, ((context, clickType, view, params, isFinished, actionKey) -> {
            // The action key names the params entry that holds the method reference; it is
            // resolved with "packageName" by Utils.invokeClickMethod, which also receives the
            // callback.
            String clickUrl = (String) params.get(actionKey);
            String clickPackageName = (String) params.get("packageName");
            Utils.invokeClickMethod(clickUrl, clickPackageName, isFinished);
        }));

        Library.registerClickHandler("clickCheckBox", ApplicationManager.class, ((context, clickType, view, params, isFinished, actionKey) -> {
            String clickUrl = (String) params.get(actionKey);
            String clickPackageName = (String) params.get("packageName");
            // Same as performFunction, but the checkbox state from "isChecked" is passed on as an
            // extra argument.
            boolean isChecked = Utils.toBoolean(params.get("isChecked"));
            Utils.invokeClickMethod(clickUrl, clickPackageName, isFinished, isChecked);
        }));

        Library.registerClickHandler("openLink", ApplicationManager.class, ((context, clickType, view, params, isFinished, actionKey) -> {
            String clickUrl = (String) params.get(actionKey);
            // The callback is called whether or not the URL opened, and it is called directly, so
            // this handler needs a non-null isFinished.
            openUrl(context, clickUrl, null);
            isFinished.isFinished();
        }));

        Library.registerClickHandler(CLICK_LOGIN, ApplicationManager.class, (context, clickType, view, params, isFinished, actionKey) -> {
            // Routed through protected userLogin and userLogout, which a subclass can override.
            userLogin(context, clickType, view, params, isFinished, actionKey);
        });

        Library.registerClickHandler(CLICK_LOGOUT, ApplicationManager.class, (context, clickType, view, params, isFinished, actionKey) -> {
            userLogout(context, clickType, view, params, isFinished, actionKey);
        });

        Library.registerClickHandler(CLICK_KEY_SHOW_COMING_SOON, ApplicationManager.class, (context, clickType, view, params, isFinished, actionKey) -> {
            // Uses the application context captured from initWithApplication, not the click
            // context.
            showComingSoonToast(application.getApplicationContext());
        });

        Library.registerClickHandler(CLICK_TOGGLE_APP_NOTIFICATIONS, ApplicationManager.class, (context, clickType, view, params, isFinished, actionKey) -> {
            // A missing "isChecked" counts as false, meaning opt out. The callback is stored in
            // params under "clickCallback" because only the opt-out call receives params.
            boolean enablePushNotifications = Utils.toBooleanOrDefault(params.get("isChecked"), false);
            params.put("clickCallback", isFinished);

            if (enablePushNotifications) {
                NitroApplication.getInstance().getUserManager().pushNotificationOptIn();
            } else {
                NitroApplication.getInstance().getUserManager().pushNotificationOptOut(
                        context,
                        params
                );
            }
        });

        Library.registerClickHandler(CLICK_CHANGE_LIKE_ARTICLE_FLAG, ApplicationManager.class, (context, clickType, view, params, isFinished, actionKey) -> {
            // When signed in, the flag changes directly. Otherwise login runs first and the change
            // is retried only after success. A failure notifies the callback, and for
            // "USER_NOT_RECOGNIZED" also shows a snackbar when a current activity exists.
            if (Utils.toBoolean(NitroApplication.getInstance().getSettingsManager().signedIn.getValue())) {
                changeLikeArticleFlag(params, isFinished, context);
            } else {
                NitroApplication.getInstance().getUserManager().userLogin(context, new UserManager.LoginCallback() {
                    @Override
                    public void onLoginSucceeded(String term, String node) {
                        LoginCallbackHelper.onLoginSucceeded(this, term, node);
                        changeLikeArticleFlag(params, isFinished, context);
                    }

                    @Override
                    public void onLoginFailed(String message) {
                        NitroLogger.logDebugFormat("Failed to login: %s", message);
                        Utils.notifyCallbackFinished(isFinished);
                        if (message.equals("USER_NOT_RECOGNIZED") && NitroApplication.getCurrentActivity() != null) {
                            Utils.showSnackbar(NitroApplication.getCurrentActivity().findViewById(android.R.id.content), NitroUtilsKt.getLocalizedResource(R.string.login_failed_user_not_recognized), R.color.top_snack_bar_warning);
                        }

                    }
                }, NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("authMode", "AUTO"));
            }
        });
        Library.registerClickHandler(CLICK_MY_SUBSCRIPTIONS_CANCEL_SUBSCRIPTION, ApplicationManager.class, (context, clickType, view, params, isFinished, actionKey) -> {
            // The callback is notified as soon as cancelSubscription returns.
            NitroApplication.getInstance().getUserManager().cancelSubscription(context, params);
            Utils.notifyCallbackFinished(isFinished);
        });
        Library.registerClickHandler(CLICK_NAVIGATION, ApplicationManager.class, (context, clickType, view, params, isFinished, actionKey) -> {
            // The navigation event is posted first, on every path, even when no activity is
            // brought forward. "activity" must be a fully qualified class name, for example
            // "com.example.MainActivity".
            EventBus.getDefault().post(new NavigationEvent(String.valueOf(params.get("navigation"))));
            String clickUrl = (String) params.get("activity");
            if (TextUtils.isEmpty(clickUrl)) {
                return;
            }

            Activity activity = Utils.toActivity(context);
            if (activity == null) {
                return;
            }

            // bring activity to top
            try {
                Class<?> activityClass = Class.forName(clickUrl);
                // REORDER_TO_FRONT brings an existing instance of that activity to the top of its
                // task instead of stacking a new one.
                activity.startActivity(new Intent(activity, activityClass).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            } catch (ClassNotFoundException e) {
                NitroLogger.logWarningThrowableFormat(e, "Cannot reorder to front activity with name: \"%s\". Activity not found", clickUrl);
            }

        });

        Library.registerClickHandler(CLICK_CONTINUE, ApplicationManager.class, (context, clickType, view, params, isFinished, actionKey) -> {
            // Only dismisses the popup named by "dismissPopupKey"; the click callback is not
            // notified.
            Utils.postDismissEvent(params.get("dismissPopupKey").toString());

        });

        Library.registerClickHandler(CLICK_DISCONNECT_ALL_DEVICES, ApplicationManager.class, (context, clickType, view, params, isFinished, actionKey) -> {
            DeviceLimitation deviceLimitation = new DeviceLimitation();
            // The progress dialog is attached to the current activity and shown before the
            // request. Both outcomes dismiss it: success directly, failure from the main thread
            // alongside a long toast.
            ProgressDialog progressDialog = new ProgressDialog(NitroApplication.getCurrentActivity());
            progressDialog.show();
            deviceLimitation.deleteAllDevice(NitroApplication.getCurrentActivity(), params, new DevicesLimitationCallBack() {

                @Override
                public void onSuccess(Map<String, ?> response) {
                    // After the other devices are removed, this device registers again, then the
                    // popup named in the response is dismissed.
                    registerDevice();
                    Utils.postDismissEvent(response.get("dismissPopupKey").toString());
                    progressDialog.dismiss();
                }

                @Override
                public void onFailed(String message) {
                    Utils.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showToast(message, Toast.LENGTH_LONG);
                            progressDialog.dismiss();
                        }
                    });
                }
            });
        });
        // The class mapper and crash reporting run last, after every click handler has been
        // registered.
        initClassMapper();
        registerCrashReport(application);
    }

    /**
     * Default does nothing.
     */
    public void showOnlyOnlineActionError(View view) {

    }

    public boolean isOffersFreeTrialPeriod() {
        // Client config "offersFreeTrialPeriod" decides, defaulting to "true".
        return Utils.toBoolean(Utils.getClientConfigValue("offersFreeTrialPeriod", "true"));
    }

    public boolean isOneClickFlowToSubscribeEnabled() {
        return oneClickFlowToSubscribeEnabled;
    }

    public void navigateToHomeTab() {
        //Check if restricted access is enabled to prevent navigation
        if (!NitroApplication.getInstance().getSettingsManager().isRestrictedAccessEnabled()) {
            // With restricted access off, a "header_tab_navigation" event carries whether the
            // current activity lays out right to left. This path needs a current activity.
            boolean rtlMode = NitroApplication.getCurrentActivity().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            EventBus.getDefault().post(new NitroEvent("header_tab_navigation", rtlMode));
        }
    }

    /**
     * Runs the stored actions on the current activity and then removes them, so each stored list
     * runs at most once.
     */
    protected void performDialogActions(String packageName) {
        if (dialogsActions.get(packageName) != null && !dialogsActions.get(packageName).isEmpty()) {
            Library.handleListOfActions(NitroApplication.getCurrentActivity(), dialogsActions.get(packageName));
            clearDialogActions(packageName);
        }
    }

    public void registerDevice() {
        // Runs only when client config "enableDeviceLimit" is true and an access token exists. The
        // registration UUID is generated once, persisted in shared preferences and reused on every
        // later call.
        if (Utils.toBoolean(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("enableDeviceLimit", "false")) && Utils.hasAccessToken()) {
            if (!NitroApplication.getInstance().getSettingsManager().getSharedPreferences().contains("device_registration_uuid")) {
                String deviceRegistrationUUID = UUID.randomUUID().toString();
                NitroApplication.getInstance().getSettingsManager().getSharedPreferences().edit().putString("device_registration_uuid", deviceRegistrationUUID).apply();
            }

            HashMap<String, Object> categories = new HashMap<>();
            // The request body carries the distribution channel "APP" and the settings' device id;
            // the UUID above is passed as a separate argument.
            categories.put("distributionChannel", "APP");
            categories.put("deviceId", NitroApplication.getInstance().getSettingsManager().deviceId.getValue());
            APIManager.getInstance().performCall("gatewayUserData", "registerDevice", (call, response, responseData, requestPayload, statusCode) -> {
                // 403 means the device limit has been reached
                if (!HttpStatusChecks.isSuccessful(statusCode) && statusCode == 403) {
                    // Other failure codes and successful responses produce no visible reaction
                    // here.
                    NitroApplication.getInstance().getUserManager().showDeviceLimitPopup();
                }
            }, NitroApplication.getInstance().getSettingsManager().getSharedPreferences().getString("device_registration_uuid", ""), categories);
        }

    }

    public void restoreInAppSubscription() {
        // mBillingManager must be set before this is called.
        mBillingManager.restore();
    }

    public void showComingSoonToast(final Context context) {
        // The string resource is passed through NitroUtilsKt.localize and shown as a closeable
        // snackbar with the inform color.
        Utils.showCloseableSnackbarOnCurrentActivity(NitroUtilsKt.localize(context.getString(R.string.coming_soon)), R.color.top_snack_bar_inform);
    }

    protected void userLogin(Context context, final String clickType, final View view, final HashMap<String, Object> params, final Library.ClickCallback isFinished, String packageName) {
        UserManager userManager = NitroApplication.getInstance().getUserManager();
        // Login uses the current activity rather than the click context. On success,
        // "clickUrlOnSuccessLogin" is handled as a click through a fresh map that holds only
        // "clickUrl". Both outcomes notify the callback, and authMode defaults to "AUTO".
        userManager.userLogin(NitroApplication.getCurrentActivity(), new UserManager.LoginCallback() {
            @Override
            public void onLoginSucceeded(String term, String node) {
                LoginCallbackHelper.onLoginSucceeded(this, term, node);
                if (params != null && params.containsKey("clickUrlOnSuccessLogin")) {
                    String clickUrl = params.get("clickUrlOnSuccessLogin").toString();
                    HashMap<String, Object> clickParams = new HashMap<>();
                    clickParams.put("clickUrl", clickUrl);
                    Library.handleClick(context, null, "clickUrl", clickParams);
                }
                Utils.notifyCallbackFinished(isFinished);
            }

            @Override
            public void onLoginFailed(String message) {
                LoginCallbackHelper.showSilentLoginFailure(this, message);
                Utils.notifyCallbackFinished(isFinished);
            }
        }, NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("authMode", "AUTO"));
    }

    protected void userLogout(Context context, final String clickType, final View view, final HashMap<String, Object> params, final Library.ClickCallback isFinished, String packageName) {
        // Logs out, publishes a logout event with cause ByUser, then notifies the callback.
        NitroApplication.getInstance().getUserManager().userLogout();
        AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().getLogoutEvent(AnalyticPublicationsProvider.LogoutCause.ByUser));
        Utils.notifyCallbackFinished(isFinished);
    }

    /**
     * Displays the translated string identified by the given message ID.
     *
     * @param id            the ID of the message key in the strings.xml resource file.
     * @param color         The color to use for the ui element
     * @param formatOptions optional formatting substitutions used to format the message.
     */
    public static void showMessage(final int id, final Integer color, final Object... formatOptions) {
        // Same as the id overload above, but with a caller-chosen color.
        showMessage(LocalizationManager.getInstance().getTranslatedStringById(id, formatOptions), color);
    }

    public static void showMessage(final String message, Integer color) {
        Context context = NitroApplication.getInstance();
        // The resource flag custom_snackbar_enabled picks a closeable snackbar on the current
        // activity; otherwise a long toast is shown with the application context, so no activity
        // is needed.
        if (context.getResources().getBoolean(R.bool.custom_snackbar_enabled))
            Utils.showCloseableSnackbarOnCurrentActivity(message, color);
        else
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Update the application's configuration for the given locale.
     *
     * @param context the Android application context to be updated.
     * @param locale  The locale to be updated to.
     * @return the application context with the updated configuration.
     */
    public static Context updateResources(final Context context, Locale locale) {
        // A null context returns null. A null locale falls back to the current default, so the
        // call then reapplies the existing locale.
        if (context == null) {
            return null;
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        NitroLogger.logDebugFormat("Locale : %s", String.valueOf(locale));
        // Locale.setDefault changes the default for the whole process, not just this context.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // Works on a copy, so the resources' current configuration object is not modified in
        // place.
        Configuration configuration = new Configuration(res.getConfiguration());

        // Update LocaleList
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // API 24 and later take a LocaleList holding just this locale and also make it the
            // default list; older versions set the single locale.
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        } else {
            configuration.setLocale(locale);
        }
        // Two effects: the passed context's resources are updated in place, and a new context
        // built from the same configuration is returned.
        res.updateConfiguration(configuration, res.getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }

    /**
     * Default hook does nothing.
     */
    public void initActivityResult(AppCompatActivity activity) {

    }

    /**
     * Default does nothing and never invokes the callback.
     */
    public void checkGeoLocationAvailability(Library.ActionCallback callback) {

    }

    /**
     * Provide the type name of the cell from the item.
     *
     * @param item     Structure item
     * @param typeName Type name
     * @return Return the type name directly based on the type, by default.
     */
    public String getListCellTypeName(HashMap item, String typeName) {
        // Returns the given type name unchanged; the item is not consulted by default.
        return typeName;
    }

    /**
     * The key relative to the list of popups in the root structure.
     *
     * @return structure relative to the root.
     */
    public String getPopupsStructurePath() {
        // Popups are looked up under the "substructure" key of the root structure.
        return "substructure";
    }

    public String[] getSearchSuggestionsItemColumns(String[] columns) {
        // Returns the given column array unchanged.
        return columns;
    }

    /**
     * Default does nothing for either dismiss overload.
     */
    public void onDialogDismiss(String packageName, DialogListButtonClickedEvent.ButtonType buttonType) {
    }

    public void onDialogDismiss(String packageName, DialogListButtonClickedEvent.ButtonType buttonType, HashMap<String, Object> itemData) {
    }

    /**
     * Add custom data to the article. By default the article is returned unchanged.
     * @param article the article object that will be modified
     * @return article map with the data added.
     */
    public Map<String, Object> addCustomDataToArticle(Map<String, Object> article){
       // Returns the same map instance, unmodified.
       return article;
    }

    public void showOptInNotificationPopup(Context context, boolean isLoginAction) {
    }

    /**
     * Whether the given item can be clicked.
     */
    public boolean isItemClickable(HashMap<String, Object> item, Context context) {
        // Every item counts as clickable by default.
        return true;
    }

    /**
     * Allows the user to create local data objects that will be added to a structure using the
     * data providers.
     *
     * @param structure the structure that contains the data
     */
    public List<HashMap<String, Object>> fetchLocalData(String structure) {
        // Returns null, not an empty list, so callers must handle null.
        return null;
    }

    /**
     * Validate if the tutorial carousel should be shown in the current app.
     */
    public boolean shouldShowTutorial() {
        // The tutorial is shown by default.
        return true;
    }

    /**
     * A true "flag_like" sends putLikeArticle; false sends deleteArticleFlag, with an optional
     * confirmation first. The shared callback posts ArticleFlagChangedEvent only on a successful
     * status, and it notifies isFinished in every case.
     */
    private void changeLikeArticleFlag(HashMap<String, Object> params, Library.ClickCallback isFinished, Context context) {
        boolean isChecked = Utils.toBoolean(params.get("flag_like"));
        APIManager.ApiManagerCallback apiCallback = (call, response, responseData, requestPayload, statusCode) -> {
            if (HttpStatusChecks.isSuccessful(statusCode)) {
                EventBus.getDefault().post(new ArticleFlagChangedEvent(params, "like", isChecked));
            }
            Utils.notifyCallbackFinished(isFinished);
        };

        if (isChecked) {
            // Arguments are the content type label from ArticleHelper and the article id.
            APIManager.getInstance().performCall("gatewayGames", "putLikeArticle", apiCallback, ArticleHelper.getContentTypeLabel(params), params.get("id"));
        } else {
            boolean enableHighlight = Utils.toBoolean(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("newDesign", "false"));
            // Confirmation appears only when "showConfirmationPopup" is true and client config
            // "newDesign" is true; otherwise the delete goes straight to the branch below.
            if (Utils.toBooleanOrDefault(params.get("showConfirmationPopup"), false) && enableHighlight) {
                HashMap config = NitroApplication.getInstance().getUserManager().getPopupConfigurations("removeFromFavoritesPopup");
                String description = Utils.getLocalizedString(config.get("description"));
                // The popup's localized description is a format string filled with the article
                // title. For example, "Remove %s?" with title "Chess" gives "Remove Chess?".
                String formattedText = String.format(description, params.get("title"));
                new NitroDialogBuilder(context)
                        .setMessage(formattedText)
                        .setButton(
                                LocalizationManager.getInstance().getTranslatedStringByName(String.valueOf(config.get("positiveButtonText"))),
                                DialogInterface.BUTTON_POSITIVE)
                        .setButton(
                                LocalizationManager.getInstance().getTranslatedStringByName(String.valueOf(config.get("negativeButtonText"))),
                                DialogInterface.BUTTON_NEGATIVE)
                        .setDelegate((dialog, which, url, isFinished1) -> {

                            // Negative keeps the like and notifies the callback now. Positive
                            // dismisses and sends the delete, and the API callback notifies later.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                Utils.notifyCallbackFinished(isFinished);
                            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                dialog.dismiss();
                                APIManager.getInstance().performCall("gatewayGames", "deleteArticleFlag", apiCallback, "like", ArticleHelper.getContentTypeLabel(params), params.get("id"));
                            }
                            NitroLogger.logDebug("Clicked button: " + which + " URL: " + url);
                        })
                        .setButtonOrientation(NitroDialog.ButtonOrientation.getOrientation(String.valueOf(config.get("buttonsOrientation"))))
                        .show();
            } else {
                // Without confirmation, the delete request goes out at once with the same
                // arguments as the positive button.
                APIManager.getInstance().performCall("gatewayGames", "deleteArticleFlag", apiCallback, "like", ArticleHelper.getContentTypeLabel(params), params.get("id"));
            }
        }
    }

}
