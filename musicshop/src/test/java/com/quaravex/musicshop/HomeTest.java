package com.quaravex.musicshop;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.musicshop.activities.AlbumDetailsActivity;
import com.quaravex.musicshop.activities.MainActivity;
import com.quaravex.nitro.templates.DynamicImageButton;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Home: the home structure rendered from the server's catalogue, its links to the screens the class mapper names, back. */
public class HomeTest extends AppTest {

    @Test
    public void homeShowsTheCatalogueSections() {
        launch();
        for (JsonElement c : server.state("catalogue").getAsJsonArray("categories")) {
            JsonObject category = c.getAsJsonObject();
            if (!category.get("home").getAsBoolean()) continue;
            shown(category.get("title").getAsString());
            shown(category.get("description").getAsString());
        }
        shown("Genres");
    }

    @Test
    public void sectionItemOpensItsAlbumAndBackReturnsHome() {
        launch();
        JsonObject album = album(firstItem("New releases"));
        tap(shown(album.get("title").getAsString()));
        rendered(AlbumDetailsActivity.class);
        shown(album.get("title").getAsString());
        shown(album.getAsJsonArray("tracks").get(0).getAsJsonObject().get("title").getAsString());

        assertTrue(device.back() instanceof MainActivity);
        shown("New releases");
    }

    @Test
    public void anImageButtonFetchesAWebImage() {
        DynamicImageButton button = new DynamicImageButton(launch());
        Uri image = Uri.parse("http://127.0.0.1:" + PORT + "/images/logo/logo/48x48.png");
        button.setContent(image.toString());
        // Decoding needs real graphics, which the host lacks on Arm; the fetched file lands in the pipeline's disk cache.
        until("the image is fetched", () -> Fresco.getImagePipeline().isInDiskCacheSync(image));
    }

    private String firstItem(String section) {
        for (JsonElement c : server.state("catalogue").getAsJsonArray("categories"))
            if (c.getAsJsonObject().get("title").getAsString().equals(section)) return c.getAsJsonObject().getAsJsonArray("items").get(0).getAsString();
        throw new AssertionError(section);
    }

    private JsonObject album(String id) {
        for (JsonElement a : server.state("catalogue").getAsJsonArray("albums"))
            if (a.getAsJsonObject().get("id").getAsString().equals(id)) return a.getAsJsonObject();
        throw new AssertionError(id);
    }
}
