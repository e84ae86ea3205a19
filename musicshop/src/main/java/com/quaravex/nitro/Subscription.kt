package com.quaravex.nitro

import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.managers.SettingsManager
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.getFormattedString
import java.util.Locale

object Subscription {

    const val PRODUCT_CODE = "productCode"
    const val ACTIVE = "active"
    const val CANCELED = "canceled"
    const val DESCRIPTION = "description"
    const val ID = "id"
    const val KEY = "key"
    const val NAME = "name"
    const val STATE = "state"
    const val STATE_ACTIVE = "ACTIVE"
    const val STATE_INACTIVE = "INACTIVE"
    const val STATE_PAUSED = "PAUSED"
    const val STATE_CANCELED = "CANCELED"
    const val STATE_UNDEFINED = "UNDEFINED"
    const val SUBSCRIPTION_TYPE = "subscriptionType"
    const val SUBSCRIPTION_TYPE_ID = "subscriptionTypeId"
    const val SUBSCRIPTION_TYPE_PRICE = "subscriptionTypePrice"
    const val GOOGLE_SUBSCRIPTION_CURRENCY = "price_currency_code"
    const val AMOUNT = "amount"
    const val CURRENCY = "currency"
    const val SUBSCRIPTION_NUMBER_OF_LICENSES = "numberOfLicenses"
    const val TYPE_ID = "typeId"
    const val TYPE_CATEGORY = "typeCategory"
    const val MAX_TRIAL_DURATION = "maxTrialDuration"
    const val VALUE = "value"
    const val CONTENT_TYPES_CAPS = "CONTENT_TYPES"
    const val ATTRIBUTES = "attributes"
    const val CONTINGENTS = "contingents"
    const val SUBSCRIBABLE = "subscribable"
    const val BUSINESS_MODELS = "businessModels"
    const val MARKETSHARE = "marketshare"
    const val CONTENT_TYPES = "contentTypes"
    const val MANAGE_SUBSCRIPTION_REQUEST_CODE = 4

    /**
     * Calculates the sum of the amounts of the given contingents
     */
    fun calculateContingentsAmount(contingents: List<Map<String, Any>>?): Int {
        // A null or empty list gives 0. Amounts that do not parse as integers, including missing
        // ones, are dropped. If none parse, the result is 0. For example, amounts 5, "x" and 10
        // give 15. Negative amounts are added like any other, so a lone -1 comes back as -1.
        return contingents
            ?.takeIf { it.isNotEmpty() }
            ?.mapNotNull { it[AMOUNT].toString().toIntOrNull() }
            ?.ifEmpty { listOf(0) }
            ?.reduce { acc, cur -> acc + cur }
            ?: 0
    }

    /**
     * get the contingent amount of the given subscriptions related to the given content types.
     */
    fun getContingentsAmount(
        subscriptions: Map<String, HashMap<String, Any>>,
        contentTypes: List<String>
    ) = subscriptions.values.map { subscription ->
        getContingentsAmount(subscription, contentTypes)
    }.ifEmpty { listOf(0) }.reduce { acc, i -> acc + i }

    /**
     * get the contingent amount of the given active subscriptions (all subscriptions must be contingent subscriptions)
     * related to the given content type.
     */
    fun getContingentsAmount(
        subscriptions: Map<String, HashMap<String, Any>>,
        contentType: String
    ) = subscriptions.values.map { subscription ->
        getContingentsAmount(subscription, contentType)
    }.ifEmpty { listOf(0) }.reduce { acc, i -> acc + i }

    /**
     * get the contingent amount of the given active subscription (contingent subscription)
     * related to the given content type.
     */
    fun getContingentsAmount(
        subscription: HashMap<String, Any>,
        contentType: String
    ): Int {
        // The content type must match exactly, case included. Null entries are skipped, and
        // contingents with no contentTypes list never count.
        val contingents = (subscription[CONTINGENTS] as List<Map<String, Any>?>?)?.filterNotNull()?.filter {
            (it[CONTENT_TYPES] as List<String>?)
                ?.any { type -> type == contentType }
                ?: false
        }
        return calculateContingentsAmount(contingents)
    }

    /**
     * get the contingent amount of the given active subscriptions related to the passed content types
     */
    @JvmStatic
    fun getActiveCreditsAmount(contentTypes: List<String>): Int {
        // An empty list returns 0 at once without reading the active subscriptions.
        return if (contentTypes.isEmpty()) 0
        else {
            // Only contingent subscriptions are summed. A missing active-subscriptions value gives
            // 0.
            NitroApplication.getInstance().settingsManager.activeSubscriptions.value?.filterValues { subscription ->
                isContingentSubscription(subscription)
            }?.let { subscriptions -> getContingentsAmount(subscriptions, contentTypes) }
                ?: 0
        }
    }

    /**
     * Returns a map of all passed content types and their related active contingents state (active credits or not)
     */
    @JvmStatic
    fun getActiveContingentWithCredits(contentTypes: List<String>): Map<String, Boolean> {
        // An empty list returns at once without reading the active subscriptions.
        return if (contentTypes.isEmpty()) mapOf()
        else {
            // Each content type maps to true only when its summed amount is above 0, so a total of
            // -1 or 0 gives false. No active subscriptions gives an empty map.
            NitroApplication.getInstance().settingsManager.activeSubscriptions.value
                ?.filterValues { subscription -> isContingentSubscription(subscription) }
                ?.let { subscriptions ->
                    contentTypes.associateWith { contentType ->
                        getContingentsAmount(subscriptions, contentType) > 0
                    }
                }
                ?: mapOf()
        }
    }

