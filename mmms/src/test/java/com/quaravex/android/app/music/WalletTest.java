package com.quaravex.android.app.music;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.atinternet.tag.ATParams;
import com.quaravex.android.app.music.activities.ErrorDialogActivity;
import com.quaravex.android.app.music.activities.NetworkErrorActivity;
import com.quaravex.android.app.music.activities.WalletActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.services.AbstractIntentService;
import com.quaravex.android.app.music.communication.services.GetWalletIntentService;
import com.quaravex.android.app.music.database.contentprovider.MmmsContentProvider;
import com.quaravex.android.app.music.database.tables.DownloadedState;
import com.quaravex.android.app.music.models.view.DownloadedTracksModel;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletTest extends AppTest {

    @Test
    public void aWalletSyncFillsTheProvider() throws Exception {
        openWallet();
        assertEquals("{200=0, 1001=3, 1102=0, 2001=3, 2002=3, 2003=3}", licencesByArticle().toString());
        assertEquals(0, MmmsApplication.getInstance().getWalletStore().findByArticleId(1102).getRemainingLicenses());
        // A track without licences left is offered for sale again.
        assertEquals(app.getString(R.string.buy), ((TextView) row("Cold Brass").findViewById(R.id.preBuy)).getText().toString());
    }

    @Test
    public void aWalletSyncAnsweredWithNoItemsSucceedsAndOneAnsweredOtherwiseFails() throws Exception {
        Activity a = launchLoggedIn();
        assertEquals(Activity.RESULT_OK, walletSync(a, 204));
        assertEquals(0, walletSync(a, 302)); // a redirect, which is not followed
    }

    private int walletSync(Activity a, int status) {
        server.fail("/wallet/articles", status);
        int[] code = {Integer.MIN_VALUE};
        a.startService(GetWalletIntentService.newIntent(a, false).putExtra(AbstractIntentService.RESULT_RECEIVER,
                new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        code[0] = resultCode;
                    }
                }));
        until("the wallet sync's result", () -> code[0] != Integer.MIN_VALUE);
        return code[0];
    }

    @Test
    public void aPurchasedTrackDownloadsToItsFileAndShowsAsDownloaded() throws Exception {
        openWallet();
        tap(row("Low Tide").findViewById(R.id.stateIcon));
        until("downloaded", () -> state(1001) == DownloadedState.DONE);
        File file = new File(MmmsApplication.getInstance().getWalletStore().findByArticleId(1001).getLocalfileUri());
        assertTrue(file.getPath().endsWith("/Music/The Harbour Lights/Harbour Nights/01 Low Tide.wav"));
        assertEquals(16044, file.length());
        assertEquals("RIFF", new String(Files.readAllBytes(file.toPath()), 0, 4, StandardCharsets.US_ASCII));
        assertEquals(app.getString(R.string.notification_file_downloaded), shadowOf(notification(0)).getContentText());

        View icon = row("Low Tide").findViewById(R.id.stateIcon);
        assertEquals(R.drawable.wallet_play_button, shadowOf(icon.getBackground()).getCreatedFromResId());
        tap(icon);
        Intent play = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(file.getPath(), play.getData().getPath());

        tap(shown(app.getString(R.string.only_not_downloaded)));
        until("only tracks not downloaded listed", () -> positionInList("Low Tide") < 0 && positionInList("Chapter 1: Arrival") >= 0);
    }

    @Test
    public void aRefusedDeliveryIsReported() throws Exception {
        openWallet();
        // the backend finds no licence left for the track
        server.fail("/delivery/download/" + MmmsApplication.getInstance().getWalletStore().findByArticleId(1001).getWalletId(), 402);
        ATParams.SENT_TAGS.clear();
        tap(row("Low Tide").findViewById(R.id.stateIcon));
        until("download failed", () -> state(1001) == DownloadedState.FAILED);
        assertTrue(device.current() instanceof ErrorDialogActivity);
        inDialog("The download failed. Please try again later.");
        assertTrue(ATParams.SENT_TAGS.contains("click=action:null:Download: no valid license left"));
    }

    @Test
    public void aDownloadPausesAndContinues() throws Exception {
        server.mediaBytesPerSecond = 4000;
        openWallet();
        tap(row("Low Tide").findViewById(R.id.stateIcon));
        until("download under way", () -> state(1001) == DownloadedState.IN_PROGRESS && partFile().length() > 0);
        tap(row("Low Tide").findViewById(R.id.stateIcon));
        until("paused", () -> state(1001) == DownloadedState.PAUSED);
        long part = partFile().length();
        assertTrue(part > 0 && part < 16044);

        server.mediaBytesPerSecond = 0;
        tap(row("Low Tide").findViewById(R.id.stateIcon));
        until("downloaded", () -> state(1001) == DownloadedState.DONE);
        assertEquals(16044, partFile().length());
    }

    @Test
    public void aDatabaseOfAnOlderVersionIsUpgradedKeepingItsRows() throws Exception {
        // The database an older app version left behind (schema of version 8).
        File path = app.getDatabasePath(app.getString(R.string.database_databaseHelper_databaseName));
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (String script : new String[] {"v001_v007_create", "v008_migrate"}) {
            for (String sql : asset("database/mmms/" + script + ".sql").split(";")) if (!sql.trim().isEmpty()) old.execSQL(sql);
        }
        File kept = File.createTempFile("kept", ".mp3");
        old.insert("downloadedtracks", null, row(9001, "Kept Song", kept.getPath()));
        old.insert("downloadedtracks", null, row(9002, "Lost Song", "/nowhere/lost.mp3"));
        old.setVersion(8);
        old.close();

        launchLoggedIn();
        try (Cursor c = app.getContentResolver().query(MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS,
                new String[] {"title", "state", "localfileUri", "collectionId"}, "_id > ?", new String[] {"9000"}, "_id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Kept Song|done|" + kept.getPath(), c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
            c.moveToNext();
            assertEquals("Lost Song|new", c.getString(0) + "|" + c.getString(1));
            assertNull(c.getString(2));
        }
    }

    @Test
    public void withoutANetworkTheWalletShowsWhatWasSynced() throws Exception {
        launchLoggedIn();
        until("wallet synced", () -> licencesByArticle().size() == 6);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(device.launch() instanceof NetworkErrorActivity);
        assertTrue(tap(shown(app.getString(R.string.network_error_wallet))) instanceof WalletActivity);
        row("Low Tide");
        row("Cold Brass");
    }

    @Test
    public void downloadAllFetchesEveryLicensedTrackOfTheWalletWithItsAudiobook() throws Exception {
        openWallet();
        row("Low Tide");
        tap(device.current().findViewById(R.id.downloadAllButton));
        until("every track downloaded", () -> state(1001) == DownloadedState.DONE && state(2001) == DownloadedState.DONE
                && state(2002) == DownloadedState.DONE && state(2003) == DownloadedState.DONE);
        assertEquals(DownloadedState.NEW, state(1102)); // no licence: not fetched
        assertEquals(DownloadedState.NEW, state(200)); // the audiobook's own row: its chapters hold the licences
        assertTrue(device.current() instanceof WalletActivity);
    }

    @Test
    @Config(shadows = VariantBuild.class, instrumentedPackages = VariantBuild.CONSTANTS)
    public void theHierarchicalWalletPagesFromTheServerOnlineAndReadsTheDatabaseOffline() throws Exception {
        openWallet();
        shown("Low Tide");
        tap(shown(app.getString(R.string.audio_books)));
        shown("The Lighthouse Keeper");
        until("wallet synced", () -> licencesByArticle().size() == 6);

        server.fail("/wallet/articles", 500); // from here on only the database knows the wallet
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(device.launch() instanceof NetworkErrorActivity);
        assertTrue(tap(shown(app.getString(R.string.network_error_wallet))) instanceof WalletActivity);
        shown("Low Tide");
        tap(shown(app.getString(R.string.audio_books)));
        shown("The Lighthouse Keeper");
    }

    private static ContentValues row(long id, String title, String file) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("articleId", id);
        v.put("title", title);
        v.put("type", "track");
        v.put("state", "done");
        v.put("localfileUri", file);
        return v;
    }

    private String asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private Activity openWallet() throws Exception {
        Activity a = launchLoggedIn();
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        device.frames(500);
        a = tap(shown(app.getString(R.string.wallet)));
        assertTrue(a instanceof WalletActivity);
        return a;
    }

    private TreeMap<Long, Integer> licencesByArticle() {
        TreeMap<Long, Integer> rows = new TreeMap<>();
        try (Cursor c = app.getContentResolver().query(MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS,
                new String[] {"articleId", "remainingLicenses"}, null, null, null)) {
            while (c.moveToNext()) rows.put(c.getLong(0), c.getInt(1));
        }
        return rows;
    }

    private static DownloadedState state(long articleId) {
        DownloadedTracksModel m = MmmsApplication.getInstance().getWalletStore().findByArticleId(articleId);
        return m == null ? null : m.getState();
    }

    /** Where Low Tide is being written: shared storage's Music/<artist>/<album>/. */
    private static File partFile() {
        return new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC),
                "The Harbour Lights/Harbour Nights/01 Low Tide.wav");
    }

    /** The wallet list's position of the row with this title, or -1. */
    private int positionInList(String title) {
        ListView list = device.current().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            if (title.equals(c.getString(c.getColumnIndexOrThrow("title")))) return i;
        }
        return -1;
    }

    /** The wallet row showing this title, scrolled into view as a finger flings the list there. */
    private View row(String title) {
        until(title + " in the list", () -> positionInList(title) >= 0);
        ((ListView) device.current().findViewById(R.id.list)).setSelection(positionInList(title));
        device.frames(100);
        View v = shown(title);
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }
}
