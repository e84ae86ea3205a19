package com.quaravex.nitro.managers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.NitroDialog;
import com.quaravex.nitro.NitroDialogBuilder;
import com.quaravex.nitro.R;
import com.quaravex.nitro.Subscription;
import com.quaravex.nitro.analytics.AnalyticPublicationsProvider;
import com.quaravex.nitro.analytics.AnalyticsExtensionsKt;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.api.DialogUrls;
import com.quaravex.nitro.api.HttpStatusChecks;
import com.quaravex.nitro.api.LcmUrlBuilder;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.templates.RenderableWebView;
import com.quaravex.nitro.templates.WebViewClientDelegate;
import com.quaravex.nitro.tools.CallbackDispatcher;
import com.quaravex.nitro.tools.DialogUtils;
import com.quaravex.nitro.tools.HtmlUtils;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.NitroUtilsKt;
import com.quaravex.nitro.tools.OperationCallback;
import com.quaravex.nitro.tools.PhoneUtils;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;
import com.quaravex.nitro.tools.WebClickBridge;

import app.renderutil.RenderableHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;

import re.AppEventKt;
import re.EventType;
import re.StringMechanism;
import re.SwitchMechanism;

import kotlin.jvm.functions.Function0;

public class UserManager {

    /**
     * These public keys are shared with other classes and serve here as popup keys,
     * client-configuration keys, JSON field names of responses and request bodies, and names of
     * stored settings, so changing a value changes what is looked up or sent.
     */
    public static final String SUBSCRIPTION_RENEWAL_DATE = "NEXT_RENEWAL_DATE";
    public static final String POPUP_KEY_SUBSCRIPTION_UPGRADE_POPUP = "subscriptionUpgradePopup";
    public static final String POPUP_KEY_SUBSCRIPTION_UPGRADE_POPUP_ONLINE_GAME = "subscriptionUpgradePopupOnlineGame";
    public static final String POPUP_KEY_SUBSCRIPTION_ACTIVATION_TIMEOUT_POPUP = "subscriptionActivationTimeoutPopup";

    public static final String SUBSCRIPTION_ID = "subscriptionId";
    public static final String POPUP_KEY_REMOVE_FROM_FAVORITES = "removeFromFavoritesPopup";
    public static final String SUBSCRIPTION_TYPE_ID = "subscriptionTypeId";
    /**
     * state and subState are read together: showPausedSubscriptionDialog and
     * postWebSubscriptionSuccess treat a subState of PENDING or a state of INACTIVE as a paused
     * subscription.
     */
    public static final String SUBSCRIPTION_STATE = "state";
    public static final String SUBSCRIPTION_SUB_STATE = "subState";
    public static final String PURCHASE_IDENTIFIER = "purchaseIdentifier";
    public static final String SUBSCRIPTION_ACTIVE_STATUS = "active";
    public static final String SUBSCRIPTION_STATUS_INACTIVE = "INACTIVE";
    public static final String SUBSCRIPTION_STATUS_PENDING = "PENDING";
    /**
     * Field of a subscription map naming where it was bought; setSubscriptionCancelButton replaces
     * the cancel action with an error alert when this field is present and not GOOGLE.
     */
    public static final String PLATFORM_TYPE = "platform-Type";
    public static final String DEVICE_LIMIT_REACHED_POPUP = "deviceLimitReachedPopup";
    public static final String DEVICE_LIMIT_LOGOUT_POPUP = "deviceLimitLogoutPopup";
    public static final String CONFIG_FETCH_USER_INFO = "fetchUserInfo";
    public static final String CONFIG_IN_APP_PURCHASE_ENABLED = "inAppPurchaseEnable";
    public static final String CONFIG_OFFERS_FREE_TRIAL_PERIOD = "offersFreeTrialPeriod";
    public static final String CONFIG_POPUPS_TITLE_BOLD_TYPEFACE = "popupsTitleBoldTypeface";
    public static final String CONFIG_IMAGE_FILE_FORMAT = "imageFileFormat";
    public static final String CONFIG_CHECK_TERMS_AND_CONDITIONS = "checkTermsAndConditionsVersion";
    public static final String CONFIG_SHOW_TUTORIAL = "showTutorial";
    public static final String CONFIG_SHOW_UNKNOWN_SOURCES_POPUPS = "showUnknownSourcesPopups";
    public static final String CONFIG_SHOW_OPTIN_NOTIFICATION_POPUP = "showNotificationPopup";
    public static final String CONFIG_SHOW_LOGO_INSTEAD_OF_TITLE = "showLogoInsteadOfTitle";
    public static final String CONFIG_SHOW_TOP_SEPARATOR_IN_EXPANDED_STATE = "showTopSeparatorInExpandedState";
    public static final String CONFIG_ANIMATE_ERROR_VIEW = "animateErrorView";
    public static final String CONFIG_NEW_DESIGN = "newDesign";
    public static final String CONFIG_SUCCESS_ON_SUBSCRIPTION_ACTIVATION_TIMEOUT = "successOnSubscriptionActivationTimeout";
    public static final String CONFIG_SHOW_PROMO_POPUP = "showPromoPopup";
    public static final String CONFIG_SHOW_GDPR_POPUP = "showGdprPopup";
    public static final String CONFIG_SHOW_ACTIVATED_GUIDE_POPUP_IN_MY_SUBSCRIPTIONS = "showActivatedGuidePopupInMySubscriptions";
    public static final String CONFIG_MAX_USER_ACTION_COUNT = "maxUserActionsCount";
    public static final String CONFIG_APPEND_AUTH_CODE_TO_URL = "appendAuthCodeToUrl";
    public static final String CONFIG_INSTALLER_TIMEOUT = "installerTimeout";
    public static final String CONFIG_SHOW_DEACTIVATION_BUTTON = "showSubscriptionDeactivationButton";
    public static final String CONFIG_SHOW_RESTORE_BUTTON = "showRestoreSubscriptionButton";
    public static final String CONFIG_SUBSCRIPTION_FLOW = "subscriptionFlow";
    public static final String CONFIG_ONE_CLICK_FLOW_TO_SUBSCRIBE_ENABLED = "oneClickFlowToSubscribeEnabled";
    /**
     * Number of days, read from the afterClosedByUser conditions, that must pass after the
     * rate-the-app popup was dismissed before checkAndShowRateTheAppPopup considers showing it
     * again.
     */
    protected static final String CONDITION_WITHIN_DAYS = "withinDays";
    /**
     * Key of the map inside the rate-the-app popup configuration that holds one condition map per
     * case, keyed by afterClosedByUser or initial.
     */
    public static final String POPUP_SHOW_CONDITIONS = "showConditions";
    public static final String POPUP_SHOW_CONDITIONS_AFTER_DISMISSED_BY_USER = "afterClosedByUser";
    public static final String POPUP_SHOW_CONDITIONS_INITIAL = "initial";
    public static final String SUBSCRIPTION_CALLBACK_STATUS_SUCCESS = "SUCCESS";
    public static final String SUBSCRIPTION_CALLBACK_STATUS_SUBSCRIBE = "SUBSCRIBE";
    public static final String TAGGED_FOR_CANCELLATION = "taggedForCancellation";
    /**
     * Seconds to wait before showing a popup; checkTimeDelay converts it with TimeUnit.SECONDS, so
     * a value of 5 posts the popup 5000 ms later.
     */
    public static final String POPUP_DELAY_DURATION = "delayDuration";
    /**
     * Query parameter of a link clicked inside a popup; when it parses as true, the popup is
     * cancelled after the link has been handled.
     */
    public static final String CLOSE_DIALOG_AFTER_LINK_CLICK = "closeDialog";
    public static final String PLATFORM_APPLE = "APPLE";
    public static final String PLATFORM_GOOGLE = "GOOGLE";
    public static final String PUSH_NOTIFICATION_OPTION_KEY = "pushNotificationOption";
    public static final String VOUCHER_ALREADY_USED = "VOUCHER_ALREADY_USED";
    public static final String VOUCHER_EXPIRED = "VOUCHER_EXPIRED";
    public static final String VOUCHER_NOT_FOUND_FOR_CODE = "VOUCHER_NOT_FOUND_FOR_CODE";
    public static final String VOUCHER_INVALID_SUBSCRIPTION_TYPE_ID = "VOUCHER_INVALID_SUBSCRIPTION_TYPE_ID";
    public static final String SUBSCRIPTION_MESSAGE = "message";
    public static final String SUBSCRIPTION_PAYMENT_PLATFORM = "payment_platform";
    /**
     * Suffixes appended to a popup key to build the name of an optional handler method found by
     * reflection, for example optInFromPersonalisation becomes
     * optInFromPersonalisationPositiveButtonClick.
     */
    public static final String POSITIVE_BUTTON_CLICK = "PositiveButtonClick";
    public static final String NEGATIVE_BUTTON_CLICK = "NegativeButtonClick";
    public static final String POPUP_KEY = "popupKey";
    /**
     * Suffixes appended to a popup key to form the stored-setting names for its show count and
     * last show time, for example rateTheAppPopup gives rateTheAppPopupCount and
     * rateTheAppPopupLastDateShowed.
     */
    public static final String POPUP_COUNT_POSTFIX = "Count";
    public static final String POPUP_LAST_DATE_SHOWED_POSTFIX = "LastDateShowed";
    public static final String DUPLICATE_SUBSCRIPTION = "DUPLICATE_SUBSCRIPTION";
    public static final String ID = "id";
    public static final String POPUP_NOTIFICATION_TITLE = "notificationTitle";
    public static final String POPUP_NOTIFICATION_TEXT = "notificationText";
    /**
     * When a popup configuration has timesToShow, the popup is shown at most that many times, and
     * nextTimeToShow gives the minimum number of hours between two shows.
     */
    public static final String POPUP_TIMES_TO_SHOW = "timesToShow";
    /**
     * Key under which the positive button's result identifier is stored in the popup data before
     * the positive handler method is invoked.
     */
    public static final String ACTIONS = "actions";
    public static final String POPUP_NEXT_TIME_TO_SHOW = "nextTimeToShow";
    /**
     * Payment status and reason codes read from a purchase or upgrade response by
     * postPurchaseSubscriptionCallSuccess and handleErrorPurchaseSubscription to choose between
     * success, a paused-subscription dialog and an error message.
     */
    public static final String PAYMENTSTATUS = "paymentStatus";
    public static final String PAYMENTSTATUS_PENDING = "PENDING";
    public static final String PAYMENTSTATUS_CAPTURED = "CAPTURED";
    public static final String PAYMENTSTATUS_ACTIVE = "ACTIVE";
    public static final String PAYMENTSTATUS_TRIAL = "TRIAL";
    public static final String PAYMENTSTATUS_CAPTURE_FAILED = "CAPTURE_FAILED";
    public static final String PAYMENTSTATUS_IDENTIFICATION_FAILED = "IDENTIFICATION_FAILED";
    public static final String PAYMENTSTATUS_REASON_CODE = "statusReasonCode";
    public static final String PAYMENTSTATUS_USER_ALREADY_SUBSCRIBED = "USER_ALREADY_SUBSCRIBED";
    public static final String PAYMENTSTATUS_INSUFFICIENT_BALANCE = "INSUFFICIENT_BALANCE";
    public static final String PAYMENTSTATUS_REASON_CODE_INSUFFICIENT_FUNDS = "INSUFFICIENT_FUNDS";
    public static final String PAYMENTSTATUS_REASON_CODE_CONTENT_BLOCK = "CONTENT_BLOCKED";
    public static final String PAYMENTSTATUS_REASON_CODE_TIMEOUT = "TIMEOUT";
    public static final String PAYMENTSTATUS_REASON_CODE_USER_DOES_NOT_EXIST = "USER_DOES_NOT_EXIST";
    public static final String GDPR_POPUP = "gdprPopup";
    /**
     * Stored flag and timestamps of the rate-the-app popup; the dismissed flag selects which show
     * conditions apply, and the closed timestamp starts the waiting period.
     */
    public static final String POPUP_RATE_THE_APP_WAS_DISMISSED_BY_USER = "rateTheAppPopupWasDissmissedByUser";
    protected static final String RATE_THE_APP_POPUP_CLOSED_TIMESTAMP = "rateTheAppPopupClosedTimestamp";
    protected static final String FIRST_TIME_RATE_THE_APP_CONDITION_TRIGGERED = "firstTimeRateTheAppConditionTriggered";
    public static final String POPUP_KEY_RATE_THE_APP_POPUP = "rateTheAppPopup";
    public static final String VERIFY_POPUP = "verifyPopUp";
    public static final String SUBSCRIPTION_TYPE_CATEGORY_STANDARD = "STANDARD";
    public static final String SUBSCRIPTION_TYPE_CATEGORY_CONTINGENT = "CONTINGENT";
    public static final String LOGIN_POPUP = "loginPopUp";
    public static final String ERROR = "error";
    /**
     * Stored flag set when the positive button of the rate-the-app popup is clicked;
     * hasUserAlreadyRatedTheApp reads it to stop further prompts.
     */
    private static final String HAS_USER_RATED_THE_GAME = "hasUserRatedTheGame";
    /**
     * User-data key on the server that holds the terms-and-conditions version the user accepted;
     * checkTermsAndConditionsVersion reads it and sendTermsAndConditionsVersion writes it.
     */
    private static final String TERMS_AND_CONDITIONS_ACCEPTED_VERSION = "termsAndConditionsAcceptedVersion";
    /**
     * Client-configuration key holding the current terms version; its value must be integer text,
     * because checkTermsAndConditionsVersion parses it with Integer.valueOf.
     */
    private static final String TERMS_AND_CONDITIONS_CURRENT_VERSION = "termsAndConditionsCurrentVersion";
    /**
     * Client-configuration key for the authentication method passed to the login flows; AUTO is
     * the default when the key is absent.
     */
    public static final String AUTH_MODE = "authMode";
    public static final String AUTH_MODE_AUTO = "AUTO";
    public static final String AUTH_MODE_SILENT = "SILENT";

    /**
     * Application context.
     */
    public static Context getApplicationContext() {
        // Used wherever an application-wide context is enough, such as clearing cookies during
        // logout, so no activity is held by the call.
        return NitroApplication.getInstance();
    }
    /**
     * Lazily created by getInstance; the code in this class reaches the active manager through
     * NitroApplication.getUserManager instead of this field.
     */
    private static UserManager sInstance;
    private boolean deviceLimitShown = false;
    /**
     * Only one listener is held: every requestSubscriptions call replaces it, and it is notified
     * only after a successful subscription-types response has been stored.
     */
    private UserManager.SubscriptionTypesListener mSubscriptionTypesListener;
    /**
     * True from the moment the login web view dialog is set up until that dialog is dismissed; the
     * dismiss listener set in login clears it on every close path.
     */
    public boolean loginDialogIsShowing = false;
    /**
     * Keys of popups whose delayed show is waiting on a Handler. The skipIfScheduled overload of
     * checkTimeDelay consults it so the same popup is not queued twice, and displayDelayedPopup
     * removes the key once the popup is shown. It is a list, so duplicates are possible and a
     * remove drops only one occurrence.
     */
    private final List<String> scheduledPopupsList;
    /**
     * Optional listener told each time the login web view dialog is about to be shown; it is a
     * plain public field with no unregistration.
     */
    public LoginDialogOpenListener loginDialogIsShowingListener;


    /**
     * Hook for subclasses, called by login after the web view flow produced both tokens and the
     * callback was notified; autoLogin and the PIN path do not call it.
     */
    protected void onLoginSucceeded() {
    }

    /**
     * Hook for subclasses, called by login when the web view reported success without both tokens;
     * cancellation and web failures do not call it.
     */
    protected void onLoginFailed() {
    }

    /**
     * Protected constructor for subclasses.
     */
    protected UserManager() {
        // Reacts to every change of the signedIn setting, in both directions, through
        // onSignedInChanged, with this instance as the observer's owner.
        NitroApplication.getInstance().getSettingsManager().signedIn.addChangeObserver(this, this::onSignedInChanged);
        // Each prerequisite handler is resolved through NitroApplication at the moment it runs
        // rather than through this instance. Whichever UserManager the application returns then
        // handles authentication, passcode, restricted access and subscription checks, while
        // geolocation goes to the ApplicationManager.
        Library.registerActionsPrerequisitesListener(new Library.ActionListener() {
            @Override
            public void onAuthenticationRequired(Library.ActionCallback callback) {
                NitroApplication.getInstance().getUserManager().handleAuthenticationPrerequisite(callback);
            }

            @Override
            public void onGeoLocationCheckRequired(Library.ActionCallback callback) {
                NitroApplication.getInstance().getApplicationManager().checkGeoLocationAvailability(callback);
            }

            @Override
            public void onPasscodeRequired(Library.ActionCallback callback) {
                NitroApplication.getInstance().getUserManager().requirePasscode(callback);
            }

            @Override
            public void onRestrictedAccessCheckRequired(HashMap<String, Object> data, Library.ActionCallback callback) {
                NitroApplication.getInstance().getUserManager().checkRestrictedAccess(data, callback);
            }

            @Override
            public void onSubscriptionRequired(Library.ActionCallback callback) {
                NitroApplication.getInstance().getUserManager().handleSubscriptionPrerequisite(callback);
            }
        });
        scheduledPopupsList = new ArrayList<>();

    }

