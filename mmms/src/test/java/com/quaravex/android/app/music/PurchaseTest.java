package com.quaravex.android.app.music;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quaravex.android.app.music.activities.MainActivity;
import com.quaravex.android.app.music.activities.SubscriptionsActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.database.contentprovider.MmmsContentProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends AppTest {

    @Test
    public void previewOfAListRowPlaysTheTrackAndStops() throws Exception {
        // The phone streams what the server serves as audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> playable(source) ? new ShadowMediaPlayer.MediaInfo(30000, 0) : null);
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        launchLoggedIn();
        View row = row("Lantern Row");
        tap(row.findViewById(R.id.imageFront));
        ViewFlipper flipper = row.findViewById(R.id.viewFlipper);
        until("preview playing", () -> player[0].isPlaying());
        assertTrue(shadowOf(player[0]).getDataSource().toString().endsWith("/media/prelisten/1002.wav"));
        assertEquals(1, flipper.getDisplayedChild());

        tap(row.findViewById(R.id.imageBack));
        assertEquals(false, player[0].isPlaying());
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void buyingATrackWithCreditsLowersTheBalanceAndPutsItInTheWallet() throws Exception {
        launchLoggedIn();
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
        tap(row("Lantern Row").findViewById(R.id.preBuy));
        Dialog options = device.dialog();
        tap(inDialog(options, app.getString(R.string.terms_of_use_link)));
        until("terms of use", () -> device.dialog() != options && find(device.dialog(), "Terms of use") != null);
        device.dialog().cancel();
        tap(inDialog(options, "Music Flat S").getRootView().findViewById(R.id.buy));
        until("out of charge", () -> find(device.dialog(), app.getString(R.string.purchase_result_dialogMessage_msisdn_out_of_charge)) != null);
        assertEquals(null, MmmsApplication.getInstance().getWalletStore().findByArticleId(1002));
    }

    @Test
    public void buyingAPackageAddsItsCredits() throws Exception {
        Activity a = launchLoggedIn();
        tap(a.findViewById(R.id.app_toolbar).findViewById(R.id.image));
        assertTrue(device.current() instanceof SubscriptionsActivity);
        tap(row("Music Flat L").findViewById(R.id.buy));
        until("confirmation", () -> find(device.dialog(), app.getString(R.string.packagePurchaseConfirmationDialogFragment_Message)) != null);
        until("new balance", () -> MmmsApplication.getInstance().getRemainingCredits() == 23);
        tap(inDialog(device.dialog(), "OK"));
        assertTrue(device.current() instanceof MainActivity);
    }

    @Test
    public void aVoucherCodeIsRedeemedOrRefused() throws Exception {
        launchLoggedIn();
        tap(shown(app.getString(R.string.redeem_voucher)));
        Dialog voucher = device.dialog();
        EditText code = voucher.findViewById(R.id.voucherInput);
        code.setText("NOSUCHCODE");
        tap(voucher.findViewById(R.id.okButton));
        until("refusal", () -> find(voucher, app.getString(R.string.redeemVoucherDialogFragment_voucherNotFound)) != null);

        code.setText("FLATL2025");
        tap(voucher.findViewById(R.id.okButton));
        until("redeemed", () -> voucher.findViewById(R.id.successMessage).getVisibility() == View.VISIBLE);
        until("new balance", () -> MmmsApplication.getInstance().getRemainingCredits() == 23);
    }

    private static boolean playable(DataSource source) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(source.toString()).openConnection();
            try {
                return c.getResponseCode() == 200 && c.getContentType().startsWith("audio/");
            } finally {
                c.disconnect();
            }
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** The list row (a ListView child) showing this title. */
    private View row(String title) {
        View v = shown(title);
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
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
