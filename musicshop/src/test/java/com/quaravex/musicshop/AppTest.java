package com.quaravex.musicshop;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravex.musicshop.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.device.Device;
import stubs.nitro.NitroServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The music shop under Robolectric against the nitro stand-in server, as the device runs it. */
@RunWith(NewProcessRunner.class)
public abstract class AppTest {
    public static final int PORT = 18082;

    protected NitroServer server;
    protected Application app;
    protected Device device;

    @Before
    public void startDevice() throws Exception {
        server = new NitroServer(new File("../stubs/musicshop-server/data"));
        for (long end = System.currentTimeMillis() + 600000; ; Thread.sleep(200)) {
            try {
                server.start(PORT);
                break;
            } catch (java.io.UncheckedIOException busy) { // another test run holds the app's server port
                if (System.currentTimeMillis() > end) throw busy;
            }
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device = new Device();
        network(ConnectivityManager.TYPE_WIFI);
    }

    /** The network the phone is on: ConnectivityManager.TYPE_WIFI (the default here) or TYPE_MOBILE (mobile data, where the app tries its auto-login). */
    protected void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app from its launcher icon and follows it to the home screen with its structure rendered. */
    protected Activity launch() {
        device.launch();
        return rendered(MainActivity.class);
    }

    /** Starts the app on mobile data, where the operator signs the line's user in, and answers the welcome popups. */
    protected void startSignedInAs(String msisdn) {
        server.state("users").getAsJsonObject("network").addProperty("msisdn", msisdn);
        network(ConnectivityManager.TYPE_MOBILE);
        launch();
        device.settle(1000);
        while (device.dialogs().contains("[Not now]") || device.dialogs().contains("[Accept]"))
            tap(inDialog(device.dialogs().contains("[Not now]") ? "Not now" : "Accept"));
    }

    /** The stand-in server's record of the user with this number. */
    protected com.google.gson.JsonObject user(String msisdn) {
        for (com.google.gson.JsonElement u : server.state("users").getAsJsonArray("users"))
            if (msisdn.equals(u.getAsJsonObject().get("msisdn").getAsString())) return u.getAsJsonObject();
        throw new AssertionError(msisdn);
    }

    /** Follows the app until an activity of this class is on top with its structure rendered (no loading indicator). */
    protected Activity rendered(Class<? extends Activity> screen) {
        return until(screen.getSimpleName() + " rendered", () -> screen.isInstance(device.current())
                && device.current().findViewById(com.quaravex.nitro.R.id.loading_indicator) == null);
    }

    /** The screen as a user reads it: the top activity, then the dialogs showing over it. */
    protected String screen() {
        return (device.current() == null ? "(no activity)\n" : Device.screen(device.current())) + device.dialogs();
    }

    /** The view on screen showing exactly this text, scrolled to as a user scrolls, waiting up to 10 s for it; fails when it does not come. */
    protected View shown(String text) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            View v = find(device.current().getWindow().getDecorView(), text, true);
            if (v == null) {
                v = find(device.current().getWindow().getDecorView(), text, false);
                if (v != null) { // laid out below or beside the visible part: scroll it into view
                    v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
                    device.frames(100);
                    v = find(device.current().getWindow().getDecorView(), text, true);
                }
            }
            if (v != null) return v;
            if (System.currentTimeMillis() > end) fail("not on screen: " + text + "\n" + screen());
            device.settle(500);
        }
    }

    /** The view showing exactly this text in a dialog on screen, waiting up to 10 s for it; fails when it does not come. */
    protected View inDialog(String text) {
        for (long end = System.currentTimeMillis() + 10000; ; device.settle(300)) {
            device.frames(50); // lets the dialogs' windows lay out
            for (android.app.Dialog d : device.showing()) {
                View v = find(d.getWindow().getDecorView(), text, true);
                if (v != null) return v;
            }
            if (System.currentTimeMillis() > end) fail("no dialog shows: " + text + "\n" + screen());
        }
    }

    /** Follows the app until the condition holds, for up to 20 s, the device's clock running meanwhile; fails when it does not. */
    protected Activity until(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); device.settle(300)) {
            device.frames(250);
            if (System.currentTimeMillis() > end) fail("never came: " + what + "\n" + screen());
        }
        return device.current();
    }

    /** Whether a view showing exactly this text is on screen now. */
    protected boolean onScreen(String text) {
        Activity top = device.current();
        return top != null && find(top.getWindow().getDecorView(), text, true) != null;
    }

    private static View find(View v, String text, boolean visible) {
        if (v.getVisibility() != View.VISIBLE || visible && !v.getGlobalVisibleRect(new Rect())) return null;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text, visible);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Taps the view as a finger does: the nearest clickable view around it. */
    protected Activity tap(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable()) {
                p.performClick();
                break;
            }
        }
        device.frames(500);
        return device.settle();
    }
}
