/*
 * Receives purchase updates from the billing client and turns them into PurchaseCallback calls,
 * attaching the subscription-type map the caller stored beforehand. The callback, that map and a
 * VerifyCallback are held in mutable fields that can be swapped between purchases.
 */
package com.quaravex.nitro.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.HashMap;
import java.util.List;

public class PurchaseListener implements PurchasesUpdatedListener {

    private VerifyCallback mVerifyCallback;
    private PurchaseCallback mPurchaseCallback;
    /**
     * Stays null until setSubscriptionType is called and is passed as is to onPurchaseSucceeded,
     * so it should be set before a purchase flow starts.
     */
    private HashMap<String, Object> mSubscriptionType;

    public PurchaseListener(PurchaseCallback callback) {
        mPurchaseCallback = callback;
    }


    public PurchaseCallback getPurchaseCallback() {
        return mPurchaseCallback;
    }

    public HashMap<String, Object> getSubscriptionType() {
        return mSubscriptionType;
    }

    public VerifyCallback getVerifyCallback() {
        return mVerifyCallback;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        // Success needs both an OK code and a non-null list. An OK code with a null list falls
        // through to onError, as does any code other than USER_CANCELED, for which nothing is
        // reported.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            mPurchaseCallback.onPurchaseSucceeded(purchases, mSubscriptionType);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The user cancelled the purchase; nothing to report.
        } else {
            // Handle any other error codes.
            mPurchaseCallback.onError(billingResult);
        }
    }

    public void setPurchaseCallback(PurchaseCallback purchaseCallback) {
        mPurchaseCallback = purchaseCallback;
    }

    public void setSubscriptionType(HashMap<String, Object> subscriptionType) {
        this.mSubscriptionType = subscriptionType;
    }

    public void setVerifyCallback(VerifyCallback verifyCallback) {
        this.mVerifyCallback = verifyCallback;
    }

    public interface VerifyCallback {
        void onVerified(String entitlementType);
    }

    public interface PurchaseCallback {
        void onError(BillingResult billingResult);
        void onRestoreFailed();
        void onRestore(List<Purchase> purchases);
        void onServiceDisconnected();
        void onPurchaseSucceeded(List<Purchase> purchases,
                                 HashMap<String, Object> subscriptionType);
    }
}
