/*
 * Wraps the Play Billing client for subscription purchases. The constructor builds the client with
 * the given PurchaseListener as its purchase-update listener and starts connecting at once, and
 * the other methods rely on that connection. A purchase started with startPurchaseFlow reports
 * back through that listener rather than a return value. restore queries owned subscriptions
 * synchronously and reports through the listener's PurchaseCallback. Product details are fetched
 * asynchronously and forwarded unchanged to the caller's listener.
 */
package com.quaravex.nitro.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quaravex.nitro.tools.NitroLogger;

import java.util.List;

/** Class that contain methods related with Google Billing Library */
public class BillingManager {
    public static final String GOOGLE_SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions";
    /**
     * Holds two percent-delimited placeholders, for the subscription id and the package name,
     * which must be replaced before the address is used.
     */
    public static final String GOOGLE_SPECIFIC_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions?sku=%googleSubscriptionId%&package=%googlePackageName%";

    private static final String TAG = "BillingManager";
    private final BillingClient mBillingClient;
    private PurchaseListener mPurchaseListener;
    public String purchaseToken = null;

    public BillingManager(Context context, PurchaseListener purchaseListener) {
        mPurchaseListener = purchaseListener;
        // Pending purchases are enabled, and the client sends purchase updates, including those
        // from startPurchaseFlow, to mPurchaseListener.
        mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(mPurchaseListener).build();

        // Connecting is asynchronous and both outcomes are only logged; nothing here reconnects
        // after a disconnect.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                NitroLogger.logWarning(TAG + " -> onBillingServiceDisconnected()");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                NitroLogger.logDebug(TAG + " -> onBillingSetupFinished() response: " + billingResult.getResponseCode());
            }
        });
    }

    public void acknowledge(Purchase purchase) {
      AcknowledgePurchaseParams params = 
            AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
        mBillingClient.acknowledgePurchase(params, billingResult -> {
            // The acknowledge result is not handled.
        });
    }

    public List<Purchase> getPurchasesList() {
        // Queries only subscriptions, synchronously; restore treats a null list as a failure, so
        // callers of this method should be ready for null too.
        return mBillingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
    }

    public void querySkuDetailsAsync(String type, List<String> skus,
                                     SkuDetailsResponseListener purchaseHistoryResponseListener) {
      SkuDetailsParams params = 
        SkuDetailsParams.newBuilder()
              .setSkusList(skus)
              .setType(type)
              .build();

        // The result and list pass through unchanged, so the caller's listener sees the raw
        // response code, including errors.
        mBillingClient.querySkuDetailsAsync(params,
                (billingResult, skuDetailsList) -> {
                    purchaseHistoryResponseListener.onSkuDetailsResponse(billingResult, skuDetailsList);
                });
    }

    public void restore() {
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        // Checks run in order: a dropped connection gets its own callback, and any other non-OK
        // code is a failure. An OK result with a null or empty list also counts as a failure, so
        // onRestore only receives at least one purchase.
        if (result.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            mPurchaseListener.getPurchaseCallback().onServiceDisconnected();
            return;
        }
        if (result.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mPurchaseListener.getPurchaseCallback().onRestoreFailed();
            return;
        }
        if (result.getPurchasesList() != null && result.getPurchasesList().size() > 0) {
            mPurchaseListener.getPurchaseCallback().onRestore(result.getPurchasesList());
        } else {
            mPurchaseListener.getPurchaseCallback().onRestoreFailed();
        }
    }

    public void startPurchaseFlow(Activity activity, SkuDetails skuDetails) {
        BillingFlowParams skuDetailsParamsBuilder =
          BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // The launch result is ignored; the outcome arrives later in
        // PurchaseListener.onPurchasesUpdated.
        mBillingClient.launchBillingFlow(activity, skuDetailsParamsBuilder);
    }
}
