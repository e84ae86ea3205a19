/*
 * Hosts a DynamicRenderer-driven layout inside a DrawerLayout and ties the start drawer to back
 * presses, event bus messages, an analytics event and an optional width fraction. The constructors
 * read the width fraction from XML. onFinishInflate then creates the renderer, finds the
 * navigation view, adds the drawer listener and registers the back callback with an
 * AppCompatActivity host. render(String, RenderCallback) draws through the delegate, then attaches
 * a drawer toggle to the toolbar. Most Renderable, Refreshable and reload members pass this view
 * to RenderableHelper, ViewAttributes, EmptyViewHelper, FocusHelper or
 * ReloadOnPropertyChangeHelper instead of holding state here.
 */
package com.quaravex.nitro.templates;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.JsonObject;
import com.quaravex.nitro.R;
import com.quaravex.nitro.analytics.AnalyticsExtensionsKt;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.event.RenderLazyViewsEvent;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.ReloadOnPropertyChangeHandler;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.templates.interfaces.Focusable;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import focusutil.FocusHelper;
import app.renderutil.EmptyViewHelper;
import app.renderutil.RenderableHelper;
import app.renderutil.ReloadOnPropertyChangeHelper;
import app.renderutil.ViewAttributes;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * DrawerLayout whose content comes from a DynamicRenderer; almost every Renderable member forwards
 * to the shared helpers, and only drawer, back-press and width handling live here.
 */
