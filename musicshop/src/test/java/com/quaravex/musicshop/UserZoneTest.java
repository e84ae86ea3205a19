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
        com.google.gson.JsonObject analytics = com.google.gson.JsonParser.parseString("{\"enabled\": true, \"mixpanel\": {\"token\": \"mp-token\"}}").getAsJsonObject();
        server.state("config").getAsJsonObject("clientConfig").add("analytics", analytics);
        launchSignedInAs("491701234567");
        tap(shown("My account"));
        shown("Settings");
        device.settle(5000);
        System.out.println("DONE");
    }
}
