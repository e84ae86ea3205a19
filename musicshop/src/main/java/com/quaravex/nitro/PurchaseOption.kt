/*
 * Holds the keys used in purchase-option maps and works out an option's business model. It matches
 * the option's purchase identifier against the subscriptions in the settings manager and takes the
 * first entry of that subscription's "subscriptionType.businessModels" list. When nothing is found
 * or the value is blank, it falls back to a contingent or flat-rate default.
 */
package com.quaravex.nitro

import com.quaravex.nitro.tools.Utils

object PurchaseOption {
    const val TYPE = "type"
    const val PURCHASE_IDENTIFIER = "purchaseIdentifier"
    const val DESCRIPTION = "description"
    const val PURCHASE_TYPE_SUBSCRIPTION = "SUBSCRIPTION"
    const val BUSINESS_MODEL = "businessModel"
    const val PRICE = "price"

    fun getBusinessModel(purchaseOption: HashMap<String, Any>): String? {
        val purchaseIdentifier = Utils.findStringValue(purchaseOption, PURCHASE_IDENTIFIER)

        var businessModel: String? = null

        // Every subscription is checked, so if several share the identifier, the last one with a
        // non-empty list decides.
        NitroApplication.getInstance()
            .settingsManager
            .subscriptions
            .value
            .forEach { (identifier, subscriptionData) ->
                if (identifier == purchaseIdentifier) {
                    (Utils.getValueByPath(subscriptionData as HashMap<*, *>,
                        "subscriptionType.businessModels") as ArrayList<String>)
                    .let {
                        if (it.isNotEmpty()) {
                            businessModel = it[0]
                        }
                    }
                }
            }

        // The fallback for a missing or blank model is chosen by
        // Subscription.isContingentSubscription. A contingent identifier with no matching
        // subscription gets "SUBSCRIPTION_CONTINGENT".
        return if (businessModel == null || businessModel!!.isBlank()) {
            if (Subscription.isContingentSubscription(purchaseIdentifier)) {
                "SUBSCRIPTION_CONTINGENT"
            } else {
                "SUBSCRIPTION_FLATRATE_WRAPPED_DOWNLOAD"
            }
        } else businessModel
    }
}
