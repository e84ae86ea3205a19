/*
 * Builds a bottom tab bar from a JSON "substructure" array. setJson adds one menu item per entry.
 * Selecting an item creates a RenderableFragment for that index on first use, caches it in mTabs
 * and swaps it into the tab container. A tab's first selection runs its prerequisites
 * asynchronously, and their callback selects the tab again once they pass. Network state decides
 * which tabs are enabled, and event-bus events and banner visibility properties feed back into
 * selection, refreshing and the overlay banner. setJson needs the views that onFinishInflate looks
 * up.
 */
package com.quaravex.nitro.templates;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.AccessLevel;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;
import com.quaravex.nitro.tutorial.EnableTutorialEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Template component for a bottom navigation tab bar. It consists of a view container (where the tab
 * fragments are added) and a series of tabs, each of which is a single fragment.
 *
 * The fragment within each of the tabs is specified within the JSON "substructure" data.
 */

public class RenderableBottomNavigationView extends RenderableConstraintLayout {
    /**
     * Tag used to find the overlay banner inside the hosting RenderableActivity's refresh view.
     */
    private static final String BANNER_OVERLAY_TAG = "overlayBanner";

    /**
     * Looked up in onFinishInflate, so it is null until inflation finishes.
     */
    private BottomNavigationView       mBottomNavigationView     = null;
    private FrameLayout                mContainer                = null;
    /**
     * Keyed by menu item id, which setMenu makes equal to the substructure index. A fragment is
     * added on a tab's first selection and reused afterwards.
     */
    private HashMap<Integer, RenderableFragment> mTabs           = new HashMap<>();
    /**
     * One-shot flag. The prerequisite callback sets it so that its own re-selection passes the
     * check, and selectTabWithIndex resets it on its completing path.
     */
    private boolean                    isPrerequisitesSatisfied        = false;
    /**
     * Recreated by each setMenu call with the number of substructure entries, and attached only to
     * fragments created after that.
     */
    FragmentRenderCallback             tabRenderedCallback       = null;
    JsonArray                          mMenuItemConfigurations   = null;
    /**
     * Starts at 0 and changes only when selectTabWithIndex actually commits a fragment.
     */
    private int mSelectedIndex = 0;
    /**
     * Kept as a string and parsed at each use; null means no offline tab is configured.
     */
    private String mOfflineTabIndex;
    /**
     * Stays null until setRestrictedTabsIndexes runs, and then restricted-access checks skip it.
     */
    private List<Integer> mRestrictedTabsIndexes;

    /**
     * Filled lazily by getBannerView, and stays null until a matching banner view is found.
     */
    private RenderableOverlayBanner mBannerView;

    public RenderableBottomNavigationView(final Context context) {
        super(context);
        _init();
    }

    public RenderableBottomNavigationView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableBottomNavigationView(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init();
    }

    private void _init() {
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Utils.unregisterEventBus(this);
    }

