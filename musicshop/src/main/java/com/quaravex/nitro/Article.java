/*
 * Constant key names and fixed string values for article data held as HashMap<String, Object>
 * maps, plus a few numeric defaults for artwork sizing. ArticleState reads four of these keys
 * (IS_AVAILABLE_FOR_DEVICE, IS_AVAILABLE, PRICE, RELEASE_DATE) straight from such maps. Other
 * constants are values to compare against, such as content types, business models and purchase
 * option types, so comparisons must match the exact strings here.
 */
package com.quaravex.nitro;

/**
 * Declared as an interface only to group constants; every field in an interface is implicitly
 * public, static and final, so the explicit modifiers change nothing and the public final static
 * ordering used further down is equivalent.
 */
public interface Article {
    // Default Image URL
    public static final String DEFAULT_IMAGE_URL = "defaultImageUrl";

    // Artwork minimum ratio
    public static final float DEFAULT_MIN_ARTWORK_RATIO = 1.7f;

    // Artwork maximum ratio
    public static final float DEFAULT_MAX_ARTWORK_RATIO = 2.1f;

    // Default banner artwork width
    public static final int DEFAULT_BANNER_ARTWORK_WIDTH = 768;

    // Publisher Name
    public static final String PUBLISHER = "publisher";

    // Article Object
    public static final String ARTICLE = "article";

    // Article title
    public static final String TITLE = "title";

    // Article Id
    public static final String ID = "id";

    // Article Name
    public static final String NAME = "name";

    // Artwork Type Icon
    public static final String ARTWORKS_ICON = "ICON";

    // Artwork Type Banner
    public static final String ARTWORKS_BANNER = "BANNER";

    // Artwork Type Screenshot
    public static final String ARTWORKS_SCREENSHOT = "SCREENSHOT";

    // Artwork Video Gameplay
    public static final String ARTWORK_VIDEO_GAMEPLAY = "VIDEO_GAMEPLAY";

    // Artwork Video Trailer
    public static final String ARTWORK_VIDEO_TRAILER = "VIDEO_TRAILER";

    // Artwork Video Group Gameplay Square
    public static final String ARTWORK_GROUP_VIDEO_GAMEPLAY_SQUARE = "Video Gameplay Square";

    // Artwork Video Group Trailer Square
    public static final String ARTWORK_GROUP_VIDEO_TRAILER_SQUARE = "Video Trailer Square";

    // Artwork Video Group Gameplay Portrait
    public static final String ARTWORK_GROUP_VIDEO_GAMEPLAY_PORTRAIT = "Video Gameplay Portrait";

    // Artwork Video Group Trailer Portrait
    public static final String ARTWORK_GROUP_VIDEO_TRAILER_PORTRAIT = "Video Trailer Portrait";

    // Artwork Group Screenshot 1
    public static final String ARTWORK_GROUP_SCREENSHOT_1 = "Screenshot 1";

    // Artworks
    public static final String ARTWORKS = "additionalArtworks";

    // Artwork Group
    public static final String ARTWORK_GROUP = "group";

    // Artwork Class
    public static final String ARTWORK_CLASS = "artworkClass";

    // Artwork Video Group Gameplay Landscape
    public static final String ARTWORK_GROUP_VIDEO_GAMEPLAY_LANDSCAPE = "Video Gameplay Landscape";

    // Artwork Video Group Trailer Landscape
    public static final String ARTWORK_GROUP_VIDEO_TRAILER_LANDSCAPE = "Video Trailer Landscape";

    // Attribute key for the UUID
    public static final String ATTR_KEY_UUID = "UUID";

    // Attribute key for the original external id
    public static final String ATTR_KEY_ORIGINAL_EXTERNAL_ID = "OriginalExternalID";

    /**
     * Key for a state entry in the article map; ArticleState does not read it and gets an
     * article's state from the state manager instead.
     */
    public static final String STATE = "articleState";

    // Game type
    public static final String GAME = "Game";

    // Content type
    public static final String CONTENT_TYPE = "contentType";

    // Content type game
    public static final String CONTENT_TYPE_GAME = "GAME";

    // Content type cloud game
    public static final String CONTENT_TYPE_CLOUD_GAME = "CLOUD_GAME";

