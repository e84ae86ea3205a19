/*
 * Holds only constants for the analytics package: screen and event labels, event-category names,
 * event-parameter names, a few int ids and one Android string resource id. Most values are
 * complete labels used exactly as written. Some are String.format templates with %s, %d or
 * positional %1$s/%2$s specifiers, and these must be filled before the text is meaningful. The
 * constants are grouped under comment headers, with a nested Video interface for video-screen
 * labels. Nothing here holds mutable state or runs logic, so the only rule for callers is to pass
 * the right number and kind of format arguments.
 */
package com.quaravex.nitro.analytics;

import com.quaravex.nitro.R;

/**
 * Declares no methods, so it serves only as a namespace for its fields. Each field is implicitly
 * public, static and final. Each String field set from a literal is a compile-time constant that
 * the Java compiler copies into every class that reads it, so a changed value reaches those
 * classes only when they are recompiled. A class that implements this interface can name the
 * fields without the AnalyticsDefinitions prefix.
 */
public interface AnalyticsDefinitions {

    String APP_UPDATE_APP_STORE_SUCCEEDED = "AppStore Succeeded";
    String APP_UPDATE_APP_STORE_FAILED = "AppStore Failed";

    String APP_UPDATE_LINK_SUCCEEDED = "Link Succeeded";
    String APP_UPDATE_LINK_FAILED = "Link Failed";

    String APP_UPDATE_URL_TYPE_NOT_SUPPORTED = "URL Type not Supported";

    String APP_UPDATE_DOWNLOAD_SUCCEEDED = "Download Succeeded";
    String APP_UPDATE_DOWNLOAD_CANCELLED = "Download Cancelled";
    String APP_UPDATE_DOWNLOAD_OTHER_ERROR = "Download Other Error";
    String APP_UPDATE_DOWNLOAD_EXTERNAL_STORAGE_NOT_WRITABLE = "Download Storage not Writable";
    String APP_UPDATE_DOWNLOAD_NO_SPACE_LEFT = "Download no Space Left";

    /**
     * Template with one %s: String.format(APP_UPDATE_NEW_APP_INFO_VERSION, "2.1") yields "New App
     * Info 2.1". Sending the raw constant would leave the literal %s in the label.
     */
    String APP_UPDATE_NEW_APP_INFO_VERSION = "New App Info %s";

    /**
     * Game purchase failure reasons take no arguments. Several have exactly the same text as
     * subscription reasons below, such as "Unknown", "Subscription purchase is pending" and
     * "MSISDN out of charge". String.equals cannot tell such a game reason from its subscription
     * twin, and neither can ==, because literal constants are interned. Editing one twin does not
     * change the other.
     */
    String PURCHASE_GAME_FAILED_SUBSCRIPTION_PURCHASED_BUT_ARTICLE_NOT_PURCHASED = "Subscription purchased but article not purchased";
    String PURCHASE_GAME_FAILED_NO_PAYMENT_OPTION_COULD_BE_RETRIEVED = "No payment option could be retrieved";
    String PURCHASE_GAME_FAILED_USER_HAS_ONLY_INACTIVE_SUBSCRIPTIONS = "User has only inactive subscriptions";
    String PURCHASE_GAME_FAILED_SUBSCRIPTION_PURCHASE_IS_PENDING = "Subscription purchase is pending";
    String PURCHASE_GAME_FAILED_NO_WALLET_ITEMS = "No wallet items";
    String PURCHASE_GAME_FAILED_ARTICLE_NOT_FOUND = "Article not found";
    String PURCHASE_GAME_FAILED_MSISDN_OUT_OF_CHARGE = "MSISDN out of charge";
    String PURCHASE_GAME_FAILED_UNKNOWN = "Unknown";

    String PURCHASE_SUBSCRIPTION_SUCCESS = "Purchase Subscription Success";
    /**
     * One %s placeholder, which any plain reason string in this block can fill. For example,
     * String.format(PURCHASE_SUBSCRIPTION_FAILED,
     * PURCHASE_SUBSCRIPTION_FAILED_PURCHASE_ARTICLE_FAILED) gives "Purchase Subs Failed Purchase
     * article failed". PURCHASE_SUBSCRIPTION_FAILED_NO_ARGS is a separate, differently worded
     * label with no placeholder.
     */
    String PURCHASE_SUBSCRIPTION_FAILED = "Purchase Subs Failed %s";
    String PURCHASE_SUBSCRIPTION_FAILED_PURCHASE_ARTICLE_FAILED = "Purchase article failed";
    String PURCHASE_SUBSCRIPTION_FAILED_UNKNOWN = "Unknown";
    String PURCHASE_SUBSCRIPTION_SUCCEEDED_ARTICLE_FAILED = "Purchase Subscription Succeeded Article Failed";
    String PURCHASE_SUBSCRIPTION_FAILED_SUBSCRIPTION_PROMOTION_FAILED = "Subscription promotion failed";
    String PURCHASE_SUBSCRIPTION_FAILED_SUBSCRIPTION_CONFIRMATION_FAILED = "Subscription confirmation failed";
    String PURCHASE_SUBSCRIPTION_FAILED_SUBSCRIPTION_TYPE_NOT_FOUND = "Subscription type not found";
    String PURCHASE_SUBSCRIPTION_FAILED_SUBSCRIPTION_TYPE_ALREADY_OWNED = "Subscription type already owned";
    String PURCHASE_SUBSCRIPTION_FAILED_SUBSCRIPTION_PURCHASE_IS_PENDING = "Subscription purchase is pending";
    String PURCHASE_SUBSCRIPTION_FAILED_MSISDN_OUT_OF_CHARGE = "MSISDN out of charge";
    String PURCHASE_SUBSCRIPTION_FAILED_NO_ARGS = "Subscription Purchase Failed";

