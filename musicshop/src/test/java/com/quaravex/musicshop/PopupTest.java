package com.quaravex.musicshop;

import android.net.ConnectivityManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The popups home checks at its start, each shown by its rule and answered as the app does. */
public class PopupTest extends AppTest {

    @Test
    public void gdprPopupShowsUntilAccepted() {
        launch();
        inDialog("Your privacy");
        tap(inDialog("Decline"));
        assertNull("declining closes the app", device.current());

        launch();
        tap(inDialog("Accept"));
        device.back();

        launch();
        assertFalse(device.dialogs(), device.dialogs().contains("Your privacy"));
    }

    @Test
    public void termsPopupAsksSubscribersUntilAccepted() {
        server.state("users").getAsJsonObject("network").addProperty("msisdn", "491705555555"); // Carol, subscribed
        userData("491705555555").addProperty("termsAndConditionsAcceptedVersion", "1"); // the terms are at version 2 now
        network(ConnectivityManager.TYPE_MOBILE); // the shop signs her in by her line
        launch();
        tap(inDialog("Accept")); // the privacy popup, once
        device.back();

        launch();
        inDialog("New terms and conditions");
        tap(inDialog("Accept"));
        device.back();
        assertEquals("2", userData("491705555555").get("termsAndConditionsAcceptedVersion").getAsString());

        launch();
        assertFalse(device.dialogs(), device.dialogs().contains("New terms and conditions"));
    }

    @Test
    public void gdprPopupAsksSubscribersWhoCancelled() {
        server.state("users").getAsJsonObject("network").addProperty("msisdn", "491705555555"); // Carol, subscribed
        user("491705555555").getAsJsonArray("subscriptions").get(0).getAsJsonObject().addProperty("tagged", true); // she cancelled, it runs to the period's end
        network(ConnectivityManager.TYPE_MOBILE);
        launch();
        inDialog("Your privacy");
    }

    private JsonObject userData(String msisdn) {
        for (JsonElement u : server.state("users").getAsJsonArray("users"))
            if (u.getAsJsonObject().get("msisdn").getAsString().equals(msisdn)) return u.getAsJsonObject().getAsJsonObject("userdata");
        throw new AssertionError(msisdn);
    }

    @Test
    public void promoPopupWaitsItsIntervalBeforeShowingAgain() {
        launch();
        tap(inDialog("Not now"));
        device.back();

        launch();
        assertFalse(device.dialogs(), device.dialogs().contains("Welcome to the music shop"));
    }
}
