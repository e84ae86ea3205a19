/*
 * Routes taps, checkbox changes and lists of actions to listeners that other code registers under
 * an action name, after checking any access prerequisites the tapped item declares. For a
 * URL-bearing click, handleClick parses the URL held in the item's data map. handleActions then
 * checks the online requirement, processActions walks the prerequisite queue through the
 * registered ActionListener, and processClickHandlers calls every OnClickListener stored for the
 * action. State is shared through static fields: the listener maps, the prerequisite-in-progress
 * flag and the registered managers. initWithApplication must run first, because it installs the
 * URL handler factory that lets the custom click schemes parse.
 */
package com.quaravex.nitro;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.facebook.common.webp.WebpSupportStatus;
import com.facebook.drawee.backends.pipeline.DraweeConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.DefaultExecutorSupplier;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.firebase.FirebaseApp;
import com.quaravex.nitro.managers.DataManager;
import com.quaravex.nitro.managers.FavouriteManager;
import com.quaravex.nitro.managers.StateManager;
import com.quaravex.nitro.tools.AccessLevel;
import com.quaravex.nitro.tools.FileUtils;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Utils;
import com.quaravex.nitro.tutorial.TutorialManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

public class Library {

    public static final String CLICK_CHECK_BOX = "clickCheckBox";
    public static final String CLICK_RENDER_NEW_STRUCTURE = "renderStructure";
    public static final String CLICK_NAVIGATE = "navigate";
    public static final String CLICK_NAVIGATE_UP = "navigateUp";
    public static final String CLICK_OPEN_LINK = "openLink";
    public static final String CLICK_PERFORM_FUNCTION = "performFunction";
    public static final String CLICK_SHOW_POPUP = "showPopup";
    private static final String REDIRECT_URL = "redirectUrl";

    /**
     * Set only by registerFavoriteManager and stays null until then.
     */
    private static FavouriteManager mFavouriteManager;
    /**
     * Set while a prerequisite is pending and cleared when the queue empties, a listener answers
     * or dispatch starts.
     */
    private static boolean mHandlePrerequisiteActionInProgress;

    /**
     * Must be registered before any click that lists a prerequisite, because processActions calls
     * it without a null check.
     */
    private static ActionListener mActionListener;
    /**
     * Maps an action name to the listeners for it, keyed by owner. The WeakHashMap drops an entry
     * once its owner is garbage-collected, and registering the same owner again replaces its
     * listener.
     */
    private static HashMap<String, WeakHashMap<Object, OnClickListener>> mClickHandlers = new HashMap<>();

    private static StateManager mStateManager;

    public static FavouriteManager getFavouriteManager() {
        return mFavouriteManager;
    }

    public static StateManager getStateManager() {
        return mStateManager;
    }

    /**
     * Here url is the key in data under which the click URL is stored, not the URL itself.
     */
    private static void handleActions(Context context, View v, String url, HashMap<String, Object> data) {
        String action = Utils.getActionFromUrl(((String) data.get(url)));
        // The parsed prerequisites form a queue that processActions consumes by popping, so it
        // must not be reused after this call.
        Deque<AccessLevel> prerequisites = AccessLevel.parse((String) data.get("prerequisites"));
        boolean isOnlineRequired = Utils.toBooleanOrDefault(data.get("isOnlineRequired"), false);

        // An offline check re-enables the view straight away, since no prerequisite or listener
        // will run to do it later.
        if (isOnlineRequired && !Utils.isNetworkConnected()) {
            Utils.setEnabledSafely(v, true);
            NitroApplication.getInstance().getApplicationManager().showOnlyOnlineActionError(v.getRootView());
        } else {
            processActions(prerequisites, v, data, (Boolean result) -> {
                if (!result) {
                    return;
                }
                // A redirect URL survives only if no passcode prompt succeeded, because
                // onPasscodeSuccess removes it. Example: with PASSCODE queued, a failed prompt
                // keeps redirectUrl, so its handlers run instead of the action's.
                String redirectUrl = (String) data.get(REDIRECT_URL);
                if (redirectUrl != null) {
                    processClickHandlers(context, redirectUrl, v, data, url);
                } else {
                    processClickHandlers(context, action, v, data, url);
                    // Only renderStructure counts as a non-silent user action; every other action
                    // name is reported as silent.
                    boolean isSilentAction = !action.equals(CLICK_RENDER_NEW_STRUCTURE);
                    NitroApplication.getInstance().getSettingsManager().incrementUserAction(isSilentAction);
                }
            });
        }
    }

