/*
 * Supplies the default behaviour behind a flavor delegation as static methods that each take the
 * delegation as their first argument. Most methods are constant feature switches or empty view and
 * lifecycle hooks. The networking helpers call APIManager.performCall with a lambda that forwards
 * the response to a matching handle method, and that method writes results into the application's
 * settings manager and then notifies an optional OperationCallback. The shared state is that
 * settings manager, whose accessToken, refreshToken, deviceId, purchaseIdentifier and
 * activeSubscriptions values are read and overwritten here. refreshAccessTokenSync blocks on the
 * network call, while the request methods return at once and finish in their handlers.
 */
package com.quaravex.nitro.interfaces;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;

import okhttp3.ResponseBody;

import com.google.gson.JsonObject;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.NitroDialog;
import com.quaravex.nitro.NitroDialogBuilder;
import com.quaravex.nitro.R;
import com.quaravex.nitro.analytics.AnalyticPublicationsProvider;
import com.quaravex.nitro.analytics.AnalyticsExtensionsKt;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.api.PoliceService;
import com.quaravex.nitro.api.HttpStatusChecks;
import com.quaravex.nitro.managers.ApplicationManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.templates.DynamicButton;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.templates.RenderableWebView;
import com.quaravex.nitro.tools.CurrencyCode;
import com.quaravex.nitro.tools.OperationCallback;
import com.quaravex.nitro.tools.Utils;
import com.quaravex.nitro.tools.DialogUtils;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.HtmlUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Holds no fields, so every result depends only on the arguments and on application-wide
 * singletons such as NitroApplication, LocalizationManager and APIManager.
 */
public final class FlavorDelegationDefaults {
    public static void onPrepare(FlavorDelegation d) {
    }

    public static void setBackButtonTint(FlavorDelegation d, RenderableActivity activity, Object backButton) {
        Utils.setTintColor(backButton, R.color.back_button_color);
    }

    /**
     * A non-null locale is returned unchanged. Otherwise the code goes to the single-argument
     * Locale constructor, which treats it as the language part, so "de" yields a locale with
     * language de and no country.
     */
    public static Locale getLocaleOrDefault(FlavorDelegation d, Locale locale, String countryIso2) {
        if (locale == null) {
            locale = new Locale(countryIso2);
        }
        return locale;
    }

    public static Locale createLocale(FlavorDelegation d, String countryIso2) {
        return new Locale(countryIso2);
    }

    public static Drawable getDialogBackground(FlavorDelegation d, Dialog dialog) {
        return dialog.getWindow().getDecorView().getBackground();
    }

    /**
     * Runs the runnable synchronously on the calling thread; the activity argument plays no part.
     */
    public static void runOnActivity(FlavorDelegation d, RenderableActivity ra, Runnable runnable) {
        runnable.run();
    }

    public static void applyProgressBarColor(FlavorDelegation d, ProgressBar progressBar) {
        Utils.setProgressTint(progressBar, R.color.progressBar_indeterminate);
    }

    public static void onIntentPrepared(FlavorDelegation d, Intent intent, Context context, String articleId, HashMap<String, Object> dataObject, Class cls) {
    }

    public static void loadWebUrl(FlavorDelegation d, RenderableWebView webView, String url) {
        webView.loadUrl(url);
    }

    /**
     * Defaults for the feature switches: this one, purchase and status-bar visibility return true,
     * while the paywall, banner and trial hiding, offline mode, search and cloud-game switches
     * return false.
     */
    public static boolean isDefaultEnabled(FlavorDelegation d) {
        return true;
    }

    public static boolean isPaywallHidden(FlavorDelegation d) {
        return false;
    }

    public static boolean isBannerHidden(FlavorDelegation d) {
        return false;
    }

    public static boolean isTrialHidden(FlavorDelegation d) {
        return false;
    }

    public static boolean isOfflineModeEnabled(FlavorDelegation d) {
        return false;
    }

    public static boolean isSearchEnabled(FlavorDelegation d) {
        return false;
    }

    public static boolean isStatusBarVisible(FlavorDelegation d) {
        return true;
    }

