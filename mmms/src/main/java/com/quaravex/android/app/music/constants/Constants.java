package com.quaravex.android.app.music.constants;

import android.graphics.Typeface;
import android.os.Environment;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.application.MmmsApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Class that holds all the application's constants, initialized depending on the resources of the
 * corresponding build
 */
public interface Constants {

	/* ############################################## CONSTANTS.RESOURCES ################################################### */

	/**
	 * Class that contains application's resources
	 */
	public class Resources {

		/**
		 * Fixed format to be used when showing credit amount as an integer
		 */
		public static String FORMAT_CREDIT_SIGN;

		/**
		 * Fixed format to be used when showing single amount of credits followed by the localized credit symbol
		 */
		public static String CREDIT_SIGN;

		/**
		 * Fixed format to be used when showing currency amount
		 */
		public static String FORMAT_MONEY;

		/**
		 * Fixed format to be used when showing currency amount as an integer
		 */
		public static String FORMAT_CURRENCY_SIGN;

		/**
		 * Fixed currency sign to be used when showing "one" unit of money.
		 */
		public static String CURRENCY_SIGN;

		/**
		 * Custom font to be used inside the application
		 */
		public static Typeface CUSTOM_FONT;

		/**
		 * Custom font and italic style to be used inside the application
		 */
		public static Typeface CUSTOM_FONT_ITALIC;

		/**
		 * Custom font and bold style to be used inside the application
		 */
		public static Typeface CUSTOM_FONT_BOLD;

		/**
		 * Custom font, bold and italic style to be used inside the application
		 */
		public static Typeface CUSTOM_FONT_BOLD_ITALIC;

		/**
		 * Text used to undisclose sensitive information
		 */
		public static String UNDISCLOSED_SENSITIVE_INFO;

		/**
		 * Undiscloses the given text if the configuration requires it
		 * 
		 * @param text
		 *            to be undisclosed
		 * @return undisclosed text version if needed, or simply the given text if not
		 */
		public static String undisclose(final String text) {
			String result = text;
			// The flag is read once from resources when EnvParameters is initialized. When it is
			// set, any text, null included, becomes the same placeholder; otherwise the text, null
			// included, is returned unchanged.
			if (EnvParameters.UNDISCLOSE_SENSITIVE_INFO) {
				result = UNDISCLOSED_SENSITIVE_INFO;
			}
			return result;
		}

	}

	/* ############################################## CONSTANTS.SHARED_PREF_KEYS ################################################### */

	/**
	 * Interface that encapsulates shared preferences keys
	 */
	public interface SharedPrefKeys {

		/**
		 * Access Token identifier for shared preferences
		 */
		String ACCESS_TOKEN = "accessToken";

		/**
		 * Access Token expiration date identifier for shared preferences
		 */
		String ACCESS_TOKEN_EXPIRATION_DATE = "accessTokenExpirationDate";

		/**
		 * App version code to decide the version code of the last start
		 */
		String APP_VERSION_CODE = "AppVersionCode";

		/**
		 * Indicates if the current application run is the application's first one or not.
		 */
		String APP_IS_FIRST_START = "appIsFirstStart";

		/**
		 * Password identifier for shared preferences
		 */
		String PASSWORD = "password";

		/**
		 * MSISDN identifier for shared preferences
		 */
		String MSISDN = "msisdn";

		/**
		 * JSON identifier of the last promotion for shared preferences
		 */
		String PROMOTION_JSON = "PromotionJSON";

		/**
		 * Stored preferences are looked up by these string values, not by the constant names.
		 * Changing a value leaves data saved under the old key unread.
		 */
		String HEAVY_USER_MAY_ASK = "heavyUserMayAsk";

		/**
		 * The value "heavyUserAskCount" is the stored key, whatever the constant is called.
		 */
		String HEAVY_USER_AKS_COUNT = "heavyUserAskCount";

		String HEAVY_USER_LAST_ASK_DATE = "heavyUserLastAskDate";

		/**
		 * Id of the last released trackId/albumId that popup teaser was showed for
		 */
		String LAST_POPUP_TEASER_RELEASE_ID = "lastPopupTeaserReleaseId";

		String PROCESSED_PROMOTION_ID = "processedPromotionId";

		String INSTALL_REFERRER = "installReferrer";

	}

	interface AtInternetParameters {