    String PURCHASE_TRACK_SUCCESS = "Purchase Track Success";
    /**
     * The track and album failure labels each take one %s. The success labels and the two
     * purchase-wide labels after them take none, so only these two must go through String.format.
     */
    String PURCHASE_TRACK_FAILURE = "Purchase Track Failed %s";
    String PURCHASE_ALBUM_SUCCESS = "Purchase Album Success";
    String PURCHASE_ALBUM_FAILURE = "Purchase Album Failed %s";
    String PURCHASE_MSISDN_OUT_OF_CHARGE = "Purchase Msisdn Out Of Charge";
    String PURCHASE_NO_PAYMENT_OPTION_COULD_BE_RETRIEVED = "Purchase No Payment Option Could Be Retrieved";

    /**
     * Uses an underscore instead of a space, unlike most labels here. An exact comparison has to
     * use this spelling.
     */
    String ERROR_REASON_NO_CONNECTION = "No_Connection";

    String CATEGORY_HIGHLIGHTS = "Category Highlights";
    String CATEGORY_EDITORS_CHOICE = "Category Editors Choice";
    String CATEGORY_NEW = "Category New";
    String CATEGORY_TOP = "Category Top";
    /**
     * Template with one %s: String.format(CATEGORY_DETAIL, "Puzzle") gives "Category Detail
     * Puzzle". The other category labels around it are complete as written.
     */
    String CATEGORY_DETAIL = "Category Detail %s";
    String CATEGORY_RECOMMENDED = "Category Recommended";
    String CATEGORY_GAMES_CLUB = "Category Games Club";
    String CATEGORY_FREE = "Category Free";
    String CATEGORY_OVERVIEW = "Category Overview";
    /**
     * %d accepts only integral arguments such as int, long or Integer.
     * format(RECOMMENDATION_DETAIL, 7) gives "Recommendation Detail 7", while passing the String
     * "7" throws IllegalFormatConversionException.
     */
    String RECOMMENDATION_DETAIL = "Recommendation Detail %d";
    /**
     * Template with one %s: String.format(MENU_PAGE_TITLE, PAGE_TITLE_MOBILE) gives "Menu mobile".
     * The three lowercase titles that follow are plain values.
     */
    String MENU_PAGE_TITLE = "Menu %s";
    String PAGE_TITLE_MOBILE = "mobile";
    String PAGE_TITLE_EMAIL = "email";
    String PAGE_TITLE_FACEBOOK = "facebook";
    /**
     * Has the same text as PAGE_CATEGORY_LOGIN, so the two compare equal wherever only the string
     * is matched.
     */
    String LOGIN = "Login";

    String CHANGE_PASSCODE_OVERLAY = "Change Passcode Overlay";
    String CREATE_NEW_PASSCODE_OVERLAY = "Create New Passcode Overlay";
    String PASSCODE_OVERLAY = "Passcode Overlay";
    String PASSCODE_CHANGE_BUTTON_TAPPED = "Passcode Change button Tapped";
    String NEW_PASSCODE_CREATE_BUTTON_TAPPED = "New Passcode Create button Tapped";
    String FORGOT_PASSCODE_TAPPED = "Forgot Passcode tapped";
    String OK_PASSCODE_TAPPED = "Ok Passcode tapped";
    /**
     * Delivery failure labels put " | " between the outcome and its cause. The IO-error label ends
     * with a space that is part of its value, so exact comparisons and concatenations include it.
     */
    String DELIVERY_FAILED_EXTERNAL_STORAGE_NOT_WRITABLE = "Delivery Failed | External Storage Not Writable";
    String DELIVERY_FAILED_IO_ERROR_OCCURRED_DURING_DOWNLOADING_WALLET_ITEM = "Delivery Failed | Download IO Error ";
    String DELIVERY_FAILED_UNKNOWN_ERROR_OCCURRED_DURING_DOWNLOADING_WALLET_ITEM = "Delivery Failed | Download Error";
    String DELIVERY_HTML5_URL_TO_THE_ARTICLE_RETURNED = "Delivery HTML5 URL Article Returned";
    String DELIVERY_CLOUD_GAME_URL_TO_THE_ARTICLE_RETURNED = "Delivery Cloud Game URL Article Returned";
    String DELIVERY_WALLET_ITEM_HAS_BEEN_DOWNLOADED = "Delivery Wallet Item Downloaded";
    String DELIVERY_URL_TO_THE_ARTICLE_RETURNED = "Article Delivery URL Returned";

    /**
     * Template with one %s: String.format(DEVELOPER_DETAIL, "Studio") gives "Developer Detail
     * Studio". The four EVENT_ labels after it are plain strings.
     */
    String DEVELOPER_DETAIL = "Developer Detail %s";
    String EVENT_TIME_ALLOWED_CHANGED = "Time Allowed Changed with new values";
    String EVENT_MAXIMUM_USAGE_CHANGED = "Maximum Usage Changed with new values";
    String EVENT_AGE_GROUP_CHANGED = "Age Group Changed with new values";
    String EVENT_RESTRICT_MY_LIBRARY_CHANGED = "Restrict My Library Changed with new value";

