package com.quaravex.musicshop;

import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import stubs.device.Device;

public class UserZoneTest extends AppTest {

    /** Starts the app on mobile data, where the operator signs the line's user in. */
    private void launchSignedInAs(String msisdn) {
        server.state("users").getAsJsonObject("network").addProperty("msisdn", msisdn);
        network(ConnectivityManager.TYPE_MOBILE);
        launch();
    }

    private static Spinner spinner(View v) {
        if (v instanceof Spinner) return (Spinner) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            Spinner s = spinner(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    @Test
    public void scratch() {
        launchSignedInAs("491701234567");
        tap(shown("My account"));
        shown("Settings");
        Spinner spinner = spinner(device.current().getWindow().getDecorView());
        spinner.performClick();
        device.frames(300);
        PopupWindow popup = org.robolectric.Shadows.shadowOf(app).getLatestPopupWindow();
        System.out.println("POPUP " + popup + " " + (popup == null ? null : popup.getContentView()));
        ListView list = (ListView) (popup.getContentView() instanceof ListView ? popup.getContentView() : null);
        System.out.println("LIST " + list + " children " + (list == null ? -1 : list.getChildCount()));
        list.performItemClick(list.getChildAt(1), 1, 0);
        for (int i = 0; i < 8; i++) {
            device.settle(3000);
            device.frames(500);
            System.out.println("AFTER " + i + "\n" + Device.screen(device.current()) + device.dialogs());
        }
    }
}