		/**
		 * Reading either value first initializes Constants, whose RESOURCES is taken from
		 * MmmsApplication.getInstance(). The application object must therefore exist before any
		 * resource-backed constant here is touched.
		 */
		String SUBDOMAIN_STANDARD = RESOURCES.getString(R.string.constants_atinternet_standard_log_id);
		String SUBDOMAIN_SECURE = RESOURCES.getString(R.string.constants_atinternet_secure_log_id);
	}

	/**
	 * Defines different permission parameters and features.
	 */
	public interface PermissionParemeters {

		/**
		 * Indicates whether SMS login should be enabled or not
		 */
		boolean SMS_LOGIN_ENABLED = RESOURCES.getBoolean(R.bool.sms_login_enabled);
	}

	/* ############################################## CONSTANTS.ENV_PARAMETERS ################################################### */

	/**
	 * Environment dependant parameters
	 */
	public interface EnvParameters {

		/**
		 * Terms of use URI
		 */
		String TERMS_OF_USE_URI = "http://www.carrier.example/terms/agb.json";

		/**
		 * Flag to report if sensitive information data must be undisclosed or not
		 */
		boolean UNDISCLOSE_SENSITIVE_INFO = RESOURCES.getBoolean(R.bool.constants_undisclosure_sensitive_info);

		/**
		 * Environment dependant parameters for LCM functionality
		 */
		public interface LcmEnvParameters {

			/**
			 * Enables basic authentication
			 */
			boolean LCM_BASIC_AUTHENTICATION_REQUIRED = LcmParameters.LCM_BASIC_AUTHENTICATION_REQUIRED;

			/**
			 * Basic authentication user if needed
			 */
			String LCM_BASIC_AUTHENTICATION_USER = LcmParameters.LCM_BASIC_AUTHENTICATION_USER;

			/**
			 * Basic authentication password if needed
			 */
			String LCM_BASIC_AUTHENTICATION_PASSWORD = LcmParameters.LCM_BASIC_AUTHENTICATION_PASSWORD;

		}

		/**
		 * Environment dependant parameters for HockeyApp functionality
		 */
		public interface HockeyAppEnvParameters {

			/**
			 * App identifier to use the application in association with HockeyApp services
			 */
			String HOCKEY_APP_KEY = HockeyAppParameters.HOCKEY_APP_KEY;

			/**
			 * Tracking throughout the application
			 */
			boolean HOCKEY_APP_TRACKING_ENABLED = HockeyAppParameters.HOCKEY_APP_TRACKING_ENABLED;

			/**
			 * Flag to establish update ability
			 */
			boolean HOCKEY_APP_UPDATE_ENABLED = HockeyAppParameters.HOCKEY_APP_UPDATE_ENABLED;

			/**
			 * Flag to establish crash report uploads
			 */
			boolean HOCKEY_APP_CRASH_REPORT_ENABLED = HockeyAppParameters.HOCKEY_APP_CRASH_REPORT_ENABLED;
		}

		/**
		 * Environment dependant parameters for GCM functionality
		 */
		public interface GcmEnvparameters {

			/**
			 * Modifiable parameter of GCM. Sender ID of the project in Google Developer Console.
			 */
			String SENDER_ID = GcmParameters.SENDER_ID;

			/**
			 * Number to know when there is a resolution for a play services error, in order to avoid code
			 * misunderstanding when using its static value.
			 */
			int PLAY_SERVICES_RESOLUTION_REQUEST = GcmParameters.PLAY_SERVICES_RESOLUTION_REQUEST;
		}

		/**
		 * Environment dependant parameters for AtInternet functionality
		 */
		public interface AtInternetEnvParameters {

			/**
			 * Identifier of site hierarchy in AtInternet.
			 */
			String SITE_ID = RESOURCES.getString(R.string.constants_atinternet_site_id);
		}
	}

	/* ############################################## CONSTANTS.INTENT_KEYS ################################################### */

	/**
	 * Class that represents all the keys used in the application to pass / store data
	 */
	public interface IntentKeys {

		/**
		 * Generic keys
		 */
		String ERROR_REASON = "mmmsErrorReason";
		/**
		 * Extras are matched by these string values. The writer and reader of an extra must use
		 * the same constant, and no two constants here may share a value.
		 */
		String MODEL = "model";

