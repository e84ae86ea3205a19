package com.quaravex.android.app.music;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.activities.ArtistDetailsActivity;
import com.quaravex.android.app.music.activities.MainActivity;
import com.quaravex.android.app.music.activities.SearchResultsActivity;
import com.quaravex.android.app.music.activities.SubscriptionsActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StoreFrontTest extends AppTest {

    @Test
    public void storeFrontShowsTheServersTabsAndItems() throws Exception {
        Activity a = launchLoggedIn();
        assertTrue(a instanceof MainActivity);
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tab_layout);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.append(tabs.getTabAt(i).getText()).append('|');
        assertEquals("Highlights|Top tracks|Top albums|New tracks|New albums|Recommendations|Genres|", titles.toString());

        // TILE page: the teaser and the album tiles of the highlights collection
        shown("Summer Hits");
        shown("Signal Fires");
        shown("Paper Planes");

        // LIST page; the track the wallet sync after login found in the user's wallet offers its downloads
        tap(shown("Top tracks"));
        shown("Low Tide");
        shown("Cold Brass");
        shown("3x");

        // the drawer: the CMS items, then the app's own; app://tab6 switches to the genres grid
        openDrawer(a);
        shown("Pop");
        shown("Staff Picks");
        shown("My music");
        shown("Settings");
        shown("Help");
        tap(shown("All genres"));
        assertEquals(6, tabs.getSelectedTabPosition());
        shown("Spoken Word");
        assertTrue(tap(shown("Rock")) instanceof SearchResultsActivity);
        shown("Lantern Row");
        device.back();

        openDrawer(a);
        assertTrue(tap(shown("Mira Solberg")) instanceof ArtistDetailsActivity);
    }

    @Test
    public void aTileOpensItsAlbum() throws Exception {
        launchLoggedIn();
        Activity album = tap(shown("Signal Fires"));
        assertTrue(album instanceof AlbumDetailsActivity);
        shown("Weathervane");
    }

    @Test
    public void theCreditsBadgeShowsTheServersBalance() throws Exception {
        launchLoggedIn();
        View badge = shown("3");
        assertTrue(tap(((View) badge.getParent()).findViewById(R.id.image)) instanceof SubscriptionsActivity);
    }

    private void openDrawer(Activity a) {
        Toolbar bar = (Toolbar) a.findViewById(R.id.app_toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) tap(bar.getChildAt(i));
        }
    }
}
