package com.quaravex.musicshop;

import android.net.ConnectivityManager;

import org.junit.Test;

public class PurchaseTest extends AppTest {

    /** Starts the app on mobile data, where the operator signs the line's user in. */
    private void launchSignedInAs(String msisdn) {
        server.state("users").getAsJsonObject("network").addProperty("msisdn", msisdn);
        network(ConnectivityManager.TYPE_MOBILE);
        launch();
        device.settle(1000);
    }

    @Test
    public void scratch() {
        launchSignedInAs("491701234567");
        System.out.println("HOME\n" + screen());
        while (device.dialog() != null) {
            System.out.println("DIALOG " + device.dialogs());
            if (onDialog("Not now")) tap(inDialog("Not now"));
            else if (onDialog("Accept")) tap(inDialog("Accept"));
            else break;
        }
        tap(shown("1,29 €"));
        device.settle(2000);
        System.out.println("AFTER TAP\n" + screen());
        tap(inDialog("Buy"));
        device.settle(2000);
        System.out.println("OPTIONS\n" + screen());
    }

    private boolean onDialog(String text) {
        return device.dialogs().contains(text);
    }
}