    String PAGE_ABOUT ="About";
    String PAGE_FAQ ="FAQ";
    String PAGE_APP_INSTALLER_TRAMPOLINE = "App installer trampoline";
    String PAGE_SPLASH_SCREEN = "Splash Screen";
    String PAGE_SPLASH_WIZARD = "Splash Wizard";
    String PAGE_MY_SUBSCRIPTIONS = "MySubscriptions";
    String PAGE_MY_GAMES = "MyGames";
    String PAGE_TERMS_OF_USE = "Terms of Use";
    String PAGE_REPORT_A_BUG = "Report a Bug";
    String PAGE_FEEDBACK = "Feedback";
    String PAGE_LCM_SUBSCRIBE = "LCM Subscribe Page";
    String PAGE_LCM_UNSUBSCRIBE = "LCM Unsubscribe Page";
    String PAGE_SETTINGS = "Settings";
    String PAGE_INSTALL_REFERRER_CLICKED = "Install Clicked";
    String PAGE_TEASER_POPUP ="Teaser Popup";
    String PAGE_MAIN = "Main";
    String PAGE_SUBSCRIPTION_OVERLAY = "Subscription Overlay";
    String PAGE_POST_PURCHASE = "Post Purchase Page";
    String PAGE_PRE_PURCHASE = "Pre Purchase Page";
    String PAGE_SUBSCRIPTION_TEASER = "Teaser Popup Overlay";
    String PAGE_SUBSCRIPTION_UPGRADE = "Subscription Upgrade Page";
    String PAGE_CATEGORY_DEVELOPER = "Developer";
    /**
     * Has the same text as PAGE_CATEGORY_ARTICLE_DETAIL. The two constants are separate fields, so
     * renaming one leaves the other unchanged.
     */
    String PAGE_ARTICLE_DETAIL = "Article Detail";
    String PAGE_ARTICLE_DETAIL_SCREENSHOT = "Article Detail Screenshot";
    String PAGE_SUBSCRIPTION_REFUND = "Subscription Refund Page";
    String PAGE_SUBSCRIPTION_PROMOTION = "Subscription Promotion Page";
    String PAGE_SUBSCRIPTION_CONFIRMATION = "Subscription Confirmation Page";
    String PAGE_SUBSCRIPTION_ACTIVATION = "Subscription Activation Page";
    String PAGE_SUBSCRIPTION_REPURCHASE_REMINDER = "Subscription Repurchase Reminder Page";
    String PAGE_SUBSCRIPTION_UPSELL = "Subscription Upsell Page";
    /**
     * Template with one %s. Filled with ERROR_REASON_NO_CONNECTION, it reads "Error Page
     * No_Connection".
     */
    String PAGE_ERROR = "Error Page %s";
    String PAGE_PRIVACY_POLICY = "Privacy Policy";
    String PAGE_TERMS_AND_CONDITIONS = "Terms and Conditions";
    String PAGE_SUBSCRIPTION_SUCCESS_SCREEN = "Subscription Sucess Screen";
    String PAGE_ACCOUNT_PROMO_SCREEN = "Account Promotion Screen";
    String PAGE_CREATE_ACCOUNT_SCREEN = "Create Account Screen";
    String PAGE_FREE_GIFT_SCREEN = "Free Gift Screen";
    String PAGE_SEARCH_RESULT = "Search Result";
    /**
     * %d template like RECOMMENDATION_DETAIL: format(PAGE_TUTORIAL, 2) gives "Tutorial 2". A
     * non-integral argument throws IllegalFormatConversionException.
     */
    String PAGE_TUTORIAL = "Tutorial %d";
    String PAGE_VERIFY_MAIL = "Verify Your Email Screen";
    /**
     * Same text as PAGE_CATEGORY_ONBOARDING further down.
     */
    String PAGE_TITLE_ONBOARDING = "Onboarding";
    String PAGE_TITLE_USAGE_PURPOSE = "Usage Purpose";
    String PAGE_TITLE_SELECT_LOGIN_METHOD = "Select login method";
    String PAGE_CONTENT_LIST_FAILED_TO_LOAD_WITH_REASON = "Content List Failed to Load with reason";
    String PAGE_PASSWORD_RESET_CODE_VERIFICATION = "Reset Password Code Verification Screen";
    String PAGE_ENTER_EMAIL_SCREEN = "Enter Email Screen";
    String PAGE_ENTER_NEW_PASSWORD_SCREEN = "Enter New Password Screen";
    String PAGE_PASSWORD_UPDATED_SCREEN = "Password Updated Screen";

    String PAGE_CONTENT_LIST_LOADED = "Content List Loaded";

    String AUTHORISATION_STATUS_LOGGED_IN = "Logged in";

    String AUTHORISATION_STATUS_NOT_LOGGED_IN = "Not logged in";


