package com.quaravex.nitro.templates;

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

import com.google.gson.reflect.TypeToken;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.event.ActivityResultEvent;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.managers.ApplicationManager;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.tools.Utils;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.renderutil.EmptyViewHelper;
import app.renderutil.RenderableHelper;

/**
 * Activity that renders a structure into its content view through a DynamicRenderer. It is the
 * default activity for structure URLs the class mapper does not know: the intent carries the URL
 * ("url") and the click data ("data"), and renderURL loads the URL. Subclasses that load their own
 * structure override renderURL.
 */
public class RenderableActivity extends AppCompatActivity implements Renderable, Refreshable, EasyPermissions.PermissionCallbacks {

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
        NitroApplication.setCurrentActivity(this);
        Intent intent = getIntent();
        if (intent != null) {
            mUrl = intent.getStringExtra("url");
            Object data = intent.getSerializableExtra("data");
            if (data instanceof HashMap) {
                mData = (HashMap<String, Object>) data;
            }
        }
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EventBus.getDefault().post(new ActivityResultEvent(requestCode, resultCode, data));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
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
}
