package com.quaravex.android.app.music;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.atinternet.tag.ATParams;
import com.google.android.gms.iid.InstanceID;
import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.database.contentprovider.MmmsContentProvider;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import stubs.mmms.MmmsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PopupTest extends AppTest {

    @Test
    public void theCampaignsPromotionBooksItsPackageOnTheFirstStart() throws Exception {
        // installed from the store through the campaign; the user's earlier Music Flat S has been cancelled
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "flat-s-campaign"));
        cancelAtServer("11");
        ATParams.SENT_TAGS.clear();
        launchLoggedIn();
        tap(inDialog("Try it"));
        inDialog("You had this package before. Do you want to book it again?");
        tap(inDialog("Buy now"));
        inDialog("Your package has been booked.");
        shown("5");
        assertTrue(ATParams.SENT_TAGS.containsAll(Arrays.asList("click=action:null:promotion popup: flat-s-campaign",
                "click=action:null:promotion popup yes: flat-s-campaign")));
    }

    @Test
    public void withoutTheCampaignTheCmsTeaserShowsInsteadAndOpensItsAlbum() throws Exception {
        server.delay("/wallet/subscriptions", 2000); // the billing backend answers after the CMS
        launchLoggedIn();
        inDialog("New: Signal Fires by Mira Solberg");
        Activity album = tap(inDialog("Yes"));
        assertTrue(album instanceof AlbumDetailsActivity);
        shown("Weathervane");
    }

    @Test
    public void aReturningHeavyUserIsAskedToRateTheApp() throws Exception {
        // the teaser of this release was shown on an earlier start; three tracks were bought this month
        long day = 86400000L;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("appIsFirstStart", false)
                .putLong("lastPopupTeaserReleaseId", 0).putLong("heavyUserLastAskDate", System.currentTimeMillis() - 31 * day).commit();
        for (int i = 1; i <= 3; i++) {
            ContentValues row = new ContentValues();
            row.put("_id", 9200 + i);
            row.put("articleId", 1200 + i);
            row.put("purchaseDate", System.currentTimeMillis() - i * day);
            app.getContentResolver().insert(MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS, row);
        }
        server.delay("/wallet/subscriptions", 2000);
        launchLoggedIn();
        inDialog("Do you like the app?");
        tap(inDialog("Rate now"));
        assertEquals("market://details?id=" + app.getPackageName(), device.outside.get(device.outside.size() - 1).getDataString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("heavyUserMayAsk", true));
    }

    @Test
    public void aPushForAnAlbumOpensTheAlbum() throws Exception {
        launchLoggedIn();
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.constants_gcm_sender_id), "GCM", null);
        until("the app registered for push", () -> token.equals(server.pushRegistrationOf(MSISDN)));

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", app.getString(R.string.constants_gcm_sender_id)).putExtra("contentType", "Album")
                .putExtra("content", "130").putExtra("notificationText", "New album: Signal Fires"));
        device.settle();
        Notification push = notification(1);
        assertEquals("New album: Signal Fires", shadowOf(push).getContentText());
        push.contentIntent.send();
        assertTrue(device.settle() instanceof AlbumDetailsActivity);
        shown("Signal Fires");
        shown("Weathervane");
    }

    /** Cancels the user's subscription to this package at the backend, as the customer service does. */
    private void cancelAtServer(String packageId) throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL("http://127.0.0.1:" + MmmsServer.DEFAULT_PORT
                + "/api/login?msisdn=" + MSISDN + "&codeType=PASSWORD&code=" + PASSWORD + "&clientType=APP").openConnection();
        assertEquals(200, login.getResponseCode());
        HttpURLConnection cancel = (HttpURLConnection) new URL("http://127.0.0.1:" + MmmsServer.DEFAULT_PORT
                + "/api/purchase/subscription/cancel/" + packageId + "?clientType=APP").openConnection();
        cancel.setRequestMethod("DELETE");
        cancel.setRequestProperty("Cookie", login.getHeaderField("Set-Cookie").split(";")[0]);
        assertEquals(204, cancel.getResponseCode());
    }
}
