package com.quaravex.musicshop;

import org.junit.Test;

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
    public void promoPopupWaitsItsIntervalBeforeShowingAgain() {
        launch();
        tap(inDialog("Not now"));
        device.back();

        launch();
        assertFalse(device.dialogs(), device.dialogs().contains("Welcome to the music shop"));
    }
}
