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

    private JsonObject user(String msisdn) {
        for (com.google.gson.JsonElement u : server.state("users").getAsJsonArray("users"))
            if (msisdn.equals(u.getAsJsonObject().get("msisdn").getAsString())) return u.getAsJsonObject();
        throw new AssertionError(msisdn);
    }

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
    public void scratchPin() {
        server.state("config").getAsJsonObject("clientConfig").addProperty("wifiAutoVerify", "true");
        openSignIn();
        device.settle(1000);
        System.out.println("POPUP\n" + screen());
        type("491701234567");
        tap(inDialog("Send PIN"));
        device.settle(2000);
        System.out.println("AUTO\n" + screen() + " PIN " + server.pinFor("491701234567"));
        device.receiveSms("MusicShop", "Your music shop PIN is " + server.pinFor("491701234567"));
        device.settle(2000);
        System.out.println("AFTER\n" + screen());
    }

    @Test
    public void scratchLimit() {
        JsonObject bob = user("491709876543");
        JsonObject other = new JsonObject();
        other.addProperty("installationUuid", "other-phone");
        other.addProperty("deviceId", "dev-other");
        bob.getAsJsonArray("devices").add(other);
        openSignIn();
        until("the operator's sign-in page", () -> device.page().contains("Sign in"));
        device.submit("Sign in", "msisdn", "491709876543", "password", "bob123");
        device.settle(2000);
        device.frames(300);
        System.out.println("LIMIT\n" + screen());
        tap(inDialog("Remove devices"));
        device.settle(2000);
        System.out.println("AFTER\n" + screen() + bob.getAsJsonArray("devices"));
    }
}
