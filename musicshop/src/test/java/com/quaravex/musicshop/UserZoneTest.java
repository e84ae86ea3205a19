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
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            java.io.StringWriter w = new java.io.StringWriter();
            e.printStackTrace(new java.io.PrintWriter(w));
            try { java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/msuser/uncaught.txt"), t.getName() + "\n" + w, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND); } catch (Exception x) { }
        });
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                StringBuilder b = new StringBuilder("THREAD " + e.getKey().getName() + "\n");
                for (StackTraceElement el : e.getValue()) b.append("   ").append(el).append("\n");
                try { java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/msuser/hook.txt"), b, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND); } catch (Exception x) { }
            }
        }));
        com.google.gson.JsonObject analytics = com.google.gson.JsonParser.parseString("{\"enabled\": true, \"mixpanel\": {\"token\": \"mp-token\"}}").getAsJsonObject();
        server.state("config").getAsJsonObject("clientConfig").add("analytics", analytics);
        launchSignedInAs("491701234567");
        tap(shown("My account"));
        shown("Settings");
        device.settle(5000);
        System.out.println("DONE");
    }
}