public class RenderableNavigationDrawer extends DrawerLayout implements
        Renderable,
        Refreshable,
        ReloadOnPropertyChangeHandler
{

    private final static String TAG = RenderableNavigationDrawer.class.getSimpleName();
    /**
     * Written only by setAlwaysReload and read only by isAlwaysReload; it stays false until a
     * structure sets it.
     */
    private boolean alwaysReload;
    /**
     * Null until setReloadChangeProperties runs; getReloadChangeProperties hands back this same
     * map object.
     */
    private HashMap<Property, Integer> mReloadChangeProperties;
    /**
     * Reassigned on every render(String, RenderCallback). It is null when the rendered tree has no
     * R.id.toolbar, and setupNavigationButton then uses the action-bar form of the toggle.
     */
    private Toolbar toolbar;
    /**
     * Fraction of the drawer's width, not a percentage number; 0 means the navigation view keeps
     * its laid-out width.
     */
    private float navigationViewWidthPercents = 0;
    /**
     * Null until onFinishInflate. trackEventDrawerOpened checks for null, but the menu setters and
     * the width listener dereference it directly.
     */
    private DynamicNavigationView navigationView;

    /**
     * Posted on the event bus and handled by onDrawerEvent; both values act on the start drawer
     * only.
     */
    public enum DrawerEvent  { CLOSE , OPEN }

    /**
     * Replaces any earlier delegate with a new renderer bound to this view and its context. Until
     * it runs, getRenderDelegate returns null and render(String, RenderCallback) would fail.
     */
    public void initDynamicRenderer() {
        this.mRenderDelegate = new DynamicRenderer(this, getContext());
    }

    /**
     * This constructor skips initAttrs, so the width fraction stays 0 unless
     * setNavigationViewWidthPercents is called later.
     */
    public RenderableNavigationDrawer(Context context) {
        super(context);
        _init();
    }

    public RenderableNavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Field initializers have already run between super() and this line, so the value read
        // here is not overwritten by the field's default of 0.
        initAttrs(context, attrs);

        _init();
    }

    public RenderableNavigationDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttrs(context, attrs);

        _init();
    }

    /**
     * Each constructor calls this last, after any attribute parsing; it currently does nothing.
     */
    private void _init() {
    }

    @Override
    public View getEmptyView() {
        // Returns the child with android.R.id.empty, or null when the rendered layout has none.
        return findViewById(android.R.id.empty);
    }

    /**
     * The initial enabled state is read once, when fields are initialized right after the
     * DrawerLayout constructor; afterwards only drawerListener toggles it.
     */
    private OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(isDrawerOpen(Gravity.START)) {
        @Override
        public void handleOnBackPressed() {
            // Runs only while the callback is enabled, which means the drawer is open. Closing the
            // drawer fires onDrawerClosed, which disables the callback again so the next back
            // press leaves the screen.
            closeDrawer(Gravity.START);
        }
    };

    /**
     * Keeps the back callback enabled only while the drawer is open, so back closes the drawer
     * instead of leaving the screen.
     */
    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            // On drawerOpen
            onBackPressedCallback.setEnabled(true);

            // Runs on every open, so each open publishes one menu visit event.
            trackEventDrawerOpened();
        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
            // On drawerClose
            onBackPressedCallback.setEnabled(false);
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    };

    /**
     * The explicit null initializer runs before any constructor body, so the delegate has to be
     * created after construction, as onFinishInflate does through initDynamicRenderer.
     */
    protected DynamicRenderer mRenderDelegate = null;

    /**
     * Only the width fraction is read from XML; 0 when absent, which leaves the navigation view
     * width as laid out.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        // With defStyleAttr and defStyleRes both 0, the value comes only from the XML attributes
        // and the theme.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.RenderableNavigationDrawer,
                0, 0);

        // The finally block recycles the TypedArray even if the setter throws.
        try {
            // For example, navigationViewWidthPercents="0.75" stores 0.75 and schedules a resize;
            // a missing attribute stores 0 and schedules nothing.
            setNavigationViewWidthPercents(a.getFloat(R.styleable.RenderableNavigationDrawer_navigationViewWidthPercents, 0));

        } finally {
            a.recycle();
        }
    }

    /**
     * ActionBarDrawerToggle needs an Activity, so other contexts get no navigation button. Without
     * a toolbar the toggle uses the activity's action bar.
     */
    private void setupNavigationButton() {
        // getContext() is the activity only when this view was inflated directly with it. A
        // wrapped context fails the check below.
        Context context = getContext();

        if (context instanceof Activity) {
            ActionBarDrawerToggle navigationButton;

            // The two 0 arguments are the open and close description string resources, so no
            // accessibility description is given.
            if (this.toolbar != null)
                navigationButton = new ActionBarDrawerToggle((Activity) context,
                        this,
                        this.toolbar,
                        0,
                        0);
            else
                navigationButton = new ActionBarDrawerToggle((Activity) context,
                        this,
                        0,
                        0);

            // The toggle is itself a drawer listener; being added lets it animate the indicator as
            // the drawer slides.
            addDrawerListener(navigationButton);
            // syncState() makes the indicator match the drawer's current open or closed state.
            navigationButton.syncState();
        }
    }

    /**
     * Event bus registration is paired with window attachment, so DrawerEvent posts only reach a
     * drawer that is on screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registered on each attach, so a view detached and reattached receives DrawerEvent posts
        // again.
        Utils.registerEventBus(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Pairs with the registration in onAttachedToWindow. Without it the bus would keep
        // delivering events to, and holding a reference to, a view no longer in a window.
        Utils.unregisterEventBus(this);
    }

    /**
     * Delivered on the main thread because opening and closing the drawer touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDrawerEvent(DrawerEvent event) {
        // Only the two enum values exist, so every posted event either opens or closes the start
        // drawer.
        switch (event) {
            case OPEN: openDrawer(Gravity.START);
                break;

            case CLOSE: closeDrawer(Gravity.START);
                break;
        }
    }

    /**
     * navigationView is only available after inflation; the width listener and the menu setters
     * depend on it being set here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Created here, after the children exist, so render and refresh calls made before
        // inflation finishes meet a null delegate.
        initDynamicRenderer();

        // Looked up once. If the layout lacks R.id.dynamic_navigation_view this stays null and the
        // menu setters throw.
        navigationView = findViewById(R.id.dynamic_navigation_view);

        // Added once per inflation; it is the only code that enables or disables
        // onBackPressedCallback.
        addDrawerListener(drawerListener);

        /* onBackpressed callback setup */
        if (getContext() instanceof AppCompatActivity) {
            // Registering with the activity as lifecycle owner means the callback is only active
            // while the activity is started, and it is removed when the activity is destroyed.
            ComponentActivity compatActivity = (AppCompatActivity) getContext();
            // Contexts that are not an AppCompatActivity get no back handling, so back never
            // closes the drawer there.
            compatActivity.getOnBackPressedDispatcher().addCallback(compatActivity, onBackPressedCallback);
        }

    }

    /**
     * A single-argument add goes to index 0, beneath existing children, so it cannot cover the
     * drawer.
     */
    @Override
    public void addView(View child) {
        // Overloads that take an index or layout params are not overridden and keep their normal
        // placement.
        super.addView(child, 0);
    }

    /**
     * The toolbar is looked up after the delegate renders, so a toolbar that comes from the
     * rendered structure is found.
     */
    @Override
    public void render(String url, RenderCallback onFinishCallback) {
        // Needs initDynamicRenderer to have run, otherwise getRenderDelegate() is null here.
        this.getRenderDelegate().render(url, onFinishCallback);

        this.toolbar = findViewById(R.id.toolbar);
        // Runs on every render, so each call attaches a toggle for whatever toolbar the latest
        // render produced.
        setupNavigationButton();
    }

    @Override
    public void setAlwaysReload(String shouldReload) {
        // Only "true", ignoring case, enables it; null or any other text gives false.
        alwaysReload = Boolean.valueOf(shouldReload);
    }

    /**
     * Requires onFinishInflate to have found the navigation view.
     */
    public void setNavigationMenu(String json) {
        navigationView.setMenuData(json);
    }

    public void setNavigationMenuHeader(String json) {
        // Like setNavigationMenu, it needs navigationView to be set by onFinishInflate first.
        navigationView.setHeaderData(json);
    }

    public float getNavigationViewWidthPercents() {
        // Returns the stored fraction even before the deferred resize has been applied.
        return navigationViewWidthPercents;
    }

    /**
     * A fraction of the drawer's own width, e.g. 0.8 on a 1080 px wide layout gives 864 px; 0
     * skips resizing.
     */
    public void setNavigationViewWidthPercents(float navigationViewWidthPercents) {
        this.navigationViewWidthPercents = navigationViewWidthPercents;

        // Exact float comparison: any non-zero value, including one read from XML, schedules a
        // resize.
        if (this.navigationViewWidthPercents != 0) {
            // Deferred to the first global layout because this is called from the constructor,
            // before getWidth() is known and before navigationView is assigned.
            ViewTreeObserver vto = getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // The cast truncates. For example 0.8 × 1079 px = 863.2, which gives 863 px.
                    // getWidth() is read at the first global layout, not at the time of the call.
                    navigationView.getLayoutParams().width = (int) (navigationViewWidthPercents * getWidth());
                    navigationView.requestLayout();
                    // The listener removes itself, so the width is applied once per non-zero call
                    // and is not recomputed on later layouts.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    @Override
    public Map<Property, Integer> getReloadChangeProperties() {
        // Null until setReloadChangeProperties has been called.
        return mReloadChangeProperties;
    }

    @Override
    public void setReloadChangeProperties(HashMap<Property, Integer> reloadChangeProperties) {
        this.mReloadChangeProperties = reloadChangeProperties;
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        // Null before initDynamicRenderer; every render path that goes through the delegate
        // depends on it.
        return mRenderDelegate;
    }

    @Override
    public View getRefreshView() {
        // The drawer itself counts as the refresh view; showRefreshView below does nothing, so no
        // progress indicator is shown.
        return this;
    }

    @Override
    public void showRefreshView(boolean refreshing) {

    }

    /**
     * Does nothing if the navigation view is missing or no menu item is selected.
     */
    public void trackEventDrawerOpened() {

        if (navigationView == null) {
            return;
        }

        // The checked item comes from DynamicNavigationView; null means no entry is selected, and
        // the event is skipped.
        MenuItem selectedMenuItem = this.navigationView.getCheckedItem();

        if (selectedMenuItem == null) {
            return;
        }

        // A null title yields the label "null".
        String label = String.valueOf(selectedMenuItem.getTitle());

        // Publishes one menu screen visit event with the selected item's title as its label.
        AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().getMenuScreenVisitEvent(label));
    }

    @Override
    public boolean canViewSetNavigation() {
        // This member and the ones after it pass this drawer to shared helpers. Apart from the
        // reload map and alwaysReload, their state is read and written through those helpers and
        // not kept in fields here.
        return RenderableHelper.isNotRenderableCell(this);
    }

    @Override
    public void deliverFocusToChildren(Renderable fragment) {
        RenderableHelper.captureFocusFromChild(this, fragment);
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
    public com.quaravex.nitro.templates.interfaces.Focusable getCurrentViewInFocus() {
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

    @Override
    public String getStructureId() {
        return RenderableHelper.getStructureId(this);
    }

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
    public String[] getViewTagPath(String viewTagPath) {
        return RenderableHelper.getViewTagPath(this, viewTagPath);
    }

    @Override
    public int getVisibilityPercentageThreshold() {
        return RenderableHelper.getVisibilityPercentageThreshold(this);
    }

    @Override
    public void handleReloadWithAndCondition(Property changedProperty) {
        // Reload decisions for property changes are left to ReloadOnPropertyChangeHelper, which
        // also handles setReloadOnChange, setViewReloadKey, sendReloadEvent and shouldReload
        // below.
        ReloadOnPropertyChangeHelper.onPropertyChanged(this, changedProperty);
    }

    @Override
    public boolean isActivityFinished() {
        return RenderableHelper.isActivityFinished(this);
    }

    @Override
    public boolean isAlwaysReload() {
        // Unlike its neighbours, this reads the local field that setAlwaysReload writes, not
        // helper state.
        return alwaysReload;
    }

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

    @Override
    public void lazyRender() {
        // Lazy rendering goes through RenderableHelper.refreshStructure with this drawer as the
        // target.
        RenderableHelper.refreshStructure(this);
    }

    @Override
    public void onCapturedFocus() {
        RenderableHelper.gainFocus(this);
    }

    @Override
    public void onDestroyActivity() {
        RenderableHelper.onDestroyActivityChildren(this);
    }

    @Override
    public void onFinishRender() {
        // The finish hook and rerender both go to RenderableHelper's empty hooks, so the drawer
        // adds no behaviour of its own after rendering.
        RenderableHelper.emptyRenderHook(this);
    }

    @Override
    public void onLostFocus() {
        RenderableHelper.loseFocus(this);
    }

    @Override
    public void onNewFocusCaptured(com.quaravex.nitro.templates.interfaces.Focusable focus) {
        FocusHelper.onNewFocusCaptured(this, focus);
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

    @Override
    public void refreshWithURL(String url, Boolean clearCache, RenderCallback callback, Object... args) {
        // The four refreshWithURL overloads call four differently named helper methods; changing a
        // signature here means matching the helper method chosen.
        RenderableHelper.refreshWithUrl(this, url, clearCache, callback, args);
    }

    @Override
    public void refreshWithURL(String url, Boolean clearCache, boolean lazyLoading, RenderCallback callback, Object... args) {
        // Same as the shorter overload plus the lazyLoading flag, sent to refreshWithUrlCached.
        RenderableHelper.refreshWithUrlCached(this, url, clearCache, lazyLoading, callback, args);
    }

    @Override
    public void refreshWithURL(String url, Boolean clearCache, boolean lazyLoading, boolean lazyLoadOnEvent, boolean ignoreSharedPreferences, JsonObject requestState, RenderCallback callback, Object... args) {
        // The only overload that forwards a requestState JsonObject.
        RenderableHelper.refreshWithUrlAndParams(this, url, clearCache, lazyLoading, lazyLoadOnEvent, ignoreSharedPreferences, requestState, callback, args);
    }

    @Override
    public void refreshWithURL(String url, Boolean clearCache, boolean lazyLoading, boolean lazyLoadOnEvent, boolean ignoreSharedPreferences, RenderCallback callback, Object... args) {
        RenderableHelper.refreshWithUrlFlags(this, url, clearCache, lazyLoading, lazyLoadOnEvent, ignoreSharedPreferences, callback, args);
    }

    @Override
    public void render(String url, boolean clearCache, JsonObject params, RenderCallback callback) {
        // The render overloads that take clearCache skip the toolbar lookup and toggle setup done
        // in render(String, RenderCallback).
        RenderableHelper.renderUrlWithParams(this, url, clearCache, params, callback);
    }

    @Override
    public void render(String url, boolean clearCache, RenderCallback callback) {
        RenderableHelper.renderUrlWithFlag(this, url, clearCache, callback);
    }

    @Override
    public void rerender(Object _return) {
        RenderableHelper.emptyHookWithData(this, _return);
    }

    @Override
    public void sendReloadEvent() {
        ReloadOnPropertyChangeHelper.postReloadFragmentEvent(this);
    }

    @Override
    public void setAnimateLayoutChanges(String property) {
        ViewAttributes.setLayoutTransition(this, property);
    }

    @Override
    public void setBackgroundColor(String property) {
        ViewAttributes.setBackgroundColor(this, property);
    }

    @Override
    public void setBackgroundResourceName(String property) {
        ViewAttributes.setBackgroundDrawable(this, property);
    }

    @Override
    public void setClickUrl(String property) {
        RenderableHelper.setClickUrl(this, property);
    }

    @Override
    public void setClickUrlParams(String property) {
        RenderableHelper.setClickUrlParams(this, property);
    }

    @Override
    public void setCollapseMode(String property) {
        ViewAttributes.setCollapseMode(this, property);
    }

    @Override
    public void setCoordinatorBehavior(String property) {
        ViewAttributes.setBehavior(this, property);
    }

    @Override
    public void setCurrentViewInFocus(com.quaravex.nitro.templates.interfaces.Focusable currentFocus) {
        RenderableHelper.setCurrentViewInFocus(this, currentFocus);
    }

    @Override
    public void setDimenHeight(String property) {
        ViewAttributes.setHeightDimen(this, property);
    }

    @Override
    public void setDimenPaddingEnd(String property) {
        ViewAttributes.setPaddingEndDimen(this, property);
    }

    @Override
    public void setDimenPaddingStart(String property) {
        ViewAttributes.setPaddingStartDimen(this, property);
    }

    @Override
    public void setDimenWidth(String property) {
        ViewAttributes.setWidthDimen(this, property);
    }

    @Override
    public void setElevation(String elevation) {
        ViewAttributes.setElevation(this, elevation);
    }

    @Override
    public void setFocusHandlingEnabled(String property) {
        RenderableHelper.setFocusHandlingEnabledFromString(this, property);
    }

    @Override
    public void setFocusHandlingEnabled(boolean enabled) {
        RenderableHelper.setFocusHandlingEnabled(this, enabled);
    }

    @Override
    public void setGradientBackground(String property) {
        ViewAttributes.setGradientBackground(this, property);
    }

    @Override
    public void setHasBack(String property) {
        RenderableHelper.setHasBack(this, property);
    }

    @Override
    public void setHeight(String property) {
        ViewAttributes.setHeight(this, property);
    }

    @Override
    public void setInFocus(boolean inFocus) {
        RenderableHelper.setInFocus(this, inFocus);
    }

    @Override
    public void setJson(Object property) {
        RenderableHelper.setJson(this, property);
    }

    @Override
    public void setLazyRenderOnEvent(String property) {
        RenderableHelper.setLazyRenderOnEventFromString(this, property);
    }

    @Override
    public void setLazyRenderOnEvent(boolean lazyRenderOnEvent) {
        RenderableHelper.setLazyRenderOnEvent(this, lazyRenderOnEvent);
    }

    @Override
    public void setLazyRenderingEnabled(String shouldLazyRender) {
        RenderableHelper.setLazyRenderingEnabledFromString(this, shouldLazyRender);
    }

    @Override
    public void setLazyRenderingEnabled(boolean shouldLazyRender) {
        RenderableHelper.setLazyRenderingEnabled(this, shouldLazyRender);
    }

    @Override
    public void setLocalProvider(String property) {
        RenderableHelper.setLocalProvider(this, property);
    }

    @Override
    public void setMarginBottom(String property) {
        ViewAttributes.setMarginBottom(this, property);
    }

    @Override
    public void setMarginLeft(String property) {
        // Left and right margins are applied as start and end margins, so they swap in
        // right-to-left layouts.
        ViewAttributes.setMarginStart(this, property);
    }

    @Override
    public void setMarginRight(String property) {
        ViewAttributes.setMarginEnd(this, property);
    }

    @Override
    public void setMarginTop(String property) {
        ViewAttributes.setMarginTop(this, property);
    }

    @Override
    public void setNavigation(String property) {
        RenderableHelper.applyNavigation(this, property);
    }

    @Override
    public void setPadding(int property) {
        ViewAttributes.setPaddingAll(this, property);
    }

    @Override
    public void setPadding(String property) {
        ViewAttributes.setPadding(this, property);
    }

    @Override
    public void setPaddingBottom(int property) {
        ViewAttributes.setPaddingBottom(this, property);
    }

    @Override
    public void setPaddingBottom(String property) {
        ViewAttributes.setPaddingBottom(this, property);
    }

    @Override
    public void setPaddingLeft(int property) {
        // The int form maps left to a start padding, while the String form below calls
        // setPaddingLeft; the two overloads can differ under right-to-left layout.
        ViewAttributes.setPaddingStart(this, property);
    }

    @Override
    public void setPaddingLeft(String property) {
        ViewAttributes.setPaddingLeft(this, property);
    }

    @Override
    public void setPaddingRight(int property) {
        // As with left, the int form maps right to end padding and the String form calls
        // setPaddingRight.
        ViewAttributes.setPaddingEnd(this, property);
    }

    @Override
    public void setPaddingRight(String property) {
        ViewAttributes.setPaddingRight(this, property);
    }

    @Override
    public void setPaddingTop(int property) {
        ViewAttributes.setPaddingTop(this, property);
    }

    @Override
    public void setPaddingTop(String property) {
        ViewAttributes.setPaddingTop(this, property);
    }

    @Override
    public void setQueryParameters(HashMap property) {
        RenderableHelper.setQueryParameters(this, property);
    }

    @Override
    public void setQueryValue(String property) {
        RenderableHelper.setQueryValue(this, property);
    }

    @Override
    public void setReloadOnChange(String textViewReloadKey) {
        ReloadOnPropertyChangeHelper.setupReloadProperties(this, textViewReloadKey);
    }

    @Override
    public void setReloadProperty(String property) {
        RenderableHelper.setReloadProperty(this, property);
    }

    @Override
    public void setRootStructureName(String rootStructureName) {
        RenderableHelper.setRootStructureName(this, rootStructureName);
    }

    @Override
    public void setScrollFlags(String value) {
        ViewAttributes.setScrollFlags(this, value);
    }

    @Override
    public void setStructureCustomScheme(String structureCustomScheme) {
        RenderableHelper.setStructureCustomScheme(this, structureCustomScheme);
    }

    @Override
    public void setStructureId(String property) {
        RenderableHelper.setStructureId(this, property);
    }

    @Override
    public void setStructureName(String structureName) {
        RenderableHelper.setStructureName(this, structureName);
    }

    @Override
    public void setStructureQueryParams(Object object) {
        // Two setStructureQueryParams overloads exist: an already-parsed object goes to
        // setStructureQueryParamsFromObject, a string to setStructureQueryParams.
        RenderableHelper.setStructureQueryParamsFromObject(this, object);
    }

    @Override
    public void setStructureQueryParams(String structureQueryParams) {
        RenderableHelper.setStructureQueryParams(this, structureQueryParams);
    }

    @Override
    public void setTrackingConfig(String trackingConfig) {
        RenderableHelper.setTrackingConfig(this, trackingConfig);
    }

    @Override
    public void setViewReloadKey(String value) {
        ReloadOnPropertyChangeHelper.onViewReloadKeyChanged(this, value);
    }

    @Override
    public void setViewTag(String viewTag) {
        RenderableHelper.setViewTag(this, viewTag);
    }

    @Override
    public void setVisibilityPercentageThreshold(String visibilityPercentageThreshold) {
        RenderableHelper.setVisibilityPercentageThreshold(this, visibilityPercentageThreshold);
    }

    @Override
    public void setWidth(String property) {
        ViewAttributes.setWidth(this, property);
    }

    @Override
    public boolean shouldReload() {
        // True or false comes from ReloadOnPropertyChangeHelper.hasReloadChangeProperties, not
        // from the local alwaysReload flag.
        return ReloadOnPropertyChangeHelper.hasReloadChangeProperties(this);
    }

    @Override
    public void showEmptyView(boolean visible) {
        // Empty-view visibility is handled by EmptyViewHelper, which works with the
        // android.R.id.empty child that getEmptyView finds.
        EmptyViewHelper.updateEmptyView(this, visible);
    }
}
