/*
 * Builds a header with left and right image buttons and a tab strip that drives a view pager of
 * RenderableFragment pages, all read from a JSON object's "data.customProperties" and
 * "substructure" array. setJson wires the header buttons, creates one tab and one lazily cached
 * fragment per substructure item, and then registers the tab listener. Selecting a tab posts a
 * NavigationEvent carrying that tab's id, sends tracking, and may reload the page; incoming bus
 * events select tabs, reload the offline tab, or enable and disable tabs by connectivity and
 * restricted access. In right-to-left layouts, tab positions are mirrored through getTabPosition,
 * while mTabs and ids stay keyed by substructure index. The adapter is created in onFinishInflate,
 * so setJson must run after inflation.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.model.NavigationEvent;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Utils;

import app.renderutil.RenderableHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class RenderableTabsHeaderView extends RenderableConstraintLayout {
    /**
     * Maps a substructure index to that tab's "id" custom property. Tabs without an id get no
     * entry, so selecting them posts no NavigationEvent.
     */
    private SparseArray<String> ids = new SparseArray<>();
    private DynamicTabLayout mTabLayoutView = null;
    private CustomViewPager mViewPager = null;
    /**
     * One fragment per substructure index, filled by selectTabWithIndex so that later lookups
     * reuse the same instance.
     */
    private SparseArray<RenderableFragment> mTabs = new SparseArray<>();
    private DynamicImageButton mDynamicButtonLeft;
    private DynamicImageButton mDynamicButtonRight;
    /**
     * This same list instance is handed to the adapter, so adapter.addFragment appends here and
     * getCount reads its size.
     */
    private List<RenderableFragment> mFragments = new ArrayList<>();
    private CustomFragmentPagerAdapter mCustomFragmentPagerAdapter = null;
    /**
     * Kept as text and parsed at each use; it is the tab shown while offline or when the selected
     * tab is restricted.
     */
    private String mOfflineTabIndex;
    /**
     * Stays null until setRestrictedTabsIndexes runs; while null, checkRestrictedAccess applies no
     * restriction.
     */
    private List<Integer> mRestrictedTabsIndexes;

    public RenderableTabsHeaderView(Context context) {
        super(context);
    }

    public RenderableTabsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableTabsHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public View getEmptyView() {
        return findViewById(android.R.id.empty);
    }

    @Override
    public View getRefreshView() {
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, paired with the unregister in onDetachedFromWindow, so
        // the @Subscribe methods get no events for a detached view.
        Utils.registerEventBus(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Utils.unregisterEventBus(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initDynamicRenderer();
        mDynamicButtonLeft = findViewById(R.id.button_action_left);
        mDynamicButtonRight = findViewById(R.id.button_action_right);
        mTabLayoutView = findViewById(R.id.tab_layout_container);
        mViewPager = findViewById(R.id.pager);
        // The hosting context must be a FragmentActivity or this cast throws. The adapter shares
        // mFragments, which is still empty here.
        mCustomFragmentPagerAdapter = new CustomFragmentPagerAdapter(((FragmentActivity) getContext()).getSupportFragmentManager(), mFragments);
    }

    /**
     * Replaces each tab's view with a custom layout holding an optional image and a colored title.
     * items must be ordered by strip position and must not outnumber the tabs, since getTabAt(i)
     * is dereferenced.
     */
    private void addTabsIcons(String color, JsonArray items) {
        for (int i = 0; i < items.size(); i++) {
            JsonObject jsonElement = items.get(i).getAsJsonObject();
            JsonElement imageElement = Utils.getJsonElementByPath(jsonElement, "data.customProperties.image");
            String image = imageElement != null ? imageElement.getAsString() : null;
            View view = LayoutInflater.from(getContext()).inflate(R.layout.renderable_custom_tab_item, null);
            DynamicImageView tabImage = view.findViewById(R.id.tab_image);
            if (image != null) {
                tabImage.setContent(image);
            }
            DynamicTextView tabTitle = view.findViewById(R.id.tab_title);
            // The title comes from the adapter at the same position, so it is localized the same
            // way as the pager title.
            tabTitle.setContent(mCustomFragmentPagerAdapter.getPageTitle(i));
            tabTitle.setTextColor(Utils.getColorStateList(color));
            mTabLayoutView.getTabAt(i).setCustomView(view);
        }
    }

    /**
     * Adds one tab and its fragment for the substructure item at tabIndex. A missing title gives a
     * tab with null text. Because the caller passes getTabPosition(i), in RTL with 3 items the
     * adapter receives item 2 first, then 1, then 0.
     */
    private void addTabsToViewPager(int tabIndex) {
        String title = null;
        String id = null;
        JsonElement customProperties = Utils.getJsonElementByPath(mTabItemsConfigurations.get(tabIndex).getAsJsonObject(), "data.customProperties");
        JsonElement titleJsonElement = null;
        JsonElement idJsonElement = null;
        if (customProperties != null) {
            titleJsonElement = customProperties.getAsJsonObject().get("title");
            idJsonElement = customProperties.getAsJsonObject().get("id");
        }

        if(titleJsonElement != null){
            title = titleJsonElement.getAsString();
        }
        if(idJsonElement != null){
            id = idJsonElement.getAsString();
        }

        mTabLayoutView.addTab(mTabLayoutView.newTab().setText(title));
        mCustomFragmentPagerAdapter.addFragment(selectTabWithIndex(tabIndex), title);

        if (id != null) {
            // Keyed by substructure index, not by strip position; lookups convert with
            // getTabPosition.
            ids.put(tabIndex, id);
        }
    }

    private void changeTabsClickState(boolean enabled, List<Integer> restrictedTabs) {
        // Child 0 of a TabLayout is the strip holding one view per tab. Each restricted
        // substructure index is mirrored to its strip slot; with 4 tabs in RTL, index 1 disables
        // slot 2.
        LinearLayout linearLayoutView = (LinearLayout) mTabLayoutView.getChildAt(0);
        for (Integer tabIndex : restrictedTabs) {
            linearLayoutView.getChildAt(getTabPosition(tabIndex)).setEnabled(enabled);
        }
    }


    private void checkRestrictedAccess() {
        // First enables or disables every tab by connectivity, which also clears earlier
        // restrictions once back online.
        updateTabsClickState(Utils.isNetworkConnected());
        if (!Utils.isNetworkConnected()) {
            setSelectedTabIndex(mOfflineTabIndex);
            return;
        }
        if (NitroApplication.getInstance().getSettingsManager().isRestrictedAccessEnabled() && mRestrictedTabsIndexes != null) {
            changeTabsClickState(false, mRestrictedTabsIndexes);
            // The selected strip position is converted to a substructure index before the check.
            // If that tab is restricted, the view moves to the offline tab, which is taken
            // directly as a strip position.
            if (mRestrictedTabsIndexes.contains(getTabPosition(mTabLayoutView.getSelectedTabPosition()))) {
                setSelectedIndex(Integer.valueOf(mOfflineTabIndex));
            }
        }
    }

    /**
     * Copies customProperties[key] under the single key "buttonClickUrl", or leaves the map empty
     * if the key is absent. This lets both buttons pass their URL to Library.handleClick under the
     * same key.
     */
    private HashMap<String, Object> getButtonClickUrl(HashMap customProperties, String key) {
        return new HashMap<String, Object>() {
            {
                if (customProperties != null && customProperties.containsKey(key)) {
                    put("buttonClickUrl", customProperties.get(key));
                }
            }
        };
    }

    /**
     * Mirrors an index in right-to-left layouts: with 5 items, 1 becomes 5 - 1 - 1 = 3. The
     * mapping is its own inverse, so it converts strip positions to substructure indexes and back.
     * It reads mTabItemsConfigurations, which setJson sets.
     */
    private int getTabPosition(int tabIndex) {
        int position = tabIndex;
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            position = tabIndex;
        } else {
            position = mTabItemsConfigurations.size() - tabIndex - 1;
        }

        return position;
    }

    private void refreshTab(TabLayout.Tab tab) {
        refreshTab(tab.getPosition());
    }

    /**
     * Returns the cached fragment, or builds one from substructure[index]. It returns null when
     * nothing is cached and the index is past the array's end.
     */
    private RenderableFragment selectTabWithIndex(int index) {
        RenderableFragment fragment = mTabs.get(index);
        JsonArray json = mRenderDelegate.getJson().get("substructure").getAsJsonArray();
        if (fragment == null && json.size() > index) {
            JsonObject fragmentJson = mRenderDelegate.getJson().get("substructure").getAsJsonArray().get(index).getAsJsonObject();
            String name = null;
            if (fragmentJson.has("name")) {
                name = fragmentJson.get("name").getAsString();
            }
            JsonObject renderRequestQueryParam = (JsonObject) Utils.getJsonElementByPath(fragmentJson, String.format("%s.%s", "data", "customProperties"));
            JsonObject renderRequestQueryParamObject = null;
            if (renderRequestQueryParam != null && renderRequestQueryParam.has("renderRequestQueryParam")) {
                // renderRequestQueryParam must hold the text of a JSON object; it is parsed,
                // turned into a map and passed to the fragment as query parameters.
                renderRequestQueryParamObject = new JsonParser().parse(renderRequestQueryParam.get("renderRequestQueryParam").getAsString()).getAsJsonObject();
            }
            fragment = RenderableFragment.newInstance(getRootStructureName(), name, fragmentJson, renderRequestQueryParamObject != null ? Utils.toMap(renderRequestQueryParamObject) : null);
            mTabs.put(index, fragment);
        }

        return fragment;
    }

    private void setHeaderIcons(JsonObject json) {
        JsonObject customProperties = (JsonObject) Utils.getJsonElementByPath(json, "data.customProperties");
        // Each click listener captures this map, so later edits to the JSON do not change the
        // buttons.
        HashMap map = Utils.toMap(customProperties);
        if (map.containsKey("leftImage")) {
            mDynamicButtonLeft.setContent(map.get("leftImage"));
        }
        if (map.containsKey("rightImage")) {
            mDynamicButtonRight.setContent(map.get("rightImage"));
        }
        if (map.containsKey("leftButtonClickUrl")) {
            // The tracking event is sent before the click is handled; a button with no click URL
            // key gets no listener at all.
            mDynamicButtonLeft.setOnClickListener(v -> {
                        RenderableHelper.trackEventFromKey(map, "leftButtonClickTrackingConfig");
                        Library.handleClick(getContext(), RenderableTabsHeaderView.this, "buttonClickUrl", getButtonClickUrl(map, "leftButtonClickUrl"));
                    }
            );
        }
        if (map.containsKey("rightButtonClickUrl")) {
            mDynamicButtonRight.setOnClickListener(v -> {
                RenderableHelper.trackEventFromKey(map, "rightButtonClickTrackingConfig");
                Library.handleClick(getContext(), RenderableTabsHeaderView.this, "buttonClickUrl", getButtonClickUrl(map, "rightButtonClickUrl"));
            });
        }
    }

    private void setSelectedIndex(int index) {
        final TabLayout.Tab tabAt = mTabLayoutView.getTabAt(index);
        if (mTabLayoutView != null) {
            // The listener is detached around select() so a programmatic selection posts no
            // NavigationEvent, sends no tracking and does not reload. Afterwards the listener is
            // re-added, even if it was not registered before.
            mTabLayoutView.removeOnTabSelectedListener(onTabSelectedListener);
            if (tabAt != null) {
                tabAt.select();
            }
            mTabLayoutView.addOnTabSelectedListener(onTabSelectedListener);
        }
    }

    private void setSelectedTabIndex(final String index) {
        try {
            // Non-numeric or null text throws NumberFormatException, which is logged; the
            // selection is then left unchanged.
            setSelectedIndex(Integer.parseInt(index));
        } catch (NumberFormatException ignored) {
            NitroLogger.logWarning("setSelectedIndex: failed to parse number");
        }
    }

    private void setTabsFragments(JsonObject json) {
        // Tabs are added in display order. In RTL, substructure indexes are added in reverse, so
        // strip slot 0 holds the last item.
        mTabItemsConfigurations = json.get("substructure").getAsJsonArray();
        for (int i = 0; i < mTabItemsConfigurations.size(); i++) {
            addTabsToViewPager(getTabPosition(i));
        }
        mViewPager.setAdapter(mCustomFragmentPagerAdapter);
        mTabLayoutView.setupWithViewPager(mViewPager);
        String selectedColor = Utils.getJsonElementByPath(json, "data.customProperties.selectedTabTextColor").getAsString();
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // The strip is forced left-to-right because the adapter order is already reversed;
            // without this, the mirroring would be applied twice.
            mTabLayoutView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            // getCount is one past the last page; ViewPager clamps it to the last page, which
            // holds the first substructure item.
            mViewPager.setCurrentItem(mCustomFragmentPagerAdapter.getCount());
            // The array is reversed so that index i matches strip slot i for addTabsIcons.
            // getTabPosition reads only its size, which does not change.
            mTabItemsConfigurations = Utils.reverseArray(mTabItemsConfigurations);
        }
        // Runs after setupWithViewPager because that call rebuilds the tabs from the adapter, and
        // custom views set earlier would be lost. The header needs selectedTabTextColor, or
        // getAsString fails.
        addTabsIcons(selectedColor, mTabItemsConfigurations);
    }

    private void updateTabsClickState(boolean enabled) {
        LinearLayout linearLayoutView = (LinearLayout) mTabLayoutView.getChildAt(0);
        // getTabPosition is a permutation of the slots, so every tab receives the state whichever
        // order the loop takes.
        for (int i = 0; i < linearLayoutView.getChildCount(); i++) {
            linearLayoutView.getChildAt(getTabPosition(i)).setEnabled(enabled);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNavigationEvent(NavigationEvent event) {
        // Finds the key in ids whose value equals the event id, mirrors it to a strip slot, and
        // selects that slot without firing the tab listener.
        setSelectedIndex(getTabPosition(Utils.indexOfValue(ids, event.getId())));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNitroEventReceived(NitroEvent event) {
        switch (event.getEventType()) {
            case "connectivity_change":
            case "restricted_access":
                // Both event types re-run the connectivity and restriction checks, so tabs unlock
                // again when either condition clears.
                checkRestrictedAccess();
                break;
            case "download_finish":
            case "download_cancel":
            case "article_delete":
                if (mOfflineTabIndex != null) {
                    // Reloads the offline tab only if its fragment exists and asks to always
                    // reload.
                    refreshTab(Integer.valueOf(mOfflineTabIndex));
                }
                break;
            case "header_tab_navigation":
                if (Utils.isNetworkConnected()) {
                    // The extra data must be a Boolean: true jumps to the last page, because
                    // getCount is clamped, and false jumps to the first. The event is ignored
                    // while offline.
                    mViewPager.setCurrentItem((boolean) event.getExtraData() ? mCustomFragmentPagerAdapter.getCount() : 0);
                }
                break;
        }
    }

    @Override
    public void render(String structureName, Renderable.RenderCallback renderCallback) {
        setRootStructureName(structureName);
        // Re-applies values from the JSON already held by the delegate. Tabs and buttons are built
        // only by setJson.
        getRenderDelegate().setValuesFromJson(getRenderDelegate().getJson());
    }

    @Override
    public void setJson(Object json) {
        // This must come first, because selectTabWithIndex reads "substructure" from the
        // delegate's JSON while the tabs are being built.
        mRenderDelegate.setJson(json);
        final JsonObject jsonObject = (JsonObject) json;
        setHeaderIcons(jsonObject);
        setTabsFragments(jsonObject);
        // The listener is added only after setupWithViewPager, so any tab selection during setup
        // does not post events or track.
        mTabLayoutView.addOnTabSelectedListener(onTabSelectedListener);
        Object value = Utils.getValueByPath(Utils.toMap(jsonObject), String.format("%s.%s.swipable", "data", "customProperties"));
        // Swiping defaults to on. Only the exact text "true" or "false" overrides it; any other
        // value is logged and leaves swiping on.
        mViewPager.setSwipeable(true);
        if (value != null) {
            if (value.toString().equals("true") || value.toString().equals("false")) {
                mViewPager.setSwipeable(Boolean.parseBoolean(value.toString()));
            } else {
                NitroLogger.logErrorFormat("RenderableTabsNavigation", "Argument \"swipable\" must be " + "\"true\"" + " or " + "\"false\". Received " + value.toString() + ". Setting to true by default");
            }
        }
    }

    /**
     * If the device is already offline, this jumps to the offline tab at once and disables every
     * tab.
     */
    public void setOfflineSelectedIndex(String index) {
        mOfflineTabIndex = index;
        if (!Utils.isNetworkConnected()) {
            setSelectedTabIndex(mOfflineTabIndex);
            updateTabsClickState(false);
        }
    }

    public void setOffscreenPageLimit(String value) {
        try {
            // Text that is not a number is logged at debug level, and the pager's current limit is
            // kept.
            mViewPager.setOffscreenPageLimit(Integer.parseInt(value));
        } catch (NumberFormatException nfe) {
            NitroLogger.logDebugFormat("setOffscreenPageLimit %s", nfe);
        }
    }

    /**
     * Each element of the JSON array text is turned into a string and parsed as an integer, so
     * elements must read as whole numbers. The new list replaces any earlier one and is applied at
     * once.
     */
    public void setRestrictedTabsIndexes(String json) {
        List<Object> restrictedTabs = Utils.toList(Utils.parseJsonArray(json));
        mRestrictedTabsIndexes = new ArrayList<>();
        for (Object object : restrictedTabs) {
            mRestrictedTabsIndexes.add(Integer.valueOf(String.valueOf(object)));
        }
        checkRestrictedAccess();
    }

    /**
     * Positions here are pager and strip positions; in RTL they are the reverse of the
     * substructure order.
     */
    class CustomFragmentPagerAdapter extends FragmentPagerAdapter {
        private List<RenderableFragment> mFragments;
        private List<String> mTabNames;

        public CustomFragmentPagerAdapter(FragmentManager fragmentManager, List<RenderableFragment> fragments) {
            super(fragmentManager);
            mFragments = fragments;
            mTabNames = new ArrayList<>();
        }

        public void addFragment(RenderableFragment fragment, String title) {
            mFragments.add(fragment);
            mTabNames.add(title);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are stored raw and localized each time they are read.
            return Utils.localize(mTabNames.get(position));
        }
    }

    TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            refreshTab(tab);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The strip position is mirrored to a substructure index before ids and mTabs are
            // read.
            String index = ids.get(getTabPosition(tab.getPosition()));
            if (index != null) {
                Utils.postEvent(new NavigationEvent(index), RenderableTabsHeaderView.this);
            } else {
                NitroLogger.logDebug("onTabSelected: Id is null");
            }
            RenderableFragment fragment = mTabs.get(getTabPosition(tab.getPosition()));
            if (fragment != null && fragment.getRenderDelegate() != null) {
                JsonObject customPropertiesElement = (JsonObject) Utils.getJsonElementByPath(fragment.getJson(), String.format("%s.%s", "data", "customProperties"));
                HashMap customPropertiesMap = Utils.toMap(customPropertiesElement);
                // Tracking is sent only for a fragment that exists and has a render delegate,
                // using that page's "trackingConfig" property.
                RenderableHelper.trackEventFromKey(customPropertiesMap, "trackingConfig");
            }
            refreshTab(tab);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }
    };

    private void refreshTab(int index) {
        // Converts a strip position to a substructure index and reloads from the URL only when the
        // fragment exists, has a render delegate and is marked always-reload.
        if (mTabs.get(getTabPosition(index)) != null && mTabs.get(getTabPosition(index)).getRenderDelegate() != null) {
            if (mTabs.get(getTabPosition(index)).isAlwaysReload()) {
                mTabs.get(getTabPosition(index)).refreshWithURL();
            }
        }
    }

    /**
     * Holds the "substructure" array set by setTabsFragments. In RTL it is stored reversed
     * afterwards, so its index then follows strip order.
     */
    private JsonArray mTabItemsConfigurations = null;
    public void setSelectedIndex(String index) {
        // Ignored while offline, so an outside request cannot move the view away from the offline
        // tab.
        if (Utils.isNetworkConnected()) {
            setSelectedTabIndex(index);
        }
    }
}