		/**
		 * Media Catalogue identifier related
		 */
		String ID = "id";
		String IN_PROGRESS_ID = "inProgressId";
		String IN_PROGRESS = "inProgress";
		String TRACK_ID = "trackId";
		String ARTIST_ID = "artistId";
		String GENRE_ID = "genreId";
		String PURCHASE_ID = "purchaseId";

		/**
		 * GET Results related
		 */
		String LIMIT = "limit";
		String OFFSET = "offset";
		String NUMBER_OF_ALL_ITEMS = "numberOfAllItems";

		/**
		 * Screen & view related
		 */
		String TYPE = "type";
		String IS_GENRES = "isGenres";
		String GRID = "grid";
		String LIST = "list";
		String TITLE = "title";
		/**
		 * The key stored in the intent is "termsAndConditions", not the constant name.
		 */
		String IMPRESSUM = "termsAndConditions";

		String PROGRESS = "progress";

		/**
		 * Parcelable Data holders
		 */
		String TRACKS = "tracks";
		String DATA = "data";

		String KEYWORD = "keyword";
		String ARTIST_BASE_INFO = "artistBaseInfo";
		String GENRE_BASE_INFO = "genreBaseInfo";

		// The name of the requested activity
		String TARGET_ACTIVITY = "targetActivity";
		String TARGET_ACTIVITY_NAME = "targetActivityName";

		String CAMPAIGN_TYPE = "campaignType";

		/**
		 * This holds the same string as UpdateInfoIntentService.RESULT_VERSION.
		 */
		String VERSION = "version";

		String ON_BACK_EXIT = "onBackExit";

		String DOWNLOAD_STARTSERVICE = "downloadStartService";
		String DOWNLOAD_TRACK_STATE = "donwloadTrackState";

	}

	/**
	 * Class that represents all the keys used in the application to define Intent Filters
	 */
	public interface BroadcastIntentFilters {

		/**
		 * Intent filter related to requests for login.
		 */
		String LOGIN_REQUEST = "loginRequest";
		/**
		 * Intent filter related to requests for finishing the whole application.
		 */
		String FINISH_REQUEST = "finishRequest";
	}

	/**
	 * Interface that encapsulates all parameters related with notifications in the app
	 */
	public interface Notification {

		/**
		 * Notification identifier for downloads.
		 */
		int NOTIFICATION_ID_DOWNLOAD = 0;

		/**
		 * Notification ids must stay distinct. Posting with an id already shown replaces that
		 * notification, so downloads, pushes and update notices each keep their own slot.
		 */
		int NOTIFICATION_ID_PUSH = 1;

		int NOTIFICATION_ID_APP_UPDATE = 2;

	}

	public interface Url {
		/**
		 * For example, "a" + SEPARATOR + "b" + PATH_EXTENSION_SEPARATOR + "json" gives "a/b.json".
		 */
		String SEPARATOR = "/";
		String PATH_EXTENSION_SEPARATOR = ".";
	}

	/* ############################################## CONSTANTS.APP_PARAMETERS ################################################### */

	/**
	 * Application parameters class
	 */
	public interface AppParameters {

		/**
		 * Application files' directory public name where all media files will be downloaded. It will be used in order
		 * to create a directory under the public music directory.
		 */
		String MMMS_MUSIC_DIRECTORY_NAME = RESOURCES.getString(R.string.constants_mmms_music_directory_name);

		/**
		 * An absolute File path pointing to the file path created from the public music directory and the application
		 * files' root directory name
		 */
		File MMMS_MUSIC_DIRECTORY_PATH = new File(Environment.getExternalStoragePublicDirectory(Environment
				.DIRECTORY_MUSIC), MMMS_MUSIC_DIRECTORY_NAME);

		/**
		 * Limit on path file length
		 */
		int MAXIMUM_FILE_PATH_LENGTH = 127;

		/**
		 * Default HTTPS Hostname verifier to use for HTTPS connections.
		 */
		X509HostnameVerifier HTTPS_DEFAULT_HOSTNAME_VERIFIER = new BrowserCompatHostnameVerifier();

		/**
		 * Default connection timeout for HTTP communication
		 */
		int HTTP_CONNECT_TIMEOUT_DEFAULT = 10 * 1000;

		/**
		 * Default read timeout for HTTP communication
		 */
		int HTTP_READ_TIMEOUT_DEFAULT = 10 * 1000;

