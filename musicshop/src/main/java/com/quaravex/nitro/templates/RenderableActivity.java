package com.quaravex.nitro.templates;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.event.RenderLazyViewsEvent;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.managers.ApplicationManager;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.templates.interfaces.Focusable;
import com.quaravex.nitro.tools.Utils;
import com.quaravex.nitro.tutorial.TutorialDialogFragment;
import com.quaravex.nitro.tutorial.TutorialEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.renderutil.EmptyViewHelper;
import app.renderutil.RenderableHelper;
import app.renderutil.ViewAttributes;
import focusutil.FocusHelper;

/**
 * Activity that renders a structure into its content view through a DynamicRenderer. It is the
 * default activity for structure URLs the class mapper does not know: the intent carries the URL
 * ("url") and the click data ("data"), and renderURL loads the URL. Subclasses that load their own
 * structure override renderURL.
 */
public class RenderableActivity extends AppCompatActivity implements Renderable, Refreshable {

    /**
     * The click data this activity was started with (the intent's "data" extra), or null.
     */
    public HashMap<String, Object> mData;

    /**
     * Set by UserManager once the device limit popup was shown on this activity.
     */
    public boolean deviceLimitShown = false;

    protected DynamicRenderer mRenderDelegate;

    private HashMap<String, String> mRootQueryParams;
    private String mUrl;
    private int mCurrentScrollViewStatus;
    private final List<Renderable> mLifecycleObservers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mUrl = intent.getStringExtra("url");
            Object data = intent.getSerializableExtra("data");
            if (data instanceof HashMap) {
                mData = (HashMap<String, Object>) data;
            }
        }
        Utils.registerEventBus(this);
        if (mData != null && Utils.toBoolean(mData.get(HAS_BACK))) {
            showBackButton();
        }
        String title = getScreenTitle();
        if (title != null) {
            setTitle(title);
        }
        trackPageView();
        ApplicationManager.processRenderableActivityData(mUrl, mData, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (Renderable observer : getLifecycleTargets()) {
            observer.onStartActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NitroApplication.setCurrentActivity(this);
        for (Renderable observer : getLifecycleTargets()) {
            observer.onResumeActivity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (Renderable observer : getLifecycleTargets()) {
            observer.onPauseActivity();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (Renderable observer : getLifecycleTargets()) {
            observer.onStopActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Renderable observer : getLifecycleTargets()) {
            observer.onDestroyActivity();
        }
        Utils.unregisterEventBus(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The direct Renderable children of the content view, then the registered observers.
     */
    private Set<Renderable> getLifecycleTargets() {
        Set<Renderable> targets = new LinkedHashSet<>();
        View content = findViewById(android.R.id.content);
        if (content instanceof ViewGroup) {
            ViewGroup contentView = (ViewGroup) content;
            for (int i = 0; i < contentView.getChildCount(); i++) {
                View child = contentView.getChildAt(i);
                if (child instanceof Renderable) {
                    targets.add((Renderable) child);
                }
            }
        }
        targets.addAll(mLifecycleObservers);
        return targets;
    }

    public void registerActivityLifecycleObserver(Renderable observer) {
        if (!mLifecycleObservers.contains(observer)) {
            mLifecycleObservers.add(observer);
        }
    }

    public void unregisterActivityLifecycleObserver(Renderable observer) {
        mLifecycleObservers.remove(observer);
    }

    /**
     * Creates the renderer for the current content view. The root structure name comes from the
     * click data when it has one.
     */
    public void initDynamicRenderer() {
        mRenderDelegate = new DynamicRenderer(this, this);
        if (mData != null && mData.get(STRUCTURE_ROOT) != null) {
            mRenderDelegate.setRootStructureName(String.valueOf(mData.get(STRUCTURE_ROOT)));
        }
    }

    /**
     * Renders the structure at url into a RenderableFrameLayout, with the structure query params
     * of data as request params.
     */
    public void renderURL(String url, HashMap data) {
        setContentView(LayoutInflater.from(this).inflate(Utils.getLayoutResourceId("renderable_frame_layout"), null, false));
        initDynamicRenderer();
        setRootQueryParams(getStructureQueryParams(data));
        refreshWithURL(url, true, result -> {
            String title = getScreenTitle();
            if (title != null) {
                setTitle(title);
            }
        }, APIManager.getCustomParamsForService("structure", getRootQueryParams()));
    }

    public void showProgressIndicator() {
        DynamicRenderer.showLoadingIndicator(this);
    }

    public void hideProgressIndicator() {
        DynamicRenderer.removeLoadingIndicator(this);
    }

    public void showBackButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        Drawable backDrawable = AppCompatResources.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        NitroApplication.getInstance().getFlavorDelegate().stylizeActionBarBackButton(this, backDrawable);
        actionBar.setHomeAsUpIndicator(backDrawable);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public HashMap<String, Object> getData() {
        return mData;
    }

    public HashMap<String, String> getRootQueryParams() {
        return mRootQueryParams;
    }

    public void setRootQueryParams(HashMap<String, String> rootQueryParams) {
        mRootQueryParams = rootQueryParams;
    }

    /**
     * The "structureQueryParams" entry of data, a map or a JSON object text, as a new map. Empty
     * when data is null or has no such entry.
     */
    public HashMap<String, String> getStructureQueryParams(HashMap data) {
        HashMap<String, String> params = new HashMap<>();
        Object value = data == null ? null : data.get(STRUCTURE_QUERY_PARAMS);
        if (value instanceof Map) {
            for (Map.Entry entry : ((Map<?, ?>) value).entrySet()) {
                params.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        } else if (value instanceof String && !TextUtils.isEmpty((String) value)) {
            HashMap<String, String> parsed = Utils.getGson().fromJson((String) value, new TypeToken<HashMap<String, String>>() {
            }.getType());
            if (parsed != null) {
                params.putAll(parsed);
            }
        }
        return params;
    }

    public void setCurrentScrollViewStatus(int currentScrollViewStatus) {
        mCurrentScrollViewStatus = currentScrollViewStatus;
    }

    public int getCurrentScrollViewStatus() {
        return mCurrentScrollViewStatus;
    }

    protected String getScreenTitle() {
        CharSequence title = getTitle();
        return title == null ? null : title.toString();
    }

    /**
     * The value of key in the click data, or of fallbackKey when that one is empty.
     */
    protected String getScreenTitle(String key, String fallbackKey) {
        if (mData == null) {
            return null;
        }
        Object title = mData.get(key);
        if (title == null || TextUtils.isEmpty(title.toString())) {
            title = mData.get(fallbackKey);
        }
        return title == null ? null : title.toString();
    }

    protected String getTrackingPageTitleKeyInData() {
        return PAGE_TITLE;
    }

    protected String getTrackingEventValueKeyInData() {
        return EVENT_VALUE;
    }

    /**
     * Publishes the page view of the click data: the title and event value under this screen's
     * keys and the page category.
     */
    private void trackPageView() {
        if (mData == null) {
            return;
        }
        Object title = mData.get(getTrackingPageTitleKeyInData());
        Object category = mData.get(PAGE_CATEGORY);
        Object value = mData.get(getTrackingEventValueKeyInData());
        RenderableHelper.publishPageView(title == null ? null : title.toString(),
                category == null ? null : category.toString(),
                value == null ? null : value.toString());
    }

    public boolean isLauncherActivity() {
        return false;
    }

    public boolean hasTutorialOverlay() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTutorialEvent(TutorialEvent event) {
        if (!hasTutorialOverlay() || isFinishing() || NitroApplication.getCurrentAppcompatActivity() != this
                || event.getTutorialsToShow() == null || event.getTutorialsToShow().isEmpty()) {
            return;
        }
        TutorialDialogFragment.newInstance(event.getTutorialsToShow()).show(getSupportFragmentManager(), "tutorial");
    }

    public void drawDeviceLimitPopup() {
        NitroApplication.getInstance().getUserManager().showPopup(this, UserManager.DEVICE_LIMIT_REACHED_POPUP);
    }

    // Refreshable

    @Override
    public View getRefreshView() {
        return findViewById(android.R.id.content);
    }

    @Override
    public View getEmptyView() {
        return findViewById(android.R.id.empty);
    }

    @Override
    public String getEmptyViewText() {
        return EmptyViewHelper.getNoDataText(this);
    }

    @Override
    public void showRefreshView(boolean visible) {
    }

    @Override
    public void showEmptyView(boolean visible) {
        EmptyViewHelper.updateEmptyView(this, visible);
    }

    // Renderable

    @Override
    public DynamicRenderer getRenderDelegate() {
        return mRenderDelegate;
    }

    @Override
    public String getViewTag() {
        return RenderableHelper.getViewTag(this);
    }

    @Override
    public void setViewTag(String viewTag) {
        RenderableHelper.setViewTag(this, viewTag);
    }

    @Override
    public Focusable getCurrentViewInFocus() {
        return RenderableHelper.getCurrentViewInFocus2(this);
    }

    @Override
    public void setCurrentViewInFocus(Focusable currentViewInFocus) {
        RenderableHelper.setCurrentViewInFocus2(this, currentViewInFocus);
    }

    @Override
    public void deliverFocusToChildren(Renderable renderer) {
        RenderableHelper.captureFocusFromChild(this, renderer);
    }

    @Override
    public void setFocusHandlingEnabled(String s) {
        RenderableHelper.setFocusHandlingEnabled3(this, s);
    }

    @Override
    public void setFocusHandlingEnabled(boolean focusHandlingEnabled) {
        RenderableHelper.setFocusHandlingEnabled2(this, focusHandlingEnabled);
    }

    @Override
    public boolean isFocusHandlingEnabled() {
        return RenderableHelper.isFocusHandlingEnabledAndVisible(this);
    }

    @Override
    public boolean isInFocus() {
        return RenderableHelper.isInFocus2(this);
    }

    @Override
    public void setInFocus(boolean isInFocus) {
        RenderableHelper.setInFocus2(this, isInFocus);
    }

    @Override
    public void onCapturedFocus() {
        RenderableHelper.gainFocus(this);
    }

    @Override
    public void onLostFocus() {
        RenderableHelper.loseFocus(this);
    }

    @Override
    public void onNewFocusCaptured(Focusable focusable) {
        FocusHelper.onNewFocusCaptured(this, focusable);
    }

    @Override
    public String getClickUrlParams() {
        return RenderableHelper.getClickUrlParams2(this);
    }

    @Override
    public void setClickUrlParams(String clickUrlParams) {
        RenderableHelper.setClickUrlParams2(this, clickUrlParams);
    }

    @Override
    public void setHasBack(String hasBack) {
        RenderableHelper.setHasBack2(this, hasBack);
    }

    @Override
    public String getHasBack() {
        return RenderableHelper.getHasBack2(this);
    }

    @Override
    public APIManager getAPIManager() {
        return RenderableHelper.getApiManager(this);
    }

    @Override
    public String getClickUrl() {
        return RenderableHelper.getClickUrl2(this);
    }

    @Override
    public void setClickUrl(String clickUrl) {
        RenderableHelper.setClickUrl2(this, clickUrl);
    }

    @Override
    public String getStructureId() {
        return RenderableHelper.getStructureId2(this);
    }

    @Override
    public void setStructureId(String structureId) {
        RenderableHelper.setStructureId2(this, structureId);
    }

    @Override
    public JsonObject getJson() {
        return RenderableHelper.getJson2(this);
    }

    @Override
    public void setJson(Object json) {
        RenderableHelper.setJson2(this, json);
    }

    @Override
    public void refreshWithURL(String url, Boolean ignoreDatabase, boolean showRefreshView, boolean maintainState, boolean canReloadIfFavorite, RenderCallback callback, Object... extras) {
        RenderableHelper.refreshWithUrlFlags(this, url, ignoreDatabase, showRefreshView, maintainState, canReloadIfFavorite, callback, extras);
    }

    @Override
    public void refreshWithURL(String url, Boolean ignoreDatabase, boolean showRefreshView, RenderCallback callback, Object... extras) {
        RenderableHelper.refreshWithUrlCached(this, url, ignoreDatabase, showRefreshView, callback, extras);
    }

    @Override
    public void refreshWithURL(String url, Boolean ignoreDatabase, boolean showRefreshView, boolean maintainState, boolean canReloadIfFavorite, JsonObject json, RenderCallback callback, Object... extras) {
        RenderableHelper.refreshWithUrlAndParams(this, url, ignoreDatabase, showRefreshView, maintainState, canReloadIfFavorite, json, callback, extras);
    }

    @Override
    public void refreshWithURL(String url, Boolean ignoreDatabase, RenderCallback callback, Object... extras) {
        RenderableHelper.refreshWithUrl(this, url, ignoreDatabase, callback, extras);
    }

    @Override
    public void setNavigation(String navigation) {
        RenderableHelper.applyNavigation(this, navigation);
    }

    @Override
    public String getReloadProperty() {
        return RenderableHelper.getReloadProperty2(this);
    }

    @Override
    public void setReloadProperty(String reloadProperty) {
        RenderableHelper.setReloadProperty2(this, reloadProperty);
    }

    @Override
    public boolean canViewSetNavigation() {
        return RenderableHelper.isNotRenderableCell(this);
    }

    @Override
    public boolean isActivityFinished() {
        return RenderableHelper.isActivityFinished(this);
    }

    @Override
    public DynamicRenderer.RenderState getRenderState() {
        return RenderableHelper.getRenderState2(this);
    }

    @Override
    public Activity getActivity(View parent) {
        return this;
    }

    @Override
    public void onStartActivity() {
    }

    @Override
    public void onResumeActivity() {
    }

    @Override
    public void onPauseActivity() {
    }

    @Override
    public void onDestroyActivity() {
    }

    @Override
    public void onStopActivity() {
    }

    @Override
    public void setQueryValue(String queryValue) {
        RenderableHelper.setQueryValue2(this, queryValue);
    }

    @Override
    public String getQueryValue() {
        return RenderableHelper.getQueryValue2(this);
    }

    @Override
    public void setQueryParameters(HashMap<String, String> queryParameters) {
        RenderableHelper.setQueryParameters2(this, queryParameters);
    }

    @Override
    public HashMap<String, String> getQueryParameters() {
        return RenderableHelper.getQueryParameters2(this);
    }

    @Override
    public void setLocalProvider(String provider) {
        RenderableHelper.setLocalProvider2(this, provider);
    }

    @Override
    public String getLocalProvider() {
        return RenderableHelper.getLocalProvider2(this);
    }

    @Override
    public void setStructureQueryParams(Object query) {
        RenderableHelper.setStructureQueryParams3(this, query);
    }

    @Override
    public void setStructureQueryParams(String query) {
        RenderableHelper.setStructureQueryParams2(this, query);
    }

    @Override
    public String[] getViewTagPath(String viewTag) {
        return RenderableHelper.getViewTagPath(this, viewTag);
    }

    @Override
    public View getViewByViewTagPath(String viewTagPath) {
        return RenderableHelper.findViewByTagPath(this, viewTagPath);
    }

    @Override
    public int getVisibilityPercentageThreshold() {
        return RenderableHelper.getVisibilityPercentageThreshold2(this);
    }

    @Override
    public void setVisibilityPercentageThreshold(String visibilityPercentageThreshold) {
        RenderableHelper.setVisibilityPercentageThreshold2(this, visibilityPercentageThreshold);
    }

    @Override
    public void setLazyRenderingEnabled(String isLazyLoading) {
        RenderableHelper.setLazyRenderingEnabledFromString(this, isLazyLoading);
    }

    @Override
    public boolean isLazyRenderingEnabled() {
        return RenderableHelper.isLazyRenderingEnabled2(this);
    }

    @Override
    public void setLazyRenderingEnabled(boolean isLazyLoading) {
        RenderableHelper.setLazyRenderingEnabled2(this, isLazyLoading);
    }

    @Override
    public HashMap<String, Object> getTrackingConfig() {
        return RenderableHelper.getTrackingConfig2(this);
    }

    @Override
    public void setTrackingConfig(String trackingConfig) {
        RenderableHelper.setTrackingConfig2(this, trackingConfig);
    }

    @Override
    public void setLazyRenderOnEvent(boolean isLazyRenderOnEvent) {
        RenderableHelper.setLazyRenderOnEvent2(this, isLazyRenderOnEvent);
    }

    @Override
    public void setLazyRenderOnEvent(String isLazyRenderOnEvent) {
        RenderableHelper.setLazyRenderOnEventFromString(this, isLazyRenderOnEvent);
    }

    @Override
    public boolean isLazyRenderOnEvent() {
        return RenderableHelper.isLazyRenderOnEvent2(this);
    }

    @Override
    public void onFinishRender() {
        RenderableHelper.emptyRenderHook(this);
    }

    @Override
    public void onRenderLazyViewsEvent(RenderLazyViewsEvent event) {
        RenderableHelper.onRenderLazyViews(this, event);
    }

    @Override
    public void render(String url, RenderCallback callback) {
        RenderableHelper.renderUrl(this, url, callback);
    }

    @Override
    public void render(String url, boolean requiresRefreshView, JsonObject json, RenderCallback callback) {
        RenderableHelper.renderUrlWithParams(this, url, requiresRefreshView, json, callback);
    }

    @Override
    public void render(String url, boolean requiresRefreshView, RenderCallback callback) {
        RenderableHelper.renderUrlWithFlag(this, url, requiresRefreshView, callback);
    }

    @Override
    public void lazyRender() {
        RenderableHelper.refreshStructure(this);
    }

    @Override
    public String getStructureName() {
        return RenderableHelper.getStructureName2(this);
    }

    @Override
    public void setStructureName(String structureName) {
        RenderableHelper.setStructureName2(this, structureName);
    }

    @Override
    public String getRootStructureName() {
        return RenderableHelper.getRootStructureName2(this);
    }

    @Override
    public void setRootStructureName(String structureRoot) {
        RenderableHelper.setRootStructureName2(this, structureRoot);
    }

    @Override
    public String getStructureCustomScheme() {
        return RenderableHelper.getStructureCustomScheme2(this);
    }

    @Override
    public void setStructureCustomScheme(String structureCustomScheme) {
        RenderableHelper.setStructureCustomScheme2(this, structureCustomScheme);
    }

    @Override
    public HashMap<String, String> getStructureQueryParams() {
        return RenderableHelper.getStructureQueryParams2(this);
    }

    @Override
    public void rerender(Object object) {
        RenderableHelper.emptyHookWithData(this, object);
    }

    // ConfigurableView: an activity is not a View, so these reach ViewAttributes, which only
    // changes Views.

    @Override
    public void setMarginTop(String s) {
        ViewAttributes.setMarginTop(this, s);
    }

    @Override
    public void setMarginRight(String s) {
        ViewAttributes.setMarginEnd(this, s);
    }

    @Override
    public void setMarginLeft(String s) {
        ViewAttributes.setMarginStart(this, s);
    }

    @Override
    public void setMarginBottom(String s) {
        ViewAttributes.setMarginBottom(this, s);
    }

    @Override
    public void setDimenWidth(String s) {
        ViewAttributes.setWidthDimen(this, s);
    }

    @Override
    public void setHeight(String s) {
        ViewAttributes.setHeight(this, s);
    }

    @Override
    public void setWidth(String s) {
        ViewAttributes.setWidth(this, s);
    }

    @Override
    public void setDimenHeight(String s) {
        ViewAttributes.setHeightDimen(this, s);
    }

    @Override
    public void setPaddingTop(int paddingTop) {
        ViewAttributes.setPaddingTop(this, String.valueOf(paddingTop));
    }

    @Override
    public void setPaddingTop(String s) {
        ViewAttributes.setPaddingTop(this, s);
    }

    @Override
    public void setPaddingLeft(int paddingLeft) {
        ViewAttributes.setPaddingLeft(this, String.valueOf(paddingLeft));
    }

    @Override
    public void setPaddingLeft(String s) {
        ViewAttributes.setPaddingLeft(this, s);
    }

    @Override
    public void setPaddingRight(int paddingRight) {
        ViewAttributes.setPaddingRight(this, String.valueOf(paddingRight));
    }

    @Override
    public void setPaddingRight(String s) {
        ViewAttributes.setPaddingRight(this, s);
    }

    @Override
    public void setPaddingBottom(int paddingBottom) {
        ViewAttributes.setPaddingBottom(this, String.valueOf(paddingBottom));
    }

    @Override
    public void setPaddingBottom(String s) {
        ViewAttributes.setPaddingBottom(this, s);
    }

    @Override
    public void setPadding(int padding) {
        ViewAttributes.setPaddingAll(this, padding);
    }

    @Override
    public void setPadding(String s) {
        ViewAttributes.setPadding(this, s);
    }

    @Override
    public void setAnimateLayoutChanges(String valuePath) {
        ViewAttributes.setLayoutTransition2(this, valuePath);
    }

    @Override
    public void setBackgroundColor(String valuePath) {
        ViewAttributes.setBackgroundColor2(this, valuePath);
    }

    @Override
    public void setBackgroundResourceName(String valuePath) {
        ViewAttributes.setBackgroundDrawable(this, valuePath);
    }

    @Override
    public void setElevation(String valuePath) {
        ViewAttributes.setElevation(this, valuePath);
    }

    @Override
    public void setDimenPaddingEnd(String valuePath) {
        ViewAttributes.setPaddingEndDimen(this, valuePath);
    }

    @Override
    public void setDimenPaddingStart(String valuePath) {
        ViewAttributes.setPaddingStartDimen(this, valuePath);
    }

    @Override
    public void setGradientBackground(String s) {
        ViewAttributes.setGradientBackground(this, s);
    }

    @Override
    public void setCoordinatorBehavior(String s) {
        ViewAttributes.setBehavior(this, s);
    }

    @Override
    public void setCollapseMode(String s) {
        ViewAttributes.setCollapseMode(this, s);
    }

    @Override
    public void setScrollFlags(String s) {
        ViewAttributes.setScrollFlags(this, s);
    }
}