    // Content type video
    public static final String CONTENT_TYPE_VIDEO = "VIDEO";

    /**
     * Shares the string "ONLINE_GAME" with IS_ONLINE_GAME below, so the two compare equal as
     * values; changing one without the other makes them diverge.
     */
    public static final String CONTENT_TYPE_ONLINE_GAME = "ONLINE_GAME";

    // Insertion date
    public static final String INSERTION_DATE = "insertionDate";

    // Collection Identifier
    public static final String COLLECTION_ID = "collectionId";

    // Type Identifier
    public static final String TYPE_ID = "typeId";

    // Partner Price Code
    public static final String PARTNER_PRICE_CODE = "partnerPriceCode";

    /**
     * Amount and currency are separate keys, so a price needs both read together to be shown.
     */
    public static final String AMOUNT = "amount";

    public static final String CURRENCY = "currency";

    /**
     * The stored key is the plural "prices" although the constant name is singular;
     * ArticleState.hasPrice only checks that this key exists, not what it holds.
     */
    public static final String PRICE = "prices";

    /**
     * The age rating is stored under "contentRating", so searching the map data for an age key
     * finds nothing.
     */
    public static final String AGE_RATING = "contentRating";

    public static final String NUMBER_OF_SCORES = "numberOfScores";

    public static final String GIVEN_SCORE = "givenScore";

    /**
     * ArticleState.isReleased casts this value to String and parses it with
     * Utils.parseMilliSecondDate; a missing key or a date that parses to null counts as not
     * released.
     */
    public static final String RELEASE_DATE = "releaseDate";

    public static final String ICON = "icon";

    public static final String AVERAGE_SCORE = "averageScore";

    public static final String GENRES = "genres";

    public static final String DESCRIPTION = "description";

    public static final String MARKETING_MESSAGE = "marketingMessage";

    public static final String DRMTTM = "drmTTM";

    public static final String DEVELOPER_NAME = "developerName";

    public static final String BINARY_SIZE = "binarySize";

    public static final String BINARY_DETAILS = "binaryDetails";

    public static final String DOWNLOAD_PROGRESS = "downloadProgress";

    public static final String ITEM = "item";

    public static final String TOKEN = "token";

    /**
     * Key for an entry count value.
     */
    public static final String ENTRY_COUNT = "entryCount";

    /**
     * ArticleState.isAvailableForDevice treats a missing key as available and casts a present
     * value to boolean, so a stored value must be a non-null Boolean.
     */
    public static final String IS_AVAILABLE_FOR_DEVICE = "isAvailableForDevice";

    /**
     * Same rule as the key above, applied by ArticleState.isFlaggedAvailable: absent means
     * available, a present value must be a non-null Boolean.
     */
    public static final String IS_AVAILABLE = "isAvailable";

    /**
     * A rating count and average pair separate from NUMBER_OF_SCORES and AVERAGE_SCORE above; they
     * are different keys and are not interchangeable.
     */
    public static final String RATING_COUNT = "ratingCount";

    public static final String RATING_AVERAGE = "ratingAverage";

    // Badge Text
    public static final String BADGE_TEXT = "badgeText";

    // ARTWORKS
    public static final String ARTWORK_TEMPLATE_URL = "templateUrl";
    /**
     * Sizing an artwork may involve the width and height keys below together with the default
     * ratio bounds 1.7 and 2.1 and the default banner width 768.
     */
    public static final String ARTWORK_BEST_MATCH_URL = "bestMatchUrl";
    public static final String ARTWORK_HEIGHT = "height";
    public static final String ARTWORK_WIDTH = "width";

    // UserRating
    public static final String USER_RATING = "userRating";

    // Like flag
    public static final String FLAG_LIKE = "flag_like";

    // Aggregated License Info
    public static final String AGGREGATED_LICENSE_INFO = "aggregatedLicenseInfo";
    public static final String HAS_VALID_LICENSES = "hasValidLicenses";
    public static final String VALID_LICENSES = "validLicenses";

    public static final String LICENSOR_NAME = "licensorName";

    // Prices and business models
    public static final String BUSINESS_MODEL = "businessModel";
    public static final String BUSINESS_MODEL_CATEGORY = "businessModelCategory";