    /**
     * Event Categories Page
     */
    String PAGE_CATEGORY_SUBSCRIBE = "Subscribe";
    /**
     * Continues the page-category list started by PAGE_CATEGORY_SUBSCRIBE above. These values are
     * title-case labels, except for PAGE_CATEGORY_TERMS_AND_PRIVACY, which appears much later in
     * the voucher group.
     */
    String PAGE_CATEGORY_EVENT_SETTINGS = "Event Settings";
    String PAGE_CATEGORY_CATEGORY = "Category";
    String PAGE_CATEGORY_HOME = "Home";
    String PAGE_CATEGORY_SEARCH = "Search";
    String PAGE_CATEGORY_PUSH_NOTIFICATION = "Push Notification";
    String PAGE_CATEGORY_LANDING_PAGE = "Landing Page";
    String PAGE_CATEGORY_INSTALL_REFERRER = "Install Referrer";
    String PAGE_CATEGORY_EVENT_MOBILE_GAME = "Event Mobile Game";
    /**
     * Holds the same text as PAGE_CATEGORY_EVENT_MOBILE_GAME, "Event Mobile Game". Any code that
     * compares the string value treats the two constants as one category, and == also holds
     * because literal constants are interned.
     */
    String PAGE_CATEGORY_EVENT_APK = "Event Mobile Game";
    String PAGE_CATEGORY_EVENT_ONLINE_GAME = "Event HTML5 Game";
    String PAGE_CATEGORY_EVENT_CLOUD_GAME= "Event Cloud Game";
    String PAGE_CATEGORY_SPECIAL_EVENT_VOUCHER = "Voucher" ;
    String PAGE_CATEGORY_EVENT_GAME_INSTALL = "Event Game Install";
    String PAGE_CATEGORY_EVENT_PLAYER = "Event Player";
    String PAGE_CATEGORY_EVENT_LOGIN = "Event Login";
    String PAGE_CATEGORY_EVENT_DELIVERY = "Event Delivery";
    String PAGE_CATEGORY_EVENT_APP_UPDATE = "App Update";
    String PAGE_CATEGORY_EVENT_APP = "Event App";
    String PAGE_CATEGORY_EVENT_APP_START = "App Start";
    String PAGE_CATEGORY_EVENT_POPUP = "Event Popup";
    String PAGE_CATEGORY_ERROR = "Error";
    String PAGE_CATEGORY_CREATE_AN_ACCOUNT = "Create an account";
    String PAGE_CATEGORY_LOGIN = "Login";
    /**
     * PAGE_CATEGORY_CREATE_AN_ACCOUNT, this constant and PAGE_TITLE_CREATE_AN_ACCOUNT all hold
     * "Create an account". The value alone cannot show which of the three was used.
     */
    String PAGE_CATEGORY_EVENT_CREATE_AN_ACCOUNT = "Create an account";
    String PAGE_TITLE_CREATE_AN_ACCOUNT = "Create an account" ;
    String PAGE_CATEGORY_RECOMMENDATION = "Recommendation";
    String PAGE_CATEGORY_MENU = "Menu";
    String PAGE_CATEGORY_PURCHASE = "Purchase";
    String PAGE_CATEGORY_PURCHASE_IN_APP = "Purchase In App";
    String PAGE_CATEGORY_PERSONALIZED_EXPERIENCE = "Personalized experience";
    String PAGE_CATEGORY_RESET_PASSWORD = "Reset Password";
    String PAGE_CATEGORY_ONBOARDING = "Onboarding";
    String PAGE_CATEGORY_SERVICE = "Service";
    String PAGE_CATEGORY_ARTICLE_DETAIL = "Article Detail";
    String PAGE_CATEGORY_FREE_GAME = "Free Game";
    String PAGE_CATEGORY_PRO_USER_NOW = "Pro User Now";
    String PAGE_CATEGORY_ACCOUNT_PEOMO = "Account Promotion";
    String PAGE_CATEGORY_PREMIUM_ACCOUNT = "Premium Account";


    /**
     * Login Related
     */
    String LOGIN_SUCCESS = "Login success";
    /**
     * Login outcome labels mix fixed text with %s templates split by " | ". The mobile-network
     * failure needs exactly two arguments: format(LOGIN_FAILED_MOBILE_NETWORK_ERROR, "A", "B")
     * gives "Login failed | mobile network | A | B". With only one argument, String.format throws
     * MissingFormatArgumentException, while extra arguments are ignored.
     */
    String LOGIN_SUCCESS_WIFI_NETWORK = "Login success | wifi network";
    String LOGIN_SUCCEEDED_MOBILE_NETWORK = "Login success | mobile network | %s";
    String LOGIN_FAILED_WIFI_NETWORK_ERROR = "Login failed | wifi network | %s";
    String LOGIN_FAILED_MOBILE_NETWORK_ERROR = "Login failed | mobile network | %s | %s";
    String LOGIN_FAILED_GET_URL = "Login failed Get URL";
    String LOGIN_FAILED_INVALID_PASSWORD = "Login failed invalid password";
    String LOGIN_FAILED_LOGIN_OE_REFRESH_TOKEN = "Login failed login OE Refresh Token";
    String LOGIN_CANCELLED = "Login cancelled";
    String AUTO_LOGIN_SUCCESS = "Auto Login Success";
    /**
     * Same two-argument shape as LOGIN_FAILED_MOBILE_NETWORK_ERROR; only the leading "Auto "
     * differs.
     */
    String  AUTO_LOGIN_FAILED_MOBILE_NETWORK_ERROR = "Auto Login failed | mobile network | %s | %s";
    String AUTO_LOGIN_CANCELLED = "Auto Login Cancelled";
    String AUTO_LOGIN_ERROR_DIALOG = "Error Auto Login Dialog";
    String AUTO_LOGIN_FAILED_LOGIN_OE_REFRESH_TOKEN = "Auto Login Failed Login OE Refresh Token";
    String AUTO_LOGIN_FAILED_LOGIN_LCM_REFRESH_TOKEN = "Auto Login Failed Login LCM Refresh Token";
    String AUTO_LOGIN_FAILED_GET_URL = "Auto Login Failed get URL";
    String LOGOUT_BY_USER = "Logout By User";
    String LOGOUT_SESSION_EXPIRED = "Logout Session Expired";
    String LOGOUT_CANNOT_REFRESH_TOKEN = "Logout Cannot Refresh Token";

    /**
     * Tracking Event Title
     */

    String TRACKING_EVENT_TITLE = "trackingEventTitle";

    /**
     *Tracking Event Category
     */
    String TRACKING_EVENT_CATEGORY = "trackingEventCategory";

    /**
     * System Related
     */
    String NO_MUSIC_PLAYER_AVAILABLE = "No music player available on the device. Please install one from Google Play";
    /**
     * Uses underscores as word separators, like the QUERY_ family below, not the spaced labels
     * around it.
     */
    String QUERY_APP_UPDATE = "Query_App_Update";
    String START_APP = "Start App";
    String PUSH_NOTIFICATION_CLICKED = "Push Notification Clicked";
    /**
     * The trailing space is part of the value.
     */
    String FIRST_APP_LAUNCH = "First App Launch ";

