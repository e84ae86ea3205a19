package com.quaravex.android.app.music;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.atinternet.tag.ATParams;
import com.quaravex.android.app.music.activities.HelpActivity;
import com.quaravex.android.app.music.activities.ImpressumActivity;
import com.quaravex.android.app.music.activities.SettingsActivity;
import com.quaravex.android.app.music.activities.TermsOfUseActivity;
import com.quaravex.android.app.music.database.contentprovider.MmmsContentProvider;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTest {

    @Test
    public void settingsShowTheVersionAndMoveTheOldAppsMusic() throws Exception {
        // a track the old app downloaded into its own folder
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File old = new File(music, "MusicOld");
        old.mkdirs();
        File song = new File(old, "weathervane.mp3");
        Files.write(song.toPath(), new byte[] {1, 2, 3});
        ContentValues row = new ContentValues();
        row.put("_id", 9302);
        row.put("articleId", 1302);
        row.put("state", "done");
        row.put("localfileUri", song.getPath());
        app.getContentResolver().insert(MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS, row);

        Activity a = launchLoggedIn();
        ATParams.SENT_TAGS.clear();
        openDrawer(a);
        assertTrue(tap(shown("Settings")) instanceof SettingsActivity);
        shown("16.0.2");
        assertTrue(ATParams.SENT_TAGS.contains("page=Settings"));
        tap(shown("Move music files"));
        tap(inDialog("Moving your music will take about 0 minutes.").getRootView().findViewById(R.id.okButton));
        File moved = new File(music, "Mira Solberg/Signal Fires/02 Weathervane.mp3");
        until("the move ends", () -> device.dialog() == null && !onScreen("Move music files"));
        assertTrue(moved.exists());
        assertFalse(old.exists());
        try (Cursor c = app.getContentResolver().query(MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS,
                new String[] {"localfileUri"}, "_id = ?", new String[] {"9302"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(moved.getPath(), c.getString(0));
        }
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletTheSettingsShowTheirHeaderBesideItsPreferences() throws Exception {
        Activity a = launchLoggedIn();
        openDrawer(a);
        assertTrue(tap(shown("Settings")) instanceof SettingsActivity);
        shown("General"); // the headers' list beside
        shown("16.0.2");
    }

    @Test
    public void helpListsItsEntriesAndOpensTheTermsAndTheImprint() throws Exception {
        Activity a = launchLoggedIn();
        openDrawer(a);
        Activity help = tap(shown("Help"));
        assertTrue(help instanceof HelpActivity);
        shown("MP3 packages");
        tap(shown("Payment"));
        shown("Purchases are paid with credits or charged to your mobile phone bill.");

        // the last entries open their own screens
        ExpandableListView list = (ExpandableListView) help.findViewById(android.R.id.list);
        list.setSelection(list.getCount() - 1);
        device.frames(100);
        assertTrue(tap(shown("Imprint")) instanceof ImpressumActivity);
        shown("Music shop\nSample Street 1\n10115 Berlin");
        assertTrue(tap(shown("Close")) instanceof HelpActivity);
        assertTrue(tap(shown("Terms of use")) instanceof TermsOfUseActivity);
        shown("Each purchased title may be downloaded three times.\nCredits expire at the end of the package period.");
    }

    @Test
    @Config(shadows = VariantBuild.class, instrumentedPackages = VariantBuild.CONSTANTS)
    public void helpFromTheCmsListsItsTextualContentGroup() throws Exception {
        Activity a = launchLoggedIn();
        openDrawer(a);
        assertTrue(tap(shown("Help")) instanceof HelpActivity);
        tap(shown("What are credits?"));
        shown("Credits come with a music package. One credit buys one track.");
        shown("How do I redeem a voucher?");
        assertFalse(onScreen("MP3 packages"));
    }

    private void openDrawer(Activity a) {
        Toolbar bar = (Toolbar) a.findViewById(R.id.app_toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) tap(bar.getChildAt(i));
        }
    }
}
