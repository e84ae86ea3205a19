/*
 * Fetches a search "structure" from the API for a query and renders it into the container view, in
 * either a standalone search screen or an embedded one, chosen by a boolean resource. onCreate
 * reads that flag and wires the views. It then passes the intent to launchDetails, which handles
 * VIEW intents, or else to handleIntent, which handles search intents. Both end in
 * refreshSearchResultsView, which builds the request parameters, shows a progress dialog or an
 * inline loading indicator, and on success renders the response and may save the query.
 * mSearchKeyword, the standalone flag and a retry counter are shared across these calls, and
 * keyboard-dismiss events arrive over the EventBus only between onStart and onStop.
 */
package com.quaravex.nitro.templates;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.analytics.AnalyticsExtensionsKt;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.api.HttpStatusChecks;
import com.quaravex.nitro.db.contentprovider.SearchSuggestionsProvider;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.tools.DialogUtils;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Utils;

import app.renderutil.RenderableHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class RenderableSearchResultsActivity extends RenderableActivity {

    // -------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------
    public static final String SEARCH_QUERY_KEY = "SearchQuery";
    /**
     * Wildcard used when no keyword is available; refreshSearchResultsView compares against the
     * literal "*" so the wildcard is never saved as search history.
     */
    public static final String ALL_VALUES_SEARCH_QUERY = "*";

    // -------------------------------------------------------------------
    // Members
    // -------------------------------------------------------------------
    private CustomSearchView mSearchView;
    private RenderableFrameLayout mContainer;
    private String mSearchKeyword;
    private Dialog mProgressDialog;
    /**
     * Set from a resource in onCreate; it picks progress dialog versus inline loading indicator,
     * search view and back button visibility, and whether a new intent restarts the activity.
     */
    private boolean mIsStandAloneSearchActivity = false;

    // -------------------------------------------------------------------
    // Render delegate methods
    // -------------------------------------------------------------------
    @Override
    public void renderURL(String url, HashMap data) {
    }

    /**
     * Limits how often an empty standalone result falls back to "*": a query with 0 entries
     * triggers "*" (2 to 1), an empty "*" triggers it again (1 to 0), and a third empty result
     * resets the counter to 2 without another request.
     */
    private int mMaxNumberOfRetries = 2;


    // -------------------------------------------------------------------
    // Instance methods
    // -------------------------------------------------------------------
    // Handle a search intent delivered to this activity
    private void handleIntent(Intent intent) {
        showBackButton();
        // Embedded mode handles any intent, using whatever keyword is already held; standalone
        // mode only acts on ACTION_SEARCH.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) || !mIsStandAloneSearchActivity) {
            // Check to see if this intent was a SEARCH intent, and if it was,
            // get the query from the intent
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                mSearchKeyword = intent.getStringExtra(SearchManager.QUERY);
                if (mSearchKeyword == null) {
                    // Fall back to the "id" extra when no query was given
                    mSearchKeyword = intent.getStringExtra("id");
                }
                // The mode passed here must match the mode the suggestions provider was set up
                // with, or saved queries will not line up with its stored columns.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                        SearchSuggestionsProvider.getAuthority(), 3);
                suggestions.saveRecentQuery(mSearchKeyword, null);
            }

            // Fill in the search header
            if (findViewById(R.id.search_query) != null && !TextUtils.isEmpty(mSearchKeyword)) {
                ((DynamicTextView) findViewById(R.id.search_query)).setContent(mSearchKeyword);
            }

            // The wildcard is substituted after the header and local suggestion were written, so
            // neither ever shows "*".
            if (TextUtils.isEmpty(mSearchKeyword)) {
                mSearchKeyword = ALL_VALUES_SEARCH_QUERY;
            }

            refreshSearchResultsView(mSearchKeyword);


            // Update the root query parameters
            setRootQueryParams(new HashMap<String, String>() {{
                put("q", mSearchKeyword);
                putAll(getStructureQueryParams(mData));
            }});

        }
    }

    /**
     * Returns true for every ACTION_VIEW intent, so callers skip handleIntent. The JSON in
     * EXTRA_DATA_KEY either carries a SearchQuery, which reloads results and fills the search view
     * without submitting it, or is treated as a click payload. A click payload closes the screen
     * when embedded.
     */
    private boolean launchDetails(Intent intent) {
        final boolean ret = Intent.ACTION_VIEW.equals(intent.getAction());
        if (ret) {
            String dataString = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
            HashMap data = Utils.toMap(Utils.getGson().fromJson(dataString, JsonObject.class));
            if (data.containsKey(SEARCH_QUERY_KEY)) {
                refreshSearchResultsView((String) data.get(SEARCH_QUERY_KEY));
                mSearchView.setQuery((String) data.get(SEARCH_QUERY_KEY), false);
                return true;
            } else {
                Library.handleClick(this, null, "clickUrl", data);
                if (!mIsStandAloneSearchActivity) {
                    finish();
                }
            }
        }
        return ret;
    }

    /**
     * Parameters are put in order, so entries parsed from mData's "clickUrlParams" overwrite any
     * earlier key with the same name, including "q" or "limit". "limit" is the pagination size for
     * the default column count, and offset is always "0", so each call loads the first page.
     */
    private void refreshSearchResultsView(String searchTerm) {

        final HashMap query = APIManager.getCustomParamsForService(
                "structure",
                new HashMap<String, String>() {{
                    put("q", searchTerm);
                    put("offset", "0");
                    putAll(getStructureQueryParams(mData));
                    int numberOfColumns = NitroApplication.getInstance().getSettingsManager().getDefaultColumnCount();
                    put("limit", String.valueOf(Utils.getPaginationSize(numberOfColumns)));
                    if (mData != null && mData.containsKey("clickUrlParams")) {
                        // The clickUrlParams value is converted to a string and parsed as a JSON
                        // object, so it must hold object-shaped JSON text.
                        HashMap extraParams = Utils.toMap(new JsonParser().parse(mData.get("clickUrlParams") + "").getAsJsonObject());
                        if (extraParams != null) {
                            for (String key : (Set<String>) extraParams.keySet()) {
                                put(key, (String) extraParams.get(key));
                            }
                        }
                    }
                }
                }
        );

        if (mIsStandAloneSearchActivity) {
            mProgressDialog.show();
        } else {
            DynamicRenderer.showLoadingIndicator(mContainer);
        }
        APIManager.getInstance().performCall("structure",
                "structure",
                (apiCall, requestParams, response, error, statusCode) -> {
                    // The progress UI is removed before the status check so it clears on failure
                    // as well as success.
                    if (mIsStandAloneSearchActivity) {
                        mProgressDialog.dismiss();
                    } else {
                        DynamicRenderer.removeLoadingIndicator(mContainer);
                    }
                    if (HttpStatusChecks.isSuccessful(statusCode) && response != null) {
                        RenderableHelper.publishPageView(
                                "Content List Loaded",
                                "Search",
                                ""
                        );
                        if (!searchTerm.equals("*")) {
                            saveSearchQuery(searchTerm);
                        }

                        // Update the JSON data of the render delegate
                        getRenderDelegate().setJson(response);
                        HashMap structure = Utils.toMap((JsonObject) response);
                        // Entries sit at substructure[0].substructure[0].data.entries; a missing
                        // step yields null, which leaves the header hidden and skips the retry
                        // logic.
                        ArrayList cells = (ArrayList) Utils.getValueByPath(structure, "substructure.0.substructure.0.data.entries");

                        NitroApplication.getInstance().getFlavorDelegate().trackSearchResults(mSearchKeyword, structure, cells);
                        if (findViewById(R.id.search_query) != null) {
                            // The header with the typed query is shown only when at least one
                            // entry came back.
                            findViewById(R.id.search_query).setVisibility(Utils.visibilityFromBoolean(cells != null && cells.size() > 0));
                        }

                        if (cells != null) {
                            // The fallback request is started, but the empty response still
                            // finishes rendering below; the later "*" response then replaces it
                            // when its own callback runs.
                            if (cells.size() == 0 && mIsStandAloneSearchActivity && mMaxNumberOfRetries>0) {
                                refreshSearchResultsView("*");
                                mMaxNumberOfRetries--;
                            } else {
                                mMaxNumberOfRetries = 2;
                            }
                        }


                        // Initialize search parameters
                        setQueryParameters(query);
                        mContainer.setJson(response);
                        mContainer.render(
                                Utils.buildStructureId(getString(R.string.structure_search_id)),
                                mIsStandAloneSearchActivity,
                                (click) -> {});
                        mSearchView.clearFocus();
                        hideProgressIndicator();
                    } else {
                        RenderableHelper.publishPageView(
                                "Content List Failed to Load with reason",
                                "Search",
                                ""
                        );
                        // Any non-success status, or a success with a null response, ends here
                        // with a generic alert and no rendering.
                        DialogUtils.showAlertDialog(RenderableSearchResultsActivity.this, R.string.generic_error_title, R.string.generic_error_message);
                        hideProgressIndicator();

                    }
                },
                Utils.buildStructureId(getString(R.string.structure_search_id)),
                true,
                query
        );

    }

    /**
     * Runs only when the support_search_history resource is true and the user is signed in, both
     * defaulting to false. The result is only logged, and a failed save does not affect the
     * displayed results.
     */
    private void saveSearchQuery(String searchTerm) {
        // Save query to server
        if (Utils.getBooleanResource("support_search_history", false) && (boolean) Utils.getPropertyValueOrDefault(NitroApplication.getInstance().getSettingsManager().signedIn, false)) {
            final HashMap params = new HashMap();
            params.put("searchQuery", searchTerm);
            APIManager.getInstance().performCall("gatewayUserData", "saveSearchQuery", (apiCall, requestParams, response, error, statusCode) -> {
                if (HttpStatusChecks.isSuccessful(statusCode)) {

                    NitroLogger.logDebugFormat("Search query '%s' saved successfully", searchTerm);
                } else {
                    NitroLogger.logDebugFormat("Failed to save query '%s' with error %s",
                            searchTerm,
                            error != null ? error.toString() : response != null ? response.toString() : "");
                }
            }, params);
        }
    }


    // -------------------------------------------------------------------
    // Overidden methods
    // -------------------------------------------------------------------
    @Override
    protected String getScreenTitle() {
        // For a SEARCH intent this also overwrites mSearchKeyword as a side effect and returns the
        // raw query extra, which can be null when the intent has none.
        if (getIntent() == null) {
            return super.getScreenTitle();
        }
        String action = getIntent().getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            mSearchKeyword = getIntent().getStringExtra(SearchManager.QUERY);
            return mSearchKeyword;
        }
        return super.getScreenTitle();
    }

    public ArrayList<String> getStructureIds() {
        // Always a single-element list holding the search structure id.
        return new ArrayList<String>() {{
            add(Utils.getStringFromAppContext(R.string.structure_search_id));
        }};
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back-from-search analytics event is published after the superclass has handled the
        // back press.
        AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().getBackFromSearchClickedEvent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and action bar are in place before super.onCreate runs, so anything done
        // there can already find these views.
        setContentView(R.layout.renderable_search_result_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        super.onCreate(savedInstanceState);

        // Read after super.onCreate and before any intent handling, since every later branch
        // depends on it.
        mIsStandAloneSearchActivity = this.getResources().getBoolean(R.bool.standalone_search_activity);

        RenderableConstraintLayout parent = findViewById(R.id.parent_layout);
        mContainer = findViewById(R.id.container);
        mSearchView = (CustomSearchView) findViewById(R.id.search_view);
        ImageButton backButtonView = (ImageButton) findViewById(R.id.button_back);

        backButtonView.setOnClickListener((view) -> {
            onBackPressed();
        });
        // Touching the background while a view has focus clears the search focus and posts
        // keyboard_dismiss with false. onKeyboaredDismissed then hides the keyboard and shows the
        // results. Returning false leaves the touch unconsumed.
        parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(getCurrentFocus() != null)
                {
                    mSearchView.clearFocus();
                    EventBus.getDefault().post(new NitroEvent("keyboard_dismiss", false));
                }

                return false;
            }
        });
        mSearchView.setVisibility(Utils.visibilityFromBoolean(mIsStandAloneSearchActivity));
        backButtonView.setVisibility(Utils.visibilityFromBoolean(mIsStandAloneSearchActivity));
        mProgressDialog = DialogUtils.createLoadingDialog(this, LocalizationManager.getInstance().getTranslatedStringById(R.string.loading), false);
        // The renderer is initialised before the intent is processed, because processing can
        // immediately start a request whose callback renders through it.
        initDynamicRenderer();
        // When a VIEW intent is handled here, handleIntent is skipped.
        if (launchDetails(getIntent())) {
            return;
        }
        handleIntent(getIntent());
    }

    /**
     * Delivered on the main thread only while registered between onStart and onStop. Extra data
     * true hides the results with INVISIBLE, which keeps their layout space. False shows them, and
     * in standalone mode an empty container loads the "*" results.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboaredDismissed(NitroEvent event) {
        if (event.getEventType().equals("keyboard_dismiss")){
            Utils.hideKeyboard(this);
            boolean shouldShow = (boolean) event.getExtraData();

            if(!shouldShow) {
                mContainer.setVisibility(View.VISIBLE);
                if(mIsStandAloneSearchActivity && mContainer.getChildCount() == 0){
                    refreshSearchResultsView("*");
                }
            } else {
                mContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // In embedded mode a new intent restarts the activity with it, so it goes through onCreate
        // again. In standalone mode the same instance reuses the onCreate routing.
        if (!mIsStandAloneSearchActivity) {
            finish();
            startActivity(intent);
        } else {
            if (launchDetails(intent)) {
                return;
            }
            handleIntent(intent);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The keyword saved in onSaveInstanceState, possibly "*", is reloaded here; a null or
        // empty value leaves the screen without a fresh request.
        mSearchKeyword = savedInstanceState.getString(SEARCH_QUERY_KEY);
        if (!TextUtils.isEmpty(mSearchKeyword)) {
            refreshSearchResultsView(mSearchKeyword);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SEARCH_QUERY_KEY, mSearchKeyword);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with unregistration in onStop, so keyboard events are ignored
        // while the activity is not visible.
        Utils.registerEventBus(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.unregisterEventBus(this);
    }

    // -------------------------------------------------------------------
    // Backbutton method
    // -------------------------------------------------------------------
    public void onBackPressed(View v) {
        // The View parameter gives this overload a click-handler signature; it runs the same back
        // handling, analytics event included.
        onBackPressed();
    }

}
