package com.quaravex.nitro.interfaces;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.lifecycle.p_2;

import com.quaravex.nitro.templates.DynamicButton;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.templates.RenderableWebView;
import com.quaravex.nitro.tools.OperationCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Hooks that shared code calls for behaviour that differs by flavor: signatures, tokens,
 * subscriptions, locales, failure views and tracking.
 */
public interface FlavorDelegation {
    HashSet<String> getAllowedSignaturesSHA256();

    List<String> getAppContingentContentTypes();

    /**
     * This has three forms: no result, result through the callback, or a synchronous int.
     */
    void getClientToken();

    void prepareCloudGame(Context context, HashMap<String, Object> cloudGame);

    void getClientToken(final OperationCallback operationCallback);

    /**
     * This blocks the caller until it returns, so avoid calling it on the main thread.
     */
    int getClientTokenSync();

    void getDeviceId(final OperationCallback callback);

    /**
     * Both failed-view factories receive the Refreshable host and the action to run on retry.
     */
    View getConfigurableFailedView(Refreshable callback, Runnable retryAction);

    String getDeveloperStructure();

    View getDefaultFailedView(Refreshable callback, Runnable retryAction);

    Drawable getDialogBackground(Dialog dialog);

    boolean getNetworkStateBroadcastEnabled();

    void initCrashlytics();

    boolean isInAppSubscriptionRestoreEnabled();

    boolean isEvtetraPayNgSupported();

    boolean isMultiTenantEnabled();

    void onSplashScreenShown(RenderableActivity activity, Runnable renderDelegate);

    void stylizeActionBarBackButton(RenderableActivity activity, Object backDrawable);

    void stylizeLoadingIndicator(ProgressBar progressBarDelegate);

    void setupSubscriptionBuyButton(Button buttonDelegate, HashMap<String, Object> subscription);

    void restoreSubscription(Context context, String subscriptionId);

    void showDeviceRootedDialog(Activity activity);

    void setSubscriptionStatusButton(HashMap<String, Object> subscription, View subscriptionView);

    void setSubscriptionCardButtonTitle(DynamicButton dynamicButton);

    HashMap<String, HashMap<String, Object>> getPurchasableSubscriptionTypes();

    void setSubscriptionImage(HashMap<String, Object> subscription, View subscriptionView);

    String getSubscriptionDeactivationPopupNegativeButton();

    boolean isRootCheckEnabled();

    /**
     * Read together with getAllowedSignaturesSHA256, which supplies the accepted digests.
     */
    boolean isSignatureVerificationEnabled();

    void startPlayCloudGame(Context context, HashMap<String, Object> game, View view);

    void setPackageImage(HashMap<String, Object> packageData, View view);

    boolean isOfflineModeEnabled();

    boolean isArticleAvailable(HashMap<String, Object> article);

    boolean isArticleAvailableWithActiveSubscription(HashMap<String, Object> article);

    boolean includeInactiveSubscriptions();

    boolean showSubscriptionPackages();

    String getUpgradeSubscriptionId();

    /**
     * There are two overloads: one works from the language alone, the other also receives the
     * current locale.
     */
    Locale getLocale(String language);

    Locale getLocale(Locale currentLocale, String language);

    /**
     * The URL is delivered through the observer rather than returned, so it may arrive later.
     */
    void buildGameDetailsUrl(Context context, String gameIdentifier, Observing<String> gameDetailsUrlObserver);

    /**
     * Implementations add entries into the caller's map; they return nothing.
     */
    void putLcmLoginExtraQueryParams(HashMap<String, String> extraQueryParams);

    void appendExtraDataToActivityIntent(Intent intent, Context context, String launchedFrom, HashMap<String, Object> extendedMetaData, Class targetActivity);

    void loadRenderableWebView(RenderableWebView webView, String url);

    void trackSearchResults(String query, HashMap<String, Object> searchResults, ArrayList<Object> records);

    void initDtoPurchaseOption(HashMap<String, Object> storeItem);

    void publishCIMEvent(String launchedFrom, HashMap<String, Object> cimPayload, p_2 lifecycleOwner);
}
