package com.quaravex.musicshop;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Signing in to the shop: the operator's web sign-in, the PIN sent by SMS, the limit on devices. */
public class SignInTest extends AppTest {

    /** From home, past the welcome popups, to "My account" and its "Sign in". */
    private void openSignIn() {
        launch();
        tap(inDialog("Not now"));
        tap(inDialog("Accept"));
        tap(shown("My account"));
        tap(shown("Sign in"));
    }

    /** Types into the text field of the dialog on screen, as the user does. */
    private void type(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            EditText field = d.isShowing() ? field(d.getWindow().getDecorView()) : null;
            if (field != null) {
                field.setText(text);
                return;
            }
        }
        throw new AssertionError("no text field in a dialog\n" + screen());
    }

    private static EditText field(View v) {
        if (v instanceof EditText && v.isShown()) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText hit = field(((ViewGroup) v).getChildAt(i));
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The view showing this text, the lists on screen scrolled down as the user swipes until it shows. */
    private View scrolledTo(String text) {
        for (int i = 0; i < 20 && !onScreen(text); i++) {
            scrollLists(device.current().getWindow().getDecorView());
            device.frames(100);
        }
        return shown(text);
    }

    private static void scrollLists(View v) {
        if (v instanceof androidx.recyclerview.widget.RecyclerView) v.scrollBy(0, 200);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scrollLists(((ViewGroup) v).getChildAt(i));
    }

    @Test
    public void signInWithNumberAndPassword() {
        openSignIn();
        until("the operator's sign-in page", () -> device.page().contains("Sign in"));
        device.submit("Sign in", "msisdn", "491701234567", "password", "alice123");
        shown("You are signed in.");
        JsonArray devices = user("491701234567").getAsJsonArray("devices");
        assertEquals("this phone is registered to Alice", 1, devices.size());
    }

    @Test
    public void theServerRefusesAWrongPassword() {
        openSignIn();
        until("the operator's sign-in page", () -> device.page().contains("Sign in"));
        device.submit("Sign in", "msisdn", "491701234567", "password", "alice321");
        assertTrue(device.page(), device.page().contains("Wrong mobile number or password."));
        device.submit("Cancel");
        device.frames(500);
        assertTrue("still signed out\n" + screen(), onScreen("Guest") && !onScreen("You are signed in."));
        assertEquals("no device registered", 0, user("491701234567").getAsJsonArray("devices").size());
    }

    @Test
    public void signInWithThePinSentBySms() {
        server.state("config").getAsJsonObject("clientConfig").addProperty("wifiAutoVerify", "true");
        openSignIn();
        inDialog("Sign in with your mobile number");
        type("12345");
        tap(inDialog("Send PIN"));
        inDialog("Enter your mobile number with country code.");
        type("1701234567");
        tap(inDialog("Send PIN"));
        inDialog("Waiting for the SMS");
        device.receiveSms("MusicShop", "Your music shop PIN is " + server.pinFor("491701234567"));
        shown("You are signed in.");
        assertEquals("this phone is registered to Alice", 1, user("491701234567").getAsJsonArray("devices").size());
    }

    @Test
    public void overTheDeviceLimitTheUserRemovesTheOtherDevices() {
        JsonObject bob = user("491709876543"), other = new JsonObject();
        other.addProperty("installationUuid", "bobs-tablet");
        other.addProperty("deviceId", "dev-tablet");
        bob.getAsJsonArray("devices").add(other);
        openSignIn();
        until("the operator's sign-in page", () -> device.page().contains("Sign in"));
        device.submit("Sign in", "msisdn", "491709876543", "password", "bob123");
        inDialog("Too many devices");
        assertEquals("the tablet holds Bob's only place", "bobs-tablet", bob.getAsJsonArray("devices").get(0).getAsJsonObject().get("installationUuid").getAsString());
        tap(inDialog("Remove devices"));
        until("the popup closes", () -> device.dialog() == null);
        JsonArray devices = bob.getAsJsonArray("devices");
        assertEquals("only this phone is registered: " + devices, 1, devices.size());
        assertTrue(!"bobs-tablet".equals(devices.get(0).getAsJsonObject().get("installationUuid").getAsString()));
    }

    @Test
    public void signingOutForgetsTheUserAndThisDevice() {
        server.state("users").getAsJsonObject("network").addProperty("msisdn", "491701234567");
        network(android.net.ConnectivityManager.TYPE_MOBILE);
        launch();
        until("signed in", () -> user("491701234567").getAsJsonArray("devices").size() == 1);
        server.state("users").getAsJsonObject("network").remove("msisdn");
        while (device.dialogs().contains("[Not now]") || device.dialogs().contains("[Accept]"))
            tap(inDialog(device.dialogs().contains("[Not now]") ? "Not now" : "Accept"));
        tap(shown("My account"));
        rendered(com.quaravex.musicshop.activities.RenderableUserZoneActivity.class);
        tap(scrolledTo("Sign out"));
        until("this phone's registration is deleted", () -> user("491701234567").getAsJsonArray("devices").size() == 0);
        tap(shown("My account"));
        shown("Sign in");
    }
}