    /**
     * Query Related
     */
    String QUERY_DATA = "Query_Data_%s";
    /**
     * Equals what String.format(QUERY_DATA, "Main") produces, so the generic template and this
     * constant yield identical text. The same holds for the About, FAQ and other fixed query
     * labels with their suffixes.
     */
    String QUERY_DATA_MAIN = "Query_Data_Main";
    /**
     * Template with one %s: format(QUERY_DATA_CATEGORY_DETAIL, "12") gives
     * "Query_Data_Category_Detail_12". The argument is appended directly after the underscore, so
     * an argument with spaces puts spaces into an otherwise underscore-only label.
     */
    String QUERY_DATA_CATEGORY_DETAIL = "Query_Data_Category_Detail_%s";
    String QUERY_DATA_CATEGORY_TEASER_DETAIL = "Query_Data_Category_Teaser_Detail_%s";
    String QUERY_DATA_RECOMMENDATION_DETAIL = "Query_Data_Recommendation_Detail_%s";
    String QUERY_DATA_DEVELOPER_DETAIL = "Query_Data_Developer_Detail_%s";
    String QUERY_DATA_ARTICLE_DETAIL = "Query_Data_Article_Detail";
    String QUERY_DATA_ABOUT = "Query_Data_About";
    String QUERY_DATA_WALLET = "Query_Data_Wallet";
    String QUERY_DATA_MY_SUBSCRIPTIONS = "Query_Data_MySubscriptions";
    String QUERY_SHOP_CONFIG = "Query_Shop_Config";
    String QUERY_DATA_FAQ = "Query_Data_FAQ";
    String QUERY_DATA_TERMS_OF_USE = "Query_Data_Terms_Of_Use";
    String QUERY_DATA_PRIVACY_POLICY = "Query_Data_Privacy_Policy";
    String QUERY_DATA_TERMS_AND_CONDITIONS = "Query_Data_Terms_And_Conditions";
    String QUERY_DATA_SEARCH_RESULT = "Query_Data_Search_Result";

    /**
     * Event Related
     */
    String EVENT_VALUE = "eventValue";
    /**
     * These are camelCase, key-style strings, unlike the spaced labels. Matching is by exact text,
     * so if one is used as a key in a Bundle or Intent extra, the writer and the reader must both
     * use the same constant.
     */
    String EVENT_CATEGORY = "eventCategory";
    String EVENT_TITLE = "eventTitle";
    String EVENT_TYPE_VIEW = "Screen View";
    String EVENT_TYPE_EVENT = "Event";
    String EVENT_INTENT = "eventIntent";
    int EVENT_PARAM_VALUE_STRING_MAX_LENGTH = 36;
    /**
     * DEFAULT_PORTAL_ID and ON_PORTAL_ID both equal 1, so by value the default cannot be told from
     * on-portal. OFF_PORTAL_ID is 2.
     */
    int DEFAULT_PORTAL_ID = 1;
    int ON_PORTAL_ID = 1;
    int OFF_PORTAL_ID = 2;
    /**
     * Parameter names are readable text with spaces, with two exceptions.
     * EVENT_PARAM_SEND_FACEBOOK_EVENT is camelCase, and the three campaign names use the standard
     * UTM query-parameter spellings utm_source, utm_campaign and utm_content.
     */
    String EVENT_PARAM_PAGE_TITLE = "Page Title";
    String EVENT_PARAM_PACKAGE_NAME = "Package Name";
    String EVENT_PARAM_SINGLE_PURCHASE_AMOUNT = "Purchase Amount";
    String EVENT_PARAM_TRANSACTION_ID = "Transaction Id";
    String EVENT_PARAM_AFFILIATE_ID = "Affiliate Id";
    String EVENT_PARAM_SERVICE = "Service";
    String EVENT_PARAM_ENVIRONMENT = "Environment";
    String EVENT_PARAM_CHANNEL = "Channel";
    String EVENT_PARAM_APP_VERSION = "App Version";
    String EVENT_PARAM_VISITOR_ID = "Visitor Id";
    String EVENT_PARAM_MARKETING_FLAVOR = "Marketing Flavor";
    String EVENT_PARAM_DEVICE_ID = "Device Id";
    String EVENT_PARAM_ARTICLE_ID = "Article Id";
    String EVENT_PARAM_ARTICLE_NAME = "Article Name";
    String EVENT_PARAM_ARTICLE_ARTIST = "Article Artist";
    String EVENT_PARAM_LICENSOR = "Licensor";
    String EVENT_PARAM_SUBSCRIPTION_ID = "Subscription Id";
    String EVENT_PARAM_EVENT_TYPE = "Event Type";
    String EVENT_PARAM_AUTHORISATION_STATUS = "Authorisation Status";
    String EVENT_PARAM_PAGE_CATEGORY =  "Page Category";
    String EVENT_PARAM_CONTENT_CATEGORY =  "Content Category";
    String EVENT_PARAM_SEND_FACEBOOK_EVENT = "sendFacebookEvent";
    String EVENT_PARAM_CUSTOMER_TYPE = "Customer Type";
    String EVENT_PARAM_EXISTING_SUBSCRIPTION_TYPES = "Subscription Types";
    String EVENT_PARAM_CAMPAIGN_SOURCE = "utm_source";
    String EVENT_PARAM_CAMPAIGN_NAME ="utm_campaign";
    String EVENT_PARAM_CAMPAIGN_CONTENT = "utm_content";
    String EVENT_PARAM_SEARCH_TERM = "Search Term";
    /**
     * Holds "Search Result", the same text as the page label PAGE_SEARCH_RESULT, although this one
     * sits among parameter names.
     */
    String EVENT_PARAM_SEARCH_RESULTS = "Search Result";
    String EVENT_PARAM_SEARCH_CLICK_POSITION = "Search Click Position";
    String EVENT_PARAM_SERVICE_CATEGORY = "Service Category";
    String EVENT_PARAM_PARTNER = "Partner";

    /**
     * Internal Related
     */

