package com.quaravex.android.app.music;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quaravex.android.app.music.activities.MainActivity;
import com.quaravex.android.app.music.activities.PostPurchaseActivity;
import com.quaravex.android.app.music.activities.SubscriptionsActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.database.contentprovider.MmmsContentProvider;
import com.quaravex.android.app.music.database.tables.DownloadedState;
import com.quaravex.android.app.music.models.view.DownloadedTracksModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import stubs.mmms.MmmsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PurchaseTest extends AppTest {

    @Test
    public void previewOfAListRowPlaysTheTrackAndStops() throws Exception {
        // The phone can stream the track's preview from the server.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:" + MmmsServer.DEFAULT_PORT + "/media/prelisten/1002.wav"),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        launchLoggedIn();
        tap(shown("Top tracks"));
        View row = row("Lantern Row");
        tap(row.findViewById(R.id.imageFront));
        ViewFlipper flipper = row.findViewById(R.id.viewFlipper);
        until("preview playing", () -> player[0].isPlaying());
        assertEquals(1, flipper.getDisplayedChild());

        tap(row.findViewById(R.id.imageBack));
        assertEquals(false, player[0].isPlaying());
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void buyingATrackWithCreditsLowersTheBalanceAndPutsItInTheWallet() throws Exception {
        launchLoggedIn();
        tap(shown("Top tracks"));
        tap(row("Lantern Row").findViewById(R.id.preBuy));
        until("the bought track in the wallet", () -> MmmsApplication.getInstance().getWalletStore().findByArticleId(1002) != null);
        assertEquals(2, MmmsApplication.getInstance().getRemainingCredits());
        try (Cursor c = app.getContentResolver().query(MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS, null,
                "articleId = ?", new String[] {"1002"}, null)) {
            assertEquals(1, c.getCount());
        }
        shown("2");
    }

    @Test
    public void aUserBeyondTheChargeLimitGetsTheOutOfChargeMessage() throws Exception {
        rememberLogin("491709876543", "solberg2");
        device.launch();
        tap(shown("Top tracks"));
        tap(row("Lantern Row").findViewById(R.id.preBuy));
        Dialog options = device.dialog();
        tap(inDialog(options, app.getString(R.string.terms_of_use_link)));
        until("terms of use", () -> device.dialog() != options && find(device.dialog(), "Allgemeine Geschäftsbedingungen") != null);
        device.dialog().cancel();
        tap(rowOf(inDialog(options, "Music Flat S")).findViewById(R.id.buy));
        until("out of charge", () -> find(device.dialog(), app.getString(R.string.purchase_result_dialogMessage_msisdn_out_of_charge)) != null);
        assertEquals(null, MmmsApplication.getInstance().getWalletStore().findByArticleId(1002));
    }

    @Test
    public void aPackageBoughtThroughACampaignLinkAddsItsCredits() throws Exception {
        launchLoggedIn();
        device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.example.com/subscriptions?cc=spring24")));
        until("campaign noted", () -> "spring24".equals(server.campaignOf(MSISDN)));
        Activity subscriptions = device.current();
        assertTrue(subscriptions instanceof SubscriptionsActivity);
        ListView held = subscriptions.findViewById(android.R.id.list);
        until("the user's Music Flat S, above the packages", () -> held.getCount() == 1);
        tap(packageScrolledTo(subscriptions, "Music Flat L").findViewById(R.id.buy));
        until("confirmation", () -> find(device.dialog(), app.getString(R.string.packagePurchaseConfirmationDialogFragment_Message)) != null);
        until("new balance", () -> MmmsApplication.getInstance().getRemainingCredits() == 23);
        until("packages listed again", () -> subscriptions.findViewById(R.id.packagesPanel).getVisibility() == View.VISIBLE);
        assertEquals(3, ((ListView) subscriptions.findViewById(R.id.packageList)).getAdapter().getCount());
        tap(device.dialog().findViewById(R.id.okButton));
        assertTrue(device.current() instanceof MainActivity);

        // With two subscriptions at the top, the packages below can still be scrolled to and bought.
        Activity again = tap(((View) shown("23").getParent()).findViewById(R.id.image));
        ListView heldNow = again.findViewById(android.R.id.list);
        until("two subscriptions", () -> heldNow.getCount() == 2);
        heldNow.smoothScrollToPosition(1);
        device.frames(500);
        assertFullyShown(swipedOnScreen(heldNow.getChildAt(heldNow.getChildCount() - 1).findViewById(R.id.headline))); // its name
        tap(packageScrolledTo(again, "Starter Pack").findViewById(R.id.buy));
        until("new balance", () -> MmmsApplication.getInstance().getRemainingCredits() == 25);
    }

    @Test
    public void aPackageBoughtWithoutSubscriptionsIsListedAfterwards() throws Exception {
        rememberLogin("491709876543", "solberg2"); // their Starter Pack has run out
        device.launch();
        Activity subscriptions = device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.example.com/subscriptions")));
        View held = subscriptions.findViewById(R.id.subscriptionListPanel);
        until("no subscriptions", () -> held.getVisibility() == View.GONE);
        tap(packageScrolledTo(subscriptions, "Starter Pack").findViewById(R.id.buy));
        until("new balance", () -> MmmsApplication.getInstance().getRemainingCredits() == 2);
        until("the new subscription shown", () -> held.getVisibility() == View.VISIBLE
                && ((ListView) subscriptions.findViewById(android.R.id.list)).getCount() == 1);
    }

    /** The package row with this title, once a swipe brought it on screen; fails unless its title and Buy button show whole. */
    private View packageScrolledTo(Activity subscriptions, String title) {
        ListView packages = subscriptions.findViewById(R.id.packageList);
        until("package " + title, () -> subscriptions.findViewById(R.id.packagesPanel).getVisibility() == View.VISIBLE
                && packages.getChildCount() == packages.getAdapter().getCount());
        for (int i = 0; i < packages.getChildCount(); i++) {
            View row = packages.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.titleCount)).getText())) {
                swipedOnScreen(row);
                assertFullyShown(row.findViewById(R.id.titleCount));
                assertFullyShown(row.findViewById(R.id.buy));
                return row;
            }
        }
        throw new AssertionError("no package " + title);
    }

    /** Scrolls the view's whole rectangle on screen, as a finger swipes it there. */
    private View swipedOnScreen(View v) {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()));
        device.frames(500);
        return v;
    }

    private static void assertFullyShown(View v) {
        Rect shown = new Rect();
        assertTrue(v + " not whole on screen", v.getGlobalVisibleRect(shown) && shown.width() == v.getWidth() && shown.height() == v.getHeight());
    }

    @Test
    public void aVoucherCodeIsRedeemedOrRefused() throws Exception {
        Activity a = launchLoggedIn();
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        device.frames(500);
        tap(shown(app.getString(R.string.redeem_voucher)));
        Dialog voucher = device.dialog();
        EditText code = voucher.findViewById(R.id.voucherInput);
        code.setText("NOSUCHCODE");
        tap(voucher.findViewById(R.id.okButton));
        until("refusal", () -> find(voucher, app.getString(R.string.redeemVoucherDialogFragment_voucherNotFound)) != null);
        voucher.cancel();

        // A voucher link opens the dialog with its code filled in.
        device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.example.com/voucher/FLATL2025")));
        until("voucher dialog", () -> dialogWith(R.id.voucherInput) != null);
        Dialog linked = dialogWith(R.id.voucherInput);
        assertEquals("FLATL2025", ((EditText) linked.findViewById(R.id.voucherInput)).getText().toString());
        tap(linked.findViewById(R.id.okButton));
        until("redeemed", () -> linked.findViewById(R.id.successMessage).getVisibility() == View.VISIBLE);
        until("new balance", () -> MmmsApplication.getInstance().getRemainingCredits() == 23);
    }

    @Test
    public void albumsWithSinglyBoughtTracksAreRefusedOthersAskBeforeDownloadingOverMobileData() throws Exception {
        launchLoggedIn();
        tap(shown("Top albums"));
        tap(row("Harbour Nights").findViewById(R.id.preBuy));
        tap(row("Harbour Nights").findViewById(R.id.buy));
        assertTrue(device.current() instanceof PostPurchaseActivity);
        shown(app.getString(R.string.album_has_purchased_tracks));
        tap(shown(app.getString(R.string.continue_shopping)));

        tap(row("Paper Planes").findViewById(R.id.preBuy));
        tap(row("Paper Planes").findViewById(R.id.buy));
        tap(rowOf(inDialog(device.dialog(), "Music Flat S")).findViewById(R.id.buy));
        Dialog ask = device.dialog();
        inDialog(ask, "Paper Planes");
        assertEquals(1, MmmsApplication.getInstance().getRemainingCredits());
        tap(inDialog(ask, app.getString(R.string.download)));
        until("the album's tracks downloaded", () -> downloaded(1201) && downloaded(1202) && downloaded(1203));
    }

    private static boolean downloaded(long articleId) {
        DownloadedTracksModel m = MmmsApplication.getInstance().getWalletStore().findByArticleId(articleId);
        return m != null && m.getState() == DownloadedState.DONE;
    }

    /** The list row (a ListView child) showing this title. */
    private View row(String title) {
        return rowOf(shown(title));
    }

    private static View rowOf(View v) {
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }

    private static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i);
        }
        return null;
    }

    private static View inDialog(Dialog d, String text) {
        View v = find(d, text);
        assertNotNull(text, v);
        return v;
    }

    private static View find(Dialog d, String text) {
        return d == null ? null : find(d.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