    /**
     * Registers for events while attached, and the detach callback unregisters, so a removed bar
     * stops receiving events.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Utils.registerEventBus(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Utils.unregisterEventBus(this);
        super.onDetachedFromWindow();
    }

    @Override
    public View getEmptyView() {
        return findViewById(android.R.id.empty);
    }

    @Override
    public View getRefreshView() {
        return this;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Receives frame layouts posted on the bus. It acts only when the posted layout has the same
     * structure name as the current tab's container, and then shows or hides the banner to match
     * the layout's overlay flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBannerOverlay(RenderableFrameLayout renderableFragment) {
        // Observers are ensured first, so that later changes to the banner's visibility properties
        // re-run this check.
        subscribeForVisibilityProperty();
        RenderableFrameLayout contentView = (RenderableFrameLayout) mTabs.get(mSelectedIndex).getContainer();
        if (contentView.getStructureName().equals(renderableFragment.getStructureName())) {
            if (renderableFragment.isShowOverlay()) {
                showBannerOverlay();
            } else {
                if (getBannerView() != null) {
                    getBannerView().setVisibility(GONE);
                }
            }
        }
    }

    @Override
    public void onCapturedFocus() {
        // Focus is marked before delegation, so the isInFocus checks elsewhere see this view as
        // focused.
        setInFocus(true);

        int currentSelectedTabIndex = mSelectedIndex;

        if(currentSelectedTabIndex < 0)
        {
            return;
        }

        RenderableFragment fragment = mTabs.get(currentSelectedTabIndex);
        // A tab that has not been created yet, or that has no render delegate, gets no focus call
        // at all.
        if (fragment != null && fragment.getRenderDelegate() != null) {
            // When the fragment has focus handling disabled, focus is passed as null, so no tab
            // content receives it.
            if (!fragment.isFocusHandlingEnabled()) {
                onNewFocusCaptured(null);
            } else {
                onNewFocusCaptured(fragment);
            }
        }
    }

    /**
     * The tab bar and container are looked up here, so setJson and setSelectedIndex work only
     * after inflation.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initDynamicRenderer();

        mBottomNavigationView = findViewById(R.id.tab_bar);
        // Each selection posts EnableTutorialEvent(false) and counts a user action before
        // switching. Programmatic setSelectedItemId calls also run through this listener. When
        // selectTabWithIndex returns false, the bar keeps its previous selection.
        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            EventBus.getDefault().post(new EnableTutorialEvent(false));
            NitroApplication.getInstance().getSettingsManager().incrementUserAction(true);
            return selectTabWithIndex(item.getItemId());
        });
        mContainer = findViewById(R.id.tab_container);

         handleBannerOverlay(mTabs.get(mSelectedIndex));

        // subscribe to the event bus in order to receive global events
        Utils.registerEventBus(this);
    }

    /**
     * Handles global events posted on the bus, delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNitroEventReceived(final NitroEvent event) {
        switch (event.getEventType()) {
            case "connectivity_change":
                checkRestrictedAccess();
                break;
            case "header_tab_navigation":
                // Navigation is honoured only online. Extra data of true targets index
                // mTabs.size(), and false or null targets 0. For example, with two tabs created,
                // true targets index 2, which setSelectedIndex ignores unless a third menu item
                // exists.
                if(Utils.isNetworkConnected()) {
                    setSelectedIndex(event.getExtraData() != null && (boolean) event.getExtraData() ?
                            mTabs.size() : 0);
                }
                break;
            case "download_finish":
            case "article_delete":
            case "download_cancel":
                // Only a created tab marked always-reload is refreshed, and only when an offline
                // tab index is configured.
                if (mOfflineTabIndex != null) {
                    refreshTab(Integer.parseInt(mOfflineTabIndex));
                }
                break;
        }
    }

    /**
     * Re-applies tab enabling on each resume, so it matches the network state at that moment.
     */
    @Override
    public void onResumeActivity() {
        checkRestrictedAccess();
    }

    /**
     * Uses the JSON stored earlier by setJson. The url becomes the root structure name that
     * selectTabWithIndex passes to each new tab fragment. The callback is not invoked here.
     */
    @Override
    public void render(String url, final Renderable.RenderCallback callback) {
        setRootStructureName(url);
        // The structure name is the JSON's "name" or null when absent.
        setStructureName(getRenderDelegate().getJson().has("name") ? getRenderDelegate().getJson().get("name").getAsString() : null);
        getRenderDelegate().setValuesFromJson(getRenderDelegate().getJson());
    }

    @Override
    public void setJson(Object json) {
        // The menu is built from the same object the delegate stores. As a result, the
        // substructure indexes read later by selectTabWithIndex and handleTabPrerequisites match
        // the menu item ids.
        setMenu((JsonObject) json);
        mRenderDelegate.setJson(json);
    }

    public void setMenu(JsonObject json) {

        // prepare menu
        Menu menu = mBottomNavigationView.getMenu();
        // Each entry needs data.customProperties with "title" and "image"; if one is missing, the
        // chained Gson calls throw.
        mMenuItemConfigurations = json.get("substructure").getAsJsonArray();

        //  set internal delegate for coordinating all fragment-rendering
        tabRenderedCallback = new FragmentRenderCallback(mMenuItemConfigurations.size());

        for (int menuItemIndex = 0; (menuItemIndex < mMenuItemConfigurations.size()); menuItemIndex++) {

            JsonObject menuItemConfiguration = mMenuItemConfigurations.get(menuItemIndex).getAsJsonObject();

            JsonObject data = menuItemConfiguration.get("data").getAsJsonObject();
            JsonObject customProperties = data.get("customProperties").getAsJsonObject();

            // The item id is the loop index. For example, the third entry gets id 2, which is also
            // its mTabs key. All items share order 0, so they keep insertion order.
            MenuItem item = menu.add(0, menuItemIndex, 0, Utils.localize(customProperties.get("title").getAsString()));
            item.setIcon(Utils.getDrawableResourceId(customProperties.get("image").getAsString()));
        }
    }