    /**
     * Checkbox changes skip prerequisites and online checks. The new state is written into data as
     * isChecked before listeners see it.
     */
    public static void handleCheckBoxClick(Context context, View v, HashMap<String, Object> data, boolean isChecked) {
        data.put("isChecked", isChecked);
        boolean hasClickUrl = data.get("clickUrl") != null;
        if (hasClickUrl) {
            Uri uri = Uri.parse((String) data.get("clickUrl"));
            String protocol = uri.getScheme();
            String host = uri.getHost();
            if ("action".equals(protocol)) {
                processClickHandlers(context, host, v, data, "clickUrl");
                return;
            }
        }
        processClickHandlers(context, CLICK_CHECK_BOX, v, data, "clickUrl");
    }

    /**
     * Dispatches straight to the listeners for urlType with no prerequisite check. The view stays
     * disabled until a listener invokes its ClickCallback.
     */
    public static void handleClick(Context context, String urlType, View v, HashMap<String, Object> data) {
        Utils.setEnabledSafely(v, false);
        processClickHandlers(context, urlType, v, data);
    }

    /**
     * Each map is replayed as a checkbox change with no view, using its own isChecked value. A
     * null or empty list does nothing.
     */
    public static void handleListOfActions(Context context, List<HashMap<String, Object>> actions) {
        if (actions != null) {
            if (actions.isEmpty()) {
                return;
            }
            for (HashMap<String, Object> item : actions) {
                handleCheckBoxClick(context, null, item, Utils.toBoolean(item.get("isChecked")));
            }
        }
    }

    private static void initFresco(NitroApplication application) {
        // intialize fresco with custom setup
        ImagePipelineConfig.Builder configBuilder = ImagePipelineConfig.newBuilder(application)
                .setResizeAndRotateEnabledForNetwork(false)
                .setDownsampleEnabled(false);

        // WebP decoding is switched on only when the platform needs Fresco's own support for it.
        if (WebpSupportStatus.sIsWebpSupportRequired) {
            configBuilder.experiment().setWebpSupportEnabled(true);
        }

        // The image pipeline's executors are sized to the number of available processors.
        configBuilder.setExecutorSupplier(new DefaultExecutorSupplier(Runtime.getRuntime().availableProcessors()));

        configBuilder.experiment().setUseDownsampligRatioForResizing(false);

        DraweeConfig decodeOptions = DraweeConfig.newBuilder()
                .setDrawDebugOverlay(false)
                .build();

        configBuilder.setMemoryChunkType(1);
        ImagePipelineConfig config = configBuilder.build();

        Fresco.initialize(application, config, decodeOptions, false);
    }

    /**
     * The settings manager is initialised first because the tutorial check below reads from it.
     */
    private static void initManagers(NitroApplication application) {
        NitroApplication.getInstance().getSettingsManager().initWithApplication(application);
        NitroApplication.getInstance().getApplicationManager().initWithApplication(application);
        NitroApplication.getInstance().getLocalizationManager().initWithApplication(application);
        DataManager.init(application.getApplicationContext());
        if (NitroApplication.getInstance().getSettingsManager().isTutorialEnabled())
            TutorialManager.init();
        NitroLogger.init(application.getApplicationContext());
    }

