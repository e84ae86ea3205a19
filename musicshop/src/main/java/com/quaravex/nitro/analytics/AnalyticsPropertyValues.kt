/*
 * Compile-time string constants naming analytics categories, event actions, event values, page
 * titles and marketing flavors; the text of each is exactly what gets reported. As const vals they
 * are inlined at every use site, so editing one changes reported data only once callers recompile.
 * Several names share the same text, and those names cannot be told apart once sent.
 */
package com.quaravex.nitro.analytics

/**
 * Category names are mostly title case with spaces, and comparisons on these strings are
 * case-sensitive.
 */
const val ANALYTICS_CATEGORY_HOME = "Home"
const val ANALYTICS_CATEGORY_ARTICLE = "Article"
const val ANALYTICS_CATEGORY_PURCHASE = "Purchase"
const val ANALYTICS_CATEGORY_LOGIN = "Login"
const val ANALYTICS_CATEGORY_POPUP = "Popup"
const val ANALYTICS_CATEGORY_PUSH_NOTIFICATION = "Push Notification"
/**
 * Unlike its neighbours this text is all capitals, so it is not equal to "Category" in a
 * case-sensitive comparison.
 */
const val ANALYTICS_CATEGORY_CATEGORY = "CATEGORY"
const val ANALYTICS_CATEGORY_SEARCH = "Search"
const val ANALYTICS_CATEGORY_ERROR = "Error"
const val ANALYTICS_CATEGORY_APP_UPDATE = "App Update"
const val ANALYTICS_CATEGORY_APP_START = "App Start"
/**
 * Same text as ANALYTICS_EVENT_ARTICLE_DETAILS and ANALYTICS_PAGE_TITLE_ARTICLE_DETAILS, so
 * category, action and page title all read "Article Details".
 */
const val ANALYTICS_CATEGORY_ARTICLE_DETAILS = "Article Details"
const val ANALYTICS_CATEGORY_RECOMMENDATIONS = "Recommendations"
const val ANALYTICS_CATEGORY_SERVICE = "Service"
const val ANALYTICS_CATEGORY_VOUCHER = "Voucher"

const val ANALYTICS_EVENT_CLICK_TO_SUBSCRIPTION_OPTION = "Subscription Option Clicked"
const val ANALYTICS_EVENT_ARTICLE_DETAILS = "Article Details"
const val ANALYTICS_EVENT_VALUE_FAILED = "Failed"
const val ANALYTICS_EVENT_VALUE_SUCCEEDED = "Succeeded"
/**
 * "Cancel" is a separate value from "Cancelled" below; the two strings are not equal.
 */
const val ANALYTICS_EVENT_VALUE_CANCEL = "Cancel"
const val ANALYTICS_EVENT_VALUE_CANCELLED = "Cancelled"
/**
 * Holds exactly the same text as ANALYTICS_EVENT_VALUE_CANCELLED despite the swapped word order in
 * its name, so either constant produces identical data.
 */
const val ANALYTICS_VALUE_EVENT_CANCELLED = "Cancelled"
const val ANALYTICS_EVENT_VALUE_UNKNOWN = "Unknown"
const val ANALYTICS_EVENT_VALUE_OFF = "Off"
const val ANALYTICS_EVENT_VALUE_ON = "On"
const val ANALYTICS_EVENT_VALUE_CANCELLED_BY_USER = "Cancelled By User"
const val ANALYTICS_EVENT_VALUE_LINK_SUCCEEDED = "Link Success"
const val ANALYTICS_EVENT_VALUE_LINK_FAILED = "Link Failed"
const val ANALYTICS_EVENT_PURCHASE_OK = "Purchase Ok"
const val ANALYTICS_EVENT_VALUE_APP_STORE_SUCCEEDED = "App Store Succeeded"
const val ANALYTICS_EVENT_VALUE_APP_STORE_FAILED = "App Store Failed"
const val ANALYTICS_AUTHORIZATION_STATUS_LOGGED_IN = "Logged In"
const val ANALYTICS_AUTHORIZATION_STATUS_NOT_LOGGED_IN = "Not Logged In"
const val ANALYTICS_EVENT_VALUE_UNSUPPORTED_URL = "URL Type Not Supported"
const val ANALYTICS_EVENT_ACTION_FIRST_APP_START = "First App Launch"
const val ANALYTICS_EVENT_ACTION_ANDROID_INSTALLER = "Android Installer"
/**
 * Format pattern with one %s slot for String.format. For example,
 * String.format(ANALYTICS_EVENT_ACTION_CUSTOM_INSTALLER, "Store") gives "Store Installer"; passed
 * on unformatted, the literal "%s Installer" is what is reported.
 */