    /**
     * Remembers the offline tab. When called while offline, it selects that tab at once and
     * disables every other tab. The index must parse as an int within the menu's range, or getItem
     * throws.
     */
    public void setOfflineSelectedIndex(String offlineTabIndex){
        mOfflineTabIndex = offlineTabIndex;
        if (!Utils.isNetworkConnected()){
            setSelectedIndex(mOfflineTabIndex);
            mBottomNavigationView.setSelectedItemId(mBottomNavigationView.getMenu().getItem(Integer.parseInt
                    (mOfflineTabIndex)).getItemId());
            updateTabsClickState(false);
        }
    }

    public void setRestrictedTabsIndexes(String restrictedTabsIndexes) {
        // Each element is converted through its string form to an Integer. For example, a parsed
        // array of 1 and 3 gives the list [1, 3].
        List<Object> restrictedTabsIndexesArray = Utils.toList(
                Utils.parseJsonArray(restrictedTabsIndexes));
        mRestrictedTabsIndexes = new ArrayList<>();
        for(Object element: restrictedTabsIndexesArray) {
            mRestrictedTabsIndexes.add(Integer.valueOf(String.valueOf(element)));
        }
        checkRestrictedAccess();
    }

    /**
     * Parses the index with Integer.parseInt, so a non-numeric string throws
     * NumberFormatException.
     */
    public RenderableFragment setSelectedIndex(String selectedIndex) {
        return this.setSelectedIndex(Integer.parseInt(selectedIndex));
    }

    /**
     * Indexes outside 0 to size-1 are ignored without error. For example, with three entries,
     * index 3 does nothing. The method always returns null.
     */
    public RenderableFragment setSelectedIndex(int selectedIndex) {
        if (selectedIndex >= 0 && selectedIndex < mMenuItemConfigurations.size()) {
            // select the corresponding menu-item on the tab-bar which triggers lifecycle-events
            // cycle like onResume, onCapturedFocus, etc (all indirectly)
            mBottomNavigationView.setSelectedItemId(mBottomNavigationView.getMenu().getItem(selectedIndex).getItemId());

            // Focus is re-sent explicitly after switching when this view already has focus.
            if (isInFocus()) {
                onCapturedFocus();
            }
        }
        return null;
    }

    /**
     * First enables or disables all non-offline tabs by connectivity. Offline, it then selects the
     * offline tab if one is set. Online with restricted access, it disables the listed tabs. For
     * example, three tabs online with restricted [2] leaves tabs 0 and 1 enabled and tab 2
     * disabled.
     */
    private void checkRestrictedAccess() {
        updateTabsClickState(Utils.isNetworkConnected());
        if (!Utils.isNetworkConnected()) {
            if (mOfflineTabIndex != null) {
                setSelectedIndex(mOfflineTabIndex);
            }
        } else if (NitroApplication.getInstance().getSettingsManager().isRestrictedAccessEnabled() &&
                mRestrictedTabsIndexes != null) {
            // This pass does not skip the offline tab, so an offline index in the restricted list
            // is disabled too.
            updateTabsClickState(false, mRestrictedTabsIndexes);
        }
    }

    /**
     * Looks the banner up by tag through the activity and caches it once found. Until then, every
     * call repeats the lookup and may return null.
     */
    private RenderableOverlayBanner getBannerView() {
        if (mBannerView != null) {
            return mBannerView;
        } else {
            Activity activity = getActivity(this);
            if (activity instanceof RenderableActivity) {
                View view = ((RenderableActivity) activity).getRefreshView().findViewWithTag(BANNER_OVERLAY_TAG);
                if (view instanceof RenderableOverlayBanner) {
                    mBannerView = (RenderableOverlayBanner) view;
                }
            }

            return mBannerView;
        }
    }

