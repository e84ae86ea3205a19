/*
 * Supplies category list pages and keeps their tab titles and icons in maps keyed by position, so
 * tabs can be removed at runtime. Every page is built lazily by one fragment factory, which
 * receives the position plus the category id and the optional campaign id. removeItem shifts each
 * later entry down one key in the fragment, title and icon maps, drops the tab from the TabLayout
 * and calls notifyDataSetChanged. getItemPosition and destroyItem then let the pager match the
 * remaining fragments to their new keys and discard the rest.
 */
package com.quaravex.android.app.music.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.fragments.CategoryListFragment;
import com.quaravex.android.app.music.fragments.ListAdapterObservableFragment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CategoryPagerAdapter extends FragmentPagerAdapter {

    private long categoryId;
    private String defaultCampaignId;

    /**
     * Starts at 3 to match the three entries from initTabs and drops by one with each removeItem.
     * getCount subtracts one more when audio books are disabled.
     */
    private int tabCount;

    /**
     * Holds the built pages by position. removeItem and getItemPosition both assume the keys run
     * without gaps from 0.
     */
    private Map<Integer, ListAdapterObservableFragment> fragments = new ConcurrentHashMap<>();

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, String> titles = new HashMap<>();

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> tabIcons = new HashMap<>();

    final Context context;

    public CategoryPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        this.context = context;

        tabCount = 3;
        initTabs();
    }

    @Override
    public ListAdapterObservableFragment getItem(int position) {

        if (!fragments.containsKey(position)) {
            // The position is passed to the fragment along with the ids. The ids are read only
            // when a page is first created, so set them before the pager asks for pages.
            if (defaultCampaignId != null) {
                fragments.put(position, CategoryListFragment.newInstance(position, categoryId, defaultCampaignId));
            } else {
                fragments.put(position, CategoryListFragment.newInstance(position, categoryId));
            }
        }

        return fragments.get(position);
    }

    public void removeItem(int position, TabLayout tabLayout) {

        if (fragments.containsKey(position)) {
            // Example with keys 0, 1 and 2 when removing position 1: the loop copies key 2 into
            // key 1, then key 2 (size minus one) is removed, leaving keys 0 and 1. Removing the
            // last position simply deletes its key.
            if (position < (fragments.size() - 1)) {
                for (int i = position; i < fragments.size() - 1; i++) {
                    fragments.put(i, fragments.get(i + 1));
                }
                fragments.remove(fragments.size() - 1);
            } else {
                fragments.remove(position);
            }
            // Titles and icons shift the same way as the fragments. The title map's size is the
            // bound for both maps.
            if (position < (titles.size() - 1)) {
                for (int i = position; i < titles.size() - 1; i++) {
                    titles.put(i, titles.get(i + 1));
                    tabIcons.put(i, tabIcons.get(i + 1));
                }
                tabIcons.remove(tabIcons.size() - 1);
                titles.remove(titles.size() - 1);
            } else {
                titles.remove(position);
                tabIcons.remove(position);
            }
            // The count and the maps are updated before notifyDataSetChanged, because that call
            // makes the pager query getCount and getItemPosition again.
            tabCount--;
            // The TabLayout tab at the same index is removed, so the headers stay in line with the
            // shifted pages.
            final TabLayout.Tab selected = tabLayout.getTabAt(position);
            tabLayout.removeTab(selected);
            notifyDataSetChanged();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // FragmentPagerAdapter's own destroyItem only detaches the fragment. This extra
        // transaction removes it from its manager, so a later instantiateItem for that position
        // cannot find it by tag and reattach it.
        super.destroyItem(container, position, object);

        Fragment f = (Fragment) object;
        FragmentManager manager = f.getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.remove(f);
        trans.commit();
    }

    @Override
    public int getCount() {
        // Subtracting one hides the highest position, which is the audio-book tab while no
        // removals have shifted the order.
        return !this.context.getResources().getBoolean(R.bool.audio_books_enabled) ? tabCount - 1 : tabCount;
    }

    @Override
    public int getItemPosition(Object object) {

        // Returns the fragment's current map key, so a fragment moved from key 2 to key 1 by
        // removeItem reports 1. A fragment no longer in the map gets POSITION_NONE, and the pager
        // then destroys it.
        if (fragments.containsValue(object)) {
            for (Map.Entry<Integer, ListAdapterObservableFragment> entry : fragments.entrySet()) {
                Fragment f = entry.getValue();
                if (f.equals(object)) {
                    return entry.getKey();
                }
            }
        }

        // Not among the current fragments
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Generate title based on item position
        String title = titles.get(position);
        // A position with no title, such as one past the end after a removal, yields an empty
        // string rather than null.
        return title != null ? title : "";
    }

    private void initTabs() {

        // Keys 0 to 2 fix the initial tab order: tracks, albums, audio books.
        titles.put(0, context.getResources().getString(R.string.tracks));
        tabIcons.put(0, R.drawable.tabs_header_tracks_selector);
        titles.put(1, context.getResources().getString(R.string.albums));
        tabIcons.put(1, R.drawable.tab_header_albums_selector);
        titles.put(2, context.getResources().getString(R.string.audio_books));
        tabIcons.put(2, R.drawable.tab_header_audio_books_selector);

    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public String getDefaultCampaignId() {
        return defaultCampaignId;
    }

    public void setDefaultCampaignId(String defaultCampaignId) {
        this.defaultCampaignId = defaultCampaignId;
    }

    public View getTabView(int position) {

        View v;

        // Get icon tabs enabled flag
        boolean enabled = context.getResources().getBoolean(R.bool.icon_tabs_enabled);
        // A text-only tab shows the item-count string formatted with 0 in its second row. An icon
        // tab shows the drawable now stored for this position.
        if (!enabled) {
            // display text view only
            v = LayoutInflater.from(context).inflate(R.layout.text_view_two_row_center, null);
            TextView tv = (TextView) v.findViewById(R.id.text_2);
            tv.setText(context.getResources().getString(R.string.numberOfAllItems, 0));
        } else {
            // display icon view
            v = LayoutInflater.from(context).inflate(R.layout.icon_text_view_two_row_center, null);
            ImageView iv = (ImageView) v.findViewById(R.id.image);
            iv.setImageDrawable(ContextCompat.getDrawable(context, tabIcons.get(position)));
        }

        // Display tab title
        TextView tv = (TextView) v.findViewById(R.id.text_1);
        // Titles come from the shifted map, so after a removal each header shows the tab that now
        // holds this position.
        tv.setText(titles.get(position));

        return v;
    }
}