		/**
		 * Query parameter for available, stale cache (max-stale)
		 */
		int HTTP_CACHE_CONTROL_MAX_STALE = 30;

		/**
		 * Connection timeout for HTTP communication when getting subscriptions
		 */
		int HTTP_CONNECT_TIMEOUT_GET_SUBSCRIPTIONS = 20 * 1000;

		/**
		 * Number of retries to get a mobile carrier if needed (true cellular) communication.
		 */
		long MOBILE_HIPRI_WAKENING_MAX_TRIES = 8;

		/**
		 * Retry interval to get a mobile carrier if needed (true cellular) communication.
		 */
		long MOBILE_HIPRI_WAKENING_TRY_INTERVAL_MILLIS = 500;

		/**
		 * Access token expiration tolerance to avoid long API calling operations
		 */
		long ACCESS_TOKEN_EXPIRATION_TOLERANCE_MILLIS = 24 * 60 * 60 * 1000;

		/**
		 * 15 * 1000 = 15000, on the same scale as the HTTP timeouts above.
		 */
		int LOGIN_SMS_TIMEOUT = 15 * 1000;
	}

	/**
	 * Parameters related to application's rating features.
	 */
	public interface RatingParameters {

		/**
		 * Flag to invoke ratings functionality
		 */
		boolean RATING_ENABLED = RESOURCES.getBoolean(R.bool.rating_enabled);

		/**
		 * Maximum rating requests before stop asking for rating
		 */
		long RATE_MAX_ASK_COUNT = RESOURCES.getInteger(R.integer.rate_max_ask_count);

		/**
		 * Minimum number of purchases
		 */
		long RATE_MIN_ITEM_PURCHASED = RESOURCES.getInteger(R.integer.rate_min_item_purchased);

		/**
		 * Number of days of purchase before asking for a rating
		 */
		long RATE_DAYS_OF_PURCHASES = RESOURCES.getInteger(R.integer.rate_days_of_purchases);

		/**
		 * Number of days after install to let the rating pass
		 */
		long RATE_SKIP_DAYS_AFTER_INSTALL = RESOURCES.getInteger(R.integer.rate_skip_days_after_install);

	}

	/**
	 * Environment dependant parameters for Lcm functionality
	 */
	public interface LcmParameters {

		/**
		 * Enables basic authentication when requesting for LCM
		 */
		boolean LCM_BASIC_AUTHENTICATION_REQUIRED = RESOURCES
				.getBoolean(R.bool.constants_lcm_basic_authentication_required);

		/**
		 * Basic authentication user if needed when requesting for LCM
		 */
		String LCM_BASIC_AUTHENTICATION_USER = RESOURCES.getString(R.string.constants_lcm_basic_authentication_user);

		/**
		 * Basic authentication password if needed when requesting for LCM
		 */
		String LCM_BASIC_AUTHENTICATION_PASSWORD = RESOURCES
				.getString(R.string.constants_lcm_basic_authentication_password);

	}

	/**
	 * Environment dependant parameters for HockeyApp functionality
	 */
	public interface HockeyAppParameters {

		/**
		 * App identifier to use the application in association with HockeyApp services
		 */
		String HOCKEY_APP_KEY = RESOURCES.getString(R.string.constants_hockeyapp_key);

		/**
		 * Tracking throughout the application
		 */
		boolean HOCKEY_APP_TRACKING_ENABLED = RESOURCES.getBoolean(R.bool.constants_hockeyapp_tracking_enabled);

		/**
		 * Flag to establish update ability
		 */
		boolean HOCKEY_APP_UPDATE_ENABLED = RESOURCES.getBoolean(R.bool.constants_hockeyapp_update_enabled);

		/**
		 * Flag to establish crash report uploads
		 */
		boolean HOCKEY_APP_CRASH_REPORT_ENABLED = RESOURCES.getBoolean(R.bool.constants_hockeyapp_crash_report_enabled);

	}

	/**
	 * Environment dependant parameters for GCM functionality
	 */
	public interface GcmParameters {

		/**
		 * Modifiable parameter of GCM. Sender ID of the project in Google Developer Console.
		 */
		String SENDER_ID = RESOURCES.getString(R.string.constants_gcm_sender_id);

