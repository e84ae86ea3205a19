/*
 * Supplies the wallet pager's pages: tracks, albums and, when audio_books_enabled is set, audio
 * books, each a WalletListFragment sharing one wallet mode. It also builds custom tab views,
 * either text-only or with an icon. When icon tabs are off, each page's reported item count is
 * written into the second text line of that page's tab. Count updates go through the stored
 * TabLayout, so setSlidingTabLayout has to be called before any count arrives.
 */
package com.quaravex.android.app.music.adapters.list;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.fragments.WalletListFragment;

/**
 * Adapter for the ViewPager showing one of all three lists (tracks, albums, audio books) from a Wallet
 *
 */
public class HierarchicalWalletPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Both arrays are indexed by page position 0 to 2 and follow the same order as the cases in
     * getItem.
     */
    private int[] titleResIds = {R.string.tracks, R.string.albums, R.string.audio_books};
    private int[] iconResIds = {R.drawable.tabs_header_tracks_selector, R.drawable.tab_header_albums_selector, R.drawable.tab_header_audio_books_selector};

    private TabLayout tabLayout;

    private final Context context;
    private final Boolean walletMode;

    public HierarchicalWalletPagerAdapter(FragmentManager fm, Context context, Boolean walletMode) {
        super(fm);
        this.context = context;
        this.walletMode = walletMode;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 2 leave the fragment null, and null is returned without any
        // listener.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = WalletListFragment.newInstance(WalletListFragment.WalletPageType.TRACK, walletMode);
                ((WalletListFragment)fragment).setFragmentContext(context);
                break;
            case 1:
                fragment = WalletListFragment.newInstance(WalletListFragment.WalletPageType.ALBUM, walletMode);
                ((WalletListFragment)fragment).setFragmentContext(context);
                break;
            case 2:
                fragment = WalletListFragment.newInstance(WalletListFragment.WalletPageType.AUDIO_BOOK,walletMode);
                ((WalletListFragment)fragment).setFragmentContext(context);
                break;
        }

        if(fragment != null) {
            ((WalletListFragment)fragment).registerItemCountReceivedListener(new WalletListFragment.ItemCountReceivedListener() {
                @Override
                public void onItemCountReceived(long id, int itemCount) {
                    // Counts are shown only on text tabs; with icon tabs enabled the reported
                    // count is dropped.
                    boolean enabled = context.getResources().getBoolean(R.bool.icon_tabs_enabled);
                    if(!enabled) {
                        // The id reported by the fragment is used directly as the tab position,
                        // e.g. id 1 updates the albums tab.
                        int position = (int) id;
                        updateItemCount(position, itemCount);
                    }
                }
            });
        }

        return fragment;
    }

    @Override
    public int getCount() {
        boolean enabled = context.getResources().getBoolean(R.bool.audio_books_enabled);
        // Without audio books the last page is dropped, so positions 0 and 1 remain tracks and
        // albums.
        return enabled ? 3 : 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int titleResId = titleResIds[position];

        return context.getResources().getString(titleResId);
    }

    public void setSlidingTabLayout(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
    }

    /**
     * Finds the tab's custom view built by getTabView and sets its text_2 line to the formatted
     * count. Tabs without a custom view are skipped. Inside this method the local LinearLayout
     * hides the field of the same name.
     */
    private void updateItemCount(int position, int itemCount) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        LinearLayout tabLayout = (LinearLayout) tab.getCustomView();

        if(tabLayout != null) {
            TextView allTracksTextView = (TextView) tabLayout.findViewById(R.id.text_2);
            allTracksTextView.setText(MmmsApplication.getInstance().getString(R.string.numberOfAllItems, itemCount));
        }
    }


    public View getTabView(int position) {
        View customTabView;

        boolean enabled = context.getResources().getBoolean(R.bool.icon_tabs_enabled);
        if(!enabled) {
            // Inflated with no parent; the caller attaches the returned view to a tab.
            customTabView = LayoutInflater.from(context).inflate(R.layout.text_view_two_row_center, null);
        } else {
            customTabView = LayoutInflater.from(context).inflate(R.layout.icon_text_view_two_row_center, null);
            ImageView iconView = (ImageView) customTabView.findViewById(R.id.image);
            iconView.setImageDrawable(ContextCompat.getDrawable(context, iconResIds[position]));
        }

        TextView categoryTextView = (TextView) customTabView.findViewById(R.id.text_1);
        categoryTextView.setText(context.getResources().getString(titleResIds[position]));
        return customTabView;
    }

}