    /**
     * Returns true only on the re-selection the prerequisite callback triggers. Otherwise it
     * disables the item, starts the prerequisite actions for that tab, and returns false so the
     * current selection is not applied yet.
     */
    private boolean handleTabPrerequisites(int menuItemIndex) {
        JsonObject menuItemConfiguration = mRenderDelegate.getJson()
                .get("substructure").getAsJsonArray()
                .get(menuItemIndex).getAsJsonObject();

        JsonObject data = menuItemConfiguration.get("data").getAsJsonObject();
        JsonObject customPropertiesObject = data.get("customProperties").getAsJsonObject();
        HashMap<String, Object> customPropertiesMap = Utils.toMap(customPropertiesObject);

        if (!isPrerequisitesSatisfied) {
            mBottomNavigationView.getMenu().getItem(menuItemIndex).setEnabled(false);
            Library.processActions(AccessLevel.parse((String) customPropertiesMap.get("prerequisites")),
                                   mBottomNavigationView, customPropertiesMap, actionResult -> {
                // The item is re-enabled whatever the result, unless the app is offline with an
                // offline tab configured and this is not that tab.
                if (mOfflineTabIndex == null || Utils.isNetworkConnected() || menuItemIndex == Integer.parseInt(mOfflineTabIndex)) {
                    mBottomNavigationView.getMenu().getItem(menuItemIndex).setEnabled(true);
                }
                if (actionResult) {
                    // prerequisites are satisfied, select the tab
                    isPrerequisitesSatisfied = true;
                    // This re-enters selectTabWithIndex through the listener, where the flag lets
                    // the tab through.
                    mBottomNavigationView.setSelectedItemId(mBottomNavigationView.getMenu().getItem(menuItemIndex).getItemId());
                }
            });
            return false;
        }
        return true;
    }

    private void refreshTab(RenderableFragment renderableFragment) {
        if (renderableFragment != null && renderableFragment.getRenderDelegate() != null && renderableFragment.isAlwaysReload()) {
            renderableFragment.refreshWithURL();
        }
    }

