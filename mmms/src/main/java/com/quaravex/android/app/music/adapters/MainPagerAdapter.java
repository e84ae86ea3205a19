/*
 * Builds the home screen's pages from a list of page view models and picks a list, grid or tile
 * fragment from each model's page type. As a FragmentStatePagerAdapter, it creates a fresh
 * fragment in getItem whenever the pager needs one, and the page count is the size of the list.
 * The first seven positions take their titles from fixed string resources, and later positions use
 * the model's own label. setPages only swaps the list reference and does not call
 * notifyDataSetChanged.
 */
package com.quaravex.android.app.music.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.fragments.AbstractMainFragment;
import com.quaravex.android.app.music.fragments.MainGridFragment;
import com.quaravex.android.app.music.fragments.MainListFragment;
import com.quaravex.android.app.music.fragments.MainTileFragment;
import com.quaravex.android.app.music.models.view.PageType;
import com.quaravex.android.app.music.models.view.PageViewModel;

import java.util.ArrayList;
import java.util.List;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

    private List<PageViewModel> pages = new ArrayList<>();
    final Context context;

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {

        AbstractMainFragment f = null;

        PageViewModel page = pages.get(position);
        PageType pageType = page.getPageType();
        page.getCampaignId();

        // Each page type maps to one fragment class. Any other type reaches the default case and
        // leaves f null.
        switch (pageType) {
            case LIST: {
                f = MainListFragment.newInstance(page);
                break;
            }
            case GRID: {
                f = MainGridFragment.newInstance(page);
                break;
            }
            case TILE: {
                f = MainTileFragment.newInstance(page);
                break;
            }
            default: {
                break;
            }
        }

        return f;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Zero means no fixed title. Positions 0 to 6 set a resource id, and any other position
        // leaves it at 0.
        int titleResId = 0;

        switch (position) {
            case 0:
                titleResId = R.string.highlights;
                break;
            case 1:
                titleResId = R.string.top_tracks;
                break;
            case 2:
                titleResId = R.string.top_albums;
                break;
            case 3:
                titleResId = R.string.new_tracks;
                break;
            case 4:
                titleResId = R.string.new_albums;
                break;
            case 5:
                titleResId = R.string.recommendations;
                break;
            case 6:
                titleResId = R.string.genres;
                break;
        }

        // Example: position 2 gives the top_albums string whatever its model holds, while position
        // 7 returns pages.get(7).getLabel().
        return titleResId == 0 ? pages.get(position).getLabel() : context.getResources().getString(titleResId);
    }

    public List<PageViewModel> getPages() {
        // Returns the field itself, so changes made through it change the data the pager reads.
        return pages;
    }

    public void setPages(List<PageViewModel> pages) {
        this.pages = pages;
    }
}
