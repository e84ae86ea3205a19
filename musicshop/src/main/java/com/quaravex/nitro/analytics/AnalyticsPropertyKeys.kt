/*
 * Defines the property-key texts attached to analytics events and a lookup from some of those keys
 * to short codes. Keys are plain const strings, so the reported name is exactly the literal text,
 * case and spaces included.
 */
package com.quaravex.nitro.analytics

const val ANALYTICS_PROPERTY_KEY_APP_VERSION = "App Version"
const val ANALYTICS_PROPERTY_KEY_ENVIRONMENT = "Environment"
const val ANALYTICS_PROPERTY_KEY_DEVICE_ID = "Device ID"

const val ANALYTICS_PROPERTY_KEY_MARKETING_FLAVOR = "Marketing Flavor"
const val ANALYTICS_PROPERTY_KEY_PACKAGE_NAME = "Package Name"
/**
 * These two keys use lowercase utm_ names in the campaign-tagging parameter style, unlike the
 * title-case keys around them.
 */
const val ANALYTICS_PROPERTY_KEY_CAMPAIGN_SOURCE = "utm_source"
const val ANALYTICS_PROPERTY_KEY_CAMPAIGN_NAME = "utm_campaign"

const val ANALYTICS_PROPERTY_KEY_SUBSCRIPTION_TYPES = "Subscription Types"
const val ANALYTICS_PROPERTY_KEY_PURCHASE_AMOUNT = "Purchase Amount"
const val ANALYTICS_PROPERTY_KEY_AUTHORIZATION_STATUS = "Authorization Status"

const val ANALYTICS_PROPERTY_KEY_CONTENT_CATEGORY = "Content Category"
const val ANALYTICS_PROPERTY_KEY_CHANNEL = "Channel"
/**
 * "Id" here is mixed case while the device key uses "ID"; keys are compared as exact strings, so
 * the two styles never match each other.
 */
const val ANALYTICS_PROPERTY_KEY_ARTICLE_ID = "Article Id"
const val ANALYTICS_PROPERTY_KEY_ARTICLE_NAME = "Article Name"
const val ANALYTICS_PROPERTY_KEY_ARTICLE_TYPE = "Article Type"
const val ANALYTICS_PROPERTY_KEY_PARTNER = "Partner"
const val ANALYTICS_PROPERTY_KEY_PUBLISHER = "Publisher"
const val ANALYTICS_PROPERTY_KEY_LICENSOR = "Licensor"
const val ANALYTICS_PROPERTY_KEY_SERVICE = "Service"
const val ANALYTICS_PROPERTY_KEY_SERVICE_CATEGORY = "Service Category"
const val ANALYTICS_PROPERTY_KEY_GENRES = "Genres"
const val ANALYTICS_PROPERTY_KEY_TRANSACTION_ID = "Transaction Id"
const val ANALYTICS_PROPERTY_KEY_SUB_TYPE_ID = "Subscription Type Id"
const val ANALYTICS_PROPERTY_KEY_SUB_TYPE_NAME = "Subscription Type Name"
const val ANALYTICS_PROPERTY_KEY_SUBSCRIPTION_ID = "Subscription Id"
const val ANALYTICS_PROPERTY_KEY_AFFILIATE_ID = "Affiliate Id"

const val ANALYTICS_PROPERTY_KEY_SEARCH_TERM = "Search Term"
const val ANALYTICS_PROPERTY_KEY_SEARCH_RESULTS = "Search Results"
const val ANALYTICS_PROPERTY_KEY_SEARCH_CLICK_POSITION = "Search Click Position"

/**
 * Mutable top-level HashMap from ten full key texts to short codes, shared by all callers. For
 * example, specialGtmKeys[ANALYTICS_PROPERTY_KEY_CHANNEL] gives "CH", while a key not listed, such
 * as ANALYTICS_PROPERTY_KEY_GENRES, gives null. Entries added at runtime are visible everywhere.
 */
val specialGtmKeys = hashMapOf(
        ANALYTICS_PROPERTY_KEY_ENVIRONMENT to "EN",
        ANALYTICS_PROPERTY_KEY_CONTENT_CATEGORY to "CO",
        ANALYTICS_PROPERTY_KEY_CHANNEL to "CH",
        ANALYTICS_PROPERTY_KEY_SUBSCRIPTION_ID to "SU",
        ANALYTICS_PROPERTY_KEY_PACKAGE_NAME to "PKN",
        ANALYTICS_PROPERTY_KEY_SUBSCRIPTION_TYPES to "ET",
		ANALYTICS_PROPERTY_KEY_SEARCH_CLICK_POSITION to "SP",
		ANALYTICS_PROPERTY_KEY_LICENSOR to "AL",
		ANALYTICS_PROPERTY_KEY_SUB_TYPE_ID to "SI",
		ANALYTICS_PROPERTY_KEY_SUB_TYPE_NAME to "SN")
