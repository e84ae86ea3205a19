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
        tap(inDialogScrolled("€1.29"));
        device.settle(3000);
        device.frames(500);
        System.out.println("PAID\n" + screen());
        tap(inDialog("Close"));
        device.settle(3000);
        System.out.println("HOME2\n" + screen());
    }

    /** The view showing this text in a dialog on screen, scrolled into view as the user scrolls the dialog. */
    private android.view.View inDialogScrolled(String text) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; device.settle(300)) {
            device.frames(50);
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                android.view.View v = d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
                if (v == null) continue;
                v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
                device.frames(100);
                return v;
            }
        }
        return inDialog(text);
    }

    private static android.view.View find(android.view.View v, String text) {
        if (v.getVisibility() != android.view.View.VISIBLE) return null;
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString().trim())) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View hit = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }

    private boolean onDialog(String text) {
        return device.dialogs().contains(text);
    }
}
