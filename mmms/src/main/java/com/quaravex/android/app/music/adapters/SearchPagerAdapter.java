/*
 * Supplies search result pages, one SearchListFragment per tab. Each tab's title, icon and search
 * type sit in maps keyed by position and filled once by the constructor. The tab order depends on
 * the audio_books_enabled resource: tracks, albums, then audio books when enabled, with artists
 * last. The page count is set only by setGenres, which must be called before the pager is used,
 * and genre mode limits it to the first two tabs. Each fragment takes the keyword, genre flag and
 * campaign id when it is first built. After a tab is removed, removeItem, getItemPosition and
 * destroyItem reorder and discard the pages.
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
import com.quaravex.android.app.music.fragments.SearchListFragment;
import com.quaravex.android.app.music.models.view.SearchType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SearchPagerAdapter extends FragmentPagerAdapter {

    private boolean genres;
    /**
     * Stays zero until setGenres runs, because neither constructor sets it.
     */
    private int tabCount;

    /**
     * Holds the built pages by position. getItem returns the cached instance for any position
     * already built.
     */
    private Map<Integer, SearchListFragment> fragments = new ConcurrentHashMap<>();

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, String> titles = new HashMap<>();

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> tabIcons = new HashMap<>();

    /**
     * Maps each position to the query type its fragment runs. initTabs fills it with the same keys
     * as the titles and icons.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, SearchType> searchTypes = new HashMap<>();

    final Context context;
    private String searchKeyword;

    private String defaultCampaignId;

    public SearchPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.genres = false;
        this.context = context;
        initTabs();
    }

    /**
     * This constructor fixes a default campaign id for every page the adapter builds.
     */
    public SearchPagerAdapter(FragmentManager fm, Context context, String defaultCampaignId) {
        super(fm);
        this.genres = false;
        this.context = context;
        this.defaultCampaignId = defaultCampaignId;
        initTabs();
    }

    @Override
    public SearchListFragment getItem(int position) {

        if (!fragments.containsKey(position)) {
            // A fragment takes the keyword and genre flag at creation. Changing them later through
            // the setters does not reach a page that is already cached.
            if (defaultCampaignId == null) {
                fragments.put(position, SearchListFragment.newInstance(position, searchTypes.get(position), searchKeyword, genres));
            } else {
                fragments.put(position, SearchListFragment.newInstance(position, searchTypes.get(position), searchKeyword, genres, defaultCampaignId));
            }
        }

        return fragments.get(position);
    }

    public void removeItem(int position, TabLayout tabLayout) {

        if (fragments.containsKey(position)) {
            // Shifts entries down the same way as the category adapter. Example: removing position
            // 0 from keys 0 to 3 copies 1 to 0, 2 to 1 and 3 to 2, then removes key 3.
            if (position < (fragments.size() - 1)) {
                for (int i = position; i < fragments.size() - 1; i++) {
                    fragments.put(i, fragments.get(i + 1));
                }
                fragments.remove(fragments.size() - 1);
            } else {
                fragments.remove(position);
            }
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
            // After a removal the count drops by one from the value set by setGenres.
            tabCount--;
            final TabLayout.Tab selected = tabLayout.getTabAt(position);
            tabLayout.removeTab(selected);
            notifyDataSetChanged();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // The base class only detaches the fragment. Removing it in a separate transaction keeps a
        // dropped page from being found by tag and reattached.
        super.destroyItem(container, position, object);

        Fragment f = (Fragment) object;
        FragmentManager manager = f.getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.remove(f);
        trans.commit();
    }

    @Override
    public int getCount() {
        // The audio-book flag is already applied by setGenres and initTabs, so the count is
        // returned as stored.
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Generate title based on item position
        String title = titles.get(position);
        return title != null ? title : "";
    }

    private void initTabs() {

        titles.put(0, context.getResources().getString(R.string.tracks));
        searchTypes.put(0, SearchType.TRACKS);
        tabIcons.put(0, R.drawable.tabs_header_tracks_selector);
        titles.put(1, context.getResources().getString(R.string.albums));
        searchTypes.put(1, SearchType.ALBUMS);
        tabIcons.put(1, R.drawable.tab_header_albums_selector);
        // With audio books enabled, artists moves from key 2 to key 3, so the keys stay contiguous
        // in all three maps.
        if (context.getResources().getBoolean(R.bool.audio_books_enabled)) {
            titles.put(2, context.getResources().getString(R.string.audio_books));
            searchTypes.put(2, SearchType.AUDIO_BOOKS);
            tabIcons.put(2, R.drawable.tab_header_audio_books_selector);
            titles.put(3, context.getResources().getString(R.string.artists));
            searchTypes.put(3, SearchType.ARTISTS);
            tabIcons.put(3, R.drawable.tab_header_artists_selector);
        } else {
            titles.put(2, context.getResources().getString(R.string.artists));
            searchTypes.put(2, SearchType.ARTISTS);
            tabIcons.put(2, R.drawable.tab_header_artists_selector);
        }
    }

    @Override
    public int getItemPosition(Object object) {

        // Reports the fragment's current key after any shifting. A fragment no longer in the map
        // gets POSITION_NONE, and the pager destroys it.
        if (fragments.containsValue(object)) {
            for (Map.Entry<Integer, SearchListFragment> entry : fragments.entrySet()) {
                Fragment f = entry.getValue();
                if (f.equals(object)) {
                    return entry.getKey();
                }
            }
        }

        // Not among the current fragments
        return PagerAdapter.POSITION_NONE;
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    public boolean isGenres() {
        return genres;
    }

    public void setGenres(boolean genres) {
        this.genres = genres;
        // Example: with genres true the count is 2 (tracks and albums). With genres false it is 4
        // when audio books are enabled and 3 otherwise.
        this.tabCount = genres ? 2 : context.getResources().getBoolean(R.bool.audio_books_enabled) ? 4 : 3;
    }

    public View getTabView(int position) {

        View v;

        // Get icon tabs enabled flag
        boolean enabled = context.getResources().getBoolean(R.bool.icon_tabs_enabled);
        // A text-only tab shows the item-count string formatted with 0. An icon tab shows the
        // drawable stored for this position.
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
        // Both layouts have the text_1 row, so the title is set after either branch.
        tv.setText(titles.get(position));

        return v;
    }
}
