package com.quaravex.musicshop;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quaravex.musicshop.activities.RenderableUserZoneActivity;
import com.quaravex.musicshop.activities.TrackDetailsActivity;
import com.quaravex.musicshop.activities.AlbumDetailsActivity;
import com.quaravex.nitro.templates.RenderableMyWalletActivity;
import com.quaravex.nitro.templates.RenderablePurchaseHistoryActivity;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Buying music: paying with the phone bill, spending subscription credits, the wallet and the purchase history. */
public class PurchaseTest extends AppTest {

    /** The view showing this text in a dialog on screen, scrolled into view as the user scrolls the dialog. */
    private View inDialogScrolled(String text) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; device.settle(300)) {
            device.frames(50);
            for (Dialog d : device.showing()) {
                View v = find(d.getWindow().getDecorView(), text);
                if (v == null) continue;
                v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
                device.frames(100);
                return v;
            }
        }
        return inDialog(text);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** From home to one of the user's own pages under "My account". */
    private void openAccountPage(String link, Class<? extends android.app.Activity> screen) {
        tap(shown("My account"));
        rendered(RenderableUserZoneActivity.class);
        tap(shown(link));
        rendered(screen);
    }

    /** Waits for a dialog to say this (in its text or its web content). */
    private void dialogSays(String text) {
        until("a dialog saying: " + text, () -> device.dialogs().contains(text));
    }

    /** Opens the track Glass Summer and pays its price from the account balance. */
    private void payForGlassSummer() {
        tap(shown("Glass Summer"));
        rendered(TrackDetailsActivity.class);
        tap(shown("1,29 €"));
        tap(inDialog("Buy"));
        tap(inDialogScrolled("€1.29"));
    }

    @Test
    public void payingForATrackMakesItOwnedAndListsItInTheWalletAndHistory() {
        startSignedInAs("491701234567");
        payForGlassSummer();
        dialogSays("Your purchase is complete.");
        tap(inDialog("Close"));
        until("the track is owned and downloaded", () -> onScreen("Play"));
        assertEquals("Alice paid 1.29", "23.71", user("491701234567").get("balance").getAsString());
        device.back();
        rendered(com.quaravex.musicshop.activities.MainActivity.class);
        openAccountPage("My music", RenderableMyWalletActivity.class);
        shown("Glass Summer");
        device.back();
        rendered(RenderableUserZoneActivity.class);
        device.elapse(Duration.ofSeconds(1)); // the list takes no second tap within a second of the first
        tap(shown("Purchase history"));
        rendered(RenderablePurchaseHistoryActivity.class);
        shown("Glass Summer");
        shown("Purchase"); // the transaction's type, in words
    }

    @Test
    public void anAlbumIsBoughtWithASubscriptionCredit() {
        startSignedInAs("491705555555");
        tap(shown("9,99 €"));
        JsonObject carol = user("491705555555");
        until("a credit is spent", () -> carol.getAsJsonArray("subscriptions").get(0).getAsJsonObject().get("credits").getAsInt() == 2);
        device.settle(2000);
        assertEquals("her balance untouched", "10.00", carol.get("balance").getAsString());
        assertTrue("no error\n" + screen(), device.dialog() == null);
        openAccountPage("My music", RenderableMyWalletActivity.class);
        shown("Glass Summer");
    }

    @Test
    public void aRefusedPaymentShowsItsReason() {
        startSignedInAs("491709876543");
        payForGlassSummer();
        dialogSays("Your balance is too low for this purchase.");
        tap(inDialog("Close"));
        assertTrue("the track is still for sale\n" + screen(), onScreen("1,29 €") && !onScreen("Play"));
        assertEquals("0.50", user("491709876543").get("balance").getAsString());
    }

    @Test
    public void anInAppSubscriptionStaysUnpaid() {
        server.state("catalogue").getAsJsonArray("subscriptionTypes").get(0).getAsJsonObject().addProperty("payment_platform", "in_app");
        startSignedInAs("491701234567");
        openAccountPage("Subscriptions", com.quaravex.musicshop.activities.RenderableManageSubscriptionsActivity.class);
        tap(shown("Subscribe for 4,99 €  Buy"));
        tap(inDialog("OK"));
        dialogSays("Subscription failed");
        JsonObject alice = user("491701234567");
        assertEquals("no subscription", 0, alice.getAsJsonArray("subscriptions").size());
        assertEquals("nothing charged", "25.00", alice.get("balance").getAsString());
    }

    @Test
    public void aSignedOutUserSignsInBeforePaying() {
        launch();
        tap(inDialog("Not now"));
        tap(inDialog("Accept"));
        tap(shown("Glass Summer"));
        rendered(TrackDetailsActivity.class);
        tap(shown("1,29 €"));
        until("the operator's sign-in page", () -> device.page().contains("Sign in"));
        device.submit("Sign in", "msisdn", "491701234567", "password", "alice123");
        inDialog("Confirm purchase");
    }

    @Test
    public void aUserWithoutSubscriptionsReadsTheEmptyNoteAboveThePackages() {
        startSignedInAs("491701234567");
        openAccountPage("Subscriptions", com.quaravex.musicshop.activities.RenderableManageSubscriptionsActivity.class);
        View noteView = shown("You have no subscription yet"), packageView = (View) shown("Music 30").getParent();
        int[] note = new int[2], firstPackage = new int[2];
        noteView.getLocationOnScreen(note);
        packageView.getLocationOnScreen(firstPackage);
        assertTrue("the note covers the first package's card\n" + screen(), note[1] + noteView.getHeight() <= firstPackage[1]);
    }
}