    String INSTALLING_SUCCEEDED_CUSTOM_INSTALLER = "%1$s Installer Success %2$s";
    /**
     * The custom-installer templates, this one and the success one above, use positional
     * specifiers. %1$s takes the first argument and %2$s the second, so
     * format(INSTALLING_FAILED_CUSTOM_INSTALLER, "Custom", "3") gives "Custom Installer Failed 3".
     * Swapping the argument order swaps their places in the text.
     */
    String INSTALLING_FAILED_CUSTOM_INSTALLER = "%1$s Installer Failed %2$s";
    String INSTALLING_NO_RESPONSE_CUSTOM_INSTALLER = "%1$s Installer No response %2$s";
    /**
     * The default-installer templates take a single %s, with "Android" fixed in the text. The
     * custom forms above take the installer name as their first argument.
     */
    String INSTALLING_SUCCEEDED_DEFAULT_INSTALLER = "Android Installer Success %s";
    String INSTALLING_CANCELLED_DEFAULT_INSTALLER = "Android Installer Cancel %s";
    String INSTALLING_FAILED_DEFAULT_INSTALLER = "Android Installer Failed %s";
    String INSTALL_FAILED_PARSE_PACKAGE = "Install Failed | Parse Package";
    /**
     * The package-added labels form a group of four fixed strings with no arguments. The
     * package-removed group below mirrors their wording.
     */
    String INSTALL_PACKAGE_ADDED_BROADCAST_SUCCEEDED = "Install Package Added Broadcast Succeeded";
    String INSTALL_PACKAGE_ADDED_BROADCAST_FOR_ALREADY_INSTALLED = "Install Package Added Broadcast For Already Installed";
    String INSTALL_PACKAGE_ADDED_BROADCAST_FOR_NOT_YET_INSTALLED = "Install Package Added Broadcast For Not Yet Installed";
    String INSTALL_PACKAGE_ADDED_BROADCAST_FAILED_TO_SET_AS_INSTALLED_IN_DATABASE = "Install Package Added Broadcast Failed To Set As Installed In Database";

    String UNINSTALL_PACKAGE_REMOVED_BROADCAST_SUCCEEDED = "Uninstall Package Removed Broadcast Succeeded";
    String UNINSTALL_PACKAGE_REMOVED_BROADCAST_FOR_INSTALLED = "Uninstall Package Removed Broadcast For Installed";
    String UNINSTALL_PACKAGE_REMOVED_BROADCAST_FOR_NOT_INSTALLED = "Uninstall Package Removed Broadcast For Not Installed";
    String UNINSTALL_PACKAGE_REMOVED_BROADCAST_FAILED_TO_SET_AS_UNINSTALLED_IN_DATABASE = "Uninstall Package Removed Broadcast Failed To Set As Uninstalled In Database";

    /**
     * Playback Related
     */
    String PLAYBACK_NO_MUSIC_PLAY_FOUND = "Playback no music play found";

    /**
     * Wallet Related
     */
    String DELIVERY_REQUEST_FAILED_USER_LOST = "Delivery Request Failed | User Lost";
    /**
     * Starts with "Delivery Failed |", not "Delivery Request Failed |" like the line before it. A
     * prefix match on the latter finds only the user-lost label.
     */
    String DELIVERY_REQUEST_FAILED_USER_NOT_LOGGED_IN = "Delivery Failed | User Not Logged In";
    String DELIVERY_FAILED_NO_ARTICLE_EXISTS_FOR_THE_SPECIFIED_ID = "Delivery Failed | No Article Exists For The Specified Id";
    String DELIVERY_FAILED_ARTICLE_HAS_NO_MORE_VALID_LICENSE = "Delivery Failed | Article Has No More Valid License";
    String DELIVERY_FAILED_NO_ACTIVE_UNLIMITED_SUBSCRIPTION = "Delivery Failed | No Active Unlimited Subscription";
    /**
     * The only label in this group that ends with a period, and the period is part of the value.
     */
    String DELIVERY_FAILED_COLLECTION_HAS_NO_MORE_VALID_LICENSE = "Delivery Failed | Collection items have no more valid licenses.";
    String DELIVERY_FAILED_TIMEOUT = "Delivery Failed | Timeout";
    String DELIVERY_FAILED_UNKNOWN_ERROR = "Delivery Failed | Unknown Error";

    /**
     * Video Related
     */
    interface Video{

        /**
         * Fields of this nested interface are also implicitly public static final and are reached
         * as AnalyticsDefinitions.Video.NAME. A name here could repeat an outer name without a
         * clash, because the nested interface has its own scope.
         */
        String SHARE_BUTTON_TAPPED = "Share button Tapped";

        String TAP_ON_VIDEO_TO_RETRACT_SCREEN = "Tap on video to retract screen";

        /**
         * The only page-category value inside Video; every other page category is in the outer
         * interface.
         */
        String PAGE_CATEGORY_VIDEO_DETAILS = "Video Details";

        String TAP_ON_VIDEO_TO_FULL_SCREEN = "Tap on video to full screen";

        String STORAGE_FULL_OVERLAY = "Storage Full Overlay";

        String PAUSE_VIDEO = "Pause Video";

        String RESUME_VIDEO = "Resume Video";

        String ADD_TO_BLOCKED_BUTTON_TAPPED = "Add to Blocked button Tapped";

        String REMOVE_FROM_FAVORITES_BUTTON_TAPPED = "Remove from Favorites button Tapped";

        String REMOVE_FROM_BLOCKED_BUTTON_TAPPED = "Remove from blocked button Tapped";

        String ADD_TO_FAVORITES_BUTTON_TAPPED = "Add to Favorites button Tapped";

        String VIDEO_STREAM_LOADED = "Video Stream Loaded";

        String DOWNLOAD_BUTTON_TAPPED = "Download button Tapped";

        String DELETE_ALL_DOWNLOADS_BUTTON_TAPPED = "Delete All Downloads button Tapped";

        String DELETE_DOWNLOAD_BUTTON_TAPPED = "Delete Download button Tapped";

        String AUTO_PLAY_OVERLAY = "Auto Play overlay";

        String AUTO_PLAY_TAPPED = "Auto Play tapped";

        String TIME_IS_UP_OVERLAY = "Time is Up Overlay";
    }

    /**
     * Game Related
     */
    interface Games{

    }