    /**
     * Returns false only when prerequisites hold the tab back. Otherwise it returns true, even
     * when the transaction is skipped because the activity is finishing or the container is
     * missing.
     */
    private Boolean selectTabWithIndex(int selectedIndex) {

        RenderableFragment renderableFragment = mTabs.get(selectedIndex);

        if (renderableFragment == null) {

            JsonObject menuItemConfiguration = mRenderDelegate.getJson()
                    .get("substructure").getAsJsonArray()
                    .get(selectedIndex).getAsJsonObject();

            String structureName = null;
            if (menuItemConfiguration.has("name")) {
                structureName = menuItemConfiguration.get("name").getAsString();
            }

            // Reads data.customProperties through a dotted path. An entry without it simply gets
            // no query parameters.
            JsonObject customProperties = (JsonObject) Utils.getJsonElementByPath(menuItemConfiguration,
                                                                                  String.format("%s.%s", "data", "customProperties"));
            JsonObject  renderRequestQueryParam = null;
            if (customProperties != null && customProperties.has("renderRequestQueryParam")) {
                // The parameter is a JSON object stored as a string. For example, a value of
                // {"page":"1"} becomes a map from page to "1" for the new fragment.
                renderRequestQueryParam = (new JsonParser().parse(customProperties.get("renderRequestQueryParam").getAsString())).getAsJsonObject();
            }

            // fragment is null we create a new fragment for the tab
            renderableFragment = RenderableFragment
                    .newInstance(this.getRootStructureName(), structureName, null,
                                 renderRequestQueryParam == null ? null : Utils.toMap(renderRequestQueryParam));
            if (tabRenderedCallback != null) {
                renderableFragment.setFragmentRenderedCallback(tabRenderedCallback);
            }

            // Cached before the prerequisite check, so the prerequisite callback's re-selection
            // reuses this same fragment.
            mTabs.put(selectedIndex, renderableFragment);
        }

        if (!isActivityFinished() && findViewById(R.id.tab_container) != null) {
            // handle prerequisites
            if (!handleTabPrerequisites(selectedIndex)){
                return false;
            }

            // The view's context must be a FragmentActivity for this cast to succeed. Replace
            // removes whichever tab fragment was in the container before.
            FragmentTransaction ft = ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.tab_container, renderableFragment);
            ft.commit();

            if (renderableFragment != null) {
                // mSelectedIndex changes only after a commit. A held-back tab therefore leaves the
                // previous index in place.
                mSelectedIndex = selectedIndex;
                refreshTab(renderableFragment);
                handleBannerOverlay(renderableFragment);
            }

            if (isInFocus()) {
                onCapturedFocus();
            }
        }
        // The flag is reset so that the next selection checks prerequisites again.
        isPrerequisitesSatisfied = false;
        return true;
    }

    private void showBannerOverlay() {

        if (getBannerView() == null) {
            return;
        }

        // The banner decides its own visibility; this only triggers it when the banner exists.
        getBannerView().handleVisibility();
    }

    /**
     * Adds one observer per banner visibility property, and the hasObserver check prevents
     * duplicates. Changes are posted to the view's thread and re-evaluate the banner for the
     * current tab.
     */
    private void subscribeForVisibilityProperty() {
        if (getBannerView() == null || getBannerView().getVisibilityProperty() == null) {
            return;
        }

        // Each entry is expected to hold a Property under the "property" key; entries without one
        // are skipped.
        List<HashMap<String, Object>> visibilityProperties = (List) getBannerView().getVisibilityProperty();
        for (HashMap<String, Object> item: visibilityProperties) {
            Property property = (Property) item.get("property");
            if (property != null && !property.hasObserver(this)) {
                property.addChangeObserver(this, o -> post(() -> handleBannerOverlay(mTabs.get(mSelectedIndex))));
            }
        }
    }

    private void updateTabsClickState(boolean state) {
        for (int index = 0; index < mBottomNavigationView.getMenu().size(); index++) {
            // When mOfflineTabIndex is set, the offline tab is never toggled here and stays
            // enabled.
            if (mOfflineTabIndex == null || index != Integer.parseInt(mOfflineTabIndex)) {
                mBottomNavigationView.getMenu().getItem(index).setEnabled(state);
            }
        }
    }

    /**
     * Unlike the single-argument overload, this one does not exempt the offline tab. Each index
     * must be within the menu's range.
     */
    private void updateTabsClickState(boolean state, List<Integer> indexes) {
        for (Integer index: indexes) {
            mBottomNavigationView.getMenu().getItem(index).setEnabled(state);
        }
    }

    /**
     * Refreshes only a tab that has been created, has a render delegate and is marked
     * always-reload, just like the fragment overload.
     */
    private void refreshTab(int tabIndex) {
        if (mTabs.get(tabIndex) != null && mTabs.get(tabIndex).getRenderDelegate() != null && mTabs.get(tabIndex).isAlwaysReload()) {
            mTabs.get(tabIndex).refreshWithURL();
        }
    }

    /**
     * Forwards to the bus handler only when the fragment's container is a RenderableFrameLayout;
     * any other container leaves the banner unchanged.
     */
    private void handleBannerOverlay(RenderableFragment renderableFragment) {
        if (renderableFragment != null && renderableFragment.getContainer() != null &&
                renderableFragment.getContainer() instanceof RenderableFrameLayout) {
            handleBannerOverlay((RenderableFrameLayout) renderableFragment.getContainer());
        }
    }

    /**
     * Counts render completions across the tab fragments. When this view is in focus, it re-sends
     * focus after the next layout pass, so the newly rendered content can receive it.
     */
    private class FragmentRenderCallback implements RenderableFragment.FragmentRenderedCallback {
        private int numOfFragments         = 0;
        private int numOfRenderedFragments = 0;

        public FragmentRenderCallback(int numOfFragments) {
            this.numOfFragments = numOfFragments;
        }

        @Override
        public void onRenderingFinished(RenderableFragment renderableFragment) {
            // unregister interest on rendered-events
            renderableFragment.setFragmentRenderedCallback(null);

            // The callback is detached just before counting, so each fragment is counted at most
            // once.
            ++numOfRenderedFragments;

            if (numOfRenderedFragments == numOfFragments || (isInFocus())) {
                if (isInFocus()) {
                    /*
                    we register a callback to make sure the focus-event is sent after the next layout pass
                     */
                    RenderableBottomNavigationView.this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself after one run, so focus is re-sent only
                            // once per rendered fragment.
                            onCapturedFocus();

                            // we no longer need to listen to layout events
                            RenderableBottomNavigationView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            }
        }
    }
}