		/**
		 * Number to know when there is a resolution for a play services error, in order to avoid code misunderstanding
		 * when using its static value.
		 */
		int PLAY_SERVICES_RESOLUTION_REQUEST = RESOURCES
				.getInteger(R.integer.constants_gcm_play_services_resolution_request);
	}

	/* ############################################## CONSTANTS.MONEY_PARAMETERS ################################################### */

	/**
	 * Default invalid credit amount as -1
	 */
	int INVALID_CREDIT_COUNT = -1;

	/**
	 * Zero marks an absent release date, so no real release date may be stored as 0.
	 */
	long INVALID_RELEASE_DATE = 0L;

	/**
	 * Zero marks an absent id, unlike the -1 used for credit counts. A real id must never be 0.
	 */
	long INVALID_ID = 0L;

	String SCHEME_SLASHES = "//";
	String SCHEME_SEPARATOR = ":";
	String SCHEME_HTTPS = "https";
	String SCHEME_HTTP = "http";
	String SCHEME_SEPARATOR_SLASHES = SCHEME_SEPARATOR + SCHEME_SLASHES;

	/* ############################################## GENERAL.CONSTANTS ################################################### */

	android.content.res.Resources RESOURCES = MmmsApplication.getInstance().getResources();

	/**
	 * Application's locale
	 */
	Locale APP_LOCALE = new Locale(RESOURCES.getString(R.string.constants_mmms_music_locale));

	/**
	 * SimpleDateFormat mm:ss format for using in track duration showing
	 */
	SimpleDateFormat TRACK_DURATION_MINUTE_SECOND_FORMAT = new SimpleDateFormat("mm:ss", APP_LOCALE);
	/**
	 * Locale.ENGLISH keeps the digits and symbols of this format independent of APP_LOCALE. The
	 * pattern has no zone or fraction, so the time zone held by the format applies.
	 * SimpleDateFormat holds mutable state, so each of these shared instances must be used by one
	 * thread at a time.
	 */
	SimpleDateFormat ISO_8601_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
	/**
	 * Day first, separated by dots: day 5 of month 3 is written "05.03." followed by the
	 * four-digit year. Unlike ISO_8601_FORMAT, it follows APP_LOCALE.
	 */
	SimpleDateFormat GERMAN_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", APP_LOCALE);
	/**
	 * Maximum number of screen changes.
	 */
	int MAX_SCREEN_CHANGE_COUNT = 1;

	/**
	 * Client credentials come from the resources of the build in use, so each build supplies its
	 * own values.
	 */
	String CLIENT_ID = RESOURCES.getString(R.string.constants_client_id);
	String CLIENT_SECRET = RESOURCES.getString(R.string.constants_client_secret);

	String OAUTH_SCHEME = RESOURCES.getString(R.string.constants_oauth_scheme);
	String OAUTH_HOST = RESOURCES.getString(R.string.constants_oauth_host);
	/**
	 * Ports are integer resources. The OAuth and REST API values below are read once at
	 * initialization and stay fixed for the life of the process.
	 */
	int OAUTH_PORT = RESOURCES.getInteger(R.integer.constants_oauth_port);
	String OAUTH_PATH = RESOURCES.getString(R.string.constants_oauth_path);

	/**
	 * URLBuilder.defaultRESTApiURLBuilder() is the path through which services build their request
	 * URLs on top of this host, path, scheme and port.
	 */
	String REST_API_HOST = RESOURCES.getString(R.string.constants_rest_api_host);
	String REST_API_BASE_PATH = RESOURCES.getString(R.string.constants_rest_api_base_path);
	String REST_API_SCHEME = RESOURCES.getString(R.string.constants_rest_api_scheme);
	int REST_API_PORT = RESOURCES.getInteger(R.integer.constants_rest_api_port);

	/**
	 * These switches are evaluated once from boolean resources, so a resource change after startup
	 * is not picked up.
	 */
	boolean IS_WALLET_HIERARCHICAL = RESOURCES.getBoolean(R.bool.is_wallet_hierarchical);
	boolean IS_HELP_PROVIDED = RESOURCES.getBoolean(R.bool.is_help_provided);
	boolean IS_VOUCHER_ENABLED = RESOURCES.getBoolean(R.bool.is_voucher_enabled);

	/**
	 * Timeout of the remote file URI.
	 */
	long REMOTE_FILE_URI_TIMEOUT = RESOURCES.getInteger(R.integer.remote_file_uri_timeout);

}