    /**
     * Get shared instance.
     */
    public static UserManager getInstance() {
        // Double-checked locking: the outer check avoids taking the lock once the instance exists,
        // and the inner check stops a thread that waited for the lock from creating a second
        // instance.
        if (sInstance == null) {
            synchronized (UserManager.class) {
                if (sInstance == null) {
                    sInstance = new UserManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Receives the outcome of a login; LOGIN_CANCELED is the exact text login passes to
     * onLoginFailed when the user cancels the web view.
     */
    public interface LoginCallback {
        String LOGIN_CANCELED = "Cancelled";
        String LOGIN_USER_NOT_RECOGNIZED = "USER_NOT_RECOGNIZED";

        void onLoginFailed(String error);

        void onLoginSucceeded(String accessToken, String refreshToken);
    }

    /**
     * Receives the outcome of subscribe and upgrade; onCancelled does nothing by default and is
     * called by the web subscription dialog on a back key press or a cancelled page.
     */
    public interface SubscribeCallback {
        void onSubscribeSucceeded(String subscriptionId, String successDescription);

        void onSubscribeFailed(String error);

        void onLoginFailed(String error);

        default void onCancelled() {}
    }

    public interface CancelSubscriptionCallback {
        void onCancelSuccess(Context context, HashMap<String, Object> data);

        void onCancelFailed(Context context, HashMap<String, Object> data);
    }

    public interface SubscriptionTypesListener {
        void notifyRequestFinishedWithResult();
    }

    public interface LoginDialogOpenListener {
        void onLoginDialogIsShowing();
    }

    /**
     * Consumer error keys.
     */
    public enum ConsumerErrorKey {
        /**
         * DEFINED_Message is a prefix to which a server error code is appended, so TIMEOUT becomes
         * the resource name consumerDescription_TIMEOUT; GENERIC names the fallback string and
         * SUBSCRIPTION_TYPE_NOT_FOUND the message for a missing type id.
         */
        DEFINED_Message("consumerDescription_"), SUBSCRIPTION_TYPE_NOT_FOUND("consumerDescription_SUBSCRIPTION_TYPE_NOT_FOUND"), GENERIC("consumerDescription_INTERNAL_SERVER_ERROR");
        private String prefix;

        ConsumerErrorKey(String keyPrefix) {
            prefix = keyPrefix;
        }

        /**
         * Get prefix of message.
         */
        public String getPrefix() {
            return prefix;
        }
    }

    /**
     * Where a subscription is paid; the value field holds the lowercase form that appears in the
     * payment_platform field of subscription data.
     */
    public enum PaymentPlatform {
        LCM("lcm"), IN_APP("in_app");

        private String value;

        PaymentPlatform(String value) {
            this.value = value;
        }

        public static PaymentPlatform fromValue(String value) {

            // Compares with the lowercase value, so in_app maps to IN_APP; any other text,
            // including null, falls through to LCM.
            for (PaymentPlatform paymentPlatform : PaymentPlatform.values()) {
                if (paymentPlatform.value.equals(value))
                    return paymentPlatform;
            }

            return LCM;
        }
    }


    /**
     * A sign-in starts the user-data fetches and device registration. A sign-out resets the
     * subscribed flag, user id, favourites and subscriptions map, so no data of the previous user
     * stays in the settings.
     */
    protected void onSignedInChanged(final Boolean signedIn) {
        NitroLogger.logDebugFormat("login got new value %s", String.valueOf(signedIn));

        if (signedIn) {
            fetchUserData();
            NitroApplication.getInstance().getApplicationManager().registerDevice();
        } else {
            NitroApplication.getInstance().getSettingsManager().subscribed.setValue(false);
            NitroApplication.getInstance().getSettingsManager().userUuid.setValue(null);
            Library.getFavouriteManager().clearAll();

            // Publishes a null user id to analytics, the counterpart of fetchUserUuid, which
            // publishes the id once it is known.
            AnalyticsExtensionsKt.publish(new StringMechanism(null), 1);

            // An empty map rather than null, so readers such as hasCanceledSubscription see no
            // subscriptions instead of a missing value.
            NitroApplication.getInstance().getSettingsManager().subscriptions.setValue(new HashMap<>());
        }
    }

    public void getDeviceId(OperationCallback callback) {
        NitroApplication.getInstance().getFlavorDelegate().getDeviceId(callback);
    }

    /**
     * Handler for login prerequisite of actions.
     */
    public void handleAuthenticationPrerequisite(final Library.ActionCallback callback) {
        // A signed-in user satisfies the prerequisite at once; otherwise the login flow runs with
        // the configured auth mode, and the action continues only when the login succeeds.
        // signedIn is a Boolean property, so a null value counts as signed out.
        if (NitroApplication.getInstance().getSettingsManager().signedIn.getValue() != null
                && NitroApplication.getInstance().getSettingsManager().signedIn.getValue()) {
            callback.onActionFinished(true);
            return;
        }
        Activity activity = NitroApplication.getCurrentActivity();
        userLogin(activity, new LoginCallback() {
            @Override
            public void onLoginSucceeded(String accessToken, String refreshToken) {
                // The helper receives the tokens first, then the pending action is told it may
                // proceed.
                LoginCallbackHelper.onLoginSucceeded(this, accessToken, refreshToken);
                callback.onActionFinished(true);
            }

            @Override
            public void onLoginFailed(String error) {
                NitroLogger.logDebugFormat("Failed to login: %s", error);
                LoginCallbackHelper.showSilentLoginFailure(this, error);
                if (callback != null) {
                    callback.onActionFinished(false);
                }
            }
        }, NitroApplication.getInstance().getSettingsManager()
                .getValueFromClientConfig(UserManager.AUTH_MODE, UserManager.AUTH_MODE_AUTO));
    }

    /**
     * Handler for subscription prerequisite of actions.
     */
    public void handleSubscriptionPrerequisite(final Library.ActionCallback callback) {
        // Uses the same login step as handleAuthenticationPrerequisite, but success leads into
        // showSubscriptionsPopup, so the action continues only if the user turns out to be
        // subscribed or subscribes from the popup.
        if (NitroApplication.getInstance().getSettingsManager().signedIn.getValue() != null
                && NitroApplication.getInstance().getSettingsManager().signedIn.getValue()) {
            showSubscriptionsPopup(callback);
            return;
        }
        Activity activity = NitroApplication.getCurrentActivity();
        userLogin(activity, new LoginCallback() {
            @Override
            public void onLoginFailed(String error) {
                NitroLogger.logDebugFormat("Failed to login: %s", error);
                LoginCallbackHelper.showSilentLoginFailure(this, error);
                if (callback != null) {
                    callback.onActionFinished(false);
                }
            }

            @Override
            public void onLoginSucceeded(String accessToken, String refreshToken) {
                LoginCallbackHelper.onLoginSucceeded(this, accessToken, refreshToken);
                showSubscriptionsPopup(callback);
            }
        }, NitroApplication.getInstance().getSettingsManager()
                .getValueFromClientConfig(UserManager.AUTH_MODE, UserManager.AUTH_MODE_AUTO));
    }


    /**
     * Show passcode settings popups.
     */
    public void openPasscodeSettings() {
        // A successful passcodeIsSet status means a passcode exists and may be changed; any other
        // status, including a failed request, leads to the setup popup.
        APIManager.getInstance().performCall("gatewayUserData", "passcodeIsSet", (apiCall, responseHeaders, result, error, httpStatusCode) -> {
            if (HttpStatusChecks.isSuccessful(httpStatusCode)) {
                changePasscodePopup();
            } else {
                setupPasscodePopup();
            }
        });
    }

    /**
     * Check for passcode requirement.
     */
    public void requirePasscode(final Library.ActionCallback callback) {
        // Without a passcode the action proceeds at once with true; with one, the verify popup
        // receives the action callback and decides the result.
        APIManager.getInstance().performCall("gatewayUserData", "passcodeIsSet", (apiCall, responseHeaders, result, error, httpStatusCode) -> {
            if (HttpStatusChecks.isSuccessful(httpStatusCode)) {
                verifyPasscodePopup(callback);
            } else { // No passcode is set
                callback.onActionFinished(true);
            }
        });
    }

    /**
     * Show the user passcode popup.
     */
    public void verifyPasscodePopup(final Library.ActionCallback callback) {
        // The popup is shown on the current AppCompat activity, and showPopup hands the action
        // callback to the dialog builder so the popup itself can finish the action.
        AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                .getSettingsScreenEvent(AnalyticPublicationsProvider.SettingsScreen.PasscodeOverlay));
        showPopup(NitroApplication.getCurrentAppcompatActivity(), "verifyPasscodePopup", callback);
    }

    /**
     * Show change password popup.
     */
    public void changePasscodePopup() {
        // Each settings overlay publishes its screen-visit analytics event, then shows the
        // configured popup with the matching key directly, without count or delay checks.
        AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                .getSettingsScreenEvent(AnalyticPublicationsProvider.SettingsScreen.ChangePasscodeOverlay));
        showPopup(NitroApplication.getCurrentActivity(), "changePasscodePopup");
    }

    /**
     * Show setup the password popup.
     */
    public void setupPasscodePopup() {
        AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                .getSettingsScreenEvent(AnalyticPublicationsProvider.SettingsScreen.CreateNewPasscodeOverlay));
        showPopup(NitroApplication.getCurrentActivity(), "setupPasscodePopup");
    }

    /**
     * Show the change language popup.
     */
    public void changeLanguage() {
        AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                .getSettingsScreenEvent(AnalyticPublicationsProvider.SettingsScreen.LanguageOverlay));
        showPopup(NitroApplication.getCurrentActivity(), "changeLanguagePopup");
    }

    /**
     * Method name of the subscriptions request in the lcm service; it also selects which request
     * configuration getSubscriptionCallContentTypes reads, so an override changes both.
     */
    public String getSubscriptionCallMethodName() {
        return "subscription";
    }

    public List<String> getSubscriptionCallContentTypes() {
        // Reads query.inclContTypes from the request configuration, so
        // {"query":{"inclContTypes":["game","app"]}} yields [game, app]; a missing configuration
        // or query object yields an empty list.
        JsonObject lcmConfig = APIManager.getRequestConfig("lcm", getSubscriptionCallMethodName());
        List<String> contentTypes = new ArrayList<>();

        if (lcmConfig != null) {
            JsonObject queryConfig = lcmConfig.getAsJsonObject("query");
            if (queryConfig != null) {
                contentTypes = Utils.toStringList(queryConfig.getAsJsonArray("inclContTypes"));
            }
        }

        return contentTypes;
    }

    /**
     * Fetch the user's active subscriptions.
     */
    public void fetchSubscriptions(final Runnable runnable) {
        // The content types and the language of the current locale are sent as extra call
        // arguments.
        String subscriptionsMethodName = getSubscriptionCallMethodName();
        List<String> includeContTypes = getSubscriptionCallContentTypes();
        String locale = NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage();

        APIManager.getInstance().performCall("lcm", subscriptionsMethodName,
                (call, responseHeaders, result, error, httpStatusCode) -> {
                    // Only a status of exactly 200 with a body counts. Any other status, or a
                    // missing body, marks the user as not subscribed and leaves the stored
                    // subscriptions unchanged.
                    if (httpStatusCode == 200 && result != null) {
                        // The body is cast to a JsonArray, so the service must answer with an
                        // array of subscription objects.
                        updateSubscription((JsonArray) result);
                    } else {
                        NitroLogger.logDebug("User has no subscription");
                        NitroApplication.getInstance().getSettingsManager().subscribed.setValue(false);
                    }
                    // Set after every response, success or not, so observers can tell the fetch
                    // has ended; checkUserLogin resets it to false after a fresh login. The
                    // runnable likewise runs after either outcome.
                    NitroApplication.getInstance().getSettingsManager().fetchSubscriptionsFinished.setValue(true);
                    if (runnable != null) {
                        runnable.run();
                    }
                }, includeContTypes, locale);
    }

    /**
     * Refresh the user's subscriptions and the subscription types, then run the runnable once both finished.
     */
    public void refreshAllSubscriptions(Activity activity, Runnable runnable) {
        // Both counters are shared by the two completion lambdas, and the runnable runs when the
        // number of finished requests equals the number issued. With both requests started before
        // either answers, requestCount is 2, so the first completion (2, 1) does nothing and the
        // second (2, 2) runs the runnable. requestSubscriptions notifies its listener only after a
        // non-error response, so the runnable does not run if the types request fails.
        AtomicInteger requestCount = new AtomicInteger();
        AtomicInteger finishedCount = new AtomicInteger();
        requestCount.incrementAndGet();
        fetchSubscriptions(() -> notifyRefreshAllSubscriptionsFinished(requestCount.get(), finishedCount.incrementAndGet(), runnable));
        requestCount.incrementAndGet();
        // The lambda becomes the single SubscriptionTypesListener, replacing any listener set
        // earlier.
        requestSubscriptions(activity, () -> notifyRefreshAllSubscriptionsFinished(requestCount.get(), finishedCount.incrementAndGet(), runnable));
    }

    private void notifyRefreshAllSubscriptionsFinished(int requestCount, int finishedCount, Runnable runnable) {
        if (requestCount == finishedCount && runnable != null) {
            runnable.run();
        }
    }

    /**
     * Fetch the user's personalization status.
     */
    public void fetchPersonalizationStatus() {
        // Fetches the personalisation status without any follow-up work.
        this.fetchPersonalizationStatus(null);
    }


    public static String getConsumerErrorMessage(String keyPrefix) {
        // Builds the resource name from the prefix and the server code, for example
        // consumerDescription_ plus USER_DOES_NOT_EXIST; a null code yields
        // consumerDescription_null. When that lookup comes back empty, the generic
        // internal-server-error name is used instead, and the result is then translated by name.
        String consumerErrorKey = Utils.getStringByName(ConsumerErrorKey.DEFINED_Message.getPrefix() + keyPrefix);
        if (TextUtils.isEmpty(consumerErrorKey)) {
            consumerErrorKey = Utils.getStringByName(ConsumerErrorKey.GENERIC.getPrefix());
        }

        return LocalizationManager.getInstance().getTranslatedStringByName(consumerErrorKey);
    }

    /**
     * Upgrade User's subscription.
     */
    public void upgrade(final Context context, final HashMap<String, Object> subscriptionTypesData, SubscribeCallback callback) {
        // The current plan is read from the currentPlan path of the type data and converted with
        // toString before login, so the data must contain it.
        final String currentSubscriptionTypeId = Utils.getValueByPath(subscriptionTypesData, "currentPlan").toString();

        checkUserLogin(context, new LoginCallback() {
            @Override
            public void onLoginSucceeded(String token, String refreshToken) {
                // In-app verification applies only when payment_platform equals in_app ignoring
                // case and the settings ask for verification; otherwise the upgrade request is
                // made against the current plan.
                boolean verifyInAppPurchase = subscriptionTypesData.containsKey(SUBSCRIPTION_PAYMENT_PLATFORM)
                        && PaymentPlatform.IN_APP.name().equalsIgnoreCase(String.valueOf(subscriptionTypesData.get(SUBSCRIPTION_PAYMENT_PLATFORM)))
                        && NitroApplication.getInstance().getSettingsManager().verifyInAppPurchase();
                if (verifyInAppPurchase) {
                    verifyInAppSubscription(context, subscriptionTypesData, callback);
                } else {
                    UpgradeSubscription(context, subscriptionTypesData, currentSubscriptionTypeId, callback);
                }
            }

            @Override
            public void onLoginFailed(String error) {
                callback.onLoginFailed(error);
            }
        });
    }

    /**
     * Call subscribe API and make user subscribed.
     */
    public void subscribe(final Context context, final HashMap<String, Object> subscriptionTypesData, final SubscribeCallback callback) {
        // The subscription flow is read from the client configuration before login, with api as
        // the default.
        final String subscriptionFlow = SettingsManager.getInstance().getValueFromClientConfig(CONFIG_SUBSCRIPTION_FLOW, "api");
        checkUserLogin(context, new LoginCallback() {
            @Override
            public void onLoginSucceeded(String token, String refreshToken) {

                // Same in-app test as in upgrade; when it does not apply, checkSubscriptionFlow
                // chooses between the web dialog and the purchase API.
                boolean verifyInAppPurchase = subscriptionTypesData.containsKey(SUBSCRIPTION_PAYMENT_PLATFORM)
                        && PaymentPlatform.IN_APP.name().equalsIgnoreCase(String.valueOf(subscriptionTypesData.get(SUBSCRIPTION_PAYMENT_PLATFORM)))
                        && NitroApplication.getInstance().getSettingsManager().verifyInAppPurchase();

                if (verifyInAppPurchase) {
                    verifyInAppSubscription(context, subscriptionTypesData, callback);
                } else {
                    checkSubscriptionFlow(subscriptionFlow, context, subscriptionTypesData, callback);
                }
            }

            @Override
            public void onLoginFailed(String error) {
                callback.onLoginFailed(error);
            }
        });
    }

    private void checkSubscriptionFlow(String foo, Context context, HashMap<String, Object> data, SubscribeCallback callback) {
        // An in_app payment platform found anywhere in the data by a recursive search forces the
        // API flow whatever was configured; the comparison is exact, so only the lowercase text
        // matches here.
        if (PaymentPlatform.IN_APP.name().toLowerCase().equals(Utils.findValueRecursive(data, SUBSCRIPTION_PAYMENT_PLATFORM, Object.class))) {
            foo = "api";
        }
        // dialog opens the web subscription dialog; api and any unknown flow value go to the
        // purchase API.
        switch (foo) {
            case "dialog":
                showSubscriptionDialog(context, data, callback);
                break;
            case "api":
            default:
                purchaseSubscription(context, data, callback);
                break;
        }
    }

    /**
     * Map and set rest of the subscription types.
     */
    public void requestSubscriptions(final Activity activity, UserManager.SubscriptionTypesListener listener) {
        // The listener is stored before the request starts, so a later call made before this
        // response arrives replaces it, and only that later listener is notified.
        setSubscriptionTypesListener(listener);
        JsonObject lcmConfig = APIManager.getRequestConfig("lcm", "purchasableSubscriptionType");
        List<String> contentTypes = new ArrayList<>();

        if (lcmConfig != null) {
            JsonObject query = lcmConfig.getAsJsonObject("query");
            if (query != null) {
                contentTypes = Utils.toStringList(query.getAsJsonArray("inclContTypes"));
            }
        }

        String locale = NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage();

        APIManager.getInstance().performCall("lcm", "purchasableSubscriptionType", (call, responseHeaders, result, error, httpStatusCode) -> {
            // On an error response the stored types stay as they were, an alert appears only when
            // an activity was given, and the listener is not notified.
            if (HttpStatusChecks.isErrorResponse(httpStatusCode, result)) {
                NitroLogger.logDebug("No subscriptionTypes");

                if (activity != null) {
                    DialogUtils.showAlertDialog(activity, R.string.generic_error_title, R.string.generic_error_message);
                }
                return;
            }
            JsonArray resultArray = (JsonArray) result;

            // Types are keyed by String.valueOf of their id. Types sharing an id overwrite each
            // other, with the last one in the array winning, and a type without an id is stored
            // under the text null.
            HashMap<String, HashMap<String, Object>> subscriptionTypes = new HashMap<>();

            for (int i = 0; i < resultArray.size(); i++) {
                if (resultArray.get(i).getAsJsonObject() != null) {
                    HashMap<String, Object> subscriptionType = Utils.toMap(resultArray.get(i).getAsJsonObject());
                    subscriptionTypes.put(String.valueOf(subscriptionType.get(ID)), subscriptionType);
                }
            }
            // The whole types map is replaced, not merged, before the listener is told.
            NitroApplication.getInstance().getSettingsManager().subscriptionTypes.setValue(subscriptionTypes);

            if (mSubscriptionTypesListener != null) {
                mSubscriptionTypesListener.notifyRequestFinishedWithResult();
            }

        }, contentTypes, locale);
    }


    /**
     * Send pending user data changes and fetch the user's data and settings.
     */
    public void fetchUserData() {
        // Pending user-data changes are replayed only for a signed-in user; the follow-up fetches
        // below run in either case.
        Boolean userIsLoggedIn = NitroApplication.getInstance().getSettingsManager().signedIn.getValue();

        if (userIsLoggedIn != null && userIsLoggedIn) {
            // pendingChanges holds key-value pairs kept for later sending; the map read here is
            // the same object the callbacks below shrink and write back.
            HashMap<String, Object> data = (HashMap) NitroApplication.getInstance().getSettingsManager().pendingChanges.getValue();

            if (data != null) {
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    HashMap<String, String> params = new HashMap<>();
                    String key = entry.getKey();
                    // Each value is sent as text under the value field, with one putUserDataByKey
                    // request per key.
                    params.put("value", String.valueOf(entry.getValue()));

                    APIManager.getInstance().performCall("gatewayUserData", "putUserDataByKey",
                            (call, responseHeaders, result, error, httpStatusCode) -> {

                                if (!HttpStatusChecks.isSuccessful(httpStatusCode)) {
                                    NitroLogger.logError("Failed to update pendingChanges for migration of user data");
                                } else {
                                    // When the push option itself was just uploaded, it is fetched
                                    // back so the local setting and analytics match the server.
                                    // When pending changes exist but none is this key, the push
                                    // option is not fetched in this pass.
                                    if (key.equals(PUSH_NOTIFICATION_OPTION_KEY)) {
                                        fetchPushNotificationOption();
                                    }

                                    // A key leaves the pending map only after its request
                                    // succeeded, so failed keys stay for the next fetchUserData.
                                    // An emptied map is stored as null, which makes the next run
                                    // take the branch that fetches the push option.
                                    data.remove(key);
                                    if (data.isEmpty()) {
                                        NitroApplication.getInstance().getSettingsManager().pendingChanges.setValue(null);
                                    } else {
                                        NitroApplication.getInstance().getSettingsManager().pendingChanges.setValue((Map) data);
                                    }
                                }
                            }, key, params);
                }

            } else {
                fetchPushNotificationOption();
            }
        }

        // These fetches run even for a user who is not signed in.
        fetchUserUuid();

