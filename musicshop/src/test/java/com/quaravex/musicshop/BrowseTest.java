package com.quaravex.musicshop;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravex.musicshop.activities.AlbumDetailsActivity;
import com.quaravex.musicshop.activities.ArtistDetailsActivity;
import com.quaravex.musicshop.templates.RenderableFilterableRecyclerView;
import com.quaravex.musicshop.templates.RenderableMusicCell;
import com.quaravex.nitro.templates.RenderableSearchResultsActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Browsing the catalogue: albums with their tracks and prices, artists with their albums, filter chips. */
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
                cells(device.current().findViewById(com.quaravex.nitro.R.id.recycleView)).subList(0, 4));
    }

    @Test
    public void aSearchWithHitsAndOneWithout() {
        home();
        tap(shown("Search"));
        rendered(RenderableSearchResultsActivity.class);
        search("lantern");
        assertEquals(List.of("The Lantern Keepers -", "Paper Lighthouses 7,99 €", "Night Ferry 6,99 €", "Tidewater 0,99 €"), cells(results()).subList(0, 4));
        assertFalse(onScreen("Glass Summer"));

        // nothing matches: the catalogue is listed as for an empty search
        search("zeppelin");
        assertEquals("zeppelin", searchView().getQuery().toString());
        assertEquals(List.of("The Lantern Keepers -", "Mira Solvang -", "Quiet Harbour Trio -", "Neon Fieldwork -"), cells(results()).subList(0, 4));
    }

    private View results() {
        return device.current().findViewById(com.quaravex.nitro.R.id.recycleView);
    }

    private androidx.appcompat.widget.SearchView searchView() {
        return (androidx.appcompat.widget.SearchView) find(device.current().getWindow().getDecorView(), androidx.appcompat.widget.SearchView.class);
    }

    /** Types the phrase into the search field and sends it. */
    private void search(String phrase) {
        searchView().setQuery(phrase, true);
        device.frames(500);
        device.settle();
        device.frames(500);
    }

    /** Home with its welcome popups answered. */
    private void home() {
        launch();
        tap(inDialog("Accept"));
        tap(inDialog("Not now"));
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

    /** The music cells shown under this view, each as its title and the text of its action button. */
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