    /**
     * Three business model values share the "DOWNLOAD_TO_OWN" prefix, and DOWNLOAD_TO_OWN_VF below
     * does too, so a prefix test would match all four; exact equality is needed to tell them
     * apart.
     */
    public static final String BUSINESS_MODEL_DOWNLOAD_TO_OWN_FREE = "DOWNLOAD_TO_OWN_FREE";
    public static final String BUSINESS_MODEL_DOWNLOAD_TO_OWN_FREEMIUM = "DOWNLOAD_TO_OWN_FREEMIUM";
    public static final String BUSINESS_MODEL_DOWNLOAD_TO_OWN = "DOWNLOAD_TO_OWN";
    public static final String BUSINESS_MODEL_INAPP_PURCHASE = "INAPP_PURCHASE"; // inapp purchase

    /**
     * Business model value names, compared as exact strings against the map value under
     * BUSINESS_MODEL or BUSINESS_MODEL_CATEGORY.
     */
    public static final String BUSINESS_MODEL_SUBSCRIPTION_CONTINGENT = "SUBSCRIPTION_CONTINGENT";

    public static final String BUSINESS_MODEL_PRICE_PER_DOWNLOAD_AND_INAPP = "PRICE_PER_DOWNLOAD_AND_INAPP";

    public static final String BUSINESS_MODEL_SUBSCRIPTION_FLATRATE_WRAPPED_DOWNLOAD = "SUBSCRIPTION_FLATRATE_WRAPPED_DOWNLOAD";

    public static final String BUSINESS_MODEL_DOWNLOAD_TO_OWN_VF = "DOWNLOAD_TO_OWN_VF";

    /**
     * Key for the price type entry of a price.
     */
    public static final String PRICE_TYPE = "priceType";

    public static final String ORIGINAL_PPD_PRICE = "originalPPDPrice";

    // Wallet stuff
    public static final String WALLET_ARTICLE_ID = "walletArticleId";

    public static final String WALLET_ITEM_ID = "walletItemId";

    /**
     * Keys in this group describe a purchase and the wallet entry that follows it.
     */
    public static final String PURCHASE_PRICE = "purchasePrice";

    public final static String FORMATTED_WALLET_PRICE = "formattedWalletPrice";

    /**
     * Purchase data uses "articleId" as the key name, unlike article maps, which use "id" through
     * ID above.
     */
    public final static String PURCHASE_ARTICLE_ID = "articleId";

    public final static String PURCHASE_DEVICE_ID = "deviceId";

    public final static String PURCHASE_DISTRIBUTION_CHANNEL = "distributionChannel";

    /**
     * Value for the distribution channel key just above.
     */
    public final static String PURCHASE_DISTRIBUTION_CHANNEL_APP = "APP";

    public final static String PURCHASE_CAMPAIGN_ID = "campaignId";

    // Purchase option types
    public final static String PURCHASE_OPTION_TYPE_SUBSCRIPTION = "SUBSCRIPTION";

    /**
     * Purchase option type values alongside SUBSCRIPTION above; "FREE" here is a different string
     * from the business model values containing FREE.
     */
    public final static String PURCHASE_OPTION_TYPE_FREE = "FREE";

    public final static String PURCHASE_OPTION_TYPE_DTO = "DTO";

    /**
     * Error type value compared against a returned error type string.
     */
    public final static String ERROR_TYPE_WALLET_VALID_LICENSE_NOT_FOUND = "WALLET_VALID_LICENSE_NOT_FOUND";

    public static final String APP_IDENTIFIER = "appIdentifier";

    public static final String APP_VERSION_CODE = "appVersionCode";

    /**
     * "FREEMIUM" is a separate value from "DOWNLOAD_TO_OWN_FREEMIUM"; an equality check against
     * one never matches the other.
     */
    public static final String BUSINESS_MODEL_FREEMIUM = "FREEMIUM";

    public static final String DURATION = "duration";

    public static final String FULL_DELIVERY_URL = "fullDeliveryUrl";

    // ONLINE GAME
    public static final String IS_ONLINE_GAME = "ONLINE_GAME";

    /**
     * Key for marketing badges, separate from BADGE_TEXT above.
     */
    public static final String MARKETING_BADGES = "marketingBadges";
}