    /**
     * Collections.emptyList is immutable, so a caller that adds to it gets
     * UnsupportedOperationException, whereas createEmptySet returns a new mutable HashSet on each
     * call.
     */
    public static List createEmptyList(FlavorDelegation d) {
        return Collections.emptyList();
    }

    public static HashSet createEmptySet(FlavorDelegation d) {
        return new HashSet();
    }

    /**
     * Publishes the search analytics event only when the list has items, with its size as the
     * count; three items publish the query with 3, and an empty list publishes nothing.
     */
    public static void publishSearchResults(FlavorDelegation d, String query, HashMap<String, Object> articlesResult, ArrayList itemList) {
        if (!Utils.isEmptyCollection(itemList)) {
            AnalyticsExtensionsKt.publish(NitroApplication.getInstance().getPublicationsProvider().getSearchResultsEvent(query, itemList.size()));
        }
    }

    public static String getCancelButtonText(FlavorDelegation d) {
        return LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_cancel);
    }

    public static HashMap getSubscriptionTypes(FlavorDelegation d) {
        return NitroApplication.getInstance().getSettingsManager().subscriptionTypes.get();
    }

    public static void onButtonBound(FlavorDelegation d, final DynamicButton dynamicButton) {
    }

    /**
     * The local variable aliases the caller's map, so both puts change the map that was passed in.
     * The amount must be decimal text such as "4.99", because new BigDecimal throws
     * NumberFormatException otherwise. The currency can be null when its name matches no
     * CurrencyCode, and it is handed to formatPrice as is.
     */
    public static void populatePurchaseOption(FlavorDelegation d, HashMap<String, Object> availablePaymentOptions) {
        HashMap<String, Object> purchasePaymentOption = availablePaymentOptions;

        purchasePaymentOption.put("cellTitle", LocalizationManager.getInstance().getTranslatedStringById(R.string.paymentOptionsDialog_singlePurchase));
        String amountString = Utils.findStringValue(purchasePaymentOption, "amount");
        String currencyString = Utils.findStringValue(purchasePaymentOption, "currency");
        CurrencyCode currency = CurrencyCode.findByNameOrNull(currencyString);
        String price = Utils.formatPrice(new BigDecimal(amountString), currency);
        purchasePaymentOption.put("cellButton", price);
    }

    /**
     * Forwards to isArticleAvailable on the delegation argument, so overriding that method changes
     * this result as well.
     */
    public static boolean checkArticleAvailable(FlavorDelegation d, HashMap<String, Object> article) {
        return d.isArticleAvailable(article);
    }

    public static boolean isArticleAvailableForDevice(FlavorDelegation d, HashMap<String, Object> article) {
        // All five checks must hold. Because && short-circuits, the checks after the first false
        // one are not evaluated, and isDeliverable does not depend on the article.
        return ArticleState.isAvailableForDevice(article) && ArticleState.isFlaggedAvailable(article) && ArticleState.hasPrice(article) && ArticleState.isDeliverable() && ArticleState.isReleased(article);
    }

    public static void onViewBound(FlavorDelegation d, HashMap<String, Object> data, View view) {
    }

    public static void onTertiaryViewBound(FlavorDelegation d, HashMap<String, Object> data, View view) {
    }

    public static void onSecondaryViewBound(FlavorDelegation d, HashMap<String, Object> data, View view) {
    }

    public static void onObserverAttached(FlavorDelegation d, String articleId, HashMap<String, Object> params, LifecycleOwner lifecycle) {
    }

    public static void onArticleDataLoaded(FlavorDelegation d, HashMap<String, Object> articleData) {
    }

    public static boolean isPurchaseEnabled(FlavorDelegation d) {
        return true;
    }

    public static boolean isCloudGameEnabled(FlavorDelegation d) {
        return false;
    }

    /**
     * Only logs an error; nothing is shown to the user.
     */
    public static void showCloudGameUnsupported(FlavorDelegation d, Context context, HashMap<String, Object> game) {
        NitroLogger.logError("Cloud game isn't supported");
    }

    /**
     * Calls the static showCloudGameUnsupported in this class directly, so a different
     * implementation on the delegation argument is not reached from here.
     */
    public static void onCloudGameUnsupportedClick(FlavorDelegation d, Context context, HashMap<String, Object> game, View view) {
        showCloudGameUnsupported(d, context, game);
    }

    /**
     * Calling equals on the constants means a missing key or value yields false instead of a
     * NullPointerException, although attr itself must be non-null.
     */
    public static boolean isOnlineGameAttribute(HashMap<String, Object> attr) {
        return "CONTENT_TYPES".equals(attr.get("key"))
                && "ONLINE_GAME".equals(attr.get("value"));
    }

    /**
     * Returns the id of the first active subscription that grants games: either one of its
     * subscription-type attributes is CONTENT_TYPES/ONLINE_GAME, or its first GAME contingent has
     * amount 0. Returns null when nothing is stored or nothing matches.
     */
    public static String getActiveSubscriptionId(FlavorDelegation d) {
        HashMap<String, HashMap<String, Object>> activeSubscriptions = NitroApplication.getInstance().getSettingsManager().activeSubscriptions.get();
        if (activeSubscriptions == null) {
            return null;
        }
        // The order follows the stored map's iteration, so when several subscriptions match, the
        // id returned is the one met first in that order.
        for (Map.Entry<String, HashMap<String, Object>> subscription : activeSubscriptions.entrySet()) {
            Map<String, Object> item = subscription.getValue();
            Object subscriptionType = item.get("subscriptionType");
            String id = (String) item.get("id");
            boolean anyMatch = false;
            if (subscriptionType != null) {
                Object attributes = ((Map) subscriptionType).get("attributes");
                if (attributes != null) {
                    anyMatch = Utils.anyMatch((List) attributes, FlavorDelegationDefaults::isOnlineGameAttribute);
                }
            }
            // The attribute test wins before contingents are examined, so a subscription with the
            // online-game attribute is returned even if it has no contingents.
            if (anyMatch) {
                return id;
            }
            Object contingents = item.get("contingents");
            if (contingents == null) {
                continue;
            }
            // Only the first contingent whose contentTypes contains GAME is inspected; later GAME
            // contingents in the same list are ignored.
            Map contingent = Utils.findFirst((List) contingents, FlavorDelegationDefaults::isGameContingent);
            if (contingent == null) {
                continue;
            }
            String amount = String.valueOf(contingent.get("amount"));
            // The amount is turned into text and parsed as an int, so it must print as an integer.
            // For example, amount 0 matches and returns the id, while amount 5 moves on to the
            // next subscription.
            anyMatch = Integer.parseInt(amount) == 0;
            if (anyMatch) {
                return id;
            }
        }
        return null;
    }

    public static boolean isGameContingent(Map contingent) {
        // A contingent without a contentTypes list makes this throw NullPointerException, which
        // propagates out of getActiveSubscriptionId.
        return ((List) contingent.get("contentTypes")).contains("GAME");
    }

    /**
     * requestDeviceId's lambda passes (call, params, body, error, statusCode), so result receives
     * the parsed response body and body receives the error payload.
     */
    public static void handleDeviceIdResponse(FlavorDelegation d, OperationCallback operationCallback, Call<?> apiCall, HashMap<String, String> pathParams, Object result, Object body, int statusCode) {
        // A success code with a non-null result stores the id and reports success. Codes that
        // neither status check accepts, or success with a null result, leave the callback
        // uncalled.
        if (HttpStatusChecks.isSuccessful(statusCode) && result != null) {
            JsonObject jsonObject = (JsonObject) result;
            HashMap deviceIdObject = Utils.toMap(jsonObject);
            String deviceId = (String) deviceIdObject.get("id");
            // An empty id is logged and the method returns without calling onSucceeded or
            // onFailed, so the callback never hears back.
            if (TextUtils.isEmpty(deviceId)) {
                NitroLogger.logError("deviceId is empty");
                return;
            }
            NitroLogger.logDebug("deviceId : " + deviceId);
            NitroApplication.getInstance().getSettingsManager().deviceId.set(deviceId);
            if (operationCallback != null) {
                operationCallback.onSucceeded();
            }
        } else if (HttpStatusChecks.isClientOrServerError(statusCode)) {
            NitroLogger.logError("Failed to get deviceId");
            if (operationCallback != null) {
                // The error map carries the HTTP status and the error payload under the keys the
                // callback receives.
                HashMap<String, Object> error = new HashMap<String, Object>() {{
                    put("httpStatusCode", statusCode);
                    put("error", body);
                }};
                operationCallback.onFailed(error);
            }
        }
    }

    /**
     * With no games gateway key, the method shows a server-error message and returns before any
     * request, and the callback is not invoked.
     */
    public static void requestDeviceId(FlavorDelegation d, OperationCallback securityViewModel) {
        String gameGatewayKey = NitroApplication.getInstance().getSettingsManager().getGatewayKey("gatewayGames");
        if (TextUtils.isEmpty(gameGatewayKey)) {
            ApplicationManager.showMessage(R.string.consumerDescription_INTERNAL_SERVER_ERROR);
            NitroLogger.logError("gatewayKey is null");
            return;
        }
        // Passes the gateway key and the platform's http.agent property, the default HTTP
        // user-agent string, as the call arguments.
        APIManager.getInstance().performCall(
                "gatewayGames",
                "device",
                (call, params, body, error, statusCode) -> handleDeviceIdResponse(d, securityViewModel, call, params, body, error, statusCode),
                gameGatewayKey,
                System.getProperty("http.agent")
        );
    }

    /**
     * Blocks until the token response arrives, so it must run on a thread that may wait on network
     * I/O. Returns the HTTP status, or 501 when an exception occurs before any response code is
     * read.
     */
    public static int refreshAccessTokenSync(FlavorDelegation d) {
        int responseCode = 501;
        try {
            String refreshToken = NitroApplication.getInstance().getSettingsManager().refreshToken.get();
            // Unlike the asynchronous token requests, which build the body from null, this request
            // body is built from the stored refresh token.
            Call<?> call = ((PoliceService) APIManager.getInstance().getService("police"))
                    .postAuthToken(APIManager.getInstance().getRequestBodyHashMap(refreshToken));
            Response<?> response = call.execute();
            responseCode = response.code();

            if (responseCode == 200) {
                // The body is read as raw text and parsed with Gson. A missing access_token makes
                // getAsString throw, and the catch below logs it.
                String jsonSource = Utils.readStream(((ResponseBody) response.body()).byteStream());
                JsonObject jsonObject = Utils.getGson().fromJson(jsonSource, JsonObject.class);

                NitroApplication.getInstance().getSettingsManager().accessToken.set(jsonObject.get("access_token").getAsString());
                // A response without refresh_token clears the stored one, so the next refresh has
                // no token to send. Unlike the asynchronous handlers, no logout event is published
                // here.
                if (jsonObject.has("refresh_token")) {
                    NitroApplication.getInstance().getSettingsManager().refreshToken.set(jsonObject.get("refresh_token").getAsString());
                } else {
                    // the response holds no refresh token
                    NitroApplication.getInstance().getSettingsManager().refreshToken.set(null);
                }
            }
        } catch (Exception e) {
            NitroLogger.logErrorThrowable(e, e.getMessage());
        }
        return responseCode;
    }

    /**
     * Returns at once and takes no callback, so callers see the outcome only through the stored
     * tokens; non-success responses are ignored.
     */
    public static void requestAuthToken(FlavorDelegation d) {
        APIManager.getInstance().performCall(
                "police",
                "postAuthToken",
                (call, params, body, error, statusCode) -> handleAuthTokenResponse(call, params, body, error, statusCode),
                APIManager.getInstance().getRequestBodyHashMap(null)
        );
    }

    /**
     * On success, the access token is replaced. A missing refresh_token publishes a logout event
     * with cause CannotRefreshToken before the stored refresh token is cleared, and a non-success
     * code changes nothing.
     */
    public static void handleAuthTokenResponse(Call<?> apiCall, HashMap<String, String> pathParams, Object body, Object error, int statusCode) {
        if (HttpStatusChecks.isSuccessful(statusCode)) {
            JsonObject jsonObject = (JsonObject) body;
            NitroApplication.getInstance().getSettingsManager().accessToken.set(jsonObject.get("access_token").getAsString());
            if (jsonObject.has("refresh_token")) {
                NitroApplication.getInstance().getSettingsManager().refreshToken.set(jsonObject.get("refresh_token").getAsString());
            } else {
                // the response holds no refresh token
                AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().getLogoutEvent(AnalyticPublicationsProvider.LogoutCause.CannotRefreshToken));
                NitroApplication.getInstance().getSettingsManager().refreshToken.set(null);
            }
        }
    }

    public static void requestAuthTokenWithCallback(FlavorDelegation d, OperationCallback operationCallback) {
        APIManager.getInstance().performCall(
                "police",
                "postAuthToken",
                (call, params, body, error, statusCode) -> handleAuthTokenResponseWithCallback(operationCallback, call, params, body, error, statusCode),
                APIManager.getInstance().getRequestBodyHashMap(null)
        );
    }

    /**
     * Same token handling as handleAuthTokenResponse, but the callback is notified afterwards.
     * Failure calls the no-argument onFailed, so no status or error payload reaches the caller,
     * unlike the device-id path.
     */
    public static void handleAuthTokenResponseWithCallback(OperationCallback operationCallback, Call<?> apiCall, HashMap<String, String> pathParams, Object body, Object error, int statusCode) {
        if (HttpStatusChecks.isSuccessful(statusCode)) {
            JsonObject jsonObject = (JsonObject) body;
            NitroApplication.getInstance().getSettingsManager().accessToken.set(jsonObject.get("access_token").getAsString());
            if (jsonObject.has("refresh_token")) {
                NitroApplication.getInstance().getSettingsManager().refreshToken.set(jsonObject.get("refresh_token").getAsString());
            } else {
                // the response holds no refresh token
                AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().getLogoutEvent(AnalyticPublicationsProvider.LogoutCause.CannotRefreshToken));
                NitroApplication.getInstance().getSettingsManager().refreshToken.set(null);
            }
            if (operationCallback != null)
                operationCallback.onSucceeded();
        } else {
            if (operationCallback != null)
                operationCallback.onFailed();
        }
    }

    /**
     * Sends the purchase token together with the literal "APP" as the call arguments, and the
     * result is handled on the main response path below.
     */
    public static void revertSubscriptionCancellation(FlavorDelegation d, Context context, String purchaseToken) {
        APIManager.getInstance().performCall(
                "lcm",
                "revertCancellation",
                (call, params, body, error, statusCode) -> handleRevertCancellationResponse(context, call, params, body, error, statusCode),
                purchaseToken, "APP"
        );
    }

    /**
     * On success, the custom_snackbar_enabled resource picks between two forms of confirmation.
     * Both forms post refresh_subscriptions.
     */
    public static void handleRevertCancellationResponse(Context context, Call<?> apiCall, HashMap<String, String> pathParams, Object body, Object error, int statusCode) {
        if (HttpStatusChecks.isSuccessful(statusCode)) {
            // The snackbar path clears purchaseIdentifier immediately, whereas the dialog path
            // clears it only when the Close button is tapped.
            if (context.getResources().getBoolean(R.bool.custom_snackbar_enabled)) {
                String message = LocalizationManager.getInstance().getTranslatedStringById(R.string.subscription_cancellation_finished_confirmation_message);
                Utils.showCloseableSnackbarOnCurrentActivity(message, R.color.top_snack_bar_success);
                NitroApplication.getInstance().getSettingsManager().purchaseIdentifier.set(null);
                EventBus.getDefault().post(new NitroEvent("refresh_subscriptions"));
                return;
            } else {
                String restoreFinishedConfirmationTitle = LocalizationManager.getInstance().getTranslatedStringById(R.string.subscription_restore_finished_confirmation_title);
                Resources resources = NitroApplication.getInstance().getResources();
                new NitroDialogBuilder(context)
                        .setTitle(restoreFinishedConfirmationTitle)
                        .setTitleSize(String.valueOf(resources.getInteger(R.integer.dialog_title_text_size)))
                        .setMessage(HtmlUtils.buildHtml(
                                LocalizationManager.getInstance().getTranslatedStringById(R.string.subscription_restore_finished_confirmation_message),
                                NitroApplication.getInstance().getString(R.string.CUSTOM_FONT),
                                String.valueOf(resources.getInteger(R.integer.dialog_message_text_size)),
                                String.valueOf(resources.getInteger(R.integer.dialog_message_text_spacing)),
                                Utils.getColorHex(context, R.color.dialog_background)
                        ))
                        .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_close), DialogInterface.BUTTON_POSITIVE)
                        .setDelegate(FlavorDelegationDefaults::onRevertDialogClick)
                        .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                        .show();
                EventBus.getDefault().post(new NitroEvent("refresh_subscriptions"));
            }
        } else {
            NitroLogger.logError("Failed to revert subscription cancellation");
            // The failure alert is shown on the current activity, not on the context that was
            // passed in.
            DialogUtils.showAlertDialog(NitroApplication.getCurrentActivity(), R.string.generic_error_title, R.string.cancel_subscription_error_message);
        }
    }

    /**
     * Only the positive button dismisses the dialog and clears purchaseIdentifier, while a
     * non-null delegate is told the dialog finished for any button.
     */
    public static void onRevertDialogClick(NitroDialog d, int which, Object dialog, Library.ClickCallback delegate) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            d.dismiss();
            NitroApplication.getInstance().getSettingsManager().purchaseIdentifier.set(null);
        }
        if (delegate != null) {
            delegate.isFinished();
        }
    }

    /**
     * setCancelable(false) stops back presses and outside taps from closing the dialog, so the
     * only way out is the button, which finishes the activity. The title is formatted with the app
     * name.
     */
    public static void showRootDetectedDialog(FlavorDelegation d, Activity activity) {
        new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme_AlertDialog_Custom))
                .setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.rootDetectedDialog_title, activity.getString(R.string.app_name)))
                .setMessage(LocalizationManager.getInstance().getTranslatedStringById(R.string.rootDetectedDialog_message))
                .setPositiveButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.rootDetectedDialog_buttonPositive), (dialog, which) -> {
                    FlavorDelegationDefaults.finishActivityOnClick(activity, dialog, which);
                }).setCancelable(false).show();
    }

    /**
     * Builds on getDefaultFailedView from the delegation argument. A null view is returned as
     * null; a non-null one must contain error_refresh_text, or setText throws
     * NullPointerException.
     */
    public static View createFailedView(FlavorDelegation d, Refreshable refreshable, Runnable runnable) {
        View errorView = d.getDefaultFailedView(refreshable, runnable);
        if (errorView != null) {
            TextView errorText = errorView.findViewById(R.id.error_refresh_text);
            errorText.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.failed_to_load_the_data));
        }
        return errorView;
    }

    public static View createRetryView(FlavorDelegation d, Refreshable refreshable, Runnable runnable) {
        // The refresh view must be a ViewGroup, or the cast throws ClassCastException.
        View layout = refreshable.getRefreshView();
        return Utils.createRefreshFailedView((ViewGroup) layout, runnable);
    }

    public static String getStructureDeveloperDetailsId(FlavorDelegation d) {
        // Resolves a string resource by its name at runtime rather than through a generated R
        // field.
        return Utils.getStringByName("structure_developer_details_id");
    }

    public static void setSubscribeButtonText(FlavorDelegation d, Button button, HashMap<String, Object> subscribeButton) {
        // The subscribeButton map is not read, so every package gets the same localized label.
        button.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptions_activity_package_subscribe));
    }

    public static void notifyGameDeepLink(FlavorDelegation d, Context context, String gameId, Observing resultListener) {
        Uri.Builder gameDeepLinkUri = new Uri.Builder()
                .scheme(context.getString(R.string.deepLink_scheme_http))
                .authority(context.getString(R.string.deepLink_host))
                .appendEncodedPath(context.getString(R.string.deepLink_prefix_game).substring(1))
                .appendQueryParameter("id", gameId);
        // The listener receives the link synchronously, before this method returns.
        resultListener.onUpdate(gameDeepLinkUri.build().toString());
    }

    /**
     * Finishes the activity whichever dialog or button triggered the click.
     */
    public static void finishActivityOnClick(Activity activity, DialogInterface dialog, int which) {
        activity.finish();
    }

}