        fetchUserInfo();
        Library.getFavouriteManager().fetchFavourites();
        NitroApplication.getInstance().getUserManager().fetchSubscriptions(() -> {
        });
        // fetchPersonalizationStatus runs its runnable after both success and failure, so the user
        // settings are requested once the personalisation response arrives, whatever its status.
        fetchPersonalizationStatus(this::fetchUserSettings);
    }

    /**
     * Whether the current activity allows the rate the app popup.
     */
    protected boolean checkActivityForRateTheAppPopUp() {
        // Returns true here, so any activity may show the rate-the-app popup unless a subclass
        // narrows it.
        return true;
    }

    public boolean areRateTheAppPopupConditionsMet() {
        // Returns false here, so checkAndShowRateTheAppPopup never reaches showRateTheAppPopup
        // unless a subclass overrides this.
        return false;
    }


    public Map<String, String> getCustomSubscriptionDialogQueryParams() {
        // Empty here; a hook for subclasses to add query parameters to the subscription dialog.
        return new HashMap<>();
    }

    /**
     * Fetch Push Notification User data.
     */
    public void fetchPushNotificationOption() {
        // A client or server error, or an empty array or object, means no stored option. A missing
        // local value is then filled from the pushNotificationOption client configuration,
        // defaulting to true, while an existing local value is kept; either way the analytics
        // switch is republished. Otherwise the server value replaces the local one.
        APIManager.getInstance().performCall("gatewayUserData", "getUserDataByKey", (call, responseHeaders, result, error, httpStatusCode) -> {
            if (HttpStatusChecks.isClientOrServerError(httpStatusCode) ||
                    (result instanceof JsonArray && ((JsonArray) result).size() == 0) ||
                    (result instanceof JsonObject && ((JsonObject) result).size() == 0)) {
                if (NitroApplication.getInstance().getSettingsManager().pushNotificationOption.getValue() == null) {
                    boolean pushNotificationOption = Utils.parseBooleanOrDefault(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(PUSH_NOTIFICATION_OPTION_KEY, "true"), true);
                    NitroApplication.getInstance().getSettingsManager().pushNotificationOption.setValue(pushNotificationOption);
                    AnalyticsExtensionsKt.publish(new SwitchMechanism(pushNotificationOption), 1);
                } else {
                    boolean pushNotificationOption = NitroApplication.getInstance().getSettingsManager().pushNotificationOption.getValue();
                    AnalyticsExtensionsKt.publish(new SwitchMechanism(pushNotificationOption), 1);
                }
                // Logged in the missing-key branch even when a fallback value was applied.
                NitroLogger.logError(PUSH_NOTIFICATION_OPTION_KEY + " key doesn't exist");
            } else {
                HashMap<String, Object> resultMap = Utils.toMap((JsonObject) result);

                // The body must be a JSON object here; a missing or unparseable value field gives
                // false, not the configured default.
                boolean pushNotificationOption = Utils.toBooleanOrDefault(resultMap.get("value"), false);

                NitroApplication.getInstance().getSettingsManager().pushNotificationOption.setValue(pushNotificationOption);
                AnalyticsExtensionsKt.publish(new SwitchMechanism(pushNotificationOption), 1);
            }
        }, PUSH_NOTIFICATION_OPTION_KEY);
    }


    public HashMap getPopupConfigurations(String configName) {
        // Returns the stored configuration for one popup key, or null when the key has none.
        // popupsConfigurations must already hold a map, otherwise getValue returns null and the
        // lookup throws.
        return NitroApplication.getInstance().getSettingsManager().popupsConfigurations.getValue().get(configName);
    }

    public Integer getPopupShowCount(String key) {
        // Null until incrementShowCount has stored a count for this key.
        return (Integer) SettingsManager.fetchValue(key + POPUP_COUNT_POSTFIX);
    }


    public void checkUserLogin(Context context, LoginCallback callback) {
        // A stored access token counts as logged in, and the callback gets the stored token pair
        // synchronously, without any dialog.
        if (Utils.hasAccessToken()) {
            callback.onLoginSucceeded(NitroApplication.getInstance().getSettingsManager().accessToken.getValue(),
                    NitroApplication.getInstance().getSettingsManager().refreshToken.getValue());
        } else {
            // A non-cancelable loading dialog covers the login and is dismissed after the callback
            // on both outcomes.
            Dialog dialog = DialogUtils.showLoadingDialog(context, LocalizationManager.getInstance().getTranslatedStringById(R.string.loading), false);
            final String authType = NitroApplication.getInstance().getSettingsManager()
                    .getValueFromClientConfig(AUTH_MODE, AUTH_MODE_AUTO);

            userLogin(context, new LoginCallback() {
                @Override
                public void onLoginSucceeded(String accessToken, String refreshToken) {
                    // Reset before the callback so observers of fetchSubscriptionsFinished wait
                    // for a fetch made with the new login instead of reusing the previous result.
                    NitroApplication.getInstance().getSettingsManager().fetchSubscriptionsFinished.setValue(false);
                    LoginCallbackHelper.onLoginSucceeded(this, accessToken, refreshToken);
                    callback.onLoginSucceeded(accessToken, refreshToken);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onLoginFailed(String error) {
                    callback.onLoginFailed(error);
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                }
            }, authType);
        }
    }

    /**
     * Perform user login.
     */
    public void userLogin(String authenticationMethod) {
        // Login from the current activity with no caller waiting for the result; failures are
        // reported through LoginCallbackHelper.showSilentLoginFailure.
        Activity activity = NitroApplication.getCurrentActivity();
        userLogin(activity, new LoginCallback() {
            @Override
            public void onLoginFailed(String error) {
                LoginCallbackHelper.showSilentLoginFailure(this, error);
            }

            @Override
            public void onLoginSucceeded(String accessToken, String refreshToken) {
                LoginCallbackHelper.onLoginSucceeded(this, accessToken, refreshToken);
            }
        }, authenticationMethod);
    }

    /**
     * Open login dialog or auto login based on accessToken.
     */
    public void userLogin(Context context, final LoginCallback callback, final String authenticationMethod) {
        // The dialog is created now but shown later by whichever login path is chosen.
        Dialog dialog = DialogUtils.createDialogWithCallback(context, callback);
        dialog.setCancelable(true);
        List<String> contentTypes = new ArrayList<>();

        JsonObject lcmConfig = APIManager.getRequestConfig("lcm", "purchasableSubscriptionType");
        if (lcmConfig != null) {
            JsonObject query = lcmConfig.getAsJsonObject("query");
            if (query != null) {
                contentTypes = Utils.toStringList(query.getAsJsonArray("inclContTypes"));
            }
        }

        String locale = NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage();

        // The purchasable subscription types request is made first and its response is not read;
        // the callback only checks whether an access token is stored once the request completes.
        APIManager.getInstance().performCall("lcm", "purchasableSubscriptionType", (call, responseHeaders, result, error, httpStatusCode) -> {
            // Without a stored access token the login fails, a login-failure event is published
            // and a generic error alert is shown.
            if (NitroApplication.getInstance().getSettingsManager().accessToken.getValue() == null) {
                NitroLogger.logDebug("Failed to get access token");
                callback.onLoginFailed("Failed to get access token");
                AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                        .getLoginFailureEvent(AnalyticPublicationsProvider.LoginType.ManualLogin,
                                AnalyticPublicationsProvider.LoginFailureCause.LcmRefreshToken));

                DialogUtils.createAlertDialogFromIds(context, R.string.generic_error_title,
                        R.string.generic_error_message, R.string.serverError_dialog_confirm).show();
            } else {
                NitroLogger.logDebugFormat("Login with access token %s: ", NitroApplication.getInstance().getSettingsManager().accessToken.getValue());
                // Check if auto-login is enabled and we want to auto login the user
                if (NitroApplication.getInstance().getSettingsManager().autoLoginEnabled() && !NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()) {
                    autoLogin(context, dialog, callback, authenticationMethod);
                } else {
                    login(context, dialog, callback, authenticationMethod);
                }
            }
        }, contentTypes, locale);
    }

    /**
     * Perform the autologin.
     */
    public void autoLogin(Context context, Dialog dialog, final LoginCallback callback, final String authenticationMethod) {
        // optInVerification is true here, so a failed auto login falls back to the manual login
        // path.
        this.autoLogin(context, dialog, callback, authenticationMethod, true);
    }

    /**
     * Perform the autologin.
     */
    public void autoLogin(Context context, final LoginCallback callback, final String authenticationMethod) {
        // Creates the dialog tied to the callback and keeps the default of falling back to manual
        // login.
        autoLogin(context, DialogUtils.createDialogWithCallback(context, callback), callback, authenticationMethod);
    }

    /**
     * Perform the autologin.
     */
    public void autoLogin(Context context, final LoginCallback callback, final String authenticationMethod, final boolean optInVerification) {
        // Creates the dialog; optInVerification decides whether a failed auto login falls back to
        // manual login or fails outright.
        autoLogin(context, DialogUtils.createDialogWithCallback(context, callback), callback, authenticationMethod, optInVerification);
    }

    /**
     * Perform the autologin.
     */
    public void autoLogin(Context context, final Dialog dialog, final LoginCallback callback, final String authenticationMethod, final boolean optInVerification) {
        // Auto login is attempted only when an access token is stored, the token starts with C,
        // and the client configuration authType is not web; otherwise the manual login path runs
        // with the same dialog.
        dialog.setCancelable(true);

        if (NitroApplication.getInstance().getSettingsManager().accessToken.getValue() != null && NitroApplication.getInstance().getSettingsManager().accessToken.getValue().startsWith("C") && !NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("authType", "lcm").equals("web")) {
            // Load the auto login dialog only if configured
            boolean autoLoginDialogEnabled = Utils.parseBooleanOrDefault(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("autoLoginDialogEnabled"), true);
            // The progress dialog is shown only when autoLoginDialogEnabled allows it; a missing
            // or unparseable value counts as true.
            if (autoLoginDialogEnabled) {
                View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_auto_login, null, false);
                TextView title = (TextView) dialogView.findViewById(R.id.auto_login_dialog_title);
                TextView message = (TextView) dialogView.findViewById(R.id.auto_login_dialog_message);
                title.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.autoLoginDialog_title));
                message.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.autoLoginDialog_message));
                dialog.setContentView(dialogView);
                // WRAP_CONTENT keeps the auto-login dialog sized to its text rather than to the
                // theme's window size.
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                DialogUtils.showDialogSafely(dialog, NitroApplication.getCurrentActivity(), false);
            }

            // lcmWeb is used when that service is configured, otherwise lcm.
            String lcmUrlName = (APIManager.getServiceConfig("lcmWeb") != null) ? "lcmWeb" : "lcm";

            // The stored access token and the APP channel are passed as call arguments.
            APIManager.getInstance().performCall(lcmUrlName, "autologin", (call, responseHeaders, result, error, httpStatusCode) -> {
                // Dismissed first on every response; on failure, handleAutoLoginFailure may reuse
                // the same dialog to host the manual login web view.
                dialog.dismiss();
                JsonObject jsonResult = (JsonObject) result;

                // Success needs status 200, a body, and both accessToken and refreshToken fields.
                // A body lacking either field is reported as a refresh-token failure, and any
                // other response as a URL failure.
                if (httpStatusCode == 200 && result != null) {
                    if (jsonResult.has("accessToken") && jsonResult.get("accessToken").getAsString() != null &&
                            jsonResult.has("refreshToken") && jsonResult.get("refreshToken").getAsString() != null) {

                        AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                                .getLoginSuccessEvent(AnalyticPublicationsProvider.LoginType.AutoLogin));
                        callback.onLoginSucceeded(jsonResult.get("accessToken").getAsString(), jsonResult.get("refreshToken").getAsString());
                    } else {
                        AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                                .getLoginFailureEvent(AnalyticPublicationsProvider.LoginType.AutoLogin,
                                        AnalyticPublicationsProvider.LoginFailureCause.LcmRefreshToken));
                        handleAutoLoginFailure(context, dialog, callback, authenticationMethod, optInVerification);
                    }
                } else {
                    NitroLogger.logDebug("Failed to auto userLogin");
                    AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                            .getLoginFailureEvent(AnalyticPublicationsProvider.LoginType.AutoLogin,
                                    AnalyticPublicationsProvider.LoginFailureCause.GetUrl));
                    handleAutoLoginFailure(context, dialog, callback, authenticationMethod, optInVerification);
                }
            }, NitroApplication.getInstance().getSettingsManager().accessToken.getValue(), "APP");
        } else {
            login(context, dialog, callback, authenticationMethod);
        }

    }

    private void handleAutoLoginFailure(Context context, Dialog dialog, LoginCallback callback, String authenticationMethod, boolean optInVerification) {
        // With optInVerification the user gets the manual login in the same dialog; without it the
        // caller receives the text Failed to auto userLogin.
        if (optInVerification) {
            login(context, dialog, callback, authenticationMethod);
        } else {
            callback.onLoginFailed("Failed to auto userLogin");
        }
    }

    /**
     * Login through the wifi auto verification or the login web view.
     */
    private void login(Context context, Dialog dialog, final LoginCallback callback, String authenticationMethod) {
        // With wifi auto verification the PIN popup flow is used, and the dialog passed in is
        // never shown.
        if (NitroApplication.getInstance().getSettingsManager().isWifiAutoVerify()) {
            wifiAutoVerify(context, callback);
            return;
        }
        String url;
        // The login URL comes from DialogUrls for the evtetraPayNg flavor and from LcmUrlBuilder
        // with the authentication method otherwise.
        if (NitroApplication.getInstance().getFlavorDelegate().isEvtetraPayNgSupported()) {
            url = DialogUrls.getLoginDialogUrl();
        } else {
            url = LcmUrlBuilder.buildLoginUrl(authenticationMethod);
        }
        // An empty URL publishes a login-failure event and returns without showing the dialog or
        // calling the callback.
        if (TextUtils.isEmpty(url)) {
            AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                    .getLoginFailureEvent(AnalyticPublicationsProvider.LoginType.ManualLogin,
                            AnalyticPublicationsProvider.LoginFailureCause.GetUrl));
            return;
        }
        RenderableWebView renderableWebView = (RenderableWebView) LayoutInflater.from(context).inflate(R.layout.renderable_web_view, null);
        renderableWebView.setJavaScriptEnabled(true);
        // The dismiss listener clears loginDialogIsShowing whichever way the dialog closes,
        // including the dismiss calls in the delegate below.
        dialog.setOnDismissListener(dialogInterface -> loginDialogIsShowing = false);
        AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().getLoginScreenVisitEvent());
        // Set and announced before the web call starts, so listeners learn about the dialog before
        // it appears.
        loginDialogIsShowing = true;
        if (loginDialogIsShowingListener != null) {
            loginDialogIsShowingListener.onLoginDialogIsShowing();
        }
        APIManager.getInstance().performWebViewCall(renderableWebView, url, new WebViewClientDelegate() {
            @Override
            public void onSuccess(String url, HashMap<String, Object> data) {
                // Token fields from the finished web page. trackingId, when present, must be
                // integer text because Integer.valueOf parses it.
                String userToken = (String) data.get("userToken");
                String refreshToken = (String) data.get("refreshToken");
                String trackingId = (String) data.get("trackingId");
                if (trackingId != null) {
                    NitroApplication.getInstance().getSettingsManager().portalTrackingId.setValue(Integer.valueOf(trackingId));
                }
                dialog.dismiss();
                // Both tokens must be present and non-empty; a page that finished without them is
                // reported as the failure No user token retrieved.
                if (userToken != null && !userToken.isEmpty() && refreshToken != null && !refreshToken.isEmpty()) {
                    AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                            .getLoginSuccessEvent(AnalyticPublicationsProvider.LoginType.ManualLogin));
                    callback.onLoginSucceeded(userToken, refreshToken);
                    UserManager.this.onLoginSucceeded();
                } else {
                    AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                            .getLoginFailureEvent(AnalyticPublicationsProvider.LoginType.ManualLogin,
                                    AnalyticPublicationsProvider.LoginFailureCause.LcmRefreshToken));
                    callback.onLoginFailed("No user token retrieved");
                    UserManager.this.onLoginFailed();
                }
                dialog.dismiss();
            }

            @Override
            public void onCanceled(String url, HashMap<String, Object> data) {
                AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                        .getLoginFailureEvent(AnalyticPublicationsProvider.LoginType.ManualLogin,
                                AnalyticPublicationsProvider.LoginFailureCause.CancelledByUser));
                // Matches LoginCallback.LOGIN_CANCELED, so callers can tell a cancellation from
                // other failures.
                callback.onLoginFailed("Cancelled");
                dialog.dismiss();
            }

            @Override
            public void onFailed(String url, HashMap<String, Object> data) {
                // String.valueOf turns a missing errorCode into the text null, which is what the
                // callback then receives.
                String errorCode = String.valueOf(data.get("errorCode"));
                AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                        .getLoginFailureEvent(AnalyticPublicationsProvider.LoginType.ManualLogin,
                                AnalyticPublicationsProvider.LoginFailureCause.GetUrl));
                callback.onLoginFailed(errorCode);
                dialog.dismiss();
            }
        });
        // The web view is attached after the call is set up, and showDialogSafely shows the dialog
        // on the current activity.
        dialog.setContentView(renderableWebView);
        DialogUtils.showDialogSafely(dialog, NitroApplication.getCurrentActivity(), true);
    }

    /**
     * Show the lcm login popup and report its result to the callback.
     */
    private void wifiAutoVerify(Context context, LoginCallback callback) {
        // The PIN popups report through the lcmLoginResult setting, which holds isSuccess plus
        // userToken and refreshToken on success, or error on failure; this observer turns that map
        // into the callback.
        lcmLogin(context);
        NitroApplication.getInstance().getSettingsManager().lcmLoginResult.addObserver(this, loginResult -> {
            if (Utils.toBooleanOrDefault(loginResult.get("isSuccess"), false)) {
                // On success both token entries must be present, since toString is called on them.
                callback.onLoginSucceeded(loginResult.get("userToken").toString(), loginResult.get("refreshToken").toString());
            } else {
                callback.onLoginFailed(loginResult.get("error").toString());
            }
        });
    }

    /**
     * Show the auto verify popup.
     */

    public void showAutoVerifyPopUp(Context context, String msisdn) {
        HashMap<String, Object> popupData = new HashMap<>();
        // The phone number is put under the data key of the popup configuration, from where
        // buildPopup hands it to the dialog.
        popupData.put("phoneNumber", msisdn);
        showPopup(context, "autoVerifyPopUp", popupData);
    }

    /**
     * Show the verify popup.
     */
    public void showVerifyPopUp(Context context, String msisdn) {
        HashMap<String, Object> popupData = new HashMap<>();
        popupData.put("phoneNumber", msisdn);
        showPopup(context, VERIFY_POPUP, popupData);
    }


    public void verifyPinLogin(final String pin, final String popupKey, String msisdn) {
        // The loading dialog is shown while the PIN is checked and dismissed in both outcomes.
        Dialog dialog = showLoadingDialog(true);
        OneTabVerification.INSTANCE.verifyPin(pin, NitroApplication.getCurrentAppcompatActivity(), new PinVerificationCallBack() {
            @Override
            public void verifySuccess(String userToken, String refreshToken) {
                final HashMap<String, Object> loginResultHashMap = new HashMap<>();
                loginResultHashMap.put("isSuccess", true);
                loginResultHashMap.put("userToken", userToken);
                loginResultHashMap.put("refreshToken", refreshToken);
                AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                        .getLoginSuccessEvent(AnalyticPublicationsProvider.LoginType.ManualLogin));
                // Publishing the success map lets the wifiAutoVerify observer complete the login
                // with these tokens.
                NitroApplication.getInstance().getSettingsManager().lcmLoginResult.setValue(loginResultHashMap);

                // Both the popup that asked for the PIN and the verify popup are closed through
                // dismiss events, whichever of them was showing.
                Utils.postDismissEvent(popupKey);
                Utils.postDismissEvent(VERIFY_POPUP);
                dialog.dismiss();
            }

            @Override
            public void verifyFailed(String error) {
                final HashMap<String, Object> loginResultHashMap = new HashMap<>();
                loginResultHashMap.put("isSuccess", false);
                loginResultHashMap.put(ERROR, error);

                AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                        .getLoginFailureEvent(AnalyticPublicationsProvider.LoginType.ManualLogin,
                                AnalyticPublicationsProvider.LoginFailureCause.PinVerificationFailed));

                dialog.dismiss();
                // On the verify popup itself a wrong PIN shows an invalid-PIN alert, and the
                // failure reaches lcmLoginResult only when that alert's button is pressed. From
                // any other popup the user is moved to the verify popup to try again, and no
                // result is published yet.
                if (popupKey.equals(VERIFY_POPUP)) {
                    DialogUtils.showAlertDialogWithListener(NitroApplication.getCurrentActivity(), R.string.generic_error_title,
                            R.string.login_invalid_pin, false, (dialogInterface, which) -> {
                                NitroApplication.getInstance().getSettingsManager().lcmLoginResult.setValue(loginResultHashMap);
                            });
                } else {
                    Utils.postDismissEvent(popupKey);
                    showVerifyPopUp(NitroApplication.getCurrentAppcompatActivity(), msisdn);
                }
            }
        });
    }

    public void lcmLogin(Context context) {
        // The login popup configuration also supplies the phone-number formatting rules and
        // validationErrorMessage, so it must contain them.
        HashMap<String, Object> loginPopupData = NitroApplication.getInstance().getUserManager().getPopupConfigurations(LOGIN_POPUP);
        // Passing true sends the popup through checkPopupConfiguration, so any timesToShow,
        // nextTimeToShow or delayDuration in its configuration applies.
        showPopup(context, LOGIN_POPUP, true,
                NitroDialog.ButtonOrientation.VERTICAL,
                null, new PopupClickCallback() {
                    @Override
                    public void onNegativeButtonClick(NitroDialog dialogInterface) {
                        // Closing with the negative button publishes a cancelled result, which the
                        // wifiAutoVerify observer turns into a login failure.
                        HashMap<String, Object> loginResultHashMap = new HashMap<>();
                        loginResultHashMap.put("isSuccess", false);
                        loginResultHashMap.put(ERROR, "canceled");
                        NitroApplication.getInstance().getSettingsManager().lcmLoginResult.setValue(loginResultHashMap);
                    }

                    @Override
                    public void onPositiveButtonClick(NitroDialog dialogInterface) {
                        PhoneUtils phoneUtils = PhoneUtils.INSTANCE;
                        // The typed number is trimmed and formatted according to the popup
                        // configuration before it is validated.
                        String msisdn = phoneUtils.formatPhoneNumber(dialogInterface.getTextInputLayout().getEditText().getText().toString().trim(), loginPopupData);
                        // A valid number closes the popup, requests a PIN for that number and
                        // opens the auto-verify popup; an invalid one keeps the popup open and
                        // shows the configured error on the input.
                        if (phoneUtils.isValidPhoneNumber(msisdn, loginPopupData)) {
                            dialogInterface.dismiss();
                            OneTabVerification.INSTANCE.sendPin(msisdn, NitroApplication.getCurrentAppcompatActivity());
                            showAutoVerifyPopUp(context, msisdn);
                        } else {
                            dialogInterface.getTextInputLayout().setError(loginPopupData.get("validationErrorMessage").toString());
                        }
                    }

                }, loginPopupData);
    }

    /**
     * Logout the user.
     */
    public void logout() {
        // Logout runs the logout page in a web view inside a cancelable dialog; only a successful
        // page clears the local session, while failure or cancellation just close the dialog.
        Dialog dialog = DialogUtils.createDialog(NitroApplication.getCurrentActivity());
        dialog.setCancelable(true);

        String url = LcmUrlBuilder.buildLogoutUrl();

        // An empty logout URL ends the method before anything is shown, so the user stays signed
        // in.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        RenderableWebView renderableWebView;
        renderableWebView = (RenderableWebView) LayoutInflater.from(NitroApplication.getCurrentActivity()).inflate(R.layout.renderable_web_view, null);

        APIManager.getInstance().performWebViewCall(renderableWebView, url, new WebViewClientDelegate() {
            @Override
            public void onSuccess(String url, HashMap<String, Object> data) {
                userLogout();
                dialog.dismiss();
            }

            @Override
            public void onFailed(String url, HashMap<String, Object> data) {
                dialog.dismiss();
            }

            @Override
            public void onCanceled(String url, HashMap<String, Object> data) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(renderableWebView);
        DialogUtils.showDialogSafely(dialog, NitroApplication.getCurrentActivity(), true);
    }

    public void logoutConfirmationPopupPositiveButtonClick(Context context, Object resultIdentifier) {
        // Reached by reflection from the popup with key logoutConfirmationPopup, whose positive
        // button maps to this method name; it logs out locally and shows the post-logout message.
        userLogout(true);
    }


    /**
     * Perform logout.
     */
    public void userLogout() {
        // Local logout: downloads stop, tokens and msisdn are cleared and web cookies removed; no
        // logout page is loaded on this path.
        APIManager.getInstance().cancelAllDownloads();
        // With the device limit enabled and a registration id stored, the server is also asked to
        // delete this device's info.
        if (Utils.toBoolean(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("enableDeviceLimit", "false"))) {
            if (SettingsManager.getSharedPreferences().contains("device_registration_uuid")) {
                NitroApplication.getInstance().getUserManager().deleteDeviceInfo();
            }
        }
        NitroApplication.getInstance().getSettingsManager().updateAuthorizationTokens(null, null);
        //remove the cookies when user explicitly log out from the app.
        clearCookies(getApplicationContext());

        NitroApplication.getInstance().getSettingsManager().msisdn.setValue(null);
        RenderableWebView renderableWebView = (RenderableWebView) LayoutInflater.from(NitroApplication.getCurrentActivity()).inflate(R.layout.renderable_web_view, null);
    }

    /**
     * Perform logout.
     */
    public void userLogout(boolean needToShowMessage) {

        userLogout();
        if (needToShowMessage) {
            // The snackbar is shown on the current activity after the logout steps have run.
            Utils.showSnackbarOnCurrentActivity(NitroUtilsKt.getLocalizedResource(R.string.post_logout_message));

        }
    }


    /**
     * Clear the cookies.
     */
    public static void clearCookies(Context context) {
        // API level 22 and above removes all cookies and flushes the change to storage. Older
        // levels go through CookieSyncManager, removing all cookies and session cookies between
        // startSync and stopSync and then syncing.
        if (Build.VERSION.SDK_INT >= 22) {
            NitroLogger.logDebug("Using clearCookies code for API >=22");
            // A null callback means the result of the removal is not reported.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            NitroLogger.logDebug("Using clearCookies code for API <22");
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Show the logout popup.
     */
    public void showLogoutPopup() {
        // Shown directly without count or delay checks, with horizontal buttons unless the
        // configuration names another orientation.
        showPopup(NitroApplication.getCurrentActivity()
                , DEVICE_LIMIT_LOGOUT_POPUP, false, NitroDialog.ButtonOrientation.HORIZONTAL, null, new PopupClickCallback() {
                    @Override
                    public void onPositiveButtonClick(NitroDialog dialogInterface) {
                        // delete the device info when the device limit is enabled, otherwise just logout
                        boolean enabledDeviceLimit = Utils.toBoolean(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("enableDeviceLimit", "false"));
                        // With the device limit enabled the device is deleted on the server, and
                        // logout follows only when that request succeeds; without it the local
                        // logout runs at once.
                        if (enabledDeviceLimit) {
                            deleteDeviceInfo();
                        } else {
                            userLogout();
                        }
                    }

                    @Override
                    public void onNegativeButtonClick(NitroDialog dialogInterface) {
                        PopupClickHelper.onPopupConfirmed(this, dialogInterface);
                    }
                });
    }

    /**
     * Show the device limit popup on the current activity once.
     */
    public void showDeviceLimitPopup() {
        RenderableActivity currentActivity = NitroApplication.getCurrentActivity();
        // The popup is skipped when the activity data has shouldShowDialog set to anything other
        // than the text true, for example the text false. It also appears at most once per
        // activity instance because of the activity's own deviceLimitShown flag.
        HashMap data = currentActivity.getData();
        if ((data == null || !data.containsKey("shouldShowDialog") || data.get("shouldShowDialog").equals("true"))
                && !currentActivity.deviceLimitShown) {
            currentActivity.deviceLimitShown = true;
            currentActivity.drawDeviceLimitPopup();
        }
    }

    /**
     * Build popup from data sent by backend.
     */
    public NitroDialogBuilder buildPopup(Context context, HashMap<String, Object> data, NitroDialog.ButtonOrientation buttonOrientation) {
        // No action callback is attached to popups built through this overload.
        return buildPopup(context, data, buttonOrientation, null);
    }


    public NitroDialogBuilder buildPopup(Context context, HashMap<String, Object> data, NitroDialog.ButtonOrientation buttonOrientation, Library.ActionCallback callback) {
        // Every visual property comes from the popup configuration. Text fields are localized
        // through Utils.getLocalizedString, and style fields are cast to String, so a non-text
        // value there throws ClassCastException; missing fields pass on as null. Button ids -1 and
        // -2 are Dialog.BUTTON_POSITIVE and BUTTON_NEGATIVE, and a buttonsOrientation entry
        // overrides the orientation argument.
        NitroDialogBuilder nitroDialogBuilder = new NitroDialogBuilder(context)
                .setPopupKey(Utils.getLocalizedString(data.get(POPUP_KEY)))
                .setTitle(Utils.getLocalizedString(data.get("title")))
                .setTitleGravity((String) data.get("titleGravity"))
                .setTitleSize((String) data.get("titleSize"))
                .setPaddingLeft((String) data.get("paddingLeft"))
                .setPaddingRight((String) data.get("paddingRight"))
                .setPaddingTop((String) data.get("paddingTop"))
                .setMessageMarginStart((String) data.get("marginStartText"))
                .setMessageMarginEnd((String) data.get("marginEndText"))
                .setBodyHTML((String) data.get("bodyHTML"))
                .setPaddingBottom((String) data.get("paddingBottom"))
                .setTitleIcon((String) data.get("titleIcon"))
                .setBackground((String) data.get("background"))
                .setWindowBackground((String) data.get("windowBackground"))
                .setPositiveButtonBackground((String) data.get("positiveButtonBackground"))
                .setPositiveButtonTextColor((String) data.get("positiveButtonTextColor"))
                .setContentBackground((String) data.get("contentBackground"))
                .setHeader(Utils.getLocalizedString(data.get("header")))
                .setImageWidth((String) data.get("imageWidth"))
                .setImageHeight((String) data.get("imageHeight"))
                .setShouldChangeImageSizeInUrl(Utils.toBooleanOrDefault(data.get("shouldChangeImageSizeInUrl"), false))
                .setImageScaleType((String) data.get("imageScaleType"))
                .setImageURL((String) data.get("imageUrl"))
                .setImageAlias((String) data.get("imageAlias"))
                .setButton(Utils.getLocalizedString(data.get("positiveButtonText")), -1)
                .setButton(Utils.getLocalizedString(data.get("negativeButtonText")), -2)
                .setButtonOrientation(data.containsKey("buttonsOrientation")
                        ? NitroDialog.ButtonOrientation.getOrientation((String) data.get("buttonsOrientation"))
                        : buttonOrientation);
        // Defaults apply where keys are missing: inputType 0, message background on, not a
        // voucher, cancelable unless cancelable is present and false, not full screen. A theme
        // name is resolved to a style resource id.
        NitroDialogBuilder result = nitroDialogBuilder
                .setDialogFooter(Utils.getLocalizedString(data.get("dialogFooter")), NitroDialogBuilder.ContentType.HTML)
                .setMessage(Utils.getLocalizedString(data.get("description")), NitroDialogBuilder.ContentType.HTML)
                .setInputDescription(Utils.getLocalizedString(data.get("inputDescription")))
                .setVoucherInputType(String.valueOf(Utils.getOrDefault(data, "inputType", "0")))
                .setMessageBackgroundEnabled(Utils.parseBooleanOrDefault((String) data.get("messageBackgroundEnabled"), true))
                .setFooters((List) data.get("footers"))
                .setIsVoucher(data.get("isVoucher") != null && Utils.toBoolean(data.get("isVoucher")))
                .setVoucherTextInputHint(Utils.getLocalizedString(data.get("voucherTextInputHint")))
                .setCancelable(!data.containsKey("cancelable") || Utils.toBoolean(String.valueOf(data.get("cancelable"))))
                .setFullScreen(Utils.toBooleanOrDefault(data.get("fullScreen"), false))
                .setActionCallback(callback)
                .setTheme(data.containsKey("theme") ? Integer.valueOf(Utils.getStyleResourceId((String) data.get("theme"))) : null)
                .setLayoutName((String) data.get("layoutName"))
                .setExtraDataTemplateName((String) data.get("extraDataTemplateName"))
                .setData((HashMap) data.get("data"));
        // A structureId switches the dialog to the dynamically rendered layout built from that
        // structure.
        if (data.containsKey("structureId")) {
            result.setDialogType("dialog_layout_dynamic_render");
            result.setStructureId(String.valueOf(data.get("structureId")));
        }

        if (data.containsKey("windowRatio")) {
            result.setWindowRatio(String.valueOf(data.get("windowRatio")));
        }

        // JavaScript in the popup follows the popup's own javaScriptEnabled entry, falling back to
        // the client configuration, which defaults to true.
        result.setJavaScriptEnabled(data.containsKey("javaScriptEnabled") ? Utils.toBoolean(data.get("javaScriptEnabled")) : Utils.toBoolean(Utils.getClientConfigValue("javaScriptEnabled", "true")));
        return result;
    }


    /**
     * Remember that the user rated the app.
     */
    protected void onRateTheAppPopupPositiveButtonClick() {
        // Persists that the user rated the app, which hasUserAlreadyRatedTheApp checks before any
        // further prompt.
        SettingsManager.storeValue(HAS_USER_RATED_THE_GAME, true, true);

    }


    /**
     * Remember that the user dismissed the rate the app popup and when.
     */
    protected void onRateTheAppPopupNegativeButtonClick() {
        // Both timestamps get the same moment; checkAndShowRateTheAppPopup counts its waiting days
        // from the closed timestamp.
        SettingsManager.storeValue(POPUP_RATE_THE_APP_WAS_DISMISSED_BY_USER, true, true);
        SettingsManager.storeValue(FIRST_TIME_RATE_THE_APP_CONDITION_TRIGGERED, System.currentTimeMillis(), true);
        SettingsManager.storeValue(RATE_THE_APP_POPUP_CLOSED_TIMESTAMP, System.currentTimeMillis(), true);
    }

    protected HashMap<String, Object> getRateTheAppPopupShowConditions() {
        // Once the user has dismissed the popup, the afterClosedByUser conditions apply instead of
        // the initial ones.
        String conditionType = (Utils.toBoolean(SettingsManager.fetchValue(POPUP_RATE_THE_APP_WAS_DISMISSED_BY_USER, true))) ?
                POPUP_SHOW_CONDITIONS_AFTER_DISMISSED_BY_USER : POPUP_SHOW_CONDITIONS_INITIAL;
        return getRateTheAppPopupShowConditions(conditionType);
    }

    protected HashMap<String, Object> getRateTheAppPopupShowConditions(String type) {
        // Walks rateTheAppPopup, then showConditions, then the type. The popup configuration and
        // its showConditions map must exist, otherwise a NullPointerException is thrown, while a
        // missing type yields null.
        return (HashMap<String, Object>) ((HashMap<String, Object>) getPopupConfigurations(POPUP_KEY_RATE_THE_APP_POPUP).get(POPUP_SHOW_CONDITIONS)).get(type);

    }


    protected String getSubscriptionUpgradePopUpKey(HashMap<String, Object> data) {
        // Returns the standard upgrade popup key whatever the data holds; subclasses can return
        // another key.
        return POPUP_KEY_SUBSCRIPTION_UPGRADE_POPUP;
    }

    private void checkPopupConfiguration(Context currentActivity, String key, NitroDialog.ButtonOrientation buttonOrientation, HashMap<String, Object> popupData, PopupClickCallback popupClickCallback) {
        // Only configurations with timesToShow are rate limited; without it the popup goes
        // straight to the delay check, and its show count is not incremented.
        if (popupData.containsKey(POPUP_TIMES_TO_SHOW)) {
            // timesToShow and nextTimeToShow may be numbers or numeric text, and nextTimeToShow
            // must be present whenever timesToShow is, since the text null does not parse as an
            // integer.
            Integer timesToShow = Integer.valueOf(String.valueOf(popupData.get(POPUP_TIMES_TO_SHOW)));
            Integer count = (Integer) SettingsManager.fetchValue(key + POPUP_COUNT_POSTFIX);
            long lastShowed = System.currentTimeMillis();
            Long lastDateShowed = (Long) SettingsManager.fetchValue(key + POPUP_LAST_DATE_SHOWED_POSTFIX);
            Integer nextTimeToShow = Integer.valueOf(String.valueOf(popupData.get(POPUP_NEXT_TIME_TO_SHOW)));
            // The earliest next show is the last show time plus nextTimeToShow hours, and with no
            // previous show it is now, so a first show passes. Example: a last show at 1,000,000
            // ms with nextTimeToShow 2 gives 1,000,000 + 7,200,000 = 8,200,000 ms.
            lastDateShowed = (lastDateShowed == null) ? lastShowed : lastDateShowed + TimeUnit.HOURS.toMillis((nextTimeToShow == null) ? 0 : nextTimeToShow);
            // Counter less than show count and lastShowedDate greater that next time to show date in hours
            boolean doShow = (lastShowed >= lastDateShowed);
            // Shows only when the interval has passed and fewer than timesToShow shows were
            // counted; for timesToShow 3 and a stored count of 3 the popup stays hidden.
            if ((count == null || count < timesToShow) && doShow)
                checkTimeDelay(currentActivity, key, buttonOrientation, popupData, true, popupClickCallback);
        } else
            checkTimeDelay(currentActivity, key, buttonOrientation, popupData, false, popupClickCallback);
    }

    private void incrementShowCount(String key) {
        // Called after the popup is displayed, so the count and time reflect actual shows rather
        // than requests.
        SettingsManager.incrementValue(key + POPUP_COUNT_POSTFIX);
        SettingsManager.storeValue(key + POPUP_LAST_DATE_SHOWED_POSTFIX, System.currentTimeMillis());
    }

    private void invokeMethodForPopup(Context context, String key, String
            name, Object data) {
        // The key's first letter is lowercased and the suffix appended, so the key must not be
        // empty. The method is looked up among the public methods of the runtime class of the
        // application's UserManager, with exactly the parameters Context and Object, and invoked
        // on this instance.
        key = key.substring(0, 1).toLowerCase() + key.substring(1);
        String methodName = key + name;
        try {
            Method method = NitroApplication.getInstance().getUserManager().getClass().getMethod(methodName, Context.class, Object.class);
            method.setAccessible(true);
            method.invoke(this, context, data);
        } catch (Exception e) {
            // A missing method is normal for popups without a handler and is only logged; an
            // exception thrown inside a found handler arrives wrapped and is logged the same way.
            NitroLogger.logDebugFormat("Error method %s not found", methodName);
        }
    }

    public void showDeactivateSubscriptionPopup(Context context) {
        // Built from localized strings rather than a popup configuration, and not cancelable, so
        // the user must pick one of the two buttons.
        new NitroDialogBuilder(context)
                .setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.deactivateSubscriptionPopup_title))
                .setMessage(LocalizationManager.getInstance().getTranslatedStringById(R.string.deactivateSubscriptionPopup_description), NitroDialogBuilder.ContentType.PLAIN)
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.deactivateSubscriptionPopup_deactivate), -1)
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_cancel), -2)
                .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                .setCancelable(false)
                .setDelegate((dialogInterface, which, resultIdentifier, finishedCallback) -> {
                    // The positive button cancels each stored subscription separately, each with
                    // its own request and result dialog; the negative button runs the terms check
                    // again, which can bring back the acceptance popup.
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            dialogInterface.dismiss();

                            // The subscriptions setting must hold a map here; onSignedInChanged
                            // stores an empty map on sign-out rather than null.
                            HashMap<String, HashMap<String, Object>> subscriptions = NitroApplication.getInstance().getSettingsManager().subscriptions.getValue();
                            for (Map.Entry<String, HashMap<String, Object>> entry : subscriptions.entrySet()) {
                                cancelSubscription(context, entry.getValue());
                            }
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            dialogInterface.dismiss();
                            checkTermsAndConditionsVersion();
                            break;
                    }

                    // The builder's finished callback is notified after either button.
                    if (finishedCallback != null) {
                        finishedCallback.isFinished();
                    }

                }).show();
    }

    private String getVoucherConsumptionErrorMessage(String key) {

        // The failure event carries the raw server code before it is mapped to a localized
        // message; any unknown code maps to the generic consumption error.
        AnalyticsExtensionsKt.publish(NitroApplication.getInstance().getPublicationsProvider().getVoucherRedemptionFailureEvent(key));

        String errorMessage;
        switch (key) {
            case VOUCHER_ALREADY_USED:
                errorMessage = LocalizationManager.getInstance().getTranslatedStringById(R.string.consumption_error_VOUCHER_ALREADY_USED);
                break;
            case VOUCHER_EXPIRED:
                errorMessage = LocalizationManager.getInstance().getTranslatedStringById(R.string.consumption_error_VOUCHER_EXPIRED);
                break;
            case VOUCHER_NOT_FOUND_FOR_CODE:
                errorMessage = LocalizationManager.getInstance().getTranslatedStringById(R.string.consumption_error_VOUCHER_NOT_FOUND_FOR_CODE);
                break;
            case VOUCHER_INVALID_SUBSCRIPTION_TYPE_ID:
                errorMessage = LocalizationManager.getInstance().getTranslatedStringById(R.string.consumption_error_VOUCHER_INVALID_SUBSCRIPTION_TYPE_ID);
                break;
            case DUPLICATE_SUBSCRIPTION:
                errorMessage = LocalizationManager.getInstance().getTranslatedStringById(R.string.consumption_error_VOUCHER_DUPLICATE_SUBSCRIPTION);
                break;
            default:
                errorMessage = LocalizationManager.getInstance().getTranslatedStringById(R.string.consumption_error_GenericError);
                break;
        }

        return errorMessage;
    }

    public void setSubscriptionTypesListener(SubscriptionTypesListener listener) {
        mSubscriptionTypesListener = listener;
    }

    /**
     * Set up the cancel button of a subscription depending on its state and platform.
     */
    public void setSubscriptionCancelButton(Button button, HashMap map) {
        // Decision order: a subscription neither tagged for cancellation nor with subState PENDING
        // gets a visible button that manages the in-app subscription when the in-app billing flow
        // is on and cancels it otherwise. A tagged one stays manageable under in-app billing, and
        // every other case hides the button.
        if (!Utils.toBoolean(map.get(TAGGED_FOR_CANCELLATION)) && !"PENDING".equals(map.get(SUBSCRIPTION_SUB_STATE))) {
            if (NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()) {
                button.setOnClickListener(view -> Library.handleClick(view.getContext(), "my_subscriptions_manage_iap_subscription", button, map));
            } else {
                button.setOnClickListener(view -> Library.handleClick(view.getContext(), "my_subscriptions_cancel_subscription", button, map));
            }
            button.setVisibility(View.VISIBLE);
        } else if (NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()
                && Utils.toBoolean(map.get(TAGGED_FOR_CANCELLATION))) {
            button.setOnClickListener(view -> Library.handleClick(view.getContext(), "my_subscriptions_manage_iap_subscription", button, map));
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
        // An empty map has no platform field, so there is nothing more to adjust.
        if (map.keySet().isEmpty()) {
            return;
        }
        // A platform other than GOOGLE replaces whatever click action was set with an alert
        // telling the user to manage it on the other platform. For {platform-Type: APPLE,
        // taggedForCancellation: false} the button is visible but only shows that alert.
        if (map.containsKey(PLATFORM_TYPE) && !PLATFORM_GOOGLE.equals(String.valueOf(map.get(PLATFORM_TYPE)))) {
            button.setOnClickListener(view -> DialogUtils.showAlertDialog(NitroApplication.getCurrentActivity(),
                    R.string.active_subscription_deactivate_different_platform_error_title,
                    R.string.active_subscription_deactivate_different_platform_error));
        }
    }

    /**
     * Whether any of the user's subscriptions is tagged for cancellation or canceled.
     */
    public boolean hasCanceledSubscription() {
        // True when at least one subscription has taggedForCancellation or canceled set; a null or
        // empty map gives false.
        HashMap<String, HashMap<String, Object>> subscriptions = NitroApplication.getInstance().getSettingsManager().subscriptions.getValue();
        boolean hasCanceled = false;
        if (subscriptions != null && !subscriptions.isEmpty()) {
            boolean taggedForCancellation = false;
            boolean canceled = false;
            for (Map.Entry<String, HashMap<String, Object>> entry : subscriptions.entrySet()) {
                HashMap<String, Object> subscription = entry.getValue();
                // Missing or unparseable flags count as false.
                taggedForCancellation |= Utils.toBooleanOrDefault(subscription.get(TAGGED_FOR_CANCELLATION), false);
                canceled |= Utils.toBooleanOrDefault(subscription.get("canceled"), false);
            }
            if (taggedForCancellation || canceled) {
                hasCanceled = true;
            }
        }
        return hasCanceled;
    }

    /**
     * Show the activation popup in case we have to activate the subscription.
     *
     * @param context               the context currently using.
     * @param subscriptionTypeId    the subscription type ID of the subscription.
     * @param activationPopupClickCallback  the callbacks on positive button click or negative button click.
     */
    public void showActivationPopup(Context context, String subscriptionTypeId, final ActivationPopupClickCallback activationPopupClickCallback) {
        // The popup text is built from the subscription the type id resolves to; whenever that
        // resolution fails, the plain activationPopup configuration is shown instead.
        if (TextUtils.isEmpty(subscriptionTypeId)) {
            showActivationPopup(context, activationPopupClickCallback);
            return;
        }
        final SettingsManager settingsManager = NitroApplication.getInstance().getSettingsManager();
        final HashMap<String, HashMap<String, Object>> subscriptionsMap = settingsManager.subscriptions.getValue();
        final HashMap<String, HashMap<String, Object>> subscriptionTypesMap = settingsManager.subscriptionTypes.getValue();
        // An active subscription with a matching typeId wins over the purchasable type entry with
        // that id; the subscriptions setting must not be null here.
        HashMap<String, Object> subscription = Utils.findFirst(subscriptionsMap.values(), map -> Objects.equals(map.get("typeId"), subscriptionTypeId));

        if (subscription == null && !Utils.isEmptyMap(subscriptionTypesMap) && subscriptionTypesMap.containsKey(subscriptionTypeId)) {
            subscription = subscriptionTypesMap.get(subscriptionTypeId);
        }

        if (subscription == null) {
            showActivationPopup(context, activationPopupClickCallback);
            return;
        }

        HashMap<String, Object> configuration = getPopupConfigurations("activationPopup");
        // Without an activationPopup configuration nothing is shown, and the callback is never
        // called.
        if (configuration == null) {
            return;
        }

        // subscriptionData lists the subscription attributes to insert into the description, one
        // per placeholder.
        List<HashMap<String, Object>> subscriptionData = (List<HashMap<String, Object>>) configuration.get("subscriptionData");

        if (subscriptionData == null) {
            showActivationPopup(context, activationPopupClickCallback);
            return;
        }
        String description = (String) configuration.get("description");
        description = Utils.localize(description);

        // sorting by orders
        Collections.sort(subscriptionData, (map1, map2) -> {
            // Entries are placed in ascending order. An entry without order compares equal to
            // every other, and because the sort is stable, such entries keep their relative
            // position.
            Integer order1 = (Integer) map1.get("order");
            Integer order2 = (Integer) map2.get("order");
            if (order1 != null && order2 != null)
                return order1.compareTo(order2);
            else return 0;
        });

        List<String> formattingArgs = new LinkedList<>();
        for (HashMap<String, Object> data : subscriptionData) {
            final String attribute = (String) data.get("attribute");
            // contingentAmount is computed from the subscription and the app's contingent content
            // types instead of being read; any other attribute is read from the subscription, and
            // a missing one becomes the text null.
            if ("contingentAmount".equals(attribute)) {
                formattingArgs.add(String.valueOf(Subscription.getContingentsAmount(subscription,
                        NitroApplication.getInstance().getApplicationManager().getAppContingentContentTypes())));
                continue;
            }

            formattingArgs.add(String.valueOf(subscription.get(attribute)));
        }

        String[] args = new String[formattingArgs.size()];
        formattingArgs.toArray(args);
        // Arguments fill the placeholders in order. Example: the description Get %s games for %s
        // with entries [{attribute: price, order: 2}, {attribute: contingentAmount, order: 1}] is
        // filled with the contingent amount first and the price second. More placeholders than
        // arguments throw MissingFormatArgumentException, and extra arguments are ignored.
        description = String.format(description, args);

        // A shallow copy, so replacing the description does not change the stored configuration.
        HashMap<String, Object> data = new HashMap<>(configuration);
        data.put("description", description);
        AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                .getSubActivationScreenVisitEvent(subscriptionTypeId, null));
        // The prepared data is displayed directly, with no count or delay checks.
        NitroApplication.getInstance().getUserManager().showPopup(context, "activationPopup", false,
                NitroDialog.ButtonOrientation.HORIZONTAL, null, new PopupClickCallback() {
                    @Override
                    public void onNegativeButtonClick(NitroDialog dialogInterface) {
                        if (activationPopupClickCallback != null) {
                            activationPopupClickCallback.onNegativeButtonClicked();
                        }
                    }

                    @Override
                    public void onPositiveButtonClick(NitroDialog dialogInterface) {
                        if (activationPopupClickCallback != null) {
                            activationPopupClickCallback.onPositiveButtonClicked();
                        }
                    }
                }, data);
    }

    public void showActivationPopup(Context context, final ActivationPopupClickCallback callback) {
        // Shows the stored activationPopup configuration unchanged, with nothing inserted into its
        // description.
        NitroApplication.getInstance().getUserManager().showPopup(context, "activationPopup", false,
                NitroDialog.ButtonOrientation.HORIZONTAL, null, new PopupClickCallback() {
                    @Override
                    public void onNegativeButtonClick(NitroDialog dialogInterface) {
                        if (callback != null) {
                            callback.onNegativeButtonClicked();
                        }
                    }

                    @Override
                    public void onPositiveButtonClick(NitroDialog dialogInterface) {
                        if (callback != null) {
                            callback.onPositiveButtonClicked();
                        }
                    }
                });
    }

    public interface ActivationPopupClickCallback {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }

    public interface PopupClickCallback {
        void onNegativeButtonClick(NitroDialog dialogInterface);

        void onPositiveButtonClick(NitroDialog dialogInterface);
    }

    public void showHowToInstallGuidePopup(Context context, HashMap<String, Object> userData, final SingleButtonPopupClickCallback callback) {
        showPopup(context, "howToInstallGuidePopup", false,
                NitroDialog.ButtonOrientation.HORIZONTAL, null, new PopupClickCallback() {
                    @Override
                    public void onNegativeButtonClick(NitroDialog dialogInterface) {
                        // articleState must be a number or integer text. While the article is
                        // being purchased the operation is cancelled; in any other state the state
                        // is refreshed and the popup closed.
                        int articleStateCode = Integer.parseInt(String.valueOf(userData.get("articleState")));
                        if (ArticleState.checkCurrentState(articleStateCode, ArticleState.PURCHASING)) {
                            Library.getStateManager().cancelOperation(userData, articleStateCode);
                        } else {
                            Library.getStateManager().updateArticleState(userData, articleStateCode);
                            dialogInterface.dismiss();
                        }
                    }

                    @Override
                    public void onPositiveButtonClick(NitroDialog dialogInterface) {
                        if (callback != null) {
                            // The unknown sources flag is set only when a callback was supplied.
                            callback.onPopupButtonClicked();
                            NitroApplication.getInstance().getSettingsManager().unknownSourcesPopupWasShown.setValue(true);

                        }
                    }
                });
    }

    /**
     * Notify when a single button popup is clicked.
     */
    public interface SingleButtonPopupClickCallback {
        void onPopupButtonClicked();
    }

    public void checkAndShowRateTheAppPopup() {
        //check if we can show another rate the game popup
        if (Utils.toBoolean(SettingsManager.fetchValue(POPUP_RATE_THE_APP_WAS_DISMISSED_BY_USER, true))) {
            // The closed timestamp must be stored along with the dismissed flag, as
            // onRateTheAppPopupNegativeButtonClick does, because the cast value is unboxed.
            long firstTimeTriggered = (Long) SettingsManager.fetchValue(RATE_THE_APP_POPUP_CLOSED_TIMESTAMP, true);
            long currentTime = System.currentTimeMillis();
            //check conditions
            HashMap<String, Object> conditions = getRateTheAppPopupShowConditions(POPUP_SHOW_CONDITIONS_AFTER_DISMISSED_BY_USER);
            // Whole days since the dismissal are compared with withinDays: a dismissal 3 days ago
            // with withinDays 7 returns here, while one 7 days ago passes on to the other checks.
            if ((int) TimeUnit.MILLISECONDS.toDays(currentTime - firstTimeTriggered) < Integer.parseInt(String.valueOf(conditions.get(CONDITION_WITHIN_DAYS)))) {
                return;
            }
        }

        // The popup also needs the feature enabled, no earlier rating, installedFromPlayStore set
        // and the subclass conditions met.
        if (NitroApplication.getInstance().getSettingsManager().isRateTheAppPopupEnabled() && !hasUserAlreadyRatedTheApp() &&
                Utils.toBoolean(NitroApplication.getInstance().getSettingsManager().installedFromPlayStore.getValue()) && areRateTheAppPopupConditionsMet()) {
            showRateTheAppPopup();
        }
    }

    /**
     * Show rate the app popup.
     */
    public void showRateTheAppPopup() {
        // Shown only when an AppCompat activity is current and the activity check allows it.
        if (NitroApplication.getCurrentAppcompatActivity() != null && NitroApplication.getInstance().getUserManager().checkActivityForRateTheAppPopUp()) {
            // Uses the skipIfScheduled variant with counting on, so a configured delay is
            // honoured, a popup already waiting is not queued again, and each show is counted.
            checkTimeDelay(NitroApplication.getCurrentAppcompatActivity(), POPUP_KEY_RATE_THE_APP_POPUP,
                    NitroDialog.ButtonOrientation.VERTICAL, getPopupConfigurations(POPUP_KEY_RATE_THE_APP_POPUP),
                    true, new PopupClickCallback() {
                        @Override
                        public void onNegativeButtonClick(NitroDialog dialogInterface) {
                            onRateTheAppPopupNegativeButtonClick();
                        }

                        @Override
                        public void onPositiveButtonClick(NitroDialog dialogInterface) {
                            onRateTheAppPopupPositiveButtonClick();
                        }
                    }, true);
        }
    }

    private boolean hasUserAlreadyRatedTheApp() {
        // A missing flag counts as not rated.
        return Utils.toBooleanOrDefault(SettingsManager.fetchValue(HAS_USER_RATED_THE_GAME, true), false);
    }

    /**
     * Cancel the subscription.
     */
    public void cancelSubscription(Context context, HashMap<String, Object> data) {
        performCancelSubscriptionCall(context, data, new CancelSubscriptionCallback() {
            @Override
            public void onCancelSuccess(Context context, HashMap<String, Object> data) {
                // After a successful cancel the subscriptions are fetched again before the
                // confirmation, so the refreshed state is stored when screens react to the events
                // posted below.
                AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                        .getSubCancellationSuccessEvent(null, null));
                fetchSubscriptions(() -> showCancellationFinished(context));
            }

            private void showCancellationFinished(Context context) {
                // Screens learn of the cancellation through EventBus events; refresh_subscriptions
                // is posted on both the snackbar path and the dialog path.
                EventBus.getDefault().post(new NitroEvent("subscription_canceled"));
                // With the custom snackbar enabled, a closeable success snackbar replaces the
                // dialog and the purchase identifier is cleared at once; on the dialog path it is
                // cleared only when the close button is pressed.
                if (context.getResources().getBoolean(R.bool.custom_snackbar_enabled)) {
                    Utils.showCloseableSnackbarOnCurrentActivity(NitroUtilsKt.getLocalizedResource(R.string.subscription_cancellation_finished_confirmation_message), R.color.top_snack_bar_success);
                    SettingsManager.getInstance().purchaseIdentifier.setValue(null);
                    EventBus.getDefault().post(new NitroEvent("refresh_subscriptions"));
                    return;
                }
                new NitroDialogBuilder(context)
                        .setTitle(NitroUtilsKt.getLocalizedResource(R.string.subscription_cancellation_finished_confirmation_title))
                        .setTitleSize(String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_title_text_size)))
                        .setMessage(HtmlUtils.buildHtml(NitroUtilsKt.getLocalizedResource(R.string.subscription_cancellation_finished_confirmation_message),
                                NitroApplication.getInstance().getString(R.string.CUSTOM_FONT),
                                String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_size)),
                                String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_spacing)),
                                Utils.getColorHex(context, R.color.dialog_background)))
                        .setButton(NitroUtilsKt.getLocalizedResource(R.string.dialog_close), Dialog.BUTTON_POSITIVE)
                        .setDelegate((dialogInterface, which, resultIdentifier, finishedCallback) -> {
                            if (which == Dialog.BUTTON_POSITIVE) {
                                dialogInterface.dismiss();
                                SettingsManager.getInstance().purchaseIdentifier.setValue(null);
                            }
                            if (finishedCallback != null) {
                                finishedCallback.isFinished();
                            }
                        })
                        .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                        .show();
                EventBus.getDefault().post(new NitroEvent("refresh_subscriptions"));
            }

            @Override
            public void onCancelFailed(Context context, HashMap<String, Object> data) {
                DialogUtils.showAlertDialog(NitroApplication.getCurrentActivity(), R.string.generic_error_title, R.string.cancel_subscription_error_message);
            }
        });
    }

    /**
     * Notify callback with success or fail of cancelling a subscription.
     */
    public void performCancelSubscriptionCall(Context context, HashMap<String, Object> data, CancelSubscriptionCallback callback) {
        // Only 4xx and 5xx count as failure; any other status is reported as success. Cancellation
        // is immediate when the client configuration asks for it or the environment is "dev". The
        // evtetraPayNg flavor uses its own service and sends no channel.
        Dialog dialog = DialogUtils.showLoadingDialog(context, NitroUtilsKt.getLocalizedResource(R.string.loading), false);

        // The loading dialog is dismissed before the result is handled, so the callbacks can show
        // their own dialogs.
        APIManager.ApiManagerCallback cancelSubscriptionCallback = (call, responseHeaders, result, error, httpStatusCode) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (HttpStatusChecks.isClientOrServerError(httpStatusCode)) {
                NitroLogger.logDebug("Cancelling subscription has Failed");
                AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                        .getSubCancellationFailureEvent(String.valueOf(error), null, null));
                callback.onCancelFailed(context, data);
                return;
            } else {
                AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                        .getSubCancellationSuccessEvent(null, null));
                callback.onCancelSuccess(context, data);
            }
        };

        // Boolean.parseBoolean accepts only true, ignoring case, so any other configured text or a
        // missing key leaves cancellation not immediate outside the dev environment.
        Boolean cancelImmediately = Boolean.parseBoolean(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("subscriptionsCancelImmediately", "false"))
                || SettingsManager.getEnvironment().equals("dev");

        if (NitroApplication.getInstance().getFlavorDelegate().isEvtetraPayNgSupported()) {
            APIManager.getInstance().performCall("evtetraPayNg", "deleteSubscription", cancelSubscriptionCallback,
                    String.valueOf(data.get(ID)), cancelImmediately);

        } else {
            // The subscription id is sent as text, so a map without an id sends the text null.
            APIManager.getInstance().performCall("lcm", "deleteSubscription", cancelSubscriptionCallback,
                    String.valueOf(data.get(ID)), cancelImmediately, "APP");

        }
    }

    /**
     * Redeem a voucher.
     */
    public void redeemVoucher(final HashMap<String, Object> parameters, APIManager.ApiManagerCallback callback) {

        APIManager.getInstance().performCall("gatewayGames", "redeemVoucher",
                (call, responseHeaders, result, error, httpStatusCode) -> {
                    // On a client or server error the body must be a JSON object with an error
                    // field; its code is mapped to a localized message, which the callback
                    // receives in place of the raw error.
                    if (HttpStatusChecks.isClientOrServerError(httpStatusCode)) {
                        NitroLogger.logError("Failed to redeem voucher");
                        String errorMessage = getVoucherConsumptionErrorMessage(((JsonObject) result).get(UserManager.ERROR).getAsString());
                        callback.onResult(call, responseHeaders, result, errorMessage, httpStatusCode);
                        return;
                    }
                    // A success status with a body passes the response through unchanged; any
                    // other combination, such as a 3xx status or an empty body, leaves the
                    // callback uncalled.
                    if (HttpStatusChecks.isSuccessful(httpStatusCode) && result != null) {
                        NitroLogger.logInfo("SUCCESS");
                        callback.onResult(call, responseHeaders, result, error, httpStatusCode);
                    }
                }, parameters);
    }

    private void fetchUserData(OperationCallback callback) {
        // Every part of the response is copied into the map under the names call, responseHeaders,
        // result, error and httpStatusCode, so OperationCallback receivers can read them.
        APIManager.getInstance().performCall("gatewayGames", "getUserData",
                (call, responseHeaders, result, error, httpStatusCode) -> {
                    HashMap<String, Object> data = new HashMap<String, Object>() {{
                        put("call", call);
                        put("responseHeaders", responseHeaders);
                        put("result", result);
                        put("error", error);
                        put("httpStatusCode", httpStatusCode);
                    }};
                    // Only 4xx and 5xx statuses count as failure.
                    if (HttpStatusChecks.isClientOrServerError(httpStatusCode)) {
                        NitroLogger.logError("could not fetch user data");
                        callback.onFailed(data);
                    } else {
                        callback.onSucceeded(data);
                    }
                });
    }

    private void fetchUserSettings() {
        fetchUserData(new OperationCallback() {
            @Override
            public void onSucceeded() {
                // The overloads without a result map are handed to CallbackDispatcher.
                CallbackDispatcher.skipSucceeded(this);
            }

            @Override
            public void onSucceeded(HashMap<String, Object> params) {
                // Only a JSON object result is read, and each setting changes only when its field
                // is present; missing or unparseable values become false.
                Object obj = params.get("result");
                if (obj instanceof JsonObject) {
                    JsonObject result = (JsonObject) obj;
                    if (result.has("sendAnalyticsReports")) {
                        NitroApplication.getInstance().getSettingsManager().setSendAnalyticsReportValue(Utils.toBooleanOrDefault(result.get("sendAnalyticsReports"), false));
                    }

                    if (result.has("sendCrashReports")) {
                        NitroApplication.getInstance().getSettingsManager().sendCrashReports.setValue(Utils.toBooleanOrDefault(result.get("sendCrashReports"), false));
                    }
                }

            }

            @Override
            public void onFailed() {
                CallbackDispatcher.skipFailed(this);
            }

            @Override
            public void onFailed(HashMap params) {
                CallbackDispatcher.skipFailedWithMap(this, params);
            }

            @Override
            public void onCanceled() {
                CallbackDispatcher.skipCanceled(this);
            }

            @Override
            public void onCanceled(HashMap params) {
                CallbackDispatcher.skipCanceledWithMap(this, params);
            }
        });
    }

    /**
     * Fetch user UUID.
     */
    private void fetchUserUuid() {
        APIManager.getInstance().performCall("gatewayGames", "getTokenDetails", (call, responseHeaders, result, error, httpStatusCode) -> {
            // The uuid from the token details is stored and published to analytics; an empty uuid
            // keeps the stored value.
            if (HttpStatusChecks.isClientOrServerError(httpStatusCode)) {
                NitroLogger.logError("Failed to get user id");
                return;
            }

            if (HttpStatusChecks.isSuccessful(httpStatusCode) && result != null) {

                HashMap<String, Object> data = Utils.toMap((JsonObject) result);
                String userId = (String) data.get("uuid");

                if (!TextUtils.isEmpty(userId)) {
                    NitroApplication.getInstance().getSettingsManager().userUuid.setValue(userId);
                    AnalyticsExtensionsKt.publish(new StringMechanism(userId), 1);
                }

            }

        });
    }

    /**
     * Fetch user info.
     */
    private void fetchUserInfo() {
        boolean shouldFetchUserInfo = Utils.toBoolean(Utils.getClientConfigValue(CONFIG_FETCH_USER_INFO, "false"));
        // Skipped unless the fetchUserInfo client configuration is true.
        if (!shouldFetchUserInfo) {
            return;
        }
        APIManager.getInstance().performCall("lcm", "userInfo", (call, responseHeaders, result, error, httpStatusCode) -> {
            // Any unsuccessful status clears the stored msisdn.
            if (!HttpStatusChecks.isSuccessful(httpStatusCode)) {
                NitroApplication.getInstance().getSettingsManager().msisdn.setValue(null);
                return;
            }

            // The result is turned into text and parsed again, and its displayName primitive
            // becomes the stored msisdn, so that field must be present.
            String msisdn = Utils.toJsonObject(result.toString()).getAsJsonPrimitive("displayName").getAsString();
            NitroApplication.getInstance().getSettingsManager().msisdn.setValue(msisdn);
        });
    }

    /**
     * Delete the registered device info and logout.
     */
    public void deleteDeviceInfo() {
        // The stored device registration id is sent, or empty text when none is stored. Only a
        // successful response logs the user out and forgets the id; a failure leaves both
        // unchanged.
        APIManager.getInstance().performCall("gatewayUserData", "deleteDeviceInfo", (call, responseHeaders, result, error, httpStatusCode) -> {

            if (HttpStatusChecks.isSuccessful(httpStatusCode)) {
                userLogout();
                SettingsManager.getSharedPreferences().edit().remove("device_registration_uuid").apply();

            }

        }, NitroApplication.getInstance().getSettingsManager().getSharedPreferences().getString("device_registration_uuid", ""));

    }

    /**
     * Fetch images.
     */
    public void fetchImagesLookupTable(String imageStructure, final Library.ActionCallback callback) {
        // Requests the structure for imageStructure with omitCache set to true among the structure
        // service's custom parameters.
        APIManager.getInstance().performCall("structure", "structure", (call, responseHeaders, result, error, httpStatusCode) -> {
            // Status 200 with a body stores the substructure array as the images list and reports
            // true; any other response reports false and leaves the list unchanged.
            if (httpStatusCode == 200 && result != null) {
                JsonArray imagesJson = (JsonArray) Utils.getJsonElementByPath((JsonObject) result, "substructure");
                NitroLogger.logDebug("Images list: $imagesJson");
                NitroApplication.getInstance().getSettingsManager().images.setValue((List) Utils.toList(imagesJson));

                if (callback != null) {
                    callback.onActionFinished(true);
                }
            } else {
                if (callback != null) {
                    callback.onActionFinished(false);
                }
            }

        }, Utils.buildStructureId(imageStructure), false,
                APIManager.getCustomParamsForService("structure", new HashMap<String, String>() {{
                    put("omitCache", "true");
                }}));
    }


    /**
     * Initiate Personalization Call.
     */
    public void optInPersonalisation(Context context) {
        // Shows the confirmation popup; its positive button is handled by
        // optInFromPersonalisationPositiveButtonClick through the reflective lookup.
        showPopup(context, "optInFromPersonalisation", false, NitroDialog.ButtonOrientation.HORIZONTAL, null, null);
    }

    /**
     * Initiate Personalization Call.
     */
    public void optInPersonalisation(Context context, final HashMap<String, Object> data) {
        // optInShowPopup set to false skips the confirmation and activates at once without a
        // loading dialog; a missing key or null data shows the popup.
        if (data != null && data.containsKey("optInShowPopup") && !Utils.toBoolean(data.get("optInShowPopup"))) {
            activatePersonalization(true, null);
        } else {
            showPopup(context, "optInFromPersonalisation", false, NitroDialog.ButtonOrientation.HORIZONTAL, null, null);
        }
    }

    public void optInFromPersonalisationPositiveButtonClick(Context context, Object resultIdentifier) {
        // Reached by reflection from the optInFromPersonalisation popup's positive button;
        // activates with a loading dialog.
        activatePersonalization(true, null);
    }

    public void optOutFromPersonalisationPositiveButtonClick(Context context, Object resultIdentifier) {
        // Reached by reflection from the optOutFromPersonalisation popup's positive button;
        // deactivates with a loading dialog.
        deactivatePersonalization(true);
    }

    /**
     * Activate Personalization and update GDPR status.
     */
    public void activatePersonalization(final boolean shouldShowDialog, final Function0<Unit> callback) {
        // The loading dialog is created in either case but shown and dismissed only when
        // shouldShowDialog is true.
        Dialog dialog = showLoadingDialog(shouldShowDialog);
        APIManager.getInstance().performCall("gatewayPersonalization", "putPersonalisation", (call, responseHeaders, result, error, httpStatusCode) -> {
            if (shouldShowDialog && dialog != null) {
                dialog.dismiss();
            }
            // An error shows an alert only when dialogs are allowed; success sets the opt-in and
            // takes any new tokens from the response headers. The callback runs after both
            // outcomes.
            if (HttpStatusChecks.isClientOrServerError(httpStatusCode)) {
                NitroLogger.logDebugFormat("cant Activate Personalization: %s", httpStatusCode);
                if (shouldShowDialog) {
                    DialogUtils.createAlertDialogFromIds(NitroApplication.getCurrentActivity(), R.string.generic_error_title, R.string.failed_to_activate_personalisation_status, R.string.positive_button_text).show();
                }
            } else {
                NitroApplication.getInstance().getSettingsManager().gdprOptIn.setValue(true);
                updateTokensFromHeaders(responseHeaders);
            }
            if (callback != null) {
                callback.invoke();
            }
        }, true);
    }


    public void updatePersonalisationStatus(Boolean enabled) {
        // Asks the user through the opt-in or opt-out popup before anything changes; enabled must
        // not be null, since it is unboxed.
        if (enabled)
            optInPersonalisation(NitroApplication.getCurrentActivity());
        else
            optOutPersonalisation(NitroApplication.getCurrentActivity());
    }

    public void updatePersonalisationStatusWithoutConfirmation(Boolean enabled) {
        // Changes the status at once, without popups or loading dialogs.
        if (enabled)
            activatePersonalization(false, null);
        else
            deactivatePersonalization(false);
    }

    public void optOutPersonalisation(Context context) {
        showPopup(context, "optOutFromPersonalisation", false, NitroDialog.ButtonOrientation.HORIZONTAL, null, null);
    }

    /**
     * Deactivate Personalization and update GDPR status.
     */
    public void deactivatePersonalization(final boolean shouldShowDialog) {
        Dialog dialog = showLoadingDialog(shouldShowDialog);
        // Mirrors activatePersonalization with false as the requested status but takes no
        // callback; a success clears the opt-in through setGdprOptInValue.
        APIManager.getInstance().performCall("gatewayPersonalization", "putPersonalisation", (call, responseHeaders, result, error, httpStatusCode) -> {
            if (shouldShowDialog && dialog != null) {
                dialog.dismiss();
            }
            if (HttpStatusChecks.isClientOrServerError(httpStatusCode)) {
                NitroLogger.logDebugFormat("cant Deactivate  Personalization: %s", httpStatusCode);
                if (shouldShowDialog) {
                    DialogUtils.createAlertDialogFromIds(NitroApplication.getCurrentActivity(), R.string.generic_error_title, R.string.failed_to_deactivate_personalisation_status, R.string.positive_button_text).show();
                }
            } else {
                NitroApplication.getInstance().getSettingsManager().setGdprOptInValue(false);
                updateTokensFromHeaders(responseHeaders);
            }
        }, false);
    }

    public void showDeletePersonalisationConfirmationPopup() {
        showPopup(NitroApplication.getCurrentActivity(), "deletePersonalisationDataConfirmation", false,
                NitroDialog.ButtonOrientation.HORIZONTAL, null, null);
    }

    /**
     * Delete the user's personalization information.
     */
    public void deletePersonalisationDataConfirmationPositiveButtonClick(Context context, Object resultIdentifier) {
        // Reached by reflection from the deletePersonalisationDataConfirmation popup; on success a
        // popup confirms the deletion, on failure a generic error alert appears.
        deletePersonalization(new PersonalizationCallback() {
            public void onSucceeded() {
                showPopup(context, "personalisedDataDeleted", false, NitroDialog.ButtonOrientation.HORIZONTAL, null, null);
            }

            public void onFailed() {
                DialogUtils.createAlertDialogFromIds(NitroApplication.getCurrentActivity(), R.string.generic_error_title, R.string.generic_error_message, R.string.positive_button_text).show();
            }
        });
    }

    public void deletePersonalization(final PersonalizationCallback callback) {
        Dialog dialog = showLoadingDialog(true);
        APIManager.getInstance().performCall("gatewayPersonalization", "deletePersonalization", (call, responseHeaders, result, error, httpStatusCode) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            // A client or server error reports failure.
            if (HttpStatusChecks.isClientOrServerError(httpStatusCode)) {
                if (callback != null) {
                    callback.onFailed();

                }
                NitroLogger.logDebugFormat("cant delete Personalization: %s", httpStatusCode);
                return;
            }
            // Success is reported only when the response carried headers, since
            // updateTokensFromHeaders returns false for null or empty headers; in that case
            // neither callback method runs.
            if (updateTokensFromHeaders(responseHeaders) && callback != null) {
                callback.onSucceeded();
            }
        });
    }

    public void showSubscriptionActivatedGuidePopup(Context context, final ActivationPopupClickCallback callback) {
        showPopup(context, "subscriptionActivatedGuidePopup", false,
                NitroDialog.ButtonOrientation.HORIZONTAL, null, new PopupClickCallback() {
                    @Override
                    public void onNegativeButtonClick(NitroDialog dialogInterface) {
                        if (callback != null) {
                            callback.onNegativeButtonClicked();
                        }
                    }

                    @Override
                    public void onPositiveButtonClick(NitroDialog dialogInterface) {
                        if (callback != null) {
                            callback.onPositiveButtonClicked();
                            // As with the install guide, the unknown sources flag is set only when
                            // a callback was supplied.
                            NitroApplication.getInstance().getSettingsManager().unknownSourcesPopupWasShown.setValue(true);
                        }
                    }
                });
    }

    public void showRefundConfirmationPopup(Context context, PopupClickCallback popupClickCallback) {
        // The refund popups are shown directly with the caller's click handler, with no count or
        // delay checks.
        NitroApplication.getInstance().getUserManager().showPopup(context, "refundConfirmationPopup", false,
                NitroDialog.ButtonOrientation.HORIZONTAL, null, popupClickCallback);
    }

    public void showRefundFailedPopup(Context context, PopupClickCallback popupClickCallback) {
        NitroApplication.getInstance().getUserManager().showPopup(context, "refundFailedPopup", false,
                NitroDialog.ButtonOrientation.HORIZONTAL, null, popupClickCallback);
    }

    public void showRefundSuccessPopup(Context context, PopupClickCallback popupClickCallback) {
        NitroApplication.getInstance().getUserManager().showPopup(context, "refundSuccessPopup", false,
                NitroDialog.ButtonOrientation.HORIZONTAL, null, popupClickCallback);
    }

    /**
     * Show popup with given popup key and data.
     *
     * @param context   current context.
     * @param popupKey  key related to popup.
     * @param popupData data need to show popup.
     */
    public void showPopup(Context context, String popupKey, Map<String, Object> popupData) {
        // The stored configuration for popupKey must exist, because the extra data is put into it
        // under the data key, which buildPopup passes to the dialog.
        HashMap<String, Object> data = getPopupConfigurations(popupKey);
        data.put("data", popupData);
        showPopup(context, popupKey, false, null, null, null, null, data);
    }

    /**
     * Show popup with the popup configuration merged with the given data.
     */
    public void showPopup(Context context, String popupKey, Map<String, Object> popupData, boolean showAfterSchedule, PopupClickCallback popupClickCallback) {
        HashMap<String, Object> data = new HashMap<>();
        // The configuration goes in first and the given data second, so on equal keys the data
        // wins: a configuration title A and data title B give B. The merge builds a new map, so
        // the configuration itself is not changed.
        data.putAll(getPopupConfigurations(popupKey));
        data.putAll(popupData);
        // showAfterSchedule becomes the check flag of the final showPopup, so true applies the
        // count, interval and delay rules.
        showPopup(context, popupKey, showAfterSchedule, null, null, null, popupClickCallback, data);
    }

    /**
     * Show the voucher activation popup.
     */
    public void showVoucherActivationPopup(Context context, final ActivationPopupClickCallback callback) {
        showPopup(context, "voucherActivationPopup", false,
                NitroDialog.ButtonOrientation.HORIZONTAL, null, new PopupClickCallback() {
                    @Override
                    public void onNegativeButtonClick(NitroDialog dialogInterface) {
                        if (callback != null) {
                            callback.onNegativeButtonClicked();
                        }
                    }

                    @Override
                    public void onPositiveButtonClick(NitroDialog dialogInterface) {
                        if (callback != null) {
                            callback.onPositiveButtonClicked();
                        }
                    }
                });
    }

    public boolean showPopup(Context context, String key, Library.ActionCallback callback) {
        // The action callback reaches the dialog builder; this returns true even when no
        // configuration exists for the key.
        showPopup(context, key, false, null, callback, null, null, getPopupConfigurations(key));
        return true;
    }

    public boolean showPopup(Context context, String key, PopupClickCallback popupClickCallback) {
        showPopup(context, key, false, null, popupClickCallback);
        return true;
    }

    public void showPopup(Context context, String key, boolean showAfterSchedule, PopupClickCallback
            popupClickCallback) {
        // These overloads fill missing arguments with null and read the configuration by key; a
        // null orientation lets the configuration's buttonsOrientation decide.
        showPopup(context, key, showAfterSchedule, null, null, popupClickCallback);
    }

    public void showPopup(Context context, String key, boolean showAfterSchedule, Library.ClickCallback
            clickCallback, PopupClickCallback popupClickCallback) {
        showPopup(context, key, showAfterSchedule, null, clickCallback, popupClickCallback);
    }

    public void showPopup(Context
                                  context, String key, boolean showAfterSchedule, NitroDialog.ButtonOrientation
                                  buttonOrientation, Library.ClickCallback clickCallback, PopupClickCallback
                                  popupClickCallback) {
        showPopup(context, key, showAfterSchedule, buttonOrientation, null, clickCallback, popupClickCallback, getPopupConfigurations(key));
    }

    public void showPopup(Context context, String key, boolean showAfterSchedule, NitroDialog.ButtonOrientation
            buttonOrientation, Library.ClickCallback clickCallback, PopupClickCallback popupClickCallback,
                          HashMap<String, Object> popupData) {
        showPopup(context, key, showAfterSchedule, buttonOrientation, null, clickCallback, popupClickCallback, popupData);
    }

    private void checkTimeDelay(Context context, String key,
                                NitroDialog.ButtonOrientation buttonOrientation,
                                HashMap<String, Object> data,
                                boolean incrementShowCount,
                                PopupClickCallback
                                        popupClickCallback) {
        // A null configuration shows nothing.
        if (data != null) {
            if (data.containsKey(POPUP_DELAY_DURATION)) {
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one; the delay value is in seconds.
                Handler mHandler = new Handler();
                mHandler.postDelayed(() -> {
                    displayDelayedPopup(context, key, buttonOrientation, data, incrementShowCount,
                            popupClickCallback);
                }, TimeUnit.SECONDS.toMillis(Integer.valueOf(String.valueOf(data.get(POPUP_DELAY_DURATION)))));
                // Marked as scheduled after posting; displayDelayedPopup removes the mark when the
                // delay ends.
                addPopupToScheduledList(key);
            } else {
                displayDelayedPopup(context, key, buttonOrientation, data, incrementShowCount,
                        popupClickCallback);
            }
        }
    }

    private void checkTimeDelay(Context context, String key,
                                NitroDialog.ButtonOrientation buttonOrientation,
                                HashMap<String, Object> data,
                                boolean incrementShowCount,
                                PopupClickCallback
                                        popupClickCallback, boolean skipIfScheduled) {
        // Don't schedule the same popup twice
        if (skipIfScheduled) {
            // When skipIfScheduled is set, a popup already waiting for its delay is not queued a
            // second time; otherwise the request is passed on as is.
            if (!isPopupShowScheduled(key)) {
                checkTimeDelay(context, key, buttonOrientation, data, incrementShowCount, popupClickCallback);
            }
        } else {
            checkTimeDelay(context, key, buttonOrientation, data, incrementShowCount, popupClickCallback);
        }
    }

    private void displayDelayedPopup(Context context, String key,
                                     NitroDialog.ButtonOrientation buttonOrientation,
                                     HashMap<String, Object> data,
                                     boolean incrementShowCount,
                                     PopupClickCallback
                                             popupClickCallback) {
        // The popup is shown on the activity that is current when it is displayed, not on the
        // context passed in, so after a delay it appears on whichever screen is in front then.
        Activity currentActivity = NitroApplication.getCurrentActivity();
        displayPopup(currentActivity, key, data, buttonOrientation,
                popupClickCallback);
        if (incrementShowCount) {
            // The count grows only for rate-limited shows, and only after the popup was displayed.
            incrementShowCount(key);
        }
        removeFromPopupScheduledList(key);
    }

    private void displayPopup(Context context, String key, HashMap<String, Object> data,
                              NitroDialog.ButtonOrientation buttonOrientation,
                              PopupClickCallback popupClickCallback) {
        displayPopup(context, key, data, buttonOrientation, popupClickCallback, null);
    }

    private void displayPopup(Context context, String key, HashMap<String, Object> data,
                              NitroDialog.ButtonOrientation buttonOrientation,
                              PopupClickCallback popupClickCallback, Library.ActionCallback callback) {
        boolean needToDismissOnSuccess = true;
        // isNeedToDismissOnSuccess lets a configuration keep the popup open after the positive
        // button; a missing or unparseable value means it closes.
        if (data.containsKey("isNeedToDismissOnSuccess")) {
            needToDismissOnSuccess = Utils.toBooleanOrDefault(data.get("isNeedToDismissOnSuccess"), true);
        }
        displayPopup(context, key, data, buttonOrientation, popupClickCallback, callback, needToDismissOnSuccess);
    }

    private void displayPopup(Context context, String key, HashMap<String, Object> data,
                              NitroDialog.ButtonOrientation buttonOrientation,
                              PopupClickCallback popupClickCallback, Library.ActionCallback callback, boolean needToDismissOnSuccess) {
        if (data != null) {
            // The key is written into the data so buildPopup can set it as the dialog's popup key.
            data.put(POPUP_KEY, key);
        }

        buildPopup(context, data, buttonOrientation, callback)
                .setDelegate((dialogInterface, which, resultIdentifier, finishedCallback) -> {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // The positive handler method receives the whole popup data, with the
                            // button's result identifier under actions; the negative handler below
                            // receives only the result identifier.
                            data.put(ACTIONS, resultIdentifier);
                            invokeMethodForPopup(context, key, POSITIVE_BUTTON_CLICK, data);
                            if (popupClickCallback != null) {
                                popupClickCallback.onPositiveButtonClick(dialogInterface);
                            }
                            if (needToDismissOnSuccess) {
                                dialogInterface.dismiss();
                            }
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            invokeMethodForPopup(context, key, NEGATIVE_BUTTON_CLICK, resultIdentifier);
                            // The negative button also reports the dismissal to the
                            // ApplicationManager with the popup data before closing the popup.
                            ApplicationManager.onPopupDismissed(data);
                            if (popupClickCallback != null) {
                                popupClickCallback.onNegativeButtonClick(dialogInterface);
                            }
                            dialogInterface.dismiss();
                            break;
                        case -100: // link inside the popup content clicked
                            // The link is handed to WebClickBridge; only this branch notifies the
                            // finished callback.
                            new WebClickBridge().onAnyClick("link", String.valueOf(resultIdentifier));
                            // Clicking a link in the GDPR popup counts as having seen it.
                            if (key.equals(GDPR_POPUP)) {
                                NitroApplication.getInstance().getSettingsManager().gdprPopupWasShown.setValue(true);
                            }
                            // A link whose query contains closeDialog=true cancels the popup after
                            // the link was handled; other links leave it open.
                            if (Utils.toBoolean(Utils.parseQueryParams(String.valueOf(resultIdentifier)).get(CLOSE_DIALOG_AFTER_LINK_CLICK)))
                                dialogInterface.cancel();

                            if (finishedCallback != null) {
                                finishedCallback.isFinished();
                            }
                    }

                    // Other button ids reach only this log line.
                    NitroLogger.logDebug("Clicked button: " + which + " URL: " + resultIdentifier);
                }).show();

        // trackingConfig triggers page tracking once the popup is shown.
        if (data != null && data.containsKey("trackingConfig")) {
            RenderableHelper.trackPageFromMap((HashMap) data.get("trackingConfig"));
        }
        try {
            // Set the value of corresponding variable to false (i.e. showLoginPopup = false)
            String fieldName = "show" + key.substring(0, 1).toUpperCase() + key.substring(1);
            // The property named show plus the capitalised key, such as showGdprPopup for
            // gdprPopup, is reset to false; keys without such a property only log a warning.
            Property date = (Property) Utils.getPropertyField(NitroApplication.getInstance().getSettingsManager(), fieldName);
            date.setValue(false);
        } catch (Exception e) {
            NitroLogger.logWarningFormat("Failed to get the reflected fields %s", e.toString());
        }
    }


    /**
     * Check if the user gave permission to access restricted content.
     */
    public void checkRestrictedAccess(final HashMap<String, Object> data, final Library.ActionCallback callback) {
        // The data is not read; access is granted exactly when restricted access is disabled in
        // the settings.
        callback.onActionFinished(!(NitroApplication.getInstance().getSettingsManager().isRestrictedAccessEnabled()));
    }


    /**
     * Send push notification user option.
     */
    public void pushNotificationOptIn() {
        // Sends true to the server; the local setting and analytics change only after a successful
        // response.
        updatePushNotificationOption(true);
    }

    /**
     * Stop push Notification event.
     */
    public void pushNotificationOptOut(Context context, Object resultIdentifier) {
        Library.ClickCallback callback = null;
        // resultIdentifier is read as a map: clickCallback is forwarded to the popup, and
        // needToShowPopup set to false skips the confirmation and opts out at once. A non-map
        // identifier keeps the defaults.
        if (resultIdentifier instanceof HashMap && ((HashMap<String, Object>) resultIdentifier).containsKey("clickCallback")) {
            callback = (Library.ClickCallback) ((HashMap<String, Object>) resultIdentifier).get("clickCallback");
        }
        boolean needToShowPopup = true;
        if (resultIdentifier instanceof HashMap && ((HashMap<String, Object>) resultIdentifier).containsKey("needToShowPopup")) {
            needToShowPopup = Utils.toBoolean(((HashMap<String, Object>) resultIdentifier).get("needToShowPopup"));
        }
        if (needToShowPopup) {
            // Shown directly with horizontal buttons; only the positive button sends the opt-out.
            NitroApplication.getInstance().getUserManager()
                    .showPopup(context,
                            "optOutFromNotification",
                            false,
                            NitroDialog.ButtonOrientation.HORIZONTAL,
                            callback,
                            new PopupClickCallback() {
                                @Override
                                public void onPositiveButtonClick(NitroDialog dialogInterface) {
                                    updatePushNotificationOption(false);
                                }

                                @Override
                                public void onNegativeButtonClick(NitroDialog dialogInterface) {
                                    PopupClickHelper.onPopupConfirmed(this, dialogInterface);
                                }
                            });
        } else {
            updatePushNotificationOption(false);
        }
    }

    /**
     * Stop push Notification event.
     */
    private void pushNotificationOptOut() {
        // Publishes the switched-off analytics state only; no user data is sent and the local
        // setting is unchanged.
        AnalyticsExtensionsKt.publish(new SwitchMechanism(false), 1);
    }

    /**
     * Update push notification user option.
     */
    public void updatePushNotificationOption(final boolean value) {
        HashMap<String, String> data = new HashMap<>();
        // The flag is sent as the text true or false under the value field; a failure is only
        // logged.
        data.put("value", String.valueOf(value));
        APIManager.getInstance().performCall("gatewayUserData", "putUserDataByKey", (call, responseHeaders, result, error, httpStatusCode) -> {

            if (HttpStatusChecks.isSuccessful(httpStatusCode)) {
                NitroApplication.getInstance().getSettingsManager().pushNotificationOption.setValue(value);
                AnalyticsExtensionsKt.publish(new SwitchMechanism(value), 1);
            } else {
                NitroLogger.logError("Failed to update " + PUSH_NOTIFICATION_OPTION_KEY + " user data");
            }
        }, PUSH_NOTIFICATION_OPTION_KEY, data);
    }

    public void updateRecommendationAndNotificationStatuses(Boolean enabled) {
        // Enabling sends the push opt-in and activates personalisation silently; disabling
        // publishes the push opt-out event and deactivates personalisation silently.
        if (enabled) {
            pushNotificationOptIn();
            activatePersonalization(false, null);
        } else {
            pushNotificationOptOut();
            deactivatePersonalization(false);
        }
    }

    public void sendAnalyticsReportsSetting(boolean value) {
        HashMap<String, String> data = new HashMap<>();
        data.put("value", String.valueOf(value));
        // Stored on the server under sendAnalyticsReports, the same field fetchUserSettings reads
        // back; no local setting changes here.
        sendUserData("sendAnalyticsReports", data);
    }

    public void sendCrashReportsSetting(boolean value) {
        HashMap<String, String> data = new HashMap<>();
        data.put("value", String.valueOf(value));
        sendUserData("sendCrashReports", data);
    }

    private void sendUserData(String key, Map<?, ?> data) {
        // Failures are only logged, and the request is not repeated.
        APIManager.getInstance().performCall("gatewayUserData", "putUserDataByKey", (call, responseHeaders, result, error, httpStatusCode) -> {
            if (!HttpStatusChecks.isSuccessful(httpStatusCode)) {
                NitroLogger.logErrorFormat("Failed to send %s user data", key);
            }
        }, key, data);
    }

    public boolean showPopup(Context context, String popupKey) {
        // A missing configuration makes the final overload return without showing anything; true
        // is returned either way.
        HashMap<String, Object> popupConfigurations = getPopupConfigurations(popupKey);

        showPopup(context, popupKey, false, null, null, null, null, popupConfigurations);

        return true;
    }

    private void addPopupToScheduledList(String popupKey) {
        scheduledPopupsList.add(popupKey);
    }

    private boolean isPopupShowScheduled(String popupKey) {
        return scheduledPopupsList.contains(popupKey);
    }

    private void removeFromPopupScheduledList(String popupKey) {
        // ArrayList.remove(Object) drops the first equal key, so any duplicate stays marked.
        scheduledPopupsList.remove(popupKey);
    }

    /**
     * Show popup.
     */
    @SuppressWarnings("unchecked")
    public void showPopup(Context context, String key, boolean
            shouldCheckPopupConfiguration,
                          NitroDialog.ButtonOrientation buttonOrientation, Library.ActionCallback callback, Library.ClickCallback
                                  clickCallback, PopupClickCallback
                                  popupClickCallback, HashMap<String, Object> popupData) {
        // needToDismissOnSuccess is true on this path; the isNeedToDismissOnSuccess configuration
        // entry is read only for popups that go through checkTimeDelay.
        showPopup(context, key, shouldCheckPopupConfiguration, buttonOrientation, callback,
                clickCallback,
                popupClickCallback, popupData, true);

    }

    public void showPopup(Context context, String key, boolean
            shouldCheckPopupConfiguration,
                          NitroDialog.ButtonOrientation buttonOrientation, Library.ActionCallback callback, Library.ClickCallback
                                  clickCallback, PopupClickCallback
                                  popupClickCallback, HashMap<String, Object> popupData, boolean needToDismissOnSuccess) {
        // Without a configuration nothing is shown, but the click callback is still notified so
        // the caller is not left waiting.
        if (popupData == null) {
            Utils.notifyCallbackFinished(clickCallback);
            return;
        }
        if (shouldCheckPopupConfiguration) {
            // The checked path applies the count, interval and delay rules and does not forward
            // the action callback. The click callback is notified right away, even if the popup
            // appears only after a delay or not at all.
            checkPopupConfiguration(context, key, buttonOrientation, popupData,
                    popupClickCallback);
            Utils.notifyCallbackFinished(clickCallback);

        } else {
            displayPopup(context, key, popupData, buttonOrientation, popupClickCallback,
                    callback, needToDismissOnSuccess);
            Utils.notifyCallbackFinished(clickCallback);
        }
    }

    public void showSubscriptionUpgradePopup(Context context,
                                             String currentSubscriptionId,
                                             HashMap<String, Object> data,
                                             Library.ClickCallback
                                                     callback, OperationCallback operationCallback) {
        // The target type comes from the standard upgrade popup's targetSubscriptionTypeId, and
        // the popup configuration from the key chosen by getSubscriptionUpgradePopUpKey.
        showSubscriptionUpgradePopup(context,
                currentSubscriptionId,
                getTargetUpgradeSubscriptionTypeId(),
                data,
                callback,
                operationCallback,
                getSubscriptionUpgradePopUpConfiguration(data));
    }

    protected Object getTargetUpgradeSubscriptionTypeId() {
        // Null when no popup configurations are stored or the upgrade popup configuration is
        // missing.
        HashMap<String, HashMap<String, Object>> popupsConfigurations
                = NitroApplication.getInstance().getSettingsManager().popupsConfigurations.getValue();
        if (popupsConfigurations == null) return null;
        HashMap<String, Object> upgradePopup
                = popupsConfigurations.get(POPUP_KEY_SUBSCRIPTION_UPGRADE_POPUP);
        if (upgradePopup == null) return null;
        return upgradePopup.get("targetSubscriptionTypeId");
    }

    private HashMap getSubscriptionUpgradePopUpConfiguration(HashMap<String, Object> data) {
        return getPopupConfigurations(NitroApplication.getInstance().getUserManager().getSubscriptionUpgradePopUpKey(data));
    }

    public void showSubscriptionUpgradePopup(Context context,
                                             String currentSubscriptionId,
                                             Object targetSubscriptionTypeId,
                                             HashMap<String, Object> data,
                                             Library.ClickCallback
                                                     callback, OperationCallback
                                                     operationCallback) {
        showSubscriptionUpgradePopup(context,
                currentSubscriptionId,
                targetSubscriptionTypeId,
                data,
                callback,
                operationCallback,
                getSubscriptionUpgradePopUpConfiguration(data));
    }

    public void showSubscriptionUpgradePopup(Context context,
                                             String currentSubscriptionId,
                                             Object targetSubscriptionTypeId,
                                             HashMap<String, Object> data,
                                             Library.ClickCallback
                                                     callback, OperationCallback
                                                     operationCallback,
                                             HashMap subscriptionUpgradePopupConfig) {

        // Both a non-empty current subscription id and a target type id are required; otherwise
        // the attempt fails through operationCallback, which must then be non-null, and the click
        // callback is notified.
        if (!TextUtils.isEmpty(currentSubscriptionId) && targetSubscriptionTypeId != null) {
            AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                    .getSubUpgradeScreenVisitEvent(String.valueOf(targetSubscriptionTypeId), null));
            Activity activity = NitroApplication.getCurrentActivity();
            // Shown directly with vertical buttons; the popup key comes from
            // getSubscriptionUpgradePopUpKey, so a subclass choice there applies here too.
            NitroApplication.getInstance().getUserManager().showPopup(activity,
                    NitroApplication.getInstance().getUserManager().getSubscriptionUpgradePopUpKey(data), false, NitroDialog.ButtonOrientation.VERTICAL, callback, new PopupClickCallback() {
                        @Override
                        public void onNegativeButtonClick(NitroDialog dialogInterface) {
                            AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().
                                    getSubUpgradeConfirmationResponseEvent(AnalyticPublicationsProvider.ConfirmationResponse.Cancelled,
                                            String.valueOf(targetSubscriptionTypeId), null));
                            // Cancelling ends the article's purchasing state, reports the
                            // cancellation and releases the click callback.
                            Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                            CallbackDispatcher.notifyCanceled(operationCallback, data);
                            Utils.notifyCallbackFinished(callback);
                        }

                        @Override
                        public void onPositiveButtonClick(NitroDialog dialogInterface) {
                            AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().
                                    getSubUpgradeConfirmationResponseEvent(
                                            AnalyticPublicationsProvider.ConfirmationResponse.Confirmed, String.valueOf(targetSubscriptionTypeId),
                                            null));
                            Dialog dialog = DialogUtils.showLoadingDialog(context, LocalizationManager.getInstance().getTranslatedStringById(R.string.loading), false);
                            dialog.show();
                            HashMap<String, Object> parameters = new HashMap<>();
                            // The upgrade targets the new type through the APP channel and asks
                            // for it to take effect immediately; the current subscription id goes
                            // in as a call argument.
                            parameters.put("typeId", targetSubscriptionTypeId);
                            parameters.put("requestChannel", "APP");
                            parameters.put("immediately", true);
                            APIManager.getInstance().
                                    performCall("lcm", "upgradeSubscription", (call, responseHeaders, result, error, httpStatusCode) -> {
                                        if (HttpStatusChecks.isSuccessful(httpStatusCode) && result != null) {
                                            // On success the subscriptions are fetched again
                                            // before the purchasing state is ended and success
                                            // reported, so the new plan is stored when callers
                                            // react.
                                            fetchSubscriptions(() -> {
                                                Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                                                CallbackDispatcher.notifySucceeded(operationCallback, data);
                                                dialog.dismiss();
                                            });
                                        } else {
                                            // Any other response shows the internal server error
                                            // message, ends the purchasing state, reports failure
                                            // and releases the click callback.
                                            ApplicationManager.showMessage(R.string.consumerDescription_INTERNAL_SERVER_ERROR);
                                            Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                                            CallbackDispatcher.notifyFailed(operationCallback, data);
                                            dialog.dismiss();
                                            Utils.notifyCallbackFinished(callback);
                                        }
                                    }, currentSubscriptionId, parameters);

                        }
                    }, subscriptionUpgradePopupConfig);
        } else {
            NitroLogger.logErrorFormat("UserManager.showSubscriptionUpgradePopup: subscriptionId=%s and targetSubscriptionTypeId=%s should not be null or empty",
                    currentSubscriptionId, targetSubscriptionTypeId);

            operationCallback.onFailed(data);
            Utils.notifyCallbackFinished(callback);
        }
    }


    /**
     * Checks if the user already has a subscription to get the content.
     */
    public void showSubscriptionsPopup(final Library.ActionCallback callback) {
        // A null subscribed value is treated like true for this check, yet the action result below
        // is true only for an explicit true, so a null value ends with false.
        if (NitroApplication.getInstance().getSettingsManager().subscribed.getValue() == null || NitroApplication.getInstance().getSettingsManager().subscribed.getValue()) {
            // A suspended subscription blocks the action with a warning snackbar even though the
            // user has a subscription.
            if (ArticleState.hasSuspendedSubscription()) {
                Utils.showSnackbar(NitroApplication.getCurrentActivity().getWindow().getDecorView().getRootView(), LocalizationManager.getInstance().getTranslatedStringById(R.string.inactive_subscription_warning_message), R.color.top_snack_bar_warning);
                callback.onActionFinished(false);
                return;
            }
            callback.onActionFinished(NitroApplication.getInstance().getSettingsManager().subscribed.getValue() != null && NitroApplication.getInstance().getSettingsManager().subscribed.getValue());
        } else if (!Utils.isNetworkConnected()) {
            // Without a network connection, a missing-subscription alert is shown instead of the
            // purchase popup, and the action ends with false.
            DialogUtils.createAlertDialogFromIds(NitroApplication.getCurrentActivity(), R.string.missing_subscription, R.string.missing_subscription_message, R.string.dialog_ok).show();
            callback.onActionFinished(false);
        } else {
            AnalyticsExtensionsKt.publish(AppEventKt.buildEvent(EventType.View, null, "Video Details",
                    "Subscription Overlay", null, (bundle) -> Unit.INSTANCE), 1);
            // The action callback observes subscribed, so a purchase made from the popup finishes
            // the action with the new value. The observer is removed only by the negative button;
            // otherwise it stays registered for later changes.
            NitroApplication.getInstance().getSettingsManager().subscribed.addChangeObserver(this, callback::onActionFinished);
            NitroApplication.getInstance().getUserManager().showPopup(NitroApplication.getCurrentActivity(), "subscriptionsPopup", new PopupClickCallback() {
                @Override
                public void onPositiveButtonClick(NitroDialog dialogInterface) {
                    PopupClickHelper.onPopupCancelled(this, dialogInterface);
                }

                @Override
                public void onNegativeButtonClick(NitroDialog dialogInterface) {
                    callback.onActionFinished(false);
                    NitroApplication.getInstance().getSettingsManager().subscribed.removeObserver(UserManager.this);
                }
            });
        }
    }

    /**
     * Checks if the user suspended subscription (user with invalid payment information).
     */
    public void showPausedSubscriptionDialog() {
        HashMap<String, HashMap<String, Object>> map = NitroApplication.getInstance().getSettingsManager().subscriptions
                .getValue();
        // An empty or missing map shows the inactive dialog at once.
        boolean showDialog = (map == null || map.isEmpty());  // no subscription in map => show dialog
        if (!showDialog) {
            // Entries are checked in HashMap order, which is unspecified, so with several
            // subscriptions the first entry that has no state, a PENDING subState or an INACTIVE
            // state decides. An entry without state ends the check with no dialog.
            for (Map.Entry<String, HashMap<String, Object>> entry: map.entrySet()) {
                HashMap<String, Object> params = entry.getValue();
                if (!params.containsKey(SUBSCRIPTION_STATE)) {
                    return;
                }

                String subscriptionState = (String)params.get(SUBSCRIPTION_STATE);
                String state = (String)params.get(SUBSCRIPTION_SUB_STATE);

                if ("PENDING".equals(state)) {
                    showPausedSubscriptionDialog(state);
                    return;
                }
                if ("INACTIVE".equals(subscriptionState)) {
                    showPausedSubscriptionDialog(subscriptionState);
                    return;
                }
            }
        } else {
            showPausedSubscriptionDialog("INACTIVE");
        }
    }

    /**
     * Checks if the user suspended subscription - INACTIVE (user with invalid payment information) or
     * subState == PENDING(users only for first time subscribers).
     */
    public void showPausedSubscriptionDialog(String state) {

        String errorMessage = LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_SUBSCRIPTION_NOT_ACTIVE);
        String dialogTitle = LocalizationManager.getInstance().getTranslatedStringById(R.string.errorDialog_subscriptionFailedTitle);
        // PENDING selects the pending title and message; every other state uses the not-active
        // texts. state must not be null.
        if (state.equals("PENDING")) {
            errorMessage = LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_SUBSCRIPTION_PENDING);
            dialogTitle = LocalizationManager.getInstance().getTranslatedStringById(R.string.errorDialog_subscriptionPendingTitle);
        }
        Activity currentActivity = NitroApplication.getCurrentActivity();
        new NitroDialogBuilder(currentActivity)
                .setTitle(dialogTitle)
                .setTitleSize(String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_title_text_size)))
                .setMessage(errorMessage)
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_close), Dialog.BUTTON_NEGATIVE)
                .setDelegate((dialogInterface, which, resultIdentifier, finishedCallback) -> {
                    // Closing posts refresh_subscriptions so screens reload after the notice.
                    dialogInterface.dismiss();
                    EventBus.getDefault().post(new NitroEvent("refresh_subscriptions"));
                })
                .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                .show();
    }

    public void onRateTheAppPopupConditionTriggered() {
        checkAndShowRateTheAppPopup();
    }


    public void checkTermsAndConditionsVersion() {
        // The check runs only when enabled in the client configuration, whose default comes from
        // the app's default_check_terms_and_conditions resource.
        boolean shouldCheckTermsAndConditionsVersion = Utils.
                toBoolean(NitroApplication.getInstance().getSettingsManager().
                        getValueFromClientConfig(CONFIG_CHECK_TERMS_AND_CONDITIONS,
                                String.valueOf(NitroApplication.getInstance().getResources().getBoolean(R.bool.default_check_terms_and_conditions))));
        if (!shouldCheckTermsAndConditionsVersion) {
            return;
        }
        APIManager.getInstance().performCall("gatewayUserData", "getUserDataByKey", (call, responseHeaders, result, error, httpStatusCode) -> {

            // No accepted version on the server, signalled by an error or an empty body, shows the
            // acceptance popup.
            if (HttpStatusChecks.isClientOrServerError(httpStatusCode) ||
                    (result instanceof JsonArray && ((JsonArray) result).size() == 0) ||
                    (result instanceof JsonObject && ((JsonObject) result).size() == 0)) {
                showAcceptTermsAndConditionsPopup();
                NitroLogger.logError("Accepted Terms and Condition key doesn't exist");
            } else {
                HashMap<String, Object> resultMap = Utils.toMap((JsonObject) result);
                // A missing value field counts as accepted version 0.
                int termsAndConditionsAcceptedVersion = Integer.valueOf(String.valueOf(Utils.getOrDefault(resultMap, "value", 0)));
                String termsAndConditionsCurrentVersion = NitroApplication.getInstance().getSettingsManager().
                        getValueFromClientConfig(TERMS_AND_CONDITIONS_CURRENT_VERSION);
                // Nothing to compare against when no current version is configured
                if (TextUtils.isEmpty(termsAndConditionsCurrentVersion)) {
                    return;
                }
                // The popup appears when the configured version is higher: accepted 2 and current
                // 3 show it, while current 2 does not.
                if (Integer.valueOf(termsAndConditionsCurrentVersion) > termsAndConditionsAcceptedVersion) {
                    showAcceptTermsAndConditionsPopup();
                }
            }
        }, TERMS_AND_CONDITIONS_ACCEPTED_VERSION);
    }

    private void showAcceptTermsAndConditionsPopup() {
        // Goes through the checked path, so the timesToShow, nextTimeToShow and delayDuration of
        // this popup apply.
        showPopup(NitroApplication.getCurrentActivity(),
                "acceptTermsAndConditionsPopup",
                true,
                NitroDialog.ButtonOrientation.HORIZONTAL,
                null,
                null);
    }

    public void sendTermsAndConditionsVersion() {
        // Records the currently configured version as accepted on the server; with no configured
        // version nothing is sent. The outcome is only logged.
        final String termsAndConditionsCurrentVersion = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(TERMS_AND_CONDITIONS_CURRENT_VERSION);

        if (TextUtils.isEmpty(termsAndConditionsCurrentVersion)) {
            return;
        }

        HashMap<String, String> data = new HashMap<>();
        data.put("value", termsAndConditionsCurrentVersion);

        APIManager.getInstance().performCall("gatewayUserData", "putUserDataByKey", (call, responseHeaders, result, error, httpStatusCode) -> {
            if (!HttpStatusChecks.isSuccessful(httpStatusCode)) {
                NitroLogger.logDebugFormat("sendTermsAndConditionsVersion failed with httpStatusCode %1$s, result %2$s", httpStatusCode, result != null ? result.toString() : "");
            } else {
                NitroLogger.logDebugFormat("sendTermsAndConditionsVersion successful with httpStatusCode %1$s, result %2$s", httpStatusCode, result != null ? result.toString() : "");
            }
        }, TERMS_AND_CONDITIONS_ACCEPTED_VERSION, data);

    }

    public void acceptTermsAndConditionsPopupPositiveButtonClick(Context context, Object resultIdentifier) {
        // Reached by reflection from the acceptance popup's positive button.
        sendTermsAndConditionsVersion();
    }

    public void acceptTermsAndConditionsPopupNegativeButtonClick(Context context, Object resultIdentifier) {
        // Declining opens a second, non-cancelable dialog: unsubscribe leads to the deactivation
        // popup, and cancel runs the terms check again so the user is asked once more.
        new NitroDialogBuilder(context)
                .setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.termsAndConditionsDeclinedPopup_title))
                .setMessage(LocalizationManager.getInstance().getTranslatedStringById(R.string.termsAndConditionsDeclinedPopup_description), NitroDialogBuilder.ContentType.PLAIN)
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.termsAndConditionsDeclinedPopup_unsubscribe), Dialog.BUTTON_POSITIVE)
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_cancel), Dialog.BUTTON_NEGATIVE)
                .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                .setCancelable(false)
                .setDelegate((dialogInterface, which, resultIdentifier1, finishedCallback) -> {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            dialogInterface.dismiss();
                            showDeactivateSubscriptionPopup(context);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            dialogInterface.dismiss();
                            checkTermsAndConditionsVersion();
                            break;
                    }

                    if (finishedCallback != null) {
                        finishedCallback.isFinished();
                    }

                }).show();
    }

    private boolean updateTokensFromHeaders(final HashMap<String, String> headers) {

        // Header names are matched exactly, since HashMap keys are case-sensitive. Any non-empty
        // header map returns true even if it carries neither token header, and each token is
        // replaced only when its own header is present.
        if (headers != null && !headers.isEmpty()) {
            if (headers.containsKey("X-MM-UPDATE-USERTOKEN")) {
                NitroApplication.getInstance().getSettingsManager().accessToken.setValue(headers.get("X-MM-UPDATE-USERTOKEN"));
            }
            if (headers.containsKey("X-MM-UPDATE-REFRESHTOKEN")) {
                NitroApplication.getInstance().getSettingsManager().refreshToken.setValue(headers.get("X-MM-UPDATE-REFRESHTOKEN"));
            }
            return true;
        }
        return false;
    }

    private void showSubscriptionErrorDialog(final String message, final SubscribeCallback callback) {
        // Shows no dialog itself: the error code is turned into a consumer message that the
        // callback receives through onSubscribeFailed, and a null callback drops it.
        String errorMessage = getConsumerErrorMessage(message);

        if (callback == null) {
            return;
        }

        callback.onSubscribeFailed(errorMessage);

    }


    public void updateSubscription(JsonArray jsonElements) {

        // Each element is sorted into cancelled or active by Subscription.isCancelled and keyed by
        // String.valueOf of its id, so entries with equal ids overwrite each other.
        HashMap<String, HashMap<String, Object>> subs = new HashMap<>();
        HashMap<String, HashMap<String, Object>> cancelledSubs = new HashMap<>();
        for (int i = 0; i < jsonElements.size(); i++) {
            JsonObject employeeObject = jsonElements.get(i).getAsJsonObject();
            if (employeeObject != null) {
                HashMap<String, Object> subData = Utils.toMap(employeeObject);
                String subId = String.valueOf(subData.get(ID));
                // The purchase identifier is overwritten for every active entry, so after the loop
                // it holds the id of the last active subscription in array order; an array with no
                // active entry leaves it unchanged.
                if (Subscription.isCancelled(subData)) {
                    cancelledSubs.put(subId, subData);
                } else {
                    //set Subscription purchase identifier for cancellation
                    SettingsManager.getInstance().purchaseIdentifier.setValue(subId);
                    subs.put(subId, subData);
                }

            }
        }
        // Both maps are replaced as a whole, so subscriptions missing from the response disappear
        // from the settings.
        NitroApplication.getInstance().getSettingsManager().subscriptions.setValue(subs);
        NitroApplication.getInstance().getSettingsManager().cancelledSubscriptions.setValue(cancelledSubs);

    }


    private void UpgradeSubscription(Context context, HashMap<String, Object> subscription, String
            currentPlan, SubscribeCallback callback) {

        // The loading dialog stays up until the response has been handled.
        Dialog dialog = DialogUtils.showLoadingDialog(context, LocalizationManager.getInstance().getTranslatedStringById(R.string.loading), false);

        if (TextUtils.isEmpty((String) Utils.getValueByPath(subscription, ID))) {
            callback.onSubscribeFailed(Utils.getStringByName(ConsumerErrorKey.SUBSCRIPTION_TYPE_NOT_FOUND.getPrefix()));
        }

        NitroLogger.logDebugFormat("User Click upgrade now for subscriptionTypeId: %s", subscription);
        HashMap<String, Object> params = getSubscriptionRequestBody(subscription);

        // The evtetraPayNg flavor sends the upgrade to its own service; otherwise lcm is used,
        // with the current plan as the call argument.
        String service = NitroApplication.getInstance().getFlavorDelegate().isEvtetraPayNgSupported() ? "evtetraPayNg" : "lcm";

        APIManager.getInstance().performCall(service, "upgradeSubscription", (call, responseHeaders, result, error, httpStatusCode) -> {

            if ((HttpStatusChecks.isSuccessful(httpStatusCode)) && result != null) {
                NitroLogger.logDebug("upgrade subscription response: " + result);

                HashMap<String, Object> data = Utils.toMap((JsonObject) result);

                // The accepted terms version is sent after each successful upgrade, before the
                // response is classified.
                sendTermsAndConditionsVersion();


                postPurchaseSubscriptionCallSuccess(data, callback);
            } else {
                // A failed response body is also read as a JSON object, so
                // handleErrorPurchaseSubscription can find its error or reason code.
                HashMap<String, Object> data = Utils.toMap((JsonObject) result);
                AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().
                        getSubPurchaseFailureEvent(AnalyticPublicationsProvider.SubFailureCause.Unknown, null, null));
                handleErrorPurchaseSubscription(data, callback);
            }

            if (dialog != null) {
                dialog.dismiss();
            }

        }, currentPlan, params);

    }


    private void verifyInAppSubscription(Context context, HashMap<String, Object> data, SubscribeCallback callback) {
        Dialog dialog = DialogUtils.showLoadingDialog(context, LocalizationManager.getInstance().getTranslatedStringById(R.string.loading), false);
        // The purchase's orderId and purchaseToken are sent together with the type id taken from
        // the id field.
        HashMap<String, Object> params = new HashMap<>();
        params.put("orderId", data.get("orderId"));
        params.put("purchaseToken", data.get("purchaseToken"));
        params.put(SUBSCRIPTION_TYPE_ID, data.get(ID));

        APIManager.getInstance().performCall("lcm", "verifyInAppSubscription", (call, responseHeaders, result, error, httpStatusCode) -> {

            NitroLogger.logDebugFormat("purchase subscription response: %s", result);

            // The body is read as a JSON object before the status is checked.
            HashMap<String, Object> responseData = Utils.toMap((JsonObject) result);

            // A successful status stores the returned subscriptionId as the purchase identifier
            // and reports success with no description; otherwise the error field, or null, is
            // passed to onSubscribeFailed without further mapping.
            if (HttpStatusChecks.isSuccessful(httpStatusCode)) {
                String subscriptionId = String.valueOf(responseData.get(UserManager.SUBSCRIPTION_ID));
                SettingsManager.getInstance().purchaseIdentifier.setValue(subscriptionId);
                callback.onSubscribeSucceeded(subscriptionId, null);

            } else {
                String errorMessage = null;
                if (responseData.containsKey(UserManager.ERROR)) {
                    errorMessage = (String) responseData.get(UserManager.ERROR);
                    NitroLogger.logInfo(errorMessage);
                }

                callback.onSubscribeFailed(errorMessage);
            }

            if (dialog != null) {
                dialog.dismiss();
            }

        }, params);

    }


    private void purchaseSubscription(Context context, HashMap<String, Object> subscription, SubscribeCallback callback) {
        Dialog dialog = DialogUtils.showLoadingDialog(context, LocalizationManager.getInstance().getTranslatedStringById(R.string.loading), false);

        if (TextUtils.isEmpty((String) Utils.getValueByPath(subscription, ID))) {
            callback.onSubscribeFailed(Utils.getStringByName(ConsumerErrorKey.SUBSCRIPTION_TYPE_NOT_FOUND.getPrefix()));
        }

        NitroLogger.logDebugFormat("User Click subscribe now for subscriptionTypeId: %s", subscription);
        HashMap<String, Object> params = getSubscriptionRequestBody(subscription);

        String service = NitroApplication.getInstance().getFlavorDelegate().isEvtetraPayNgSupported() ? "evtetraPayNg" : "lcm";

        // Handled like UpgradeSubscription, but through purchaseSubscription and without a current
        // plan.
        APIManager.getInstance().performCall(service, "purchaseSubscription", (call, responseHeaders, result, error, httpStatusCode) -> {

            if ((HttpStatusChecks.isSuccessful(httpStatusCode)) && result != null) {
                NitroLogger.logDebug("purchase subscription response: " + result);

                HashMap<String, Object> data = Utils.toMap((JsonObject) result);

                sendTermsAndConditionsVersion();

                postPurchaseSubscriptionCallSuccess(data, callback);
            } else {
                HashMap<String, Object> data = Utils.toMap((JsonObject) result);
                AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().
                        getSubPurchaseFailureEvent(AnalyticPublicationsProvider.SubFailureCause.Unknown, null, null));
                handleErrorPurchaseSubscription(data, callback);
            }

            if (dialog != null) {
                dialog.dismiss();
            }

        }, params);

    }

    /**
     * evtetraPayNg bodies carry subscriptionTypeId, taken from that field when set, otherwise from
     * "id". lcm bodies carry typeId and the APP channel, plus attributes and a campaign id when
     * present.
     */
    private HashMap<String, Object> getSubscriptionRequestBody(HashMap<String, Object> subscription) {
        HashMap<String, Object> params = new HashMap<>();

        if (NitroApplication.getInstance().getFlavorDelegate().isEvtetraPayNgSupported()) {
            // A null value and a missing key both fall back to id.
            if (subscription.get(SUBSCRIPTION_TYPE_ID) == null) {
                params.put(SUBSCRIPTION_TYPE_ID, subscription.get(ID));
            } else {
                params.put(SUBSCRIPTION_TYPE_ID, subscription.get(SUBSCRIPTION_TYPE_ID));
            }
        } else {
            params.put("typeId", subscription.get(ID));
            params.put("distributionChannel", "APP");

            if (subscription.containsKey("attributes")) {
                params.put("attributes", subscription.get("attributes"));
            }

            // The campaign id is added only when the settings hold one.
            if (NitroApplication.getInstance().getSettingsManager().getCampaignID() != null) {
                params.put("campaignId", NitroApplication.getInstance().getSettingsManager().getCampaignID());
            }
        }
        return params;
    }


    private void showSubscriptionDialog(Context context, HashMap<String, Object> subscription, final SubscribeCallback callback) {
        // The type id is cast to String, so an id stored as a number throws ClassCastException.
        String subscriptionTypeId = (String) subscription.get(ID);
        final Dialog dialog = DialogUtils.createDialog(context);

        String url = "";
        if (NitroApplication.getInstance().getFlavorDelegate().isEvtetraPayNgSupported()) {
            url = DialogUrls.getSubscriptionDialogUrl(subscriptionTypeId);
        } else {
            url = LcmUrlBuilder.buildSubscribeUrl(subscriptionTypeId);
        }
        dialog.setCancelable(true);

        // The back key reports a cancellation on its key-down event; returning false leaves the
        // dialog's own back handling in place, so the cancelable dialog still closes.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {

            if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        callback.onCancelled();
                        break;
                }
            }
            return false;
        });

        // An empty URL returns before the dialog is shown, without calling the callback.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (TextUtils.isEmpty(subscriptionTypeId)) {
            callback.onSubscribeFailed(Utils.getStringByName(ConsumerErrorKey.SUBSCRIPTION_TYPE_NOT_FOUND.getPrefix()));
        }
        NitroLogger.logDebugFormat("User Click subscribe now for subscriptionTypeId: %s", subscriptionTypeId);

        RenderableWebView renderableWebView;
        renderableWebView = (RenderableWebView) LayoutInflater.from(context).inflate(R.layout.renderable_web_view, null);

        renderableWebView.setJavaScriptEnabled(true);


        APIManager.getInstance().performWebViewCall(renderableWebView, url, new WebViewClientDelegate() {
            @Override
            public void onFailed(String url, HashMap<String, Object> data) {
                String errorCode = String.valueOf(data.get("errorCode"));
                // Failure and cancellation both mark the user as not subscribed.
                NitroApplication.getInstance().getSettingsManager().subscribed.setValue(false);

                // A consumerDescription from the page is shown as it is; otherwise the errorCode
                // is turned into a consumer message, where a missing code becomes the text null.
                String errorMessage = (data.containsKey("consumerDescription")) ? String.valueOf(data.get("consumerDescription")) : getConsumerErrorMessage(errorCode);
                AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                        .getSubPurchaseFailureEvent(AnalyticPublicationsProvider.SubFailureCause.Unknown, null, null));

                callback.onSubscribeFailed(errorMessage);
                dialog.dismiss();
            }

            @Override
            public void onCanceled(String url, HashMap<String, Object> data) {
                NitroLogger.logDebugFormat("User Click cancel subscription for subscriptionTypeId: %s", subscriptionTypeId);
                NitroApplication.getInstance().getSettingsManager().subscribed.setValue(false);
                callback.onCancelled();
                dialog.dismiss();
            }

            @Override
            public void onSuccess(String url, HashMap<String, Object> data) {

                String status = (String) data.get("status");

                NitroLogger.logDebug("purchase subscription response: " + status);

                // The status is compared in upper case, so success also matches, but the original
                // text is passed on. SUBSCRIBE and any other or missing status count as a failure
                // and are mapped to a consumer message.
                switch (status != null ? status.toUpperCase() : "") {
                    case "SUCCESS":
                        postWebSubscriptionSuccess(status, callback, data);
                        break;
                    case "SUBSCRIBE":
                    default:
                        AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                                .getSubPurchaseFailureEvent(AnalyticPublicationsProvider.SubFailureCause.Unknown, null, null));
                        showSubscriptionErrorDialog(status, callback);
                        break;
                }

                dialog.dismiss();
            }

        });
        dialog.setContentView(renderableWebView);
        DialogUtils.showDialogSafely(dialog, NitroApplication.getCurrentActivity(), true);
    }


    private Dialog showLoadingDialog(final boolean shouldShowDialog) {
        // The dialog is created on the current activity in every case but shown only when
        // requested, and it is returned so callers can dismiss it either way.
        Dialog dialog = DialogUtils.createLoadingDialog(NitroApplication.getCurrentActivity(),
                LocalizationManager.getInstance().getTranslatedStringById(R.string.loading), false);
        if (shouldShowDialog && dialog != null) {
            dialog.show();
        }
        return dialog;
    }


    private void postWebSubscriptionSuccess(String status, SubscribeCallback callback, Map<String, Object> data) {
        // The evtetraPayNg flavor sends a fresh user token with the result, which replaces the
        // stored access token.
        if (NitroApplication.getInstance().getFlavorDelegate().isEvtetraPayNgSupported()) {
            updateUserToken(data);
        }

        String subscriptionId = (String) data.get(SUBSCRIPTION_ID);

        AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().
                getSubPurchaseSuccessEvent(null, null, null, subscriptionId));

        // After refreshing, each stored subscription is checked. An entry without state reports
        // success at once, and a PENDING subState or INACTIVE state shows the paused dialog
        // without calling the callback. When every entry has a state and none is paused, success
        // is reported with the id from the web result.
        fetchSubscriptions(() -> {
            String subscriptionIdToSend = subscriptionId;
            Iterator<Map.Entry<String, HashMap<String, Object>>> iterator = NitroApplication.getInstance().getSettingsManager().subscriptions.getValue().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, HashMap<String, Object>> entity = iterator.next();
                HashMap<String, Object> subData = entity.getValue();

                // A missing id from the web result is replaced by the id of the first entry
                // visited.
                if (TextUtils.isEmpty(subscriptionIdToSend)) {
                    subscriptionIdToSend = subData.get("id").toString();
                }

                if (!subData.containsKey(SUBSCRIPTION_STATE)) {
                    onSubscribedFetched(status, callback, subscriptionIdToSend);
                    return;
                }

                String subscriptionState = (String) subData.get(SUBSCRIPTION_STATE);
                String subState = (String) subData.get(SUBSCRIPTION_SUB_STATE);

                if ("PENDING".equals(subState)) {
                    showPausedSubscriptionDialog(subState);
                    return;
                }
                if ("INACTIVE".equals(subscriptionState)) {
                    showPausedSubscriptionDialog(subscriptionState);
                    return;
                }

            }

            onSubscribedFetched(status, callback, subscriptionId);
        });
    }


    /**
     * Sorts a purchase or upgrade response into outcomes by paymentStatus and statusReasonCode.
     * For the evtetraPayNg flavor the status comes from "state" and the id from "id".
     */
    private void postPurchaseSubscriptionCallSuccess(HashMap<String, Object> data, SubscribeCallback
            callback) {

        String paymentStatus = Utils.findStringValue(data, PAYMENTSTATUS);
        String reasonCode = Utils.findStringValue(data, PAYMENTSTATUS_REASON_CODE);


        // The id comes from subscriptionId, falling back to id when that is missing or empty;
        // String.valueOf turns a missing value into the text null, which is why that text is
        // checked.
        String subscriptionId = String.valueOf(data.get(SUBSCRIPTION_ID));

        if (subscriptionId.equals("null") || subscriptionId.isEmpty()) {
            subscriptionId = String.valueOf(data.get(ID));
        }

        // For the evtetraPayNg flavor the status and id come from state and id instead.
        if (NitroApplication.getInstance().getFlavorDelegate().isEvtetraPayNgSupported()) {
            paymentStatus = Utils.findStringValue(data, SUBSCRIPTION_STATE);
            subscriptionId = String.valueOf(data.get(ID));
        }


        //set Subscription purchase identifier for cancellation

        SettingsManager settingsManager = NitroApplication.getInstance().getSettingsManager();
        // Set before the outcome is known, so even a failed purchase leaves this id as the
        // purchase identifier.
        settingsManager.purchaseIdentifier.setValue(subscriptionId);

        // With successOnSubscriptionActivationTimeout enabled, a PENDING status with reason
        // TIMEOUT counts as success.
        boolean subscriptionActivationTimeoutSuccessful = settingsManager.isFeatureEnabled(CONFIG_SUCCESS_ON_SUBSCRIPTION_ACTIVATION_TIMEOUT, false)
                && PAYMENTSTATUS_PENDING.equals(paymentStatus)
                && PAYMENTSTATUS_REASON_CODE_TIMEOUT.equals(reasonCode);


        // Outcomes are checked in this order: an id with no status means success, then the success
        // statuses, then the insufficient-funds pause, then identification failure, then a capture
        // failure without an id, and finally the generic error. Example: paymentStatus PENDING,
        // statusReasonCode TIMEOUT and subscriptionId 42 succeed when the timeout feature is on;
        // with it off they reach the last branch, whose message is looked up as
        // consumerDescription_TIMEOUT.
        if (!subscriptionId.isEmpty() && paymentStatus == null) {
            refreshAndPostSubscriptionSuccess(paymentStatus, callback, subscriptionId);
            AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().
                    getSubPurchaseSuccessEvent(null, null, null, subscriptionId));

        } else if (PAYMENTSTATUS_CAPTURED.equals(paymentStatus) || PAYMENTSTATUS_ACTIVE.equals(paymentStatus)
                || PAYMENTSTATUS_TRIAL.equals(paymentStatus) || subscriptionActivationTimeoutSuccessful) {
            refreshAndPostSubscriptionSuccess(paymentStatus, callback, subscriptionId);
            AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().
                    getSubPurchaseSuccessEvent(null, null, null, subscriptionId));
        } else if (PAYMENTSTATUS_CAPTURE_FAILED.equals(paymentStatus) && PAYMENTSTATUS_REASON_CODE_INSUFFICIENT_FUNDS.equals(reasonCode)) {
            // Insufficient funds refreshes the subscriptions and shows the paused-subscription
            // dialog; the subscribe callback is not called on this path.
            fetchSubscriptions(() -> {
                showPausedSubscriptionDialog();
            });
        } else if (PAYMENTSTATUS_IDENTIFICATION_FAILED.equals(paymentStatus) && PAYMENTSTATUS_REASON_CODE_USER_DOES_NOT_EXIST.equals(reasonCode)) {
            callback.onSubscribeFailed(NitroUtilsKt.getLocalizedResource(R.string.paymentIdentificationFailed));
        } else if (PAYMENTSTATUS_CAPTURE_FAILED.equals(paymentStatus) && HtmlUtils.isNullOrEmpty(subscriptionId)) {
            // Content blocks get their own message; other capture failures use the generic
            // subscription-failed text.
            callback.onSubscribeFailed(
                    NitroUtilsKt.getLocalizedResource(
                            PAYMENTSTATUS_REASON_CODE_CONTENT_BLOCK.equals(reasonCode) ? R.string.paymentContentBlock : R.string.errorDialog_subscriptionFailedTitle
                    )
            );
        } else {
            // The final branch marks the user as not subscribed before reporting the error.
            settingsManager.subscribed.setValue(false);
            // handle subscription not successful cases
            AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().
                    getSubPurchaseFailureEvent(AnalyticPublicationsProvider.SubFailureCause.Unknown, null, null));
            showSubscriptionErrorDialog(Utils.findStringValue(data, getPurchaseSubscriptionErrorMessageKey(data)), callback);

        }
    }

    private String getPurchaseSubscriptionErrorMessageKey(HashMap<String, Object> data) {
        String key;

        // error wins over statusReasonCode when both are present.
        if (data.containsKey(UserManager.ERROR)) {
            key = UserManager.ERROR;
        } else {
            key = PAYMENTSTATUS_REASON_CODE;
        }
        return key;
    }


    private void refreshAndPostSubscriptionSuccess(String status, SubscribeCallback callback, String subscriptionId) {
        // Success is reported only after the subscriptions were fetched again, so callers see the
        // updated state.
        fetchSubscriptions(() -> {
            onSubscribedFetched(status, callback, subscriptionId);
        });
    }

    private void onSubscribedFetched(String status, SubscribeCallback callback, String subscriptionId) {
        // The payment status is passed as the success description and may be null.
        if (callback == null) {
            return;
        }

        callback.onSubscribeSucceeded(subscriptionId, status);
    }

    /**
     * The reason code is preferred only outside the evtetraPayNg flavor; otherwise "error" is read.
     * A missing value becomes "unKnown Error" and falls to the generic path.
     */
    private void handleErrorPurchaseSubscription(HashMap<String, Object> data, SubscribeCallback callback) {

        String key;

        // Example outside the evtetraPayNg flavor: with statusReasonCode X and error Y the switch
        // uses X, but because X matches no case, the message is looked up from Y, since
        // getPurchaseSubscriptionErrorMessageKey prefers error.
        String reasonCode = Utils.findStringValue(data, PAYMENTSTATUS_REASON_CODE);

        if (reasonCode != null && !NitroApplication.getInstance().getFlavorDelegate().isEvtetraPayNgSupported()) {
            key = PAYMENTSTATUS_REASON_CODE;
        } else {
            key = UserManager.ERROR;
        }

        String statusReasonCode = Utils.findStringValue(data, key);

        if (statusReasonCode == null) {
            statusReasonCode = "unKnown Error";
        }

        // Already-subscribed and balance reasons refresh the subscriptions and show the paused
        // dialog without calling the subscribe callback; every other code, including unKnown
        // Error, ends in showSubscriptionErrorDialog.
        switch (statusReasonCode) {
            case PAYMENTSTATUS_USER_ALREADY_SUBSCRIBED:
            case PAYMENTSTATUS_REASON_CODE_INSUFFICIENT_FUNDS:
            case PAYMENTSTATUS_INSUFFICIENT_BALANCE:
                fetchSubscriptions(() -> {
                    showPausedSubscriptionDialog();
                });
                break;
            default:
                showSubscriptionErrorDialog(Utils.findStringValue(data, getPurchaseSubscriptionErrorMessageKey(data)), callback);
        }
    }

    private void updateUserToken(Map<String, Object> data) {
        String userToken = (String) data.get("userToken");
        // Only a non-empty token replaces the stored access token; the refresh token is left
        // untouched.
        if (userToken != null && !userToken.isEmpty()) {
            NitroApplication.getInstance().getSettingsManager().accessToken.setValue(userToken);
        }
    }


    public void fetchPersonalizationStatus(final Runnable runnable) {
        APIManager.getInstance().performCall("gatewayPersonalization", "getPersonalisation", (call, responseHeaders, result, error, httpStatusCode) -> {
                    // On an error response the stored opt-in is kept and the runnable still runs.
                    if (HttpStatusChecks.isErrorResponse(httpStatusCode, result)) {
                        NitroLogger.logDebugFormat("cant get the gdpr status: %s", httpStatusCode);
                        if (runnable != null) {
                            runnable.run();
                        }
                        return;
                    }

                    try {

                        HashMap<String, Object> resultMap = Utils.toMap((JsonObject) result);
                        // userPersonalisationActive becomes the GDPR opt-in; a body that fails to
                        // parse is logged and leaves the setting unchanged. The runnable runs once
                        // per response in every case.
                        NitroApplication.getInstance().getSettingsManager().setGdprOptInValue(Utils.toBoolean(resultMap.get("userPersonalisationActive")));

                    } catch (Exception e) {
                        NitroLogger.logWarningFormat("Exception while parsing gdpr response: %s", e);
                    }

                    if (runnable != null) {
                        runnable.run();
                    }
                }
        );
    }

    /**
     * Outcome of deletePersonalization; neither method runs when a successful response carries no
     * headers.
     */
    public interface PersonalizationCallback {
        void onFailed();

        void onSucceeded();
    }
}
