/*
 * Supplies the three pages of an artist screen: a track list, an album list and an audio-book
 * list. Each page is built on its first request and then kept in a map keyed by position. The
 * artist id and the optional default campaign id are read only when a page is built, so the
 * setters must run before the pager first asks for that position. getCount hides the third page
 * when the audio_books_enabled resource is false. getTabView builds the matching tab header from
 * the same title and icon arrays, which share one index order.
 */
package com.quaravex.android.app.music.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.fragments.ArtistAlbumListFragment;
import com.quaravex.android.app.music.fragments.ArtistTrackListFragment;
import com.quaravex.android.app.music.fragments.ListAdapterObservableFragment;
import com.quaravex.android.app.music.models.view.SingleType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ArtistPagerAdapter extends FragmentPagerAdapter {

    private long artistId;
    private String defaultCampaignId;

    private static final int TAB_COUNT = 3;
    /**
     * These arrays share one index order with the pages built in getItem: index 0 is tracks, 1 is
     * albums and 2 is audio books. tabIcons follows the same order.
     */
    private int[] tabTitles = {R.string.tracks, R.string.albums, R.string.audio_books};
    private int[] tabIcons = {R.drawable.tabs_header_tracks_selector, R.drawable.tab_header_albums_selector, R.drawable.tab_header_audio_books_selector};

    private final Context context;

    public ArtistPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    /**
     * Holds the built pages by position. getItem checks this map first, so each position yields
     * one fragment instance for the adapter's lifetime, even if the artist or campaign id changes
     * later.
     */
    private Map<Integer, ListAdapterObservableFragment> fragments = new ConcurrentHashMap<>();

    @Override
    public ListAdapterObservableFragment getItem(int position) {

        if (!fragments.containsKey(position)) {
            switch (position) {
                case 0:
                    // A null campaign id selects the factory overload that takes no campaign id.
                    // Each of the three cases makes the same choice.
                    if (defaultCampaignId != null) {
                        fragments.put(position, ArtistTrackListFragment.newInstance(artistId, defaultCampaignId));
                    } else {
                        fragments.put(position, ArtistTrackListFragment.newInstance(artistId));
                    }
                    break;
                // Albums and audio books use one fragment class and differ only in the SingleType
                // string passed to it.
                case 1:
                    if (defaultCampaignId != null) {
                        fragments.put(position, ArtistAlbumListFragment.newInstance(artistId, defaultCampaignId, SingleType.ALBUM.toString()));
                    } else {
                        fragments.put(position, ArtistAlbumListFragment.newInstance(artistId, SingleType.ALBUM.toString()));
                    }
                    break;
                case 2:
                    if (defaultCampaignId != null) {
                        fragments.put(position, ArtistAlbumListFragment.newInstance(artistId, defaultCampaignId, SingleType.AUDIO_BOOK.toString()));
                    } else {
                        fragments.put(position, ArtistAlbumListFragment.newInstance(artistId, SingleType.AUDIO_BOOK.toString()));
                    }
                    break;
            }
        }

        // A position outside 0 to 2 matches no case and stores nothing, so this lookup returns
        // null.
        return fragments.get(position);
    }

    @Override
    public int getCount() {

        // Subtracting one from TAB_COUNT drops the highest index, which is the audio-book page.
        // With the flag false the count is 2, so only tracks and albums show.
        return !this.context.getResources().getBoolean(R.bool.audio_books_enabled) ? TAB_COUNT - 1 : TAB_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        return this.context.getResources().getString((int) tabTitles[position]);
    }

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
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
        // A text-only tab gets a second row showing the item-count string formatted with 0. An
        // icon tab gets this position's drawable instead.
        if (!enabled) {
            // display text view only
            v = LayoutInflater.from(context).inflate(R.layout.text_view_two_row_center, null);
            TextView tv = (TextView) v.findViewById(R.id.text_2);
            tv.setText(context.getString(R.string.numberOfAllItems, 0));
        } else {
            // display icon view
            v = LayoutInflater.from(context).inflate(R.layout.icon_text_view_two_row_center, null);
            ImageView iv = (ImageView) v.findViewById(R.id.image);
            iv.setImageDrawable(ContextCompat.getDrawable(context, tabIcons[position]));
        }

        // Display tab title
        TextView tv = (TextView) v.findViewById(R.id.text_1);
        // Both layouts have the text_1 title row, so the title is set after either branch.
        tv.setText(context.getResources().getString((int) tabTitles[position]));

        return v;
    }
}
