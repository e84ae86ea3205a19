package com.quaravex.android.app.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.activities.ArtistDetailsActivity;
import com.quaravex.android.app.music.activities.CategoryDetailsActivity;
import com.quaravex.android.app.music.activities.MainActivity;
import com.quaravex.android.app.music.activities.SearchResultsActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class BrowseTest extends AppTest {

    @Test
    public void aSearchFindsTracksAlbumsAndArtists() throws Exception {
        launchLoggedIn();
        Activity results = search("harbour");
        assertTrue(results instanceof SearchResultsActivity);
        shown("harbour");
        shown("Salt and Rope");
        assertEquals("Tracks 4|Albums 1|Audio books 0|Artists 1|", tabs(results));
        tap(shown("Artists"));
        View artist = shown("The Harbour Lights");
        assertFalse(onScreen(app.getString(R.string.not_available))); // an artist row shows just the artist
        assertTrue(tap(artist) instanceof ArtistDetailsActivity);
    }

    @Test
    public void aSearchThatFindsNothing() throws Exception {
        launchLoggedIn();
        Activity results = search("zeppelin");
        shown("No items found.");
        assertEquals("Tracks 0|Albums 0|Audio books 0|Artists 0|", tabs(results));
    }

    @Test
    public void aPhraseIsSentWhole() throws Exception {
        launchLoggedIn();
        Activity results = search("rope & salt"); // cut at the '&', "rope " would find "Salt and Rope"
        shown("No items found.");
        assertEquals("Tracks 0|Albums 0|Audio books 0|Artists 0|", tabs(results));
        device.back();
        search("salt and rope");
        shown("Salt and Rope");
    }

    @Test
    public void aSuggestionOpensItsTrackOnItsAlbum() throws Exception {
        launchLoggedIn();
        tap(shown("Search music"));
        find(device.current().getWindow().getDecorView(), SearchView.class).setQuery("weather", false); // typed, not sent
        Activity album = device.pickSuggestion("Weathervane");
        assertTrue(album instanceof AlbumDetailsActivity);
        shown("Signal Fires");
        shown("Weathervane");
    }

    @Test
    public void aGenreLinkShowsTheGenresTracksAndAlbums() throws Exception {
        launchLoggedIn();
        Activity genre = device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.example.com/genre/jazz")));
        assertTrue(genre instanceof SearchResultsActivity);
        shown("Jazz");
        shown("Ferry at Dawn");
        assertEquals("Tracks 3|Albums 1|", tabs(genre));
    }

    @Test
    public void aCategoryShowsItsItems() throws Exception {
        launchLoggedIn();
        Activity category = tap(shown("Summer Hits"));
        assertTrue(category instanceof CategoryDetailsActivity);
        shown("Summer Hits");
        shown("Low Tide");
        assertEquals("Tracks 3|Albums 2|Audio books 0|", tabs(category));
        tap(shown("Albums"));
        assertTrue(tap(shown("Paper Planes")) instanceof AlbumDetailsActivity);
        shown("3 tracks");
    }

    @Test
    public void anArtistShowsTheirAlbums() throws Exception {
        launchLoggedIn();
        Activity artist = device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.example.com/artist/2")));
        assertTrue(artist instanceof ArtistDetailsActivity);
        shown("Mira Solberg");
        shown("Glasshouse");
        assertEquals("Tracks 4|Albums 2|Audio books 0|", tabs(artist));
        tap(shown("Albums"));
        shown("Signal Fires");
        assertTrue(tap(shown("Paper Planes")) instanceof AlbumDetailsActivity);
    }

    @Test
    public void anArtistLinkEndingInASlashOpensTheArtistAndOneWithoutAnIdCloses() throws Exception {
        launchLoggedIn();
        Activity artist = device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.example.com/artist/2/")));
        shown("Mira Solberg");
        assertSame(artist, device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.example.com/artist/popular"))));
    }

    @Test
    public void anAlbumShowsItsTracksAndOffersItsPrice() throws Exception {
        launchLoggedIn();
        tap(shown("Top albums"));
        Activity album = tap(shown("Northern Lines"));
        assertTrue(album instanceof AlbumDetailsActivity);
        shown("Northbound Trio");
        shown("Aurora Walk");
        shown("Cold Brass");
        tap(shown("2,49 €"));
        shown("Buy now");
    }

    @Test
    public void anAudiobookLinkShowsItsChaptersAndDescription() throws Exception {
        launchLoggedIn();
        Activity book = device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.example.com/audiobook/200")));
        assertTrue(book instanceof AlbumDetailsActivity);
        shown("About The Lighthouse Keeper");
        shown("A keeper, a logbook and one long winter, read by the author.");
        shown("Chapter 1: Arrival");
        tap(shown("Show more"));
        shown("Show less");
    }

    @Test
    public void aTrackLinkShowsTheTrackUnderItsAlbum() throws Exception {
        launchLoggedIn();
        Activity track = device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.example.com/track/1302")));
        assertTrue(track instanceof AlbumDetailsActivity);
        shown("Signal Fires");
        shown("Weathervane");
        shown("Quentin Avery");
    }

    @Test
    public void anUnknownAlbumIsReportedAndClosed() throws Exception {
        launchLoggedIn();
        device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.example.com/album/999")));
        AlertDialog error = (AlertDialog) device.dialog();
        assertEquals("The album could not be found.", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(device.settle() instanceof MainActivity);
    }

    @Test
    public void anAlbumLinkLogsInFirstAndThenOpensTheAlbum() throws Exception {
        rememberLogin();
        Activity album = device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.example.com/album/110")));
        assertTrue(album instanceof AlbumDetailsActivity);
        shown("Northern Lines");
        shown("Cold Brass");
        assertTrue(device.back() instanceof MainActivity);
    }

    /** Types the phrase into the action bar's search field and sends it. */
    private Activity search(String phrase) {
        tap(shown("Search music"));
        find(device.current().getWindow().getDecorView(), SearchView.class).setQuery(phrase, true);
        device.frames(500);
        return device.settle();
    }

    /** The tabs as shown: title and count. */
    private static String tabs(Activity a) {
        TabLayout tabs = (TabLayout) a.findViewById(R.id.sliding_tabs);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            out.append(((TextView) tab.findViewById(R.id.text_1)).getText()).append(' ')
                    .append(((TextView) tab.findViewById(R.id.text_2)).getText()).append('|');
        }
        return out.toString();
    }

    private static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V hit = find(((ViewGroup) v).getChildAt(i), cls);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