    /**
     * Fields after the nested interfaces still belong to the outer interface, not to Video or
     * Games.
     */
    String BACK_BUTTON_TAPPED = "Back button Tapped";

    /**
     * Template with one %s: format(CLICK_SHARE_TO, "mail") gives "Click Share To mail".
     */
    String CLICK_SHARE_TO = "Click Share To %s";

    String CLICK_GO_PREMIUM = "Click Go Premium";

    String CLICK_SUBMIT_RATING = "Click Submit Rating";

    String CLICK_EXPLORE_ALL_GAMES = "Click Explore All Games";

    String CLICK_START_PLAYING = "Click Start Playing";

    String CLICK_UNINSTALL_MOBILE_GAME = "Click Uninstall Mobile Game";

    String CLICK_PLAY_MOBILE_GAME = "Click Play Mobile Game";

    /**
     * Of the four install labels, only this one has no %s. The PPD, AYCE and free labels each need
     * one argument; for example, format(CLICK_INSTALL_FREE_GAME_BUSINESS_MODEL, "Chess") gives
     * "Click Install Free Chess".
     */
    String CLICK_INSTALL_CONTINGENT_GAME_BUSINESS_MODEL = "Click Install Contingent";

    String CLICK_INSTALL_PPD_GAME_BUSINESS_MODEL = "Click Install PPD %s";

    String CLICK_INSTALL_AYCE_GAME_BUSINESS_MODEL = "Click Install AYCE %s";

    String CLICK_INSTALL_FREE_GAME_BUSINESS_MODEL = "Click Install Free %s";

    /**
     * The three HTML5 play labels share the text before the '|' and differ only after it.
     */
    String CLICK_PLAY_HTML5_GAME_CHROME_CUSTOM_TAB = "Click Play HTML5 Game|Chrome Custom Tab";

    String CLICK_PLAY_HTML5_GAME_WEB_VIEW = "Click Play HTML5 Game|Web View";

    String CLICK_PLAY_HTML5_GAME_BROWSER = "Click Play HTML5 Game|Browser";

    String CLICK_ACCEPT = "Click Accept";

    String CLICK_DECLINE = "Click Decline";

    String CLICK_CHANGE_PASSWORD = "Click Change Password";

    String CLICK_PURCHASE_CANCEL = "Click Purchase Cancel";

    /**
     * The stored text has no "Click " prefix: these values are just "Sign up", "Submit Email" and
     * so on, despite the CLICK_ names.
     */
    String CLICK_SIGN_UP = "Sign up";

    String CLICK_SUBMIT_EMAIL = "Submit Email";

    String CLICK_SUBMIT_MAIL_VERIFICATION_CODE = "Submit Mail Verification Code";

    String CLICK_SUBMIT_RESET_PASSWORD_VERIFICATION_CODE = "Submit Reset Password Verification Code";

    String CLICK_UPDATE = "Click Update";

    String CLICK_SUBSCRIPTION_CANCEL = "Click Subscription Cancel";
    String CLICK_SUBSCRIPTION_CONFIRM = "Click Subscription Confirm";
    String CLICK_SUBSCRIPTION_CANCELLATION_CANCEL = "Click Subs Cancellation Cancel";
    String CLICK_SUBSCRIPTION_CANCELLATION_CONFIRM = "Click Subs Cancellation Confirm";
    String CLICK_SUBSCRIPTION_MANAGEMENT_CANCEL = "Click Subscription Management Cancel";
    String CLICK_SUBSCRIPTION_MANAGEMENT_CONFIRM = "Click Subscription Management Confirm";
    String CLICK_SUBSCRIPTION_REPURCHASE_REMINDER_CONTINUE = "Click Subscription Repurchase Reminder Continue";
    /**
     * The teaser click labels read "Teaser Popup Overlay Clicked ..." rather than starting with
     * "Click", and the subscribe variant ends in "Purchase".
     */
    String CLICK_SUBSCRIPTION_TEASER_LATER = "Teaser Popup Overlay Clicked Later";
    String CLICK_SUBSCRIPTION_TEASER_SUBSCRIBE = "Teaser Popup Overlay Clicked Purchase";
    String CLICK_SUBSCRIPTION_UPGRADE_CANCEL = "Click Subscription Upgrade Cancel";
    String CLICK_SUBSCRIPTION_UPGRADE_CONFIRM = "Click Subscription Upgrade Confirm";
    String CLICK_SUBSCRIPTION_UPSELL_CANCEL = "Click Subscription Upsell Cancel";
    String CLICK_SUBSCRIPTION_UPSELL_CONFIRM = "Click Subscription Upsell Confirm";

    /**
     * Subscription Related
     */
    String SUBSCRIBE_BUTTON_TAPPED = "Subscribe button Tapped ";
    String RESTORE_BUTTON_TAPPED = "Restore button Tapped";
    String DEACTIVATE_BUTTON_TAPPED = "Deactivate button Tapped";
    String JOIN_NOW_BUTTON_TAPPED = "Join Now button tapped";
    String MY_SUBSCRIPTION = "My Subscription";
    String USER_HAS_DEACTIVATED_THEIR_SUBSCRIPTION = "User has deactivated their subscription";
    /**
     * The trailing space is part of the value, as in SUBSCRIBE_BUTTON_TAPPED above.
     */
    String DEACTIVATING_SUBSCRIPTION_HAS_FAILED = "Deactivating subscription has failed ";

    String DEFAULT_CHANNEL = "APP Android";

    String PROMO_POPUP_DIALOG_CLICKED_NO = "Promotion Popup Dialog Clicked No";

    String PROMO_POPUP_DIALOG_CLICKED_YES = "Promotion Popup Dialog Clicked Yes";

    String PROMO_POPUP_DIALOG_POPPED_UP = "Promotion Popup Dialog Popped Up";