const val ANALYTICS_EVENT_ACTION_CUSTOM_INSTALLER = "%s Installer"
/**
 * The name says cancelled but the text says "Purchase Game Failed"; receivers only ever see the
 * text.
 */
const val ANALYTICS_EVENT_ACTION_GAME_PURCHASE_CANCELLED = "Purchase Game Failed"
const val ANALYTICS_EVENT_VALUE_ALREADY_USED = "Already Used"
const val ANALYTICS_EVENT_VALUE_ERROR_AFTER_REDEEM = "Error After Redeem"
const val ANALYTICS_EVENT_VALUE_STORAGE_NOT_WRITABLE = "Storage Not Writable"
const val ANALYTICS_EVENT_VALUE_INVALID_CAMPAIGN = "Invalid Campaign"
const val ANALYTICS_EVENT_VALUE_REDEEM_ERROR = "Redeem Error"

/**
 * Uses the VALUE_EVENT name order, like ANALYTICS_VALUE_EVENT_CANCELLED, while its sibling below
 * uses EVENT_VALUE.
 */
const val ANALYTICS_VALUE_EVENT_OE_REFRESH_TOKEN = "OE Refresh Token"
const val ANALYTICS_EVENT_VALUE_LCM_REFRESH_TOKEN = "LCM Refresh Token"

const val ANALYTICS_CHANNEL_APP_ANDROID = "APP Android"

const val ANALYTICS_EVENT_VALUE_AUTO_LOGIN = "Auto Login"
const val ANALYTICS_EVENT_VALUE_MANUAL_LOGIN = "Manual Login"
/**
 * "Login" is also the text of ANALYTICS_CATEGORY_LOGIN.
 */
const val ANALYTICS_EVENT_ACTION_LOGIN = "Login"
const val ANALYTICS_EVENT_ACTION_LOGIN_SUCCEEDED = "Login Success"
const val ANALYTICS_EVENT_ACTION_LOGIN_FAILED = "Login Failed"

const val ANALYTICS_EVENT_ACTION_SEND_TECHNICAL_PROBLEMS = "Sent Technical Problems"
const val ANALYTICS_EVENT_ACTION_BACK_BUTTON_CLICKED = "Back Button Clicked"
const val ANALYTICS_EVENT_ACTION_JOIN_MY_MUZE = "Join My Muze Clicked"
const val ANALYTICS_EVENT_ACTION_LOGOUT = "Logout"
const val ANALYTICS_EVENT_ACTION_REDEEM_VOUCHER_CLICKED = "Redeem Voucher Clicked"
const val ANALYTICS_EVENT_ACTION_VOUCHER_REDEEM_SUCCEEDED = "Voucher Redeem Success"
const val ANALYTICS_EVENT_ACTION_VOUCHER_REDEEM_FAILED = "Voucher Redeem Failed"
const val ANALYTICS_EVENT_ACTION_SUBSCRIBE = "Subscribe Button Clicked"

/**
 * These three are value texts. "Canceled" here has one l, unlike
 * ANALYTICS_EVENT_ACTION_DOWNLOAD_CANCELLED, so the two strings differ.
 */
const val ANALYTICS_EVENT_VALUE_DOWNLOAD_CANCELED = "Download Canceled by User"
const val ANALYTICS_EVENT_VALUE_DOWNLOAD_SUCCEEDED = "App Downloaded Successfully"
const val ANALYTICS_EVENT_VALUE_DOWNLOAD_ERROR = "Download Error"

const val ANALYTICS_EVENT_VALUE_OPT_OUT = "Opt-out"
const val ANALYTICS_EVENT_VALUE_OPT_IN = "Opt-in"
const val ANALYTICS_EVENT_ACTION_CLICK_DATA_SHARING = "Click Data Sharing"

/**
 * Upper case with no spaces, unlike the other values in this file.
 */
const val ANALYTICS_MARKETING_FLAVOR_ON_PORTAL = "ONPORTAL"
const val ANALYTICS_MARKETING_FLAVOR_OFF_PORTAL = "OFFPORTAL"

const val ANALYTICS_EVENT_ACTION_CONFIRM_PAYMENT_CLICKED = "Payment Confirmation Clicked"
const val ANALYTICS_EVENT_ACTION_CONFIRM_PAYMENT_CANCELED = "Payment Confirmation Canceled"
/**
 * "Confirmed" and "Confirm" are distinct strings and are not interchangeable.
 */
