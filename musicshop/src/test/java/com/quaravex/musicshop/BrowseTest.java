package com.quaravex.musicshop;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.quaravex.musicshop.activities.AlbumDetailsActivity;
import com.quaravex.musicshop.activities.ArtistDetailsActivity;
import com.quaravex.musicshop.activities.MainActivity;
import com.quaravex.musicshop.activities.TrackDetailsActivity;
import com.quaravex.musicshop.templates.RenderableFilterableRecyclerView;
import com.quaravex.musicshop.templates.RenderableMusicCell;
import com.quaravex.nitro.templates.RenderableCategoryDetailsActivity;
import com.quaravex.nitro.templates.RenderableRecommendationDetailsActivity;
import com.quaravex.nitro.templates.RenderableSearchResultsActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Browsing the catalogue: albums with their tracks and prices, artists with their albums, filter chips, category, genre and recommendation screens, search. */
public class BrowseTest extends AppTest {

    @Test
    public void albumTracksWithPricesAndTheArtistsAlbumsNarrowedByAChip() {
        home();
        tap(shown("Postcards (Acoustic)")); // the first new release
        rendered(AlbumDetailsActivity.class);
        tap(shown("Mira Solvang")); // the album's artist
        rendered(ArtistDetailsActivity.class);
        shown("Mira Solvang");
        assertEquals(List.of("Glass Summer 9,99 €", "Postcards (Acoustic) 4,99 €", "Glass Summer 1,29 €", "Postcards 1,29 €",
                "Slow Motion Heart 1,29 €", "Sunday Radio 0,99 €", "Postcards (Acoustic) 0,99 €"), cells(filterable()));

        tap(shown("Albums"));
        assertEquals(List.of("Glass Summer 9,99 €", "Postcards (Acoustic) 4,99 €"), cells(filterable()));

        tap(shown("Glass Summer"));
        rendered(AlbumDetailsActivity.class);
        shown("Glass Summer");
        assertEquals(List.of("Glass Summer 1,29 €", "Postcards 1,29 €", "Slow Motion Heart 1,29 €", "Sunday Radio 0,99 €"),
                cells(list()).subList(0, 4));
    }

    @Test
    public void aCategoryAGenreAndTheRecommendationsForAnAlbum() {
        home();
        tap(shown("New releases")); // a category: its id is a number
        rendered(RenderableCategoryDetailsActivity.class);
        assertEquals(List.of("Postcards (Acoustic) 4,99 €", "Glass Summer 9,99 €", "Signal Garden 7,49 €"), cells(list()).subList(0, 3));
        tap(shown("Postcards (Acoustic)"));
        rendered(AlbumDetailsActivity.class);
        tap(shown("You may also like"));
        rendered(RenderableRecommendationDetailsActivity.class);
        shown("Fans also bought");
        assertEquals(List.of("Glass Summer 9,99 €"), cells(list()));

        while (!(device.current() instanceof MainActivity)) device.back();
        tap(shown("Rock")); // a genre: its id is a name
        rendered(RenderableCategoryDetailsActivity.class);
        shown("Tracks");
        shown("Artists");
        tap(shown("Artists"));
        assertEquals(List.of("The Lantern Keepers -", "Oskar Brandt -"), cells(filterable()));
    }

    @Test
    public void aSearchWithHitsAndOneWithout() {
        home();
        tap(shown("Search"));
        rendered(RenderableSearchResultsActivity.class);
        search("lantern");
        assertEquals(List.of("The Lantern Keepers -", "Paper Lighthouses 7,99 €", "Night Ferry 6,99 €", "Tidewater 0,99 €"), cells(list()).subList(0, 4));
        assertFalse(onScreen("Glass Summer"));

        // nothing matches: the whole catalogue is listed, as for an empty search
        search("zeppelin");
        assertEquals("zeppelin", searchView().getQuery().toString());
        assertEquals(List.of("The Lantern Keepers -", "Mira Solvang -", "Quiet Harbour Trio -", "Neon Fieldwork -"), cells(list()).subList(0, 4));

        assertTrue(device.back() instanceof MainActivity);
    }

    @Test
    public void aSuggestionOpensItsTrack() {
        home();
        tap(shown("Search"));
        rendered(RenderableSearchResultsActivity.class);
        searchView().setQuery("photosyn", false); // typed, not sent
        device.pickSuggestion("Photosynthesis");
        rendered(TrackDetailsActivity.class);
        shown("Photosynthesis");
    }

    @Test
    public void aSignedInUsersSearchIsKeptInHerHistory() {
        startSignedInAs("491701234567"); // Alice, signed in by the operator
        tap(shown("Search"));
        rendered(RenderableSearchResultsActivity.class);
        search("harbour");
        JsonArray history = server.state("users").getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("searchHistory");
        until("the server keeps the search in Alice's history", () -> history.contains(new JsonPrimitive("harbour")));
    }

    /** Home with its welcome popups answered. */
    private void home() {
        launch();
        tap(inDialog("Accept"));
        tap(inDialog("Not now"));
    }

    /** Types the phrase into the search field and sends it. */
    private void search(String phrase) {
        searchView().setQuery(phrase, true);
        device.frames(500);
        device.settle();
        device.frames(500);
    }

    private SearchView searchView() {
        return (SearchView) find(device.current().getWindow().getDecorView(), SearchView.class);
    }

    /** The first list on screen. */
    private View list() {
        return device.current().findViewById(com.quaravex.nitro.R.id.recycleView);
    }

    private View filterable() {
        return find(device.current().getWindow().getDecorView(), RenderableFilterableRecyclerView.class);
    }

    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), type);
                if (hit != null) return hit;
            }
        return null;
    }

    /** The music cells shown under this view, each as its title and the text of its action button ("-" for none). */
    private static List<String> cells(View v) {
        List<String> out = new ArrayList<>();
        if (!v.isShown()) return out;
        if (v instanceof RenderableMusicCell) {
            out.add(text(v.findViewById(com.quaravex.android.app.music.R.id.title)) + " " + text(v.findViewById(com.quaravex.nitro.R.id.actionButton)));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(cells(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    private static String text(View v) {
        return v != null && v.isShown() ? String.valueOf(((TextView) v).getText()) : "-";
    }
}
