package com.quaravex.nitro.tools;

/**
 * Maps operation names to constants. fromValue needs an exact, case-sensitive match and returns
 * SUBSCRIPTION_CONSUMPTION for any unknown or null input, so it never returns null.
 */
public enum SubscriptionOperation {

    SUBSCRIPTION_CONSUMPTION ("subscriptionConsumption"),
    PURCHASE_SUBSCRIPTION ("purchaseSubscription");

    private final String value;

    SubscriptionOperation(String value) {
        this.value = value;
    }


    public static SubscriptionOperation fromValue(String value) {
        for (SubscriptionOperation op : SubscriptionOperation.values()) {
            if (op.value.equals(value)) {
                return op;
            }
        }
        return SUBSCRIPTION_CONSUMPTION;
    }

}