const val ANALYTICS_EVENT_VALUE_CONFIRMED = "Confirmed"
const val ANALYTICS_EVENT_VALUE_CONFIRM = "Confirm"
const val ANALYTICS_EVENT_VALUE_NOT_SUPPORTED = "Is Not Supported"

/**
 * The prefix is ANALYTIC_ without the S, so a search for ANALYTICS_PAGE_TITLE_ does not find this
 * constant.
 */
const val ANALYTIC_PAGE_TITLE_ARTICLE_DETAILS_SCREENSHOT = "Article Details Screenshot"
const val ANALYTICS_PAGE_TITLE_ARTICLE_DETAILS = "Article Details"

//SETTINGS
const val ANALYTICS_PAGE_TITLE_SETTINGS = "Settings"
const val ANALYTICS_PAGE_TITLE_POST_SUB_PURCHASE = "Post Sub Purchase Screen"
const val ANALYTICS_PAGE_WITH_SUBSCRIPTION = "With Subscription"
const val ANALYTICS_PAGE_WITHOUT_SUBSCRIPTION = "Without Subscription"
const val ANALYTICS_PAGE_WITH_SUBSCRIPTION_OPTION = "Subscription Option"

const val ANALYTICS_PAGE_TITLE_TUTORIAL = "Tutorial"
const val ANALYTICS_PAGE_TITLE_MY_LIBRARY = "My Library"
const val ANALYTICS_PAGE_TITLE_MUSIC_QUEUE = "Music Queue"
const val ANALYTICS_PAGE_TITLE_MENU_SCREEN_VISIT = "Menu Screen Visit"
const val ANALYTICS_PAGE_TITLE_LIST_ITEMS_NUMBER = "List Items Number"
/**
 * Same text as ANALYTICS_PROPERTY_KEY_SEARCH_RESULTS, although one is a page title and the other a
 * property key.
 */
const val ANALYTICS_PAGE_TITLE_SEARCH_RESULTS = "Search Results"
const val ANALYTICS_PAGE_TITLE_ERROR_PAGE = "Error Page"
const val ANALYTICS_PAGE_TITLE_VIEW_PURCHASE_SUCCESS = "View Purchase Successful"

const val ANALYTICS_EVENT_ACTION_SET_LANGUAGE = "Set Language"
/**
 * Same text as ANALYTICS_PAGE_TITLE_SETTINGS.
 */
const val ANALYTICS_EVENT_ACTION_SETTINGS = "Settings"
const val ANALYTICS_EVENT_ACTION_ADD_TO_PLAY_LIST = "Add To PlayList"
const val ANALYTICS_EVENT_ACTION_ADD_TO_FAVORITES = "Click To Favorites"

const val ANALYTICS_PAGE_SUBSCRIBED_SUCCESSFULLY = "Subscribed Successfully"
const val ANALYTICS_PAGE_TITLE_SUB_PURCHASE_CONFIRMATION = "Sub Purchase Confirmation Screen"
const val ANALYTICS_EVENT_ACTION_SUB_PURCHASE_FAILED = "Purchase Subscription Failed"
const val ANALYTICS_EVENT_ACTION_SUB_PURCHASE_SUCCEEDED = "Purchase Subscription Success"
/**
 * Failure-reason values; each is a fixed phrase, so a new reason needs its own constant.
 */
const val ANALYTICS_EVENT_VALUE_SESSION_EXPIRED = "Session Expired"
const val ANALYTICS_EVENT_VALUE_PIN_VERIFICATION_FAILED = "Pin Verification Failed"
const val ANALYTICS_EVENT_VALUE_EXPIRED = "Expired"
const val ANALYTICS_EVENT_ACTION_PUSH_NOTIFICATION_TAPPED = "Push Notification Tapped"
const val ANALYTICS_EVENT_ACTION_NEW_APP_INFO = "New App Info"
const val ANALYTICS_EVENT_VALUE_GET_URL = "Get Url"
const val ANALYTICS_EVENT_VALUE_CANNOT_REFRESH_TOKEN = "Cannot Refresh Token"
const val ANALYTICS_EVENT_VALUE_SUBS_ALREADY_OWNED = "Subs Already Owned"
const val ANALYTICS_EVENT_VALUE_CAMPAIGN_ENDED = "Campaign Ended"

const val ANALYTICS_EVENT_VALUE_NO_SPACE = "No Space Left"
const val ANALYTICS_EVENT_VALUE_NOT_FOUND = "Not Found"