    /**
     * get the translated duration string for the given subscription type.
     *
     * @param subscriptionType the subscription type to get the duration for.
     * @return the translated duration string, or null if the duration value or unit is missing.
     */
    @JvmStatic
    fun getTranslatedSubscriptionDuration(subscriptionType: HashMap<String, Any>): String? {
        // A top-level durationValue takes precedence over the one in attributes.
        val durationValue = (subscriptionType["durationValue"]?.toString()
            ?: Utils.findStringValue(
                subscriptionType[ATTRIBUTES] as MutableMap<String, Any>?,
                "durationValue"
            ))
        val durationUnit = (subscriptionType["durationUnit"]?.toString()
            ?: Utils.findStringValue(
                subscriptionType[ATTRIBUTES] as MutableMap<String, Any>?,
                "durationUnit"
            ))

        // A blank or missing value or unit yields null rather than a half-filled string. The unit
        // is lowercased with the default locale before formatting.
        return if (durationValue.isNullOrBlank() || durationUnit.isNullOrBlank()) null
        else {
            LocalizationManager.getInstance().getTranslatedStringByName(
                getFormattedString(
                    R.string.subscriptions_activity_duration_unit,
                    durationValue,
                    durationUnit.lowercase(Locale.getDefault())
                )
            )
        }
    }

    /**
     * get the active subscriptions type ids
     */
    @JvmStatic
    fun getActiveSubscriptionTypesIds(): Collection<String> {
        // A missing active-subscriptions value gives an empty collection.
        return SettingsManager.getInstance().activeSubscriptions.value
            ?.values
            .let(::getSubscriptionsTypeIds)
    }

    /**
     * get the subscriptions type ids
     */
    @JvmStatic
    fun getSubscriptionsTypeIds(subscriptions: Collection<HashMap<String, Any>>?): Collection<String> {
        // Duplicate type ids are removed. A null collection gives an empty list.
        return subscriptions?.map {
            when {
                // typeId wins over subscriptionTypeId when both keys exist. The cast throws if the
                // value found is not a String, including when it is null.
                it.containsKey(TYPE_ID) -> Utils.getValueByPath(
                    it,
                    TYPE_ID
                ) as String
                else -> Utils.getValueByPath(it, SUBSCRIPTION_TYPE_ID) as String
            }
        }?.distinct() ?: emptyList()

    }

    /**
     * Checks if the given subscription is a contingent subscription
     */
    @JvmStatic
    fun isContingentSubscription(subscription: HashMap<String, Any>?): Boolean {
        // A subscriptionType that is missing or not a HashMap gives false.
        return (subscription?.get(SUBSCRIPTION_TYPE) as? HashMap<String, Any>)
            ?.let {
                isContingentSubscriptionType(
                    it
                )
            }
            ?: false
    }

    /**
     * Checks if the given subscription type is a contingent subscription type
     */
    @JvmStatic
    fun isContingentSubscriptionType(subscriptionType: HashMap<String, Any>) =
        "CONTINGENT".equals(
            subscriptionType[TYPE_CATEGORY].toString(),
            true
        )

    /**
     * Checks whether the active subscription with the given id is a contingent subscription.
     */
    @JvmStatic
    fun isContingentSubscription(subscriptionId: String?): Boolean {
        // A null id, or an id with no active subscription, gives false.
        return subscriptionId
            ?.let {
                NitroApplication.getInstance().settingsManager.activeSubscriptions.value
                    ?.get(subscriptionId)
            }
            ?.let(Subscription::isContingentSubscription)
            ?: false
    }

    /**
     * Checks whether the given subscription has AYCE (all you can eat) contingents
     */
    @JvmStatic
    fun isAYCESubscription(subscription: HashMap<String, Any>) =
        (subscription[SUBSCRIPTION_TYPE] as? HashMap<String, Any>)
            ?.let { isAYCESubscriptionType(it) } ?: false

    /**
     * Checks whether the given subscription type has AYCE (all you can eat) contingents
     */
    @JvmStatic
    fun isAYCESubscriptionType(subscriptionType: HashMap<String, Any>) =
        "STANDARD".equals(subscriptionType[TYPE_CATEGORY].toString(), true)
                || (isContingentSubscription(subscriptionType)
                && getContingentsAmount(subscriptionType) == -1)

    /**
     * Returns the contingents amount of the given subscription for the app's contingent content types.
     */
    @JvmStatic
    fun getContingentsAmount(subscription: HashMap<String, Any>): Int {
        // The content types come from the flavor delegate, so the result depends on the app
        // flavor.
        return NitroApplication.getInstance().flavorDelegate.getAppContingentContentTypes()
            .let { getContingentsAmount(subscription, it) }
    }

    /**
     * Returns the contingent amount of the given active subscription (contingent subscription)
     * related to the given content types.
     */
    @JvmStatic
    fun getContingentsAmount(
        subscription: HashMap<String, Any>,
        contentTypes: List<String>
    ): Int {
        // Matching here ignores case, unlike the single-content-type overload. A contingent counts
        // once if any of its content types is in the list.
        val contingents = (subscription[CONTINGENTS] as List<Map<String, Any>?>?)?.filterNotNull()?.filter {
            (it[CONTENT_TYPES] as List<String>?)
                ?.any { contentType -> contentTypes.any { contentType.equals(it, ignoreCase = true) } }
                ?: false
        }
        return calculateContingentsAmount(contingents)
    }

    /**
     * Checks whether the given subscription is cancelled.
     * it is only cancelled if it is flagged as canceled, no longer active and has the CANCELED state
     * @param subscription the subscription to proof.
     */
    @JvmStatic
    fun isCancelled(
        subscription: HashMap<String, Any>
    ) = Utils.toBoolean(subscription[CANCELED])
            && !Utils.toBoolean(subscription[ACTIVE])
            && subscription[STATE] == STATE_CANCELED
}
