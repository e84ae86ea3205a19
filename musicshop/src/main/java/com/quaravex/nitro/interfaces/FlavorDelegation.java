/*
 * Declares the per-flavor hooks as default methods; every one except putLcmLoginExtraQueryParams
 * passes the implementing instance, with its arguments, to a static method of
 * FlavorDelegationDefaults and returns that method's result unchanged. A flavor changes behaviour
 * by implementing this interface and overriding only the hooks it needs, and an overridden hook no
 * longer reaches FlavorDelegationDefaults at all. Nothing here keeps state or caches a result, so
 * each call asks the helper again. Results come back as return values, or through an
 * OperationCallback or Observing for the token, device id and game URL hooks.
 */
package com.quaravex.nitro.interfaces;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.lifecycle.LifecycleOwner;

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
    /**
     * Several hooks declare the concrete types HashSet and HashMap rather than Set and Map, so an
     * override must return those classes or their subclasses.
     */
    default HashSet<String> getAllowedSignaturesSHA256() {
        return FlavorDelegationDefaults.createEmptySet(this);
    }

    /**
     * Any List implementation may be returned; callers see only the List type.
     */
    default List<String> getAppContingentContentTypes() {
        return FlavorDelegationDefaults.createEmptyList(this);
    }

    /**
     * This has three forms: no result, result through the callback, or a synchronous int.
     */
    default void getClientToken() {
        // This form returns nothing and takes no callback, so a caller cannot learn from it
        // whether a token was obtained.
        FlavorDelegationDefaults.requestAuthToken(this);
    }

    /**
     * The cloud game arrives as an untyped HashMap, and the default hands it on with the context
     * and no checks here.
     */
    default void prepareCloudGame(Context context, HashMap<String, Object> cloudGame) {
        FlavorDelegationDefaults.showCloudGameUnsupported(this, context, cloudGame);
    }

    /**
     * The three getClientToken forms are separate methods, so overriding one leaves the other two
     * on their defaults; a flavor that changes token handling must override each form it uses.
     */
    default void getClientToken(final OperationCallback operationCallback) {
        FlavorDelegationDefaults.requestAuthTokenWithCallback(this, operationCallback);
    }

    /**
     * This blocks the caller until it returns, so avoid calling it on the main thread.
     */
    default int getClientTokenSync() {
        // The int is whatever the helper returns; nothing here reads or maps it.
        return FlavorDelegationDefaults.refreshAccessTokenSync(this);
    }

    default void getDeviceId(final OperationCallback callback) {
        // The device id is not returned; it reaches the caller only through the callback.
        FlavorDelegationDefaults.requestDeviceId(this, callback);
    }

    /**
     * Both failed-view factories receive the Refreshable host and the action to run on retry.
     */
    default View getConfigurableFailedView(Refreshable callback, Runnable retryAction) {
        // Either factory may be overridden alone, since they are separate methods; nothing here
        // checks the returned View, so a null from an override reaches the caller.
        return FlavorDelegationDefaults.createFailedView(this, callback, retryAction);
    }

    default String getDeveloperStructure() {
        return FlavorDelegationDefaults.getStructureDeveloperDetailsId(this);
    }

    default View getDefaultFailedView(Refreshable callback, Runnable retryAction) {
        return FlavorDelegationDefaults.createRetryView(this, callback, retryAction);
    }

    /**
     * The dialog is passed on so the chosen background can depend on it.
     */
    default Drawable getDialogBackground(Dialog dialog) {
        return FlavorDelegationDefaults.getDialogBackground(this, dialog);
    }

    default boolean getNetworkStateBroadcastEnabled() {
        return FlavorDelegationDefaults.isDefaultEnabled(this);
    }

    default void initCrashlytics() {
        FlavorDelegationDefaults.onPrepare(this);
    }

    default boolean isInAppSubscriptionRestoreEnabled() {
        // Each boolean hook returns the helper's value as is, and overriding one flag does not
        // change any other.
        return FlavorDelegationDefaults.isTrialHidden(this);
    }

    default boolean isEvtetraPayNgSupported() {
        return FlavorDelegationDefaults.isPaywallHidden(this);
    }

    default boolean isMultiTenantEnabled() {
        return FlavorDelegationDefaults.isBannerHidden(this);
    }

    default void onSplashScreenShown(RenderableActivity activity, Runnable renderDelegate) {
        // An override receives renderDelegate and decides whether and when to run it; no other
        // method in this interface runs it.
        FlavorDelegationDefaults.runOnActivity(this, activity, renderDelegate);
    }

    /**
     * backDrawable is typed Object, so an override must check its type before casting it.
     */
    default void stylizeActionBarBackButton(RenderableActivity activity, Object backDrawable) {
        FlavorDelegationDefaults.setBackButtonTint(this, activity, backDrawable);
    }

    default void stylizeLoadingIndicator(ProgressBar progressBarDelegate) {
        FlavorDelegationDefaults.applyProgressBarColor(this, progressBarDelegate);
    }

    /**
     * This and the other binding hooks receive views from the caller and change them in place;
     * they return nothing.
     */
    default void setupSubscriptionBuyButton(Button buttonDelegate, HashMap<String, Object> subscription) {
        FlavorDelegationDefaults.setSubscribeButtonText(this, buttonDelegate, subscription);
    }

    /**
     * The subscription is named by id alone; the context is passed through unchanged.
     */
    default void restoreSubscription(Context context, String subscriptionId) {
        FlavorDelegationDefaults.revertSubscriptionCancellation(this, context, subscriptionId);
    }

    default void showDeviceRootedDialog(Activity activity) {
        FlavorDelegationDefaults.showRootDetectedDialog(this, activity);
    }

    default void setSubscriptionStatusButton(HashMap<String, Object> subscription, View subscriptionView) {
        FlavorDelegationDefaults.onViewBound(this, subscription, subscriptionView);
    }

    default void setSubscriptionCardButtonTitle(DynamicButton dynamicButton) {
        FlavorDelegationDefaults.onButtonBound(this, dynamicButton);
    }

    /**
     * The outer map's values are themselves untyped maps, so readers must cast each value they
     * take from them.
     */
    default HashMap<String, HashMap<String, Object>> getPurchasableSubscriptionTypes() {
        return FlavorDelegationDefaults.getSubscriptionTypes(this);
    }

    default void setSubscriptionImage(HashMap<String, Object> subscription, View subscriptionView) {
        FlavorDelegationDefaults.onSecondaryViewBound(this, subscription, subscriptionView);
    }

    default String getSubscriptionDeactivationPopupNegativeButton() {
        return FlavorDelegationDefaults.getCancelButtonText(this);
    }

    default boolean isRootCheckEnabled() {
        return FlavorDelegationDefaults.isSearchEnabled(this);
    }

    /**
     * Read together with getAllowedSignaturesSHA256, which supplies the accepted digests.
     */
    default boolean isSignatureVerificationEnabled() {
        return FlavorDelegationDefaults.isStatusBarVisible(this);
    }

    default void startPlayCloudGame(Context context, HashMap<String, Object> game, View view) {
        // The tapped view is passed with the context and game so an override can act on or near
        // it.
        FlavorDelegationDefaults.onCloudGameUnsupportedClick(this, context, game, view);
    }

    default void setPackageImage(HashMap<String, Object> packageData, View view) {
        FlavorDelegationDefaults.onTertiaryViewBound(this, packageData, view);
    }

    default boolean isOfflineModeEnabled() {
        return FlavorDelegationDefaults.isOfflineModeEnabled(this);
    }

    default boolean isArticleAvailable(HashMap<String, Object> article) {
        // Both availability checks read the same untyped article map; the second also takes an
        // active subscription into account, and each can be overridden on its own.
        return FlavorDelegationDefaults.isArticleAvailableForDevice(this, article);
    }

    default boolean isArticleAvailableWithActiveSubscription(HashMap<String, Object> article) {
        return FlavorDelegationDefaults.checkArticleAvailable(this, article);
    }

    default boolean includeInactiveSubscriptions() {
        return FlavorDelegationDefaults.isCloudGameEnabled(this);
    }

    default boolean showSubscriptionPackages() {
        return FlavorDelegationDefaults.isPurchaseEnabled(this);
    }

    default String getUpgradeSubscriptionId() {
        return FlavorDelegationDefaults.getActiveSubscriptionId(this);
    }

    /**
     * There are two overloads: one works from the language alone, the other also receives the
     * current locale.
     */
    default Locale getLocale(String language) {
        // A null language reaches the helper as is; nothing here checks it.
        return FlavorDelegationDefaults.createLocale(this, language);
    }

    default Locale getLocale(Locale currentLocale, String language) {
        return FlavorDelegationDefaults.getLocaleOrDefault(this, currentLocale, language);
    }

    /**
     * The URL is delivered through the observer rather than returned, so it may arrive later.
     */
    default void buildGameDetailsUrl(Context context, String gameIdentifier, Observing<String> gameDetailsUrlObserver) {
        FlavorDelegationDefaults.notifyGameDeepLink(this, context, gameIdentifier, gameDetailsUrlObserver);
    }

    /**
     * Implementations add entries into the caller's map; they return nothing.
     */
    default void putLcmLoginExtraQueryParams(HashMap<String, String> extraQueryParams) {
    }

    default void appendExtraDataToActivityIntent(Intent intent, Context context, String launchedFrom, HashMap<String, Object> extendedMetaData, Class targetActivity) {
        // The intent is changed in place; targetActivity is a raw Class, so any class object
        // compiles here.
        FlavorDelegationDefaults.onIntentPrepared(this, intent, context, launchedFrom, extendedMetaData, targetActivity);
    }

    default void loadRenderableWebView(RenderableWebView webView, String url) {
        FlavorDelegationDefaults.loadWebUrl(this, webView, url);
    }

    default void trackSearchResults(String query, HashMap<String, Object> searchResults, ArrayList<Object> records) {
        // records is an ArrayList of Object, so an override must check each element's type before
        // casting.
        FlavorDelegationDefaults.publishSearchResults(this, query, searchResults, records);
    }

    default void initDtoPurchaseOption(HashMap<String, Object> storeItem) {
        FlavorDelegationDefaults.populatePurchaseOption(this, storeItem);
    }

    default void publishCIMEvent(String launchedFrom, HashMap<String, Object> cimPayload, LifecycleOwner lifecycleOwner) {
        // The lifecycle owner is passed on with the payload and launchedFrom, unchanged.
        FlavorDelegationDefaults.onObserverAttached(this, launchedFrom, cimPayload, lifecycleOwner);
    }
}