const val ANALYTICS_PAGE_TITLE_VOUCHER_REDEMPTION_SCREEN = "Voucher Redemption Screen"
const val ANALYTICS_EVENT_VALUE_BY_USER = "By User"
const val ANALYTICS_EVENT_ACTION_APP_OPEN = "App Open"
const val ANALYTICS_PAGE_TITLE_SUB_ACTIVATION = "Sub Activation Screen"
/**
 * Download lifecycle action texts; they stay separate from the ANALYTICS_EVENT_VALUE_DOWNLOAD_*
 * value texts above.
 */
const val ANALYTICS_EVENT_ACTION_DOWNLOAD_SUCCEEDED = "Download Succeeded"
const val ANALYTICS_EVENT_ACTION_DOWNLOAD_CANCELLED = "Download Cancelled"
const val ANALYTICS_EVENT_ACTION_DOWNLOAD_FAILED = "Download Failed"
const val ANALYTICS_EVENT_ACTION_DOWNLOAD_STARTED = "Download Started"
const val ANALYTICS_EVENT_ACTION_DOWNLOAD_RESUMED = "Download Resumed"
const val ANALYTICS_EVENT_ACTION_DOWNLOAD_PAUSED = "Download Paused"
const val ANALYTICS_EVENT_ACTION_IN_APP_PURCHASE_SUCCESS = "InApp Purchase Success"

const val ANALYTICS_PAGE_TITLE_SUB_UPGRADE = "Sub Upgrade Screen"
const val ANALYTICS_PAGE_TITLE_SUB_UPGRADE_CONFIRMATION = "Sub Upgrade Confirmation Screen"
const val ANALYTICS_EVENT_ACTION_SUB_UPGRADE_CLICKED = "Sub Upgrade Clicked"
const val ANALYTICS_EVENT_ACTION_SUB_UPGRADE_SUCCESS = "Sub Upgrade Success"
const val ANALYTICS_EVENT_ACTION_SUB_UPGRADE_FAILURE = "Sub Upgrade Failure"
const val ANALYTICS_EVENT_ACTION_SUB_UPGRADE_CONFIRMATION = "Sub Upgrade Confirmation"
/**
 * The text begins "Click Subscription" rather than "Sub Upgrade", so a prefix match on "Sub
 * Upgrade" would miss this constant and the next one.
 */
const val ANALYTICS_EVENT_ACTION_SUB_UPGRADE_CANCELLED = "Click Subscription Upgrade Cancelled"
const val ANALYTICS_EVENT_ACTION_SUB_UPGRADE_CONFIRMED = "Click Subscription Upgrade Confirm"

const val ANALYTICS_PAGE_TITLE_SUB_CANCELLATION_CONFIRMATION = "Sub Cancellation Confirmation Screen"
/**
 * "Subscription Cancelled" is a different string from
 * ANALYTICS_EVENT_ACTION_SUB_CANCELLATION_SUCCESS.
 */
const val ANALYTICS_EVENT_ACTION_SUB_CANCELLED = "Subscription Cancelled"
const val ANALYTICS_EVENT_ACTION_SUB_CANCELLATION_CLICKED = "Sub Cancellation Clicked"
const val ANALYTICS_EVENT_ACTION_SUB_CANCELLATION_SUCCESS = "Sub Cancellation Success"
const val ANALYTICS_EVENT_ACTION_SUB_CANCELLATION_FAILURE = "Sub Cancellation Failure"
const val ANALYTICS_EVENT_ACTION_SUB_CANCELLATION_CONFIRMATION = "Sub Cancellation Confirmation"

const val ANALYTICS_PAGE_TITLE_SUB_PROMO = "Sub Promo Screen"
const val ANALYTICS_EVENT_ACTION_SUB_PROMO_RESPONSE = "Sub Promo Response"

const val ANALYTICS_EVENT_ACTION_SUB_PURCHASE_CLICKED = "Sub Purchase Clicked"
const val ANALYTICS_EVENT_ACTION_SUB_PURCHASE_CONFIRMATION = "Sub Purchase Confirmation"

const val ANALYTICS_EVENT_ACTION_APP_UPDATE_ERROR = "App Update Error"
const val ANALYTICS_EVENT_ACTION_APP_UPDATE_SUCCESS = "App Update Success"

/**
 * Pairs with ANALYTICS_EVENT_VALUE_AUTO_LOGIN ("Auto Login") by adding "Failed" to the same words.
 */
const val ANALYTICS_EVENT_ACTION_AUTO_LOGIN_FAILED = "Auto Login Failed"
