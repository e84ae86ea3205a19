package com.quaravex.musicshop;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.quaravex.android.app.music.R;
import com.quaravex.musicshop.activities.AlbumDetailsActivity;
import com.quaravex.musicshop.templates.HeaderActionButton;
import com.quaravex.musicshop.templates.RenderableMusicCell;
import com.quaravex.nitro.download.DownloadRequest;
import com.quaravex.nitro.tools.FileUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Owned music downloaded to the phone, previews played from the server, and their states in the album's track rows. */
public class DownloadTest extends AppTest {

    /** Carol, who owns the album "Blue Hour Sessions", on mobile data where the operator signs her in, on the album's page. */
    private void openCarolsAlbum() {
        openAsCarol("Blue Hour Sessions");
    }

    /** Carol, signed in by the operator on mobile data, on the page of this album or audiobook from home. */
    private void openAsCarol(String title) {
        startSignedInAs("491705555555");
        tap(shown(title));
        rendered(AlbumDetailsActivity.class);
    }

    /** The track's row in the album's list. */
    private RenderableMusicCell cell(String title) {
        View t = shown(title);
        for (View p = t; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
            if (p instanceof RenderableMusicCell) return (RenderableMusicCell) p;
        throw new AssertionError("no track row: " + title);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }

    @Test
    public void anOwnedTrackDownloadsToItsFileAndShowsAsDownloaded() throws Exception {
        openCarolsAlbum();
        tap(find(cell("Blue Hour"), "Download"));
        until("the track shows as downloaded", () -> find(cell("Blue Hour"), "Play") != null);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Quiet Harbour Trio/Blue Hour Sessions/01 Blue Hour.mp3");
        assertArrayEquals(Files.readAllBytes(new File("../stubs/musicshop-server/data/media/track.mp3").toPath()), Files.readAllBytes(file.toPath()));
    }

    /** The icon the track's row shows on its play button: play, pause or error (0 while the button is hidden). */
    private int playIcon(String title) {
        ImageView play = cell(title).findViewById(R.id.play);
        return play.getVisibility() == View.VISIBLE ? shadowOf(play.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void aPreviewStartsAndStopsWithItsPlayState() {
        // The phone can stream the preview the server names.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:" + PORT + "/media/preview/3032.mp3"), new ShadowMediaPlayer.MediaInfo(30000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        openCarolsAlbum();
        assertEquals(R.drawable.ic_play_action, playIcon("Pier Nine"));
        tap(cell("Pier Nine").findViewById(R.id.play));
        until("the preview plays and its row shows pause", () -> player[0] != null && player[0].isPlaying() && playIcon("Pier Nine") == R.drawable.ic_pause_action);

        tap(cell("Pier Nine").findViewById(R.id.play));
        until("the row shows play again", () -> playIcon("Pier Nine") == R.drawable.ic_play_action);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
    }

    @Test
    public void aDownloadThatFailsShowsItsState() {
        openCarolsAlbum();
        // Meanwhile the album's licence is gone from Carol's wallet.
        for (JsonElement u : server.state("users").getAsJsonArray("users"))
            if (u.getAsJsonObject().get("msisdn").getAsString().equals("491705555555")) u.getAsJsonObject().add("wallet", new JsonArray());
        tap(find(cell("Blue Hour"), "Download"));
        inDialog("The licenses could not be installed");
        assertNotNull("the row shows the failure\n" + screen(), find(cell("Blue Hour"), "Download failed"));
    }

    /** The first view of this class on screen. */
    private static <T extends View> T first(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hit = first(((ViewGroup) v).getChildAt(i), cls);
                if (hit != null) return hit;
            }
        return null;
    }

    @Test
    public void aWholeAlbumDownloadsAndUnpacksIntoItsTracks() throws Exception {
        openCarolsAlbum();
        View header = first(device.current().getWindow().getDecorView(), HeaderActionButton.class);
        tap(find(header, "Download"));
        until("the album shows as downloaded", () -> find(header, "Open player") != null);
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Quiet Harbour Trio/Blue Hour Sessions");
        byte[] track = Files.readAllBytes(new File("../stubs/musicshop-server/data/media/track.mp3").toPath());
        for (String name : new String[]{"01 Blue Hour.mp3", "02 Pier Nine.mp3", "03 Fog Lamp Waltz.mp3"})
            assertArrayEquals(name, track, Files.readAllBytes(new File(album, name).toPath()));
    }

    @Test
    public void aZipDestinationOutsideTheMusicFolderIsKeptAsGiven() {
        File zip = new File(app.getCacheDir(), "albums/Blue Hour Sessions.zip");
        assertEquals(zip, FileUtils.resolveDownloadFile(new DownloadRequest.Builder(new HashMap<>()).setDestinationFilePath(zip.getPath()).build()));
    }

    @Test
    public void aDownloadedTrackOpensInThePhonesPlayer() throws Exception {
        // Carol downloaded "Blue Hour" earlier; the phone has a music player.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Quiet Harbour Trio/Blue Hour Sessions/01 Blue Hour.mp3");
        file.getParentFile().mkdirs();
        byte[] track = Files.readAllBytes(new File("../stubs/musicshop-server/data/media/track.mp3").toPath());
        Files.write(file.toPath(), track);
        ComponentName player = new ComponentName("org.example.player", "org.example.player.PlayActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter audio = new IntentFilter(Intent.ACTION_VIEW);
        audio.addCategory(Intent.CATEGORY_DEFAULT);
        audio.addDataType("audio/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, audio);
        openCarolsAlbum();
        tap(find(cell("Blue Hour"), "Play"));
        until("the player opens", () -> !device.outside.isEmpty());
        Intent view = device.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/mp3", view.getType());
        try (Cursor c = app.getContentResolver().query(view.getData(), null, null, null, null)) {
            c.moveToFirst(); // the player reads the track through the app's file provider
            assertEquals("01 Blue Hour.mp3", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(track.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void anAudiobookOpensWithItsChaptersAndADownloadedChapterPlaysFromItsFile() {
        File chapter = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Oskar Brandt/The Long Road North/01 Leaving Town.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chapter.getPath()), new ShadowMediaPlayer.MediaInfo(1260000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        openAsCarol("The Long Road North");
        shown("A road diary read by its author.");
        cell("Leaving Town");
        cell("The Mountain Pass");
        cell("Arrival");
        tap(shown("Buy for 12,99 €")); // with a credit of her subscription; the chapters download
        until("the chapter is downloaded and can play", () -> chapter.exists() && cell("Leaving Town").findViewById(R.id.play).getVisibility() == View.VISIBLE);
        tap(cell("Leaving Town").findViewById(R.id.play));
        until("the chapter plays from its file", () -> player[0] != null && player[0].isPlaying());
    }
}
