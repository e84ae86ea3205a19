/*
 * Hosts a tab strip over a view pager whose pages are fragments built from the "substructure"
 * array of this view's JSON structure, one fragment per entry. setJson stores the JSON, builds the
 * pager adapter on either the activity's fragment manager or a named parent fragment's child
 * manager, and then creates tabs, fragments and custom tab views in that order. Tab selection,
 * whether by user tap, a NavigationEvent, the action bar logo event or setSelectedIndex, flows
 * through the shared index-keyed maps ids, mTabs and tabCustomProperties. Event bus subscriptions
 * are live only between attach and detach, and focus is re-captured after selection changes and
 * once all fragments have rendered.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.model.NavigationEvent;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Utils;

import app.renderutil.RenderableHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class RenderableTabsNavigationView extends RenderableLinearLayout {

    private static final String TAG = RenderableTabsNavigationView.class.getSimpleName();
    private static final String FRAGMENT_STRUCTURE_NAME_PATH = "data.customProperties.fragmentStructureName";
    protected FragmentManager fragmentManager;
    /**
     * Tab index to the tab's navigation id, taken from data.customProperties.id; tabs without that
     * id have no entry and are never matched by onNavigationEvent.
     */
    private SparseArray<String> ids = new SparseArray<>();

    private Integer mHomeTabIndex = null;
    private DynamicTabLayout mTabLayoutView = null;
    private CustomViewPager mViewPager = null;
    private View mTabsUnderline = null;
    /**
     * Cache of created fragments keyed by tab index, filled lazily by selectTabWithIndex.
     */
    private SparseArray<RenderableFragment> mTabs = new SparseArray<>();
    /**
     * This same list object is handed to the adapter, so the adapter's addFragment also fills this
     * field.
     */
    protected List<RenderableFragment> mFragments = new ArrayList<>();
    /**
     * Tab index to that tab's data.customProperties object (possibly null), read later by
     * trackTabClick.
     */
    private HashMap<Integer, Object> tabCustomProperties = new HashMap<>();
    private CustomFragmentPagerAdapter mCustomFragmentPagerAdapter = null;

    public RenderableTabsNavigationView(Context context) {
        super(context);
    }

    public RenderableTabsNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableTabsNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Helper methods

    private CustomFragmentPagerAdapter createCustomFragmentPagerAdapter(JsonObject structure) {

        RenderableFragment fragment = null;

        // Assumes the context is a FragmentActivity; any other context makes this cast throw.
        fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();

        // If FRAGMENT_STRUCTURE_NAME_PATH property is specified, get the fragment that matches the name and use its child fragmentManager
        JsonElement fragmentStructureName = Utils.getJsonElementByPath(structure, FRAGMENT_STRUCTURE_NAME_PATH);

        if (fragmentStructureName != null) {
            // Walks from the newest fragment back; a RenderableFragment with a matching structure
            // name stops the loop, and a non-matching one resets fragment to null so only a real
            // match survives the loop.
            for (int i = fragmentManager.getFragments().size() - 1; i >= 0; i--) {
                if (fragmentManager.getFragments().get(i) instanceof RenderableFragment) {
                    fragment = (RenderableFragment) fragmentManager.getFragments().get(i);
                    if (fragmentStructureName.getAsString().equals(fragment.getStructureName())) {
                        break;
                    }
                    fragment = null;
                }
            }

            if (fragment != null) {
                fragmentManager = fragment.getChildFragmentManager();
                return new CustomFragmentPagerAdapter(fragmentManager, mFragments);
            }
        }

        return new CustomFragmentPagerAdapter(fragmentManager, mFragments);
    }

    private void renderTab(int currentTabIndex) {
        // Delayed by 200 ms on a Handler for the calling thread's looper; the fragment is looked
        // up when the delay ends, so an index with no cached fragment then does nothing.
        new Handler().postDelayed(() -> {
            RenderableFragment fragment = mTabs.get(currentTabIndex);
            if (fragment != null) {
                fragment.refreshCurrentTab();
            }
        }, 200);
    }

    private RenderableFragment selectTabWithIndex(int selectedIndex) {
        RenderableFragment fragment = mTabs.get(selectedIndex);
        JsonArray tabSubstructures = mRenderDelegate.getJson().get("substructure").getAsJsonArray();

        // Creates a fragment only for an index inside the substructure array; an uncached index
        // past the end returns null.
        if (fragment == null && tabSubstructures.size() > selectedIndex) {
            JsonObject selectedTabConfig = mRenderDelegate.getJson().get("substructure").getAsJsonArray().get(selectedIndex).getAsJsonObject();
            String structureName = selectedTabConfig.has("name") ? selectedTabConfig.get("name").getAsString() : null;
            String structureId = selectedTabConfig.has("id") ? selectedTabConfig.get("id").getAsString() : null;


            JsonObject customProperties = (JsonObject) Utils.getJsonElementByPath(selectedTabConfig, String.format("%s.%s", "data", "customProperties"));

            // Stored even when null so trackTabClick can return early for tabs without custom
            // properties.
            tabCustomProperties.put(selectedIndex, customProperties);

            JsonObject renderRequestJson = null;
            // renderRequestQueryParam and propertyQueryParams hold JSON text inside a string, so
            // each is parsed into an object and then turned into a map for the fragment.
            if (customProperties != null && customProperties.has("renderRequestQueryParam")) {
                JsonParser gson = new JsonParser();
                renderRequestJson = gson.parse((customProperties.get("renderRequestQueryParam").getAsString())).getAsJsonObject();
            }
            JsonObject propertyQueryParams = null;
            if (customProperties != null && customProperties.has("propertyQueryParams")) {
                JsonParser gson = new JsonParser();
                propertyQueryParams = gson.parse((customProperties.get("propertyQueryParams").getAsString())).getAsJsonObject();
            }

            fragment = RenderableFragment
                    .newInstance(getRootStructureName(), structureName, structureId, selectedTabConfig, renderRequestJson == null ? null : Utils.toMap(renderRequestJson), propertyQueryParams == null ? null : Utils.toMap(propertyQueryParams));
            // Caching here means later calls for the same index return the same fragment instead
            // of building a new one.
            mTabs.put(selectedIndex, fragment);
        }

        return fragment;
    }

    private void setSelectedIndex(int index) {
        TabLayout.Tab tab = this.mTabLayoutView.getTabAt(index);
        if (this.mTabLayoutView != null) {
            // The listener is detached while selecting so a programmatic selection skips tracking,
            // renderTab and the NavigationEvent post done in onTabSelected; it is re-added
            // straight after.
            this.mTabLayoutView.removeOnTabSelectedListener(onTabSelectedListener);
            if (tab != null) {
                tab.select();
            }
            this.mTabLayoutView.addOnTabSelectedListener(onTabSelectedListener);

            // Re-captures focus because the selected tab, and so the focused fragment, may have
            // changed.
            if (isInFocus()) {
                onCapturedFocus();
            }
        }
    }

    private JsonArray mTabItemsConfigurations = null;

    private void setTabsFragments(JsonObject tabsNavigationViewStructure) {

        mTabItemsConfigurations = tabsNavigationViewStructure.get("substructure").getAsJsonArray();

        // One counter shared by all fragments; focus is captured only after every fragment in this
        // array reports rendering finished.
        FragmentRenderCallback callback = new FragmentRenderCallback(mTabItemsConfigurations.size());
        for (int i = 0; i < mTabItemsConfigurations.size(); i++) {
            JsonElement jsonObject = Utils.getJsonElementByPath(mTabItemsConfigurations.get(i).getAsJsonObject(), "data.customProperties");

            JsonElement tabName = null;
            JsonElement tabId = null;
            if (jsonObject != null) {
                tabName = jsonObject.getAsJsonObject().get("title");
                tabId = jsonObject.getAsJsonObject().get("id");
            }

            String tabNameString = (tabName != null) ? tabName.getAsString() : null;
            String tabIdString = (tabId != null) ? tabId.getAsString() : null;
            // Tabs added here are replaced by setupWithViewPager below, which rebuilds the tab
            // list from the adapter's page titles.
            mTabLayoutView.addTab(mTabLayoutView.newTab().setText(tabNameString));
            // The index is always inside the array here, so a fragment is either cached or created
            // and never null.
            RenderableFragment fragment = selectTabWithIndex(i);
            fragment.setFragmentRenderedCallback(callback);
            mCustomFragmentPagerAdapter.addFragment(fragment, tabNameString);

            if (tabIdString != null) {
                ids.put(i, tabIdString);
            }

        }

        // The adapter must be fully populated before it is attached; the pager reads getCount when
        // the adapter is set.
        mViewPager.setAdapter(mCustomFragmentPagerAdapter);
        // Links tab clicks and page swipes; tab titles now come from getPageTitle, which localizes
        // the stored names.
        mTabLayoutView.setupWithViewPager(mViewPager);

        // Handle selectedTabColor if it is set
        if (Utils.getJsonElementByPath(tabsNavigationViewStructure, "data.customProperties.selectedTabTextColor") != null) {
            String selectedTabColor = Utils.getJsonElementByPath(tabsNavigationViewStructure, "data.customProperties.selectedTabTextColor").getAsString();
            for(int i = 0; i < mTabItemsConfigurations.size(); i++) {
                JsonElement imageElement = Utils.getJsonElementByPath(mTabItemsConfigurations.get(i).getAsJsonObject(), "data.customProperties.image");
                String image = imageElement != null ? imageElement.getAsString() : null;
                View v = LayoutInflater.from(getContext()).inflate(R.layout.renderable_custom_tab_item, null);
                DynamicImageView imageView = v.findViewById(R.id.tab_image);
                if (image != null) {
                    imageView.setContent(image);
                }
                DynamicTextView titleView = v.findViewById(R.id.tab_title);
                // Uses the localized tab name, as getPageTitle returns it.
                CharSequence pageTitle = mCustomFragmentPagerAdapter.getPageTitle(i);
                titleView.setContent(pageTitle != null ? pageTitle.toString() : null);
                titleView.setTextColor(Utils.getColorStateList(selectedTabColor));
                // Runs after setupWithViewPager because that call recreates the tabs, which would
                // drop custom views set earlier.
                this.mTabLayoutView.getTabAt(i).setCustomView(v);
            }
        }
    }

    // Renderable methods

    @Override
    public View getEmptyView() {
        return findViewById(android.R.id.empty);
    }

    /**
     * Delivered on the main thread; jumps to the configured home tab if setHomeTabIndex parsed
     * one, else does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionBarLogoClickEvent(ActionBarLogoClickEvent event) {
        if (mHomeTabIndex != null) {
            setSelectedIndex(mHomeTabIndex);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so bus events reach this view only
        // while it is attached.
        Utils.registerEventBus(this);
    }

    @Override
    public void onCapturedFocus() {
        setInFocus(true);
        int currentTabIndex = mTabLayoutView.getSelectedTabPosition();
        // getSelectedTabPosition gives -1 when no tab is selected, so focus is left unchanged.
        if( currentTabIndex < 0 ) {
            return;
        }
        RenderableFragment current = mTabs.get(currentTabIndex);

        // The current fragment is passed on only if it opts into focus handling; otherwise focus
        // is captured with null.
        if (current != null && current.isFocusHandlingEnabled()) {
            onNewFocusCaptured(current);
        } else {
            onNewFocusCaptured(null);
        }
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

        mTabLayoutView = findViewById(R.id.tab_layout_container);
        mViewPager = findViewById(R.id.pager);
        mTabsUnderline = findViewById(R.id.tabs_underline);
        // The listener is attached here, before any tabs exist, so every later user selection is
        // seen.
        mTabLayoutView.addOnTabSelectedListener(onTabSelectedListener);
        // Swiping is off by default; setSwipable can turn it back on.
        mViewPager.setSwipeable(false);

    }

    /**
     * Tracking runs for every selection; rendering and the NavigationEvent post need a tab id from
     * ids.
     */
    TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab selectedTab) {
            String tabID = ids.get(selectedTab.getPosition());
            trackTabClick(selectedTab.getPosition());
            if (tabID != null) {
                renderTab(selectedTab.getPosition());
                Utils.postEvent(new NavigationEvent(tabID), RenderableTabsNavigationView.this);
            } else {
                Log.w(TAG, "onTabSelected: Id is null");
            }
            if (isInFocus()) {
                onCapturedFocus();
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNavigationEvent(NavigationEvent navigationEvent) {
        // Finds the tab whose stored id equals the event's id and selects and re-renders it, with
        // the tab listener suppressed by setSelectedIndex.
        int indexOfTabWithNavigationId = Utils.indexOfValue(ids, navigationEvent.getId());

        setSelectedIndex(indexOfTabWithNavigationId);
        renderTab(indexOfTabWithNavigationId);
    }

    @Override
    public void render(String rootName, Renderable.RenderCallback rCallback) {

        // Set structureName
        setRootStructureName(rootName);
        // Name and id come from the top-level keys of the stored JSON and stay null when absent.
        String structureName = getRenderDelegate().getJson().has("name") ? getRenderDelegate()
                .getJson().get("name").getAsString() : null;
        setStructureName(structureName);
        String structureID =
                getRenderDelegate().getJson().has("id") ? getRenderDelegate().getJson()
                        .get("id").getAsString() : null;
        setStructureId(structureID);

        // Applies the values from the stored JSON through the render delegate; the tab strip font
        // is applied afterwards.
        getRenderDelegate().setValuesFromJson(getRenderDelegate().getJson());

        Utils.applyFont(mTabLayoutView, this.getResources().getString(R.string.CUSTOM_TAB_FONT));
    }

    @Override
    public View getRefreshView() {
        return this;
    }

    public void setHomeTabIndex(String homeTabIndex) {
        // Non-numeric or empty input keeps the previous home index, so the logo event may still do
        // nothing.
        if (!TextUtils.isEmpty(homeTabIndex) && Utils.isInteger(homeTabIndex)) {
            mHomeTabIndex = Integer.parseInt(homeTabIndex);
        }
    }

    public void setIndicatorColor(String tabIndicatorColor) {
        try {
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; an unparseable
            // value is only logged and the indicator color is kept.
            this.mTabLayoutView.setSelectedTabIndicatorColor(Color.parseColor(tabIndicatorColor));
        } catch (IllegalArgumentException e) {
            NitroLogger.logWarningThrowable(e, "Invalid Tab background color value");
        }
    }

    public void setIndicatorDrawable(String tabIndicatorDrawable) {
        int drawableResId = Utils.getDrawableResourceId(tabIndicatorDrawable);
        this.mTabLayoutView.setSelectedTabIndicator(drawableResId);
    }

    public void setIndicatorHeight(String tabIndicatorHeight) {
        if (TextUtils.isEmpty(tabIndicatorHeight)) {
            return;
        }
        // The value is read as whole dp and converted to pixels before being applied.
        int pxHeight = Utils.dpToPx(Integer.parseInt(tabIndicatorHeight));
        this.mTabLayoutView.setSelectedTabIndicatorHeight(pxHeight);
    }


    @Override
    public void setJson(Object json) {
        // Order matters: selectTabWithIndex reads the delegate's JSON, and setTabsFragments needs
        // the adapter created on the line before.
        mRenderDelegate.setJson(json);
        mCustomFragmentPagerAdapter = createCustomFragmentPagerAdapter((JsonObject) json);
        setTabsFragments((JsonObject) json);
    }

    public void setOffscreenPageLimit(String offscreenPageLimit) {
        try {
            // A non-numeric value is logged and the pager keeps its current limit.
            this.mViewPager.setOffscreenPageLimit(Integer.parseInt(offscreenPageLimit));
        } catch (NumberFormatException ex) {
            NitroLogger.logWarningThrowable(ex, "offscreenPageLimit is not a valid int");
        }
    }

    public void setSelectedIndex(String selectedIndex) {
        try {
            // String entry point for the int overload; text that is not an integer is logged and
            // selection is unchanged.
            setSelectedIndex(Integer.parseInt(selectedIndex));
        } catch ( NumberFormatException e ) {
            Log.w(TAG,"setSelectedIndex: failed to parse number");
        }
    }

    public void setSwipable(String swipable) {
        // Anything that does not parse as a boolean falls back to false, keeping the pager
        // non-swipeable.
        this.mViewPager.setSwipeable(Utils.parseBooleanOrDefault(swipable, false));
    }

    public void setTabBackgroundColor(String tabBackgroundColor) {
        try {
            this.mTabLayoutView.setBackgroundColor(Color.parseColor(tabBackgroundColor));
        } catch (IllegalArgumentException e) {
            NitroLogger.logWarningThrowable(e, "Invalid Tab background color value");
        }
    }

    public void setTabBackgroundDrawable(String tabBackgroundDrawable) {
        int drawableResId = Utils.getDrawableResourceId(tabBackgroundDrawable);
        this.mTabLayoutView.setBackground(getResources().getDrawable(drawableResId));
    }

    public void setTabGravity(String tabGravity) {
        if (!TextUtils.isEmpty(tabGravity)) {
            // The text is used as the name of a static field on TabLayout, such as "GRAVITY_FILL";
            // a null result leaves gravity unchanged.
            Object tabGravityValue = Utils.getStaticFieldValue(TabLayout.class, tabGravity);
            if (tabGravityValue != null) {
                this.mTabLayoutView.setTabGravity(((int) tabGravityValue));
            }
        }
    }

    public void setTabIndicatorFullWidth(String tabIndicatorFullWidth) {
        if (TextUtils.isEmpty(tabIndicatorFullWidth)) {
            return;
        }
        // Empty input is ignored above; unparseable non-empty input falls back to true.
        this.mTabLayoutView.setTabIndicatorFullWidth(Utils.parseBooleanOrDefault(tabIndicatorFullWidth, true));
    }

    public void setTabMode(String tabMode) {
        if (!TextUtils.isEmpty(tabMode)) {
            // Same lookup as setTabGravity, e.g. "MODE_SCROLLABLE"; a null result leaves the mode
            // unchanged.
            Object tabModeValue = Utils.getStaticFieldValue(TabLayout.class, tabMode);
            if (tabModeValue != null) {
                this.mTabLayoutView.setTabMode(((int) tabModeValue));
            }
        }
    }

    public void setTabPaddingLeft(String tabPaddingLeftStr) {
        if (!TextUtils.isEmpty(tabPaddingLeftStr)) {
            // Padding is passed to Utils as parsed, without dp conversion here.
            int tabPaddingLeft = Integer.parseInt(tabPaddingLeftStr);
            Utils.setPaddingStart(this.mTabLayoutView, tabPaddingLeft);
        }
    }

    public void setTabPaddingRight(String tabPaddingRightStr) {
        if (!TextUtils.isEmpty(tabPaddingRightStr)) {
            int tabPaddingRight = Integer.parseInt(tabPaddingRightStr);
            Utils.setPaddingEnd(this.mTabLayoutView, tabPaddingRight);
        }
    }

    public void setTabRippleColor(String tabRippleColor) {
        try {
            // The single color becomes a ColorStateList used for every state of the ripple.
            ColorStateList tabRippleColorObject = ColorStateList.valueOf(Color.parseColor(tabRippleColor));
            this.mTabLayoutView.setTabRippleColor(tabRippleColorObject);
        } catch (IllegalArgumentException e) {
            NitroLogger.logWarningThrowable(e, "Invalid Tab tabRippleColor color value");
        }
    }

    public void setTabsUnderlineVisibility(String tabsUnderlineVisibility) {
        // Unparseable input falls back to false, so the underline is set from the false case.
        this.mTabsUnderline.setVisibility(Utils.visibilityFromBoolean(Utils.parseBooleanOrDefault(tabsUnderlineVisibility, false)));
    }

    protected void trackTabClick(int index) {
        // Entries exist only for indices that went through selectTabWithIndex; a missing entry or
        // missing trackingConfig skips tracking.
        JsonObject properties = (JsonObject) tabCustomProperties.get(index);

        if (properties == null) {
            return;
        }

        JsonElement trackingConfigJsonString = properties.get("trackingConfig");

        if (trackingConfigJsonString == null) {
            return;
        }

        // trackingConfig is JSON stored as a string, parsed into a map before being handed to
        // RenderableHelper.
        RenderableHelper.trackConfigEvent(this, Utils.parseJsonToMap(trackingConfigJsonString.getAsString()));

    }

    /**
     * Counts finished fragments against the total given at construction and triggers one focus
     * capture once the counts are equal.
     */
    private class FragmentRenderCallback implements RenderableFragment.FragmentRenderedCallback {

        private int numOfFragments;
        private int numOfRenderedFragments;

        public FragmentRenderCallback(int numOfFragments) {
            this.numOfFragments = numOfFragments;
        }

        @Override
        public void onRenderingFinished(RenderableFragment fragment) {
            // Each fragment clears its own callback here, so a fragment that renders again is not
            // counted twice.
            fragment.setFragmentRenderedCallback(null);
            numOfRenderedFragments++;
            // If the view is out of focus when the last fragment finishes, no capture is
            // scheduled.
            if (numOfFragments == numOfRenderedFragments && isInFocus()) {
                // Capture focus once, on the next layout pass after all fragments have rendered
                getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself after the first layout pass, so
                                // focus is captured once per completed render round.
                                onCapturedFocus();
                                getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                        });
            }
        }
    }

    /**
     * Pager adapter backed by two parallel lists, fragments and raw tab names, kept in step by
     * addFragment so index i in each refers to the same tab.
     */
    public class CustomFragmentPagerAdapter extends FragmentPagerAdapter {

        private List<RenderableFragment> mFragments;
        private List<String> mTabNames;

        public CustomFragmentPagerAdapter(FragmentManager fragmentManager, List<RenderableFragment> fragments) {
            // With this behavior only the page on screen reaches the resumed state; other attached
            // pages stay at most started.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mFragments = fragments;
            mTabNames = new ArrayList<>();
        }

        public void addFragment(RenderableFragment fragment, String tabName) {
            mFragments.add(fragment);
            mTabNames.add(tabName);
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
            // Names are stored raw and localized on each call, so a null name from the JSON is
            // passed straight to Utils.localize.
            return Utils.localize(mTabNames.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting POSITION_NONE for every item makes the pager treat all pages as changed
            // whenever the adapter notifies a data change.
            return POSITION_NONE;
        }

    }

}