    /**
     * Init library
     */
    public static void initWithApplication(NitroApplication application) {
        // Fresco is set up first so that image views created later find it ready.
        initFresco(application);

        FirebaseApp.initializeApp(application);
        initManagers(application);
        registerReceivers(application);

        FileUtils.clearFragmentBundles();

        // the app's own URL schemes get a handler whose connection does nothing
        URL.setURLStreamHandlerFactory(protocol -> {
            if ("structureref".equals(protocol)) {
            } else if ("popup".equals(protocol)) {
            } else if ("app".equals(protocol)) {
            } else if ("nav".equals(protocol)) {
            } else if ("navback".equals(protocol)) {
            } else if ("action".equals(protocol)) {
            } else {
                // For other protocols, return null to use the default handler
                return null;
            }
            // Every accepted scheme gets the same handler. It exists only so that URLs with these
            // schemes can be constructed and their protocol read.
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) {
                    return new URLConnection(u) {
                        @Override
                        public void connect() {
                            System.out.println("Connected!");
                        }
                    };
                }
            };
        });
        NitroApplication.getInstance().getSharedPreferencesHelper().migratePreferences();
    }

    /**
     * Reads the isPasscodeEnabled property from the settings manager. A missing property or any
     * failure is logged and treated as passcode disabled.
     */
    private static boolean isPassCodeDisabled() {
        try {
            return !Utils.toBooleanOrDefault(Utils.getPropertyField(NitroApplication.getInstance().getSettingsManager(), "isPasscodeEnabled").getValue(), false);
        } catch (Exception e) {
            // property isPasscodeEnabled wasn't found, exception can be ignored
            NitroLogger.logError("Error property isPasscodeEnabled not found");
            NitroLogger.logError(Arrays.toString(e.getStackTrace()));
            return true;
        }
    }

    /**
     * Removing the redirect makes handleActions dispatch the original action once the remaining
     * prerequisites pass.
     */
    private static void onPasscodeSuccess(Deque<AccessLevel> prerequisites, View v, HashMap<String, Object> data, PrerequisitesCallback callback) {
        /*
         * passcode entered: drop the redirect url and continue
         * with the remaining prerequisites
         */
        data.remove(REDIRECT_URL);
        processActions(prerequisites, v, data, callback);
    }

    /**
     * Recursive: each call pops one prerequisite, waits for the listener's answer and calls itself
     * again on success. Example: for [AUTHENTICATED, PASSCODE], authentication succeeds, then the
     * passcode prompt succeeds, then the empty queue reports true. A false answer ends the chain
     * with false.
     */
    public static void processActions(Deque<AccessLevel> prerequisites, View v, HashMap<String, Object> data, PrerequisitesCallback callback) {
        // The view is re-enabled only when the queue is empty or a check fails; it stays disabled
        // while a listener is waiting.
        if (prerequisites.isEmpty()) {
            mHandlePrerequisiteActionInProgress = false;
            Utils.setEnabledSafely(v, true);
            callback.onPrerequisitesFinish(true);
            return;
        } else {
            mHandlePrerequisiteActionInProgress = true;
            Utils.setEnabledSafely(v, false);
        }

        AccessLevel prerequisite = prerequisites.pop();
        switch (prerequisite) {
            case SUBSCRIBED:
                mActionListener.onSubscriptionRequired(success -> {
                    mHandlePrerequisiteActionInProgress = false;
                    if (success) {
                        processActions(prerequisites, v, data, callback);
                    } else {
                        callback.onPrerequisitesFinish(false);
                    }
                });
                // Unlike the other cases, the view is re-enabled as soon as the subscription check
                // is requested, not when it answers.
                Utils.setEnabledSafely(v, true);
                break;
            case AUTHENTICATED:
                mActionListener.onAuthenticationRequired(success -> {
                    mHandlePrerequisiteActionInProgress = false;
                    if (success) {
                        processActions(prerequisites, v, data, callback);
                    } else {
                        Utils.setEnabledSafely(v, true);
                        callback.onPrerequisitesFinish(false);
                    }
                });
                break;
            case PASSCODE:
                mActionListener.onPasscodeRequired(success -> {
                    mHandlePrerequisiteActionInProgress = false;
                    if (success) {
                        onPasscodeSuccess(prerequisites, v, data, callback);
                    } else if (data.containsKey(REDIRECT_URL)) {
                        processActions(prerequisites, v, data, callback);
                    } else {
                        Utils.setEnabledSafely(v, true);
                        callback.onPrerequisitesFinish(false);
                    }
                });
                break;
            case RESTRICTED:
                // The restricted-access check is the only one that receives the item's data.
                mActionListener.onRestrictedAccessCheckRequired(data, success -> {
                    mHandlePrerequisiteActionInProgress = false;
                    if (success) {
                        processActions(prerequisites, v, data, callback);
                    } else {
                        Utils.setEnabledSafely(v, true);
                        callback.onPrerequisitesFinish(false);
                    }
                });
                break;
            case GEOLOCATION:
                mActionListener.onGeoLocationCheckRequired(success -> {
                    mHandlePrerequisiteActionInProgress = false;
                    if (success) {
                        processActions(prerequisites, v, data, callback);
                    } else {
                        Utils.setEnabledSafely(v, true);
                        callback.onPrerequisitesFinish(false);
                    }
                });
                break;
            default:
                // Any other access level needs no check and is skipped.
                processActions(prerequisites, v, data, callback);
                break;
        }
    }

    private static void processClickHandlers(Context context, String actionName, View v, HashMap<String, Object> data, String clickUrl) {
        // A null key falls back to "clickUrl", the key used by the four-argument overload.
        if (clickUrl == null) {
            clickUrl = "clickUrl";
        }

        mHandlePrerequisiteActionInProgress = false;

        // With no listeners registered under this action name, the click is silently dropped.
        WeakHashMap<Object, OnClickListener> handlersMap = mClickHandlers.get(actionName);
        if (handlersMap == null) {
            return;
        }

        Collection<OnClickListener> clickListeners = handlersMap.values();

        for (OnClickListener clickListener : clickListeners) {
            // Each listener gets its own callback that clears the flag and re-enables the view
            // once it finishes.
            ClickCallback callback = () -> {
                mHandlePrerequisiteActionInProgress = false;
                Utils.setEnabledSafely(v, true);
            };
            clickListener.onClick(context, actionName, v, data, callback, clickUrl);
        }
    }

    private static void processClickHandlers(Context context, String actionName, View v, HashMap<String, Object> data) {
        processClickHandlers(context, actionName, v, data, null);
    }

    public static void registerActionsPrerequisitesListener(ActionListener actionListener) {
        mActionListener = actionListener;
    }

    public static void registerClickHandler(String clickUrl, Object owner, OnClickListener clickListener) {
        WeakHashMap<Object, OnClickListener> handler = mClickHandlers.get(clickUrl);

        if (handler == null) {
            handler = new WeakHashMap<>();
            mClickHandlers.put(clickUrl, handler);
        }

        handler.put(owner, clickListener);
    }

    public static void registerFavoriteManager(FavouriteManager manager) {
        Library.mFavouriteManager = manager;
    }

    private static void registerReceivers(Application application) {
        NitroApplication.getInstance().registerBroadcastReceivers(application);
    }

    public static void registerStateManager(StateManager stateManager) {
        Library.mStateManager = stateManager;
    }

    public static void removeClickHandler(String clickUrl, Object owner) {
    }

    public interface ActionCallback {
        /**
         * processActions treats this value as pass or fail for the prerequisite, whatever the
         * parameter is named.
         */
        void onActionFinished(boolean logoutActionCompleted);
    }

    public interface ActionListener {
        void onAuthenticationRequired(ActionCallback callback);

        void onGeoLocationCheckRequired(ActionCallback callback);

        void onPasscodeRequired(ActionCallback callback);

        void onRestrictedAccessCheckRequired(HashMap<String, Object> data, ActionCallback callback);

        void onSubscriptionRequired(ActionCallback callback);
    }

    public interface ClickCallback {
        void isFinished();
    }

    public interface OnClickListener {
        /**
         * The last argument names the key in data that holds the click URL.
         */
        void onClick(Context context, String actionName, View view, HashMap<String, Object> data, ClickCallback callback, String clickUrlToReplace);
    }

    public interface PrerequisitesCallback {
        void onPrerequisitesFinish(Boolean pass);
    }

    public static void handleClick(Context context, View v, String url, HashMap<String, Object> data) {
        // A missing URL key returns before the view is disabled, so the view is left as it was.
        if (!data.containsKey(url)) {
            return;
        }
        Utils.setEnabledSafely(v, false);

        String protocol = null;
        try {
            // Throws for an unknown scheme when the handler factory from initWithApplication is
            // not installed.
            protocol = new URL((String) data.get(url)).getProtocol();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            NitroLogger.logDebugFormat("ClickUrl %s format error : %s", data.get(url), e.getMessage());
        }

        // A URL that failed to parse leaves protocol null, so the view is re-enabled and nothing
        // is dispatched.
        if (protocol == null) {
            Utils.setEnabledSafely(v, true);
            return;
        }

        // handleActions receives the map returned by Utils.mergeQueryParams, not the caller's map.
        handleActions(context, v, url, Utils.mergeQueryParams(data, url));
    }
}
