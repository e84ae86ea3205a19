/*
 * Hosts a screen whose content is rendered from JSON. The newInstance factories put the root name,
 * structure name and id, the path of a cached JSON file, and two query-parameter maps into the
 * arguments, and onCreate reads them back. onViewCreated builds a DynamicRenderer over the reused
 * RenderableFrameLayout. It then renders the stored JSON locally, or fetches the structure by URL
 * through refreshWithURL. Each result goes to notifyFragmentRendered, which applies
 * customProperties and fires the rendered callback. Event-bus events trigger forced reloads and
 * connectivity refetches, lifecycle callbacks are forwarded to Renderable children, and the
 * remaining Renderable methods forward to helper classes with this fragment as subject.
 */
package com.quaravex.nitro.templates;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.event.RenderLazyViewsEvent;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.templates.interfaces.Focusable;
import com.quaravex.nitro.tools.FileUtils;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Utils;

import com.quaravex.nitro.tools.Assertions;
import focusutil.FocusHelper;
import app.renderutil.EmptyViewHelper;
import app.renderutil.RenderableHelper;
import app.renderutil.ViewAttributes;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RenderableFragment extends Fragment implements Renderable, Refreshable {

    /**
     * Bundle keys shared by the newInstance factories and onCreate. Renaming a key on one side
     * only makes that argument read back as null.
     */
    protected static final String JSON = "json";
    protected static final String STRUCTURE_NAME = "structure_name";
    protected static final String STRUCTURE_ID = "structure_id";
    protected static final String ROOT_NAME = "root_name";
    protected static final String PROPERTY_QUERY_PARAM = "propertyQueryParams";
    protected static final String RENDER_REQUEST_QUERY_PARAM = "renderRequestQueryParam";
    /**
     * Built in initDynamicRenderer. While it is non-null and mForceRender is false, onViewCreated
     * returns early, so a recreated view keeps the content rendered before.
     */
    protected DynamicRenderer mRenderDelegate = null;

    private OnFragmentInteractionListener mListener;

    /**
     * Inflated once and reused across view recreations by getPersistentView. getContainer and
     * getContentView also return it, and both return null until the first onCreateView.
     */
    private RenderableFrameLayout mRenderableFrameLayout;

    private String mStructureName;
    private String mStructureId;
    private String mRootName;
    private String mJson;
    /**
     * Path of the cache file written by saveJsonToFile. mJson holds that file's contents, read in
     * onCreate.
     */
    private String mJsonFilePath;
    /**
     * When true, onViewCreated renders again even though a renderer exists, and it fetches by URL
     * instead of using the stored JSON. It is cleared at the end of onViewCreated.
     */
    protected boolean mForceRender;
    /**
     * Maps a settings property name to the query parameter name it is sent under.
     * getPropertyQueryParams resolves it.
     */
    private HashMap<String, String> mPropertyQueryParam;
    private HashMap<String, String> mRenderRequestQueryParam;
    /**
     * Parameters sent with structure requests. Entries are only added, with putAll, and never
     * removed here. A value merged once, such as omitCache after a reload event, stays in every
     * later request.
     */
    private HashMap<String, String> mQueryParams = new HashMap<>();
    protected boolean isRootViewInitialized = false;
    private FragmentRenderedCallback fragmentRenderedCallback;

    TextView mTextView;


    /**
     * Resolves each mPropertyQueryParam entry by reading the named field of the settings manager
     * through Utils.getPropertyField. Example: the entry region -> r with a setting value of "EU"
     * yields r -> "EU". A null map gives an empty result.
     */
    private HashMap<String, String> getPropertyQueryParams() {
        HashMap<String, String> result = new HashMap<String, String>();
        if (mPropertyQueryParam == null) {
            return result;
        }

        for (String q : mPropertyQueryParam.keySet()) {
            String nitroPropertyValue;
            try {
                // The field value must be a String. The catch covers only missing or inaccessible
                // fields, which are logged and skipped.
                nitroPropertyValue = (String) Utils.getPropertyField(NitroApplication.getInstance().getSettingsManager(), q).getValue();
            } catch (NoSuchFieldException | IllegalAccessException e) {
                NitroLogger.logDebugFormat("property with name %s not found", q);
                continue;
            }

            // Only non-empty values are kept, so an unset setting leaves its parameter out of the
            // request instead of sending it blank.
            if (!TextUtils.isEmpty(nitroPropertyValue)) {
                String paramName = mPropertyQueryParam.get(q);
                result.put(paramName, nitroPropertyValue);
            }
        }

        return result;
    }


    /**
     * Takes the structure name from the JSON "name" member and leaves it null when absent. obj
     * must be a non-null JSON object, or getAsJsonObject fails.
     */
    public static RenderableFragment newInstance(String rootName, JsonElement obj) {
        String structureName = null;
        //detect structureName from JsonObject param
        if (obj.getAsJsonObject().has("name") && obj.getAsJsonObject().get("name") != null) {
            structureName = obj.getAsJsonObject().get("name").getAsString();
        }
        // The four-argument overload then reads the structure id from the same JSON.
        return newInstance(rootName, structureName, obj, null);
    }

    /**
     * Runs with every render or refresh result. Custom properties and the rendered callback apply
     * only when the result is a JSON object whose "name" equals mStructureName, so results for
     * other structures are ignored. A JSON object without a name returns before the focus step; a
     * result that is not a JSON object still reaches it.
     */
    private void notifyFragmentRendered(Object result) {
        if (result instanceof JsonObject) {
            JsonElement nameElement = Utils.getJsonElementByPath(((JsonObject) result), "name");
            if (nameElement == null) return;
            if (Objects.equals(nameElement.getAsString(), mStructureName)) {
                onFinishFragmentRendering((JsonObject) result);
            }
        }
        // When the fragment already holds focus, focus is delivered again to the freshly rendered
        // children.
        if (isInFocus()) {
            deliverFocusToChildren(mRenderableFrameLayout);
        }
    }

    /**
     * Reads data.customProperties and applies it first to the fragment and then to the frame
     * layout. Example: a result with data.customProperties of {"alwaysReload":true} reaches both
     * applyJsonProperties calls. The callback then fires even when no custom properties were
     * found.
     */
    private void onFinishFragmentRendering(JsonObject result) {
        JsonElement jsonElement = Utils.getJsonElementByPath(result, String.format("%s.%s", "data", "customProperties"));
        if (jsonElement != null) {
            // getAsJsonObject throws if customProperties is present but is not an object.
            JsonObject configJson = jsonElement.getAsJsonObject();
            if (configJson != null) {
                Utils.applyJsonProperties(this, configJson);
                Utils.applyJsonProperties(mRenderableFrameLayout, configJson);
            }
        }

        //notify view rendered
        if (fragmentRenderedCallback != null) {
            fragmentRenderedCallback.onRenderingFinished(this);
        }

    }

    /**
     * Acts only on "reload_fragment" events whose extra data is a DynamicRenderer with the same
     * structure name as this fragment's renderer, so other fragments on the bus ignore the event.
     * It also needs mRenderDelegate to exist, so nothing happens before the first onViewCreated.
     * The refetch passes an empty callback, so notifyFragmentRendered does not run for it.
     */
    private void onReloadEvent(NitroEvent event) {
        if (event.getEventType().equals("reload_fragment")) {
            if (event.getExtraData() != null && event.getExtraData() instanceof DynamicRenderer) {
                DynamicRenderer renderer = (DynamicRenderer) event.getExtraData();
                if (mRenderDelegate != null && mRenderDelegate.getStructureName() != null && mRenderDelegate.getStructureName().equals(renderer.getStructureName())) {
                    mStructureName = mRenderDelegate.getStructureName();
                    /**
                     * Force Reloading
                     */
                    mForceRender = true;
                    // mForceRender stays true until the next onViewCreated, which then fetches by
                    // URL again. omitCache is stored in mRenderRequestQueryParam, so every later
                    // refreshWithURL call on this fragment sends it as well.
                    if (mRenderRequestQueryParam == null) {
                        mRenderRequestQueryParam = new HashMap<>();
                    }
                    mRenderRequestQueryParam.put("omitCache", Boolean.toString(true));
                    mQueryParams.putAll(mRenderRequestQueryParam);

                    // Property parameters are merged last, so they replace request parameters that
                    // have the same name.
                    mQueryParams.putAll(getPropertyQueryParams());

                    // Only a RenderableActivity host receives the merged parameter map. Any other
                    // host is left unchanged.
                    if (getActivity() instanceof RenderableActivity) {
                        Renderable hostActivity = (Renderable) getActivity();
                        hostActivity.setQueryParameters(mQueryParams);
                    }

                    // The path parts are structureref, the root name, "fragment" and the structure
                    // name. Both names are taken from the fields at call time.
                    String url = Utils.buildUrlWithPath("structureref", mRootName, "fragment", mStructureName);

                    mRenderDelegate.refreshWithURL(url, true, true, result -> {

                    }, APIManager.getCustomParamsForService("structure", mQueryParams));
                }

            }
        }
    }

    /**
     * Stores the JSON in the "fragment_bundles" cache under its "id", or under a random UUID when
     * it has no id. Only the returned path goes into the Bundle. The cast requires a JSON object;
     * an array or a primitive throws ClassCastException.
     */
    protected static String saveJsonToFile(JsonElement json) {
        JsonObject jsonObject = (JsonObject) json;
        String id = jsonObject.has("id") ? jsonObject.get("id").getAsString() : UUID.randomUUID().toString();
        return FileUtils.saveStringToCache(id, Utils.getGson().toJson(json), "fragment_bundles");

    }


    public View getContainer() {
        return mRenderableFrameLayout;
    }

    ViewGroup getContentView() {
        return mRenderableFrameLayout;
    }

    @Override
    public View getEmptyView() {
        // Looks up android.R.id.empty inside the fragment's view, so it needs the view to exist,
        // between onCreateView and onDestroyView.
        return getView().findViewById(android.R.id.empty);
    }

    /**
     * Returns the same frame layout on every onCreateView, so rendered content survives view
     * recreation. A reused view is first removed from its old parent, because Android throws
     * IllegalStateException when a view that already has a parent is added to another.
     */
    protected View getPersistentView(LayoutInflater inflater, ViewGroup container) {
        if (mRenderableFrameLayout == null) {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            mRenderableFrameLayout = (RenderableFrameLayout) inflater.inflate(R.layout.renderable_fragment, container, false);
        } else {
            //check if the mRenderableFrameLayoutContainer was added
            ViewGroup parent = (ViewGroup) mRenderableFrameLayout.getParent();
            if (parent != null) {
                parent.removeView(mRenderableFrameLayout);
            }
        }
        return mRenderableFrameLayout;
    }

    @Override
    public View getRefreshView() {
        // Creates a new loading indicator on each call, with no parent.
        return Utils.createLoadingIndicator((ViewGroup) null);
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return mRenderDelegate;
    }

    /**
     * The fragment's view must implement Refreshable, and Assertions checks this. Any existing
     * renderer is replaced by one bound to the current view and activity. The previous JSON, name
     * and id are carried over, so a forced render keeps the data it had.
     */
    public void initDynamicRenderer() {
        View contentView = getView();
        Assertions.isTrue("Content view of RenderableFragment needs to be a Refreshable",
                contentView instanceof Refreshable);
        JsonObject json = null;
        if (mRenderDelegate != null) {
            //store json
            json = mRenderDelegate.getJson();
            // Name and id from the old renderer overwrite the values read from the arguments.
            mStructureName = mRenderDelegate.getStructureName();
            mStructureId = mRenderDelegate.getStructureId();
        }
        mRenderDelegate = new DynamicRenderer((Refreshable) contentView, getActivity());
        if (json != null)
            mRenderDelegate.setJson(json);
        if (mStructureName != null)
            mRenderDelegate.setStructureName(mStructureName);
        if (mStructureId != null)
            mRenderDelegate.setStructureId(mStructureId);

    }

    /**
     * Returns false before the frame layout is inflated.
     */
    public boolean isAlwaysReload() {
        if (mRenderableFrameLayout == null) {
            return false;
        }
        return mRenderableFrameLayout.isAlwaysReload();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BlankFragment.OnFragmentInteractionListener) {
            // The listener is kept only while attached; onDetach clears it.
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onCapturedFocus() {
        // Marks the fragment as focused. The frame layout is passed to onNewFocusCaptured only
        // when its own focus handling is enabled.
        this.setInFocus(true);
        if (mRenderableFrameLayout != null && mRenderableFrameLayout.isFocusHandlingEnabled()) {
            Renderable target = mRenderableFrameLayout;
            onNewFocusCaptured(target);
        }
    }

    /**
     * Refetches the structure when connectivity returns, and only in offline mode. Extra data that
     * is not a boolean counts as no network. Before the view is created there is no renderer yet,
     * and onViewCreated loads the structure itself.
     */
    public void onConnectivityChanged(NitroEvent event) {
        if (!NitroApplication.getInstance().getFlavorDelegate().isOfflineModeEnabled()) {
            return;
        }

        if (!"connectivity_change".equals(event.getEventType())) {
            return;
        }

        boolean isNetworkAvailable = Utils.toBooleanOrDefault(event.getExtraData(), false);
        if (isNetworkAvailable && mRenderDelegate != null) {
            refreshWithURL();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the arguments written by the last newInstance overload. The cached JSON file is
        // read here, before any view exists. With no JSON argument the path is null.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mJsonFilePath = getArguments().getString(JSON);
            mJson = FileUtils.readFileAsString(mJsonFilePath);
            mRootName = getArguments().getString(ROOT_NAME);
            mStructureName = getArguments().getString(STRUCTURE_NAME);
            mStructureId = getArguments().getString(STRUCTURE_ID);

            if (getArguments().containsKey(RENDER_REQUEST_QUERY_PARAM)) {
                // Unchecked casts. The factories store both maps with putSerializable as
                // HashMap<String, String>.
                mRenderRequestQueryParam = (HashMap<String, String>) getArguments().get(RENDER_REQUEST_QUERY_PARAM);
            }

            if (getArguments().containsKey(PROPERTY_QUERY_PARAM)) {
                mPropertyQueryParam = (HashMap<String, String>) getArguments().get(PROPERTY_QUERY_PARAM);
            }
        }

        // Registered here and unregistered in onDestroy, so events also arrive while the view is
        // destroyed. Both handlers need mRenderDelegate to be set before they fetch.
        Utils.registerEventBus(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //check if was marked as always reload
        if (mRenderableFrameLayout != null) {
            // A frame layout flagged always-reload forces onViewCreated to fetch again each time
            // the view is recreated.
            mForceRender = mRenderableFrameLayout.isAlwaysReload();
        }
        return getPersistentView(inflater, container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered first, so no event handler runs while the children are being torn down.
        Utils.unregisterEventBus(this);
        ViewGroup contentView = getContentView();

        // If the frame layout was never inflated, there are no children to notify.
        if (contentView == null) {
            return;
        }

        // Only direct children of the frame layout receive the destroy hook.
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View child = contentView.getChildAt(i);
            if (child instanceof Renderable) {
                ((Renderable) child).onDestroyActivity();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNitroEventReceived(NitroEvent nitroEvent) {
        onReloadEvent(nitroEvent);

        /*
        * we handle the connectivity event ourselves because we may need to render
        * new content when it becomes available.
        * */
        onConnectivityChanged(nitroEvent);
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewGroup contentView = getContentView();
        // Forwards the pause to each direct Renderable child of the frame layout.
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View child = contentView.getChildAt(i);
            if (child instanceof Renderable) {
                ((Renderable) child).onPauseActivity();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewGroup contentView = getContentView();
        // Children resume first. An always-reload layout then fetches again on every resume, in
        // addition to the fetch on view recreation.
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View child = contentView.getChildAt(i);
            if (child instanceof Renderable) {
                ((Renderable) child).onResumeActivity();
            }
        }
        if (mRenderableFrameLayout != null && mRenderableFrameLayout.isAlwaysReload()) {
            refreshWithURL();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ViewGroup contentView = getContentView();
        // Forwards the start to each direct Renderable child of the frame layout.
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View child = contentView.getChildAt(i);
            if (child instanceof Renderable) {
                ((Renderable) child).onStartActivity();
            }
        }


    }

    @Override
    public void onStop() {
        super.onStop();
        ViewGroup contentView = getContentView();
        // Forwards the stop to each direct Renderable child of the frame layout.
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View child = contentView.getChildAt(i);
            if (child instanceof Renderable) {
                ((Renderable) child).onStopActivity();
            }
        }
    }

    /**
     * Renders at most once per renderer unless forced. It fetches by URL when forced, when neither
     * mJson nor the renderer holds JSON, or when the stored JSON's substructure is empty.
     * Otherwise it renders locally. Example: an mJson of {"name":"home","substructure":{}} takes
     * the URL path. The frame layout then receives the root name, structure name and id, and
     * mForceRender is cleared.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Was already rendered once
        if (mRenderDelegate != null && !mForceRender) {
            return;
        }
        // A forced pass also creates a new renderer, so the renderer is bound to the newly created
        // view rather than the old one.
        initDynamicRenderer();

        mRenderDelegate.setRootStructureName(mRootName);
        // Render from the stored json if there is one, otherwise request the structure

        JsonObject json = Utils.parseJsonObject(mJson);
        JsonElement substructureJsonElement = Utils.getJsonElementByPath(json, "substructure");
        // An empty substructure counts as not loaded yet and sends rendering down the URL path.
        boolean substructureEmpty = Utils.isEmptyJsonObject(substructureJsonElement);
        if (mForceRender || (TextUtils.isEmpty(mJson) && mRenderDelegate.getJson() == null) || substructureEmpty) //no json for this structure was loaded yet
        {
            //render request on the go
            mRenderDelegate.setStructureName(mStructureName);
            mRenderDelegate.setStructureId(mStructureId);
            refreshWithURL();

        } else {
            // When mJson is empty, the renderer keeps the JSON, name and id carried over by
            // initDynamicRenderer. Otherwise the name and id come from the JSON's "name" and "id"
            // members, or null when a member is missing.
            if (mJson != null && !TextUtils.isEmpty(mJson)) {
                mRenderDelegate.setJson(json);
                mRenderDelegate.setStructureName(mRenderDelegate.getJson().has("name") ? mRenderDelegate.getJson().get("name").getAsString() : null);
                mRenderDelegate.setStructureId(mRenderDelegate.getJson().has("id") ? mRenderDelegate.getJson().get("id").getAsString() : null);
            }

            // The result of the local render flows to notifyFragmentRendered, just as URL results
            // do.
            mRenderDelegate.render(mRootName, result -> {
                notifyFragmentRendered(result);
            });
        }
        // Set after the branch, so the frame layout gets whichever name and id the renderer holds
        // now.
        mRenderableFrameLayout.setRootStructureName(mRootName);
        mRenderableFrameLayout.setStructureName(mRenderDelegate.getStructureName());
        mRenderableFrameLayout.setStructureId(mRenderDelegate.getStructureId());
        mForceRender = false;
        mRenderableFrameLayout.setUseReloadDelegate(false);
    }

    /**
     * Fetches only when the stored JSON has a "substructure" array of size zero, and adds
     * includeTabData=true to the request parameters. Example: {"substructure":[]} fetches, and a
     * one-element array does nothing. getAsJsonArray throws if substructure is an object. The
     * result replaces mJson, so a later call sees the loaded substructure and skips.
     */
    protected void refreshCurrentTab() {
        JsonObject json = new Gson().fromJson(mJson, JsonObject.class);
        if (json != null && json.has("substructure") && json.getAsJsonArray("substructure").size() == 0) {
            if (mRenderRequestQueryParam == null) {
                mRenderRequestQueryParam = new HashMap<>();
            }
            mRenderRequestQueryParam.put("includeTabData", "true");
            // The URL uses the helper-backed getRootStructureName and getStructureId rather than
            // mRootName and mStructureName. Only mRenderRequestQueryParam is sent, not
            // mQueryParams.
            mRenderDelegate.refreshWithURL(Utils.buildUrlWithPath("structureref", getRootStructureName(), "fragment", getStructureId()),
                    true, true, false, true, result -> {
                        mJson = result.toString();
                        notifyFragmentRendered(result);
                    }, APIManager.getCustomParamsForService("structure", mRenderRequestQueryParam));
        }
    }

    /**
     * Does nothing without a structure name. Otherwise it merges the request and property
     * parameters into mQueryParams and fetches. Example: request {omitCache:true} plus property
     * {r:EU} sends both keys, and a property parameter replaces a request parameter with the same
     * name because it is merged last.
     */
    protected void refreshWithURL() {
        if (TextUtils.isEmpty(mStructureName)) {
            return;
        }

        //preparing query parameters
        if (mRenderRequestQueryParam != null) {
            mQueryParams.putAll(mRenderRequestQueryParam);
        }

        mQueryParams.putAll(getPropertyQueryParams());

        //rendering
        String url = Utils.buildUrlWithPath("structureref", mRootName, "fragment", mStructureName);
        // Each fetched result goes to notifyFragmentRendered, which filters by structure name.
        mRenderDelegate.refreshWithURL(url, true, true, result -> {
            notifyFragmentRendered(result);
        }, APIManager.getCustomParamsForService("structure", mQueryParams));
    }

    /**
     * Called from onFinishFragmentRendering once custom properties have been applied. Pass null to
     * stop notifications.
     */
    public void setFragmentRenderedCallback(FragmentRenderedCallback fragmentRenderedCallback) {
        this.fragmentRenderedCallback = fragmentRenderedCallback;
    }

    public TextView titleTextView() {
        return mTextView;
    }


    /**
     * Taken from the host context in onAttach and cleared in onDetach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Package-private. It fires only for results whose name matches this fragment's structure
     * name.
     */
    interface FragmentRenderedCallback {
        void onRenderingFinished(RenderableFragment fragment);
    }

    @Override
    public void showRefreshView(boolean val) {
    }

    public static RenderableFragment newInstance(String rootName, String structureName, JsonElement obj) {
        return newInstance(rootName, structureName, obj, null);
    }

    /**
     * Reads the id from the JSON "id" member. A missing id becomes an empty string, so
     * STRUCTURE_ID is always present in the arguments on this path. A null obj is accepted here,
     * unlike in the two-argument overload.
     */
    public static RenderableFragment newInstance(String rootName, String structureName, JsonElement obj, HashMap<String, String> renderRequestParams) {
        String structureId = null;
        if (obj != null && obj.getAsJsonObject().has("id") && obj.getAsJsonObject().get("id") != null) {
            structureId = obj.getAsJsonObject().get("id").getAsString();
        }
        return newInstance(rootName, structureName, structureId != null ? structureId : "", obj, renderRequestParams, null);
    }

    /**
     * All other overloads end here. The JSON is saved to a cache file and only its path is stored.
     * Null values are left out of the Bundle, so onCreate reads them back as null.
     */
    public static RenderableFragment newInstance(String rootName, String structureName, String structureId, JsonElement obj, HashMap<String, String> renderRequestParams, HashMap<String, String> propertyQueryParam) {
        RenderableFragment instance = new RenderableFragment();
        Bundle args = new Bundle();

        args.putString(RenderableFragment.ROOT_NAME, rootName);
        if (obj != null) {
            String path = RenderableFragment.saveJsonToFile(obj);
            args.putString(RenderableFragment.JSON, path);
        }
        if (structureName != null) {
            args.putString(RenderableFragment.STRUCTURE_NAME, structureName);
        }
        if (structureId != null) {
            args.putString(RenderableFragment.STRUCTURE_ID, structureId);
        }
        if (renderRequestParams != null) {
            args.putSerializable(RenderableFragment.RENDER_REQUEST_QUERY_PARAM, renderRequestParams);
        }
        if (propertyQueryParam != null) {
            args.putSerializable(RenderableFragment.PROPERTY_QUERY_PARAM, propertyQueryParam);
        }

        instance.setArguments(args);
        return instance;
    }

    /**
     * From here on, each Renderable method forwards to RenderableHelper, ViewAttributes,
     * EmptyViewHelper or FocusHelper, with this fragment as the first argument.
     */
    @Override
    public boolean canViewSetNavigation() {
        return RenderableHelper.isNotRenderableCell(this);
    }

    @Override
    public void deliverFocusToChildren(Renderable target) {
        RenderableHelper.captureFocusFromChild(this, target);
    }

    @Override
    public APIManager getAPIManager() {
        return RenderableHelper.getApiManager(this);
    }

    @Override
    public Activity getActivity(View view) {
        return RenderableHelper.findActivity(this, view);
    }

    @Override
    public String getClickUrl() {
        return RenderableHelper.getClickUrl(this);
    }

    @Override
    public String getClickUrlParams() {
        return RenderableHelper.getClickUrlParams(this);
    }

    @Override
    public Focusable getCurrentViewInFocus() {
        return RenderableHelper.getCurrentViewInFocus(this);
    }

    @Override
    public String getEmptyViewText() {
        return EmptyViewHelper.getNoDataText(this);
    }

    @Override
    public String getHasBack() {
        return RenderableHelper.getHasBack(this);
    }

    /**
     * Goes through RenderableHelper, which is a different call from mRenderDelegate.getJson used
     * in initDynamicRenderer and onViewCreated.
     */
    @Override
    public JsonObject getJson() {
        return RenderableHelper.getJson(this);
    }

    @Override
    public String getLocalProvider() {
        return RenderableHelper.getLocalProvider(this);
    }

    @Override
    public HashMap getQueryParameters() {
        return RenderableHelper.getQueryParameters(this);
    }

    @Override
    public String getQueryValue() {
        return RenderableHelper.getQueryValue(this);
    }

    @Override
    public String getReloadProperty() {
        return RenderableHelper.getReloadProperty(this);
    }

    @Override
    public DynamicRenderer.RenderState getRenderState() {
        return RenderableHelper.getRenderState(this);
    }

    @Override
    public String getRootStructureName() {
        return RenderableHelper.getRootStructureName(this);
    }

    @Override
    public String getStructureCustomScheme() {
        return RenderableHelper.getStructureCustomScheme(this);
    }

    /**
     * The helper's value, not the mStructureId field. refreshCurrentTab builds its URL from this
     * getter.
     */
    @Override
    public String getStructureId() {
        return RenderableHelper.getStructureId(this);
    }

    /**
     * The helper's value, not mStructureName. The private render code compares results against
     * mStructureName instead.
     */
    @Override
    public String getStructureName() {
        return RenderableHelper.getStructureName(this);
    }

    @Override
    public HashMap getStructureQueryParams() {
        return RenderableHelper.getStructureQueryParams(this);
    }

    @Override
    public HashMap getTrackingConfig() {
        return RenderableHelper.getTrackingConfig(this);
    }

    @Override
    public View getViewByViewTagPath(String viewTagPath) {
        return RenderableHelper.findViewByTagPath(this, viewTagPath);
    }

    @Override
    public String getViewTag() {
        return RenderableHelper.getViewTag(this);
    }

    @Override
    public String[] getViewTagPath(String viewTag) {
        return RenderableHelper.getViewTagPath(this, viewTag);
    }

    @Override
    public int getVisibilityPercentageThreshold() {
        return RenderableHelper.getVisibilityPercentageThreshold(this);
    }

    @Override
    public boolean isActivityFinished() {
        return RenderableHelper.isActivityFinished(this);
    }

    /**
     * Uses the helper's enabled-and-visible check. onCapturedFocus instead asks the frame layout's
     * own isFocusHandlingEnabled.
     */
    @Override
    public boolean isFocusHandlingEnabled() {
        return RenderableHelper.isFocusHandlingEnabledAndVisible(this);
    }

    @Override
    public boolean isInFocus() {
        return RenderableHelper.isInFocus(this);
    }

    @Override
    public boolean isLazyRenderOnEvent() {
        return RenderableHelper.isLazyRenderOnEvent(this);
    }

    @Override
    public boolean isLazyRenderingEnabled() {
        return RenderableHelper.isLazyRenderingEnabled(this);
    }

    /**
     * Lazy rendering goes through RenderableHelper.refreshStructure, not through the protected
     * refreshWithURL above.
     */
    @Override
    public void lazyRender() {
        RenderableHelper.refreshStructure(this);
    }

    /**
     * The Renderable hook that a parent calls. The fragment lifecycle's onDestroy walks the
     * children itself.
     */
    @Override
    public void onDestroyActivity() {
        RenderableHelper.onDestroyActivityChildren(this);
    }

    @Override
    public void onFinishRender() {
        RenderableHelper.emptyRenderHook(this);
    }

    @Override
    public void onLostFocus() {
        RenderableHelper.loseFocus(this);
    }

    /**
     * The only focus method that uses FocusHelper instead of RenderableHelper.
     */
    @Override
    public void onNewFocusCaptured(Focusable target) {
        FocusHelper.onNewFocusCaptured(this, target);
    }

    @Override
    public void onPauseActivity() {
        RenderableHelper.pauseChildren(this);
    }

    @Override
    public void onRenderLazyViewsEvent(RenderLazyViewsEvent event) {
        RenderableHelper.onRenderLazyViews(this, event);
    }

    @Override
    public void onResumeActivity() {
        RenderableHelper.resumeChildren(this);
    }

    @Override
    public void onStartActivity() {
        RenderableHelper.startChildren(this);
    }

    @Override
    public void onStopActivity() {
        RenderableHelper.stopChildren(this);
    }

    /**
     * Each public refreshWithURL overload maps its set of flags to a separate helper method. The
     * protected no-argument refreshWithURL goes through mRenderDelegate instead.
     */
    @Override
    public void refreshWithURL(String url, Boolean force, RenderCallback callback, Object... args) {
        RenderableHelper.refreshWithUrl(this, url, force, callback, args);
    }

    @Override
    public void refreshWithURL(String url, Boolean cached, boolean omitCache, RenderCallback callback, Object... args) {
        RenderableHelper.refreshWithUrlCached(this, url, cached, omitCache, callback, args);
    }

    @Override
    public void refreshWithURL(String url, Boolean addUserLanguage, boolean omitCache, boolean force, boolean delayed, JsonObject body, RenderCallback callback, Object... args) {
        RenderableHelper.refreshWithUrlAndParams(this, url, addUserLanguage, omitCache, force, delayed, body, callback, args);
    }

    @Override
    public void refreshWithURL(String url, Boolean addUserLanguage, boolean omitCache, boolean force, boolean delayed, RenderCallback callback, Object... args) {
        RenderableHelper.refreshWithUrlFlags(this, url, addUserLanguage, omitCache, force, delayed, callback, args);
    }

    @Override
    public void render(String rootName, RenderCallback callback) {
        RenderableHelper.renderUrl(this, rootName, callback);
    }

    @Override
    public void render(String rootName, boolean force, JsonObject params, RenderCallback callback) {
        RenderableHelper.renderUrlWithParams(this, rootName, force, params, callback);
    }

    @Override
    public void render(String rootName, boolean isUrl, RenderCallback callback) {
        RenderableHelper.renderUrlWithFlag(this, rootName, isUrl, callback);
    }

    @Override
    public void rerender(Object object) {
        RenderableHelper.emptyHookWithData(this, object);
    }

    @Override
    public void setAnimateLayoutChanges(String value) {
        ViewAttributes.setLayoutTransition(this, value);
    }

    @Override
    public void setBackgroundColor(String color) {
        ViewAttributes.setBackgroundColor(this, color);
    }

    @Override
    public void setBackgroundResourceName(String resourceName) {
        ViewAttributes.setBackgroundDrawable(this, resourceName);
    }

    @Override
    public void setClickUrl(String clickUrl) {
        RenderableHelper.setClickUrl(this, clickUrl);
    }

    @Override
    public void setClickUrlParams(String clickUrlParams) {
        RenderableHelper.setClickUrlParams(this, clickUrlParams);
    }

    @Override
    public void setCollapseMode(String value) {
        ViewAttributes.setCollapseMode(this, value);
    }

    @Override
    public void setCoordinatorBehavior(String value) {
        ViewAttributes.setBehavior(this, value);
    }

    @Override
    public void setCurrentViewInFocus(Focusable currentViewInFocus) {
        RenderableHelper.setCurrentViewInFocus(this, currentViewInFocus);
    }

    @Override
    public void setDimenHeight(String dimen) {
        ViewAttributes.setHeightDimen(this, dimen);
    }

    @Override
    public void setDimenPaddingEnd(String dimen) {
        ViewAttributes.setPaddingEndDimen(this, dimen);
    }

    @Override
    public void setDimenPaddingStart(String dimen) {
        ViewAttributes.setPaddingStartDimen(this, dimen);
    }

    @Override
    public void setDimenWidth(String dimen) {
        ViewAttributes.setWidthDimen(this, dimen);
    }

    @Override
    public void setElevation(String value) {
        ViewAttributes.setElevation(this, value);
    }

    @Override
    public void setFocusHandlingEnabled(String value) {
        RenderableHelper.setFocusHandlingEnabledFromString(this, value);
    }

    @Override
    public void setFocusHandlingEnabled(boolean focusHandlingEnabled) {
        RenderableHelper.setFocusHandlingEnabled(this, focusHandlingEnabled);
    }

    @Override
    public void setGradientBackground(String value) {
        ViewAttributes.setGradientBackground(this, value);
    }

    @Override
    public void setHasBack(String hasBack) {
        RenderableHelper.setHasBack(this, hasBack);
    }

    @Override
    public void setHeight(String value) {
        ViewAttributes.setHeight(this, value);
    }

    @Override
    public void setInFocus(boolean inFocus) {
        RenderableHelper.setInFocus(this, inFocus);
    }

    @Override
    public void setJson(Object json) {
        RenderableHelper.setJson(this, json);
    }

    @Override
    public void setLazyRenderOnEvent(String lazyRenderOnEvent) {
        RenderableHelper.setLazyRenderOnEventFromString(this, lazyRenderOnEvent);
    }

    @Override
    public void setLazyRenderOnEvent(boolean lazyRenderOnEvent) {
        RenderableHelper.setLazyRenderOnEvent(this, lazyRenderOnEvent);
    }

    @Override
    public void setLazyRenderingEnabled(String lazyRenderingEnabled) {
        RenderableHelper.setLazyRenderingEnabledFromString(this, lazyRenderingEnabled);
    }

    @Override
    public void setLazyRenderingEnabled(boolean lazyRenderingEnabled) {
        RenderableHelper.setLazyRenderingEnabled(this, lazyRenderingEnabled);
    }

    @Override
    public void setLocalProvider(String isLocal) {
        RenderableHelper.setLocalProvider(this, isLocal);
    }

    @Override
    public void setMarginBottom(String value) {
        ViewAttributes.setMarginBottom(this, value);
    }

    /**
     * Left and right margins map to the start and end margins.
     */
    @Override
    public void setMarginLeft(String value) {
        ViewAttributes.setMarginStart(this, value);
    }

    @Override
    public void setMarginRight(String value) {
        ViewAttributes.setMarginEnd(this, value);
    }

    @Override
    public void setMarginTop(String value) {
        ViewAttributes.setMarginTop(this, value);
    }

    @Override
    public void setNavigation(String navigationJson) {
        RenderableHelper.applyNavigation(this, navigationJson);
    }

    @Override
    public void setPadding(int padding) {
        ViewAttributes.setPaddingAll(this, padding);
    }

    @Override
    public void setPadding(String padding) {
        ViewAttributes.setPadding(this, padding);
    }

    @Override
    public void setPaddingBottom(int paddingBottom) {
        ViewAttributes.setPaddingBottom(this, paddingBottom);
    }

    @Override
    public void setPaddingBottom(String paddingBottom) {
        ViewAttributes.setPaddingBottom(this, paddingBottom);
    }

    /**
     * The int padding-left and padding-right setters map to start and end, while the String
     * versions set left and right.
     */
    @Override
    public void setPaddingLeft(int paddingLeft) {
        ViewAttributes.setPaddingStart(this, paddingLeft);
    }

    @Override
    public void setPaddingLeft(String paddingLeft) {
        ViewAttributes.setPaddingLeft(this, paddingLeft);
    }

    @Override
    public void setPaddingRight(int paddingRight) {
        ViewAttributes.setPaddingEnd(this, paddingRight);
    }

    @Override
    public void setPaddingRight(String paddingRight) {
        ViewAttributes.setPaddingRight(this, paddingRight);
    }

    @Override
    public void setPaddingTop(int paddingTop) {
        ViewAttributes.setPaddingTop(this, paddingTop);
    }

    @Override
    public void setPaddingTop(String paddingTop) {
        ViewAttributes.setPaddingTop(this, paddingTop);
    }

    @Override
    public void setQueryParameters(HashMap queryParameters) {
        RenderableHelper.setQueryParameters(this, queryParameters);
    }

    @Override
    public void setQueryValue(String queryValue) {
        RenderableHelper.setQueryValue(this, queryValue);
    }

    @Override
    public void setReloadProperty(String property) {
        RenderableHelper.setReloadProperty(this, property);
    }

    @Override
    public void setRootStructureName(String structureName) {
        RenderableHelper.setRootStructureName(this, structureName);
    }

    @Override
    public void setScrollFlags(String value) {
        ViewAttributes.setScrollFlags(this, value);
    }

    @Override
    public void setStructureCustomScheme(String customScheme) {
        RenderableHelper.setStructureCustomScheme(this, customScheme);
    }

    @Override
    public void setStructureId(String structureId) {
        RenderableHelper.setStructureId(this, structureId);
    }

    @Override
    public void setStructureName(String structureName) {
        RenderableHelper.setStructureName(this, structureName);
    }

    @Override
    public void setStructureQueryParams(Object structureQueryParams) {
        RenderableHelper.setStructureQueryParamsFromObject(this, structureQueryParams);
    }

    @Override
    public void setStructureQueryParams(String structureQueryParams) {
        RenderableHelper.setStructureQueryParams(this, structureQueryParams);
    }

    @Override
    public void setTrackingConfig(String tracking) {
        RenderableHelper.setTrackingConfig(this, tracking);
    }

    @Override
    public void setViewTag(String viewTag) {
        RenderableHelper.setViewTag(this, viewTag);
    }

    @Override
    public void setVisibilityPercentageThreshold(String val) {
        RenderableHelper.setVisibilityPercentageThreshold(this, val);
    }

    @Override
    public void setWidth(String value) {
        ViewAttributes.setWidth(this, value);
    }

    /**
     * Updates the android.R.id.empty view through EmptyViewHelper. getEmptyView looks up the same
     * view.
     */
    @Override
    public void showEmptyView(boolean show) {
        EmptyViewHelper.updateEmptyView(this, show);
    }
}