    String TEASER_POPUP_DIALOG_CLICKED_YES = "Teaser Popup Dialog Clicked Yes";

    String TEASER_POPUP_DIALOG_CLICKED_NO = "Teaser Popup Dialog Clicked No";

    String POPUP_PRIVACY_AND_TERMS = "Terms And Condition And Privacy Policy Popup";

    /**
     * Settings Related
     */
    String SETTINGS_CLEAR_SEARCH_HISTORY = "Settings Clear Search History";

    /**
     * The Yes and No follow-ups begin with the full base label, so
     * startsWith(SETTINGS_CLEAR_SEARCH_HISTORY) is true for all three strings.
     */
    String SETTINGS_CLEAR_SEARCH_HISTORY_YES = "Settings Clear Search History Yes";

    String SETTINGS_CLEAR_SEARCH_HISTORY_NO = "Settings Clear Search History No";

    String SETTINGS_SEND_ANONYMOUS_TECHNICAL_PROBLEMS_TURNED_ON = "Settings Send Anonymous Technical Problems Turned On";

    String SETTINGS_SEND_ANONYMOUS_TECHNICAL_PROBLEMS_TURNED_OFF = "Settings Send Anonymous Technical Problems Turned Off";

    /**
     * Data Reporting Related
     */
    String OFF_PORTAL_NAME = "OFFPORTAL";
    /**
     * Uppercase with no space, unlike the mixed-case labels elsewhere. Comparisons are
     * case-sensitive, so they must use exactly this form.
     */
    String ON_PORTAL_NAME = "ONPORTAL";

    /**
     * User languages Related
     */
    String LANGUAGE_OVERLAY = "Language Overlay";

    /**
     * The trailing space lets text be appended directly: LANGUAGE_SELECTED + "English" gives
     * "Language Selected English".
     */
    String LANGUAGE_SELECTED = "Language Selected ";

    /**
     * User Persona Flow
     */

    String PAGE_TITLE_BUTTON_FUN_FOR_CHILD = "Fun for my child";
    String PAGE_TITLE_BUTTON_EDUCATIONAL_PURPOSES = "Educational purposes";
    String PAGE_TITLE_BUTTON_START_ONE_WEEK_FREE_TRIAL = "Start 1 week free trial";
    String PAGE_TITLE_BUTTON_START = "start";
    String PAGE_TITLE_BUTTON_TAKE_ME_123KABOODLE = "Take me to 123kaboodle!";
    /**
     * The apostrophe in this value is the typographic right single quote, not the ASCII one. An
     * exact comparison against text typed with a straight apostrophe does not match.
     */
    String PAGE_TITLE_BUTTON_DO_NOT_YET = "I don’t know yet";
    String PAGE_TITLE_BUTTON_HAVE_ACCOUNT = "I already have an account";
    String PAGE_TITLE_SUBSCRIPTION_PROMOTION = "Subscription Promotion";
    String PAGE_TITLE_OTP_Verification = "OTP Verification";

    /**
     * parental controls Related
     */
    String PARENTAL_CONTROLS = "Parental Controls";

    /**
     * Holds an Android string resource id, not the text itself. The label has to be looked up with
     * Context.getString or Resources.getString, and passing this int where a String label is
     * expected will not compile.
     */
    int INSTALLER_FLAVOUR_CUSTOM = R.string.tracking_installer_flavour_custom;

    String PAGE_PREMIUM_ACCOUNT_SCREEN = "Premium Account screen";

    /**
     * Voucher Related
     */
    String VOUCHER_REDEEM_CLICKED = "Redeem Clicked";
    String VOUCHER_REDEEMED_CANCELLED = "Voucher Redeem Cancelled";
    String VOUCHER_REDEEMED_SUCCESSFULLY = "Voucher Redeemed Successfully";
    /**
     * Voucher failure labels share the prefix "Voucher Failed|" with no spaces around the bar,
     * unlike the " | " in the delivery and login labels.
     */
    String VOUCHER_REDEEMED_FAILED_NOT_FOUND = "Voucher Failed|Not Found";
    String VOUCHER_REDEEMED_FAILED_SUBSCRIPTION_ALREADY_OWNED = "Voucher Failed|Subs Already Owned";
    String VOUCHER_REDEEMED_FAILED_EXPIRED = "Voucher Failed|Expired";
    String VOUCHER_REDEEMED_FAILED_CAMPAIGN_ENDED = "Voucher Failed|Campaign Ended";
    String VOUCHER_REDEEMED_FAILED_CAMPAIGN_NOT_STARTED = "Voucher Failed|Campaign Not Started";
    String VOUCHER_REDEEMED_FAILED_ALREADY_USED = "Voucher Failed|Already Used";
    String VOUCHER_REDEEMED_FAILED_IS_NOT_SUPPORTED = "Voucher Failed|Is Not Supported";
    String VOUCHER_REDEEMED_FAILED_REDEEM_UNKNOWN_ERROR = "Voucher Failed|Redeem Unknown Error";
    String VOUCHER_REDEEMED_FAILED_REDEEMED_AND_AN_ERROR_OCCURRED_AFTERWARDS = "Voucher Failed|Redeemed and an Error Occurred Afterwards";
    /**
     * Lowercase, unlike the title-case page categories elsewhere. String matches are
     * case-sensitive, so the casing must be kept exactly.
     */
    String PAGE_CATEGORY_TERMS_AND_PRIVACY = "terms and conditions and privacy policy";
    String PAGE_VOUCHER_REDEEMED = "Voucher Redeem";

    /**
     * Page Titles
     */
    String PAGE_HELP = "Help";

    /**
     * Data Shaing Options
     */
    String DATA_SHARING_OPT_IN = "Opt-In for Data Sharing";
    /**
     * The counterpart of DATA_SHARING_OPT_IN above; both are complete labels with no placeholders.
     */
    String DATA_SHARING_OPT_OUT = "Opt-Out for Data Sharing";
}
