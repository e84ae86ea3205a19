package com.quaravex.musicshop;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.Device;

public class ActionsTest extends AppTest {

    private void launchSignedInAs(String msisdn) {
        server.state("users").getAsJsonObject("network").addProperty("msisdn", msisdn);
        network(ConnectivityManager.TYPE_MOBILE);
        launch();
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText s = editText(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    private void dump(String what) {
        device.settle(2000);
        device.frames(300);
        System.out.println(what + "\n" + Device.screen(device.current()) + device.dialogs());
    }

    @Test
    public void scratch() {
        launchSignedInAs("491705555555");
        tap(shown("My account"));
        tap(shown("Subscriptions"));
        tap(shown("Cancel"));
        dump("CANCELLED");
        System.out.println("SUBS " + server.state("users").getAsJsonArray("users").get(2).getAsJsonObject().get("subscriptions"));
        tap(inDialog("Close"));
        tap(shown("Restore"));
        dump("RESTORE");
    }
}
