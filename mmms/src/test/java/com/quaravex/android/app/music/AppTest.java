package com.quaravex.android.app.music;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quaravex.android.app.music.database.DatabaseHelper;
import com.quaravex.android.app.music.services.DownloadService;
import com.quaravex.android.app.music.services.PurchaseService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import stubs.device.Device;
import stubs.mmms.MmmsServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** The older app under Robolectric against the stand-in server, as the device runs it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String MSISDN = "491701234567";
    public static final String PASSWORD = "harbour1";
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};

    protected MmmsServer server;
    protected Application app;
    protected Device device;

    @Before
    public void startDevice() throws Exception {
        java.net.ResponseCache.setDefault(null); // a service thread of the last test may have installed its cache again
        server = new MmmsServer(new File("../stubs/mmms-server/data"));
        for (long end = System.currentTimeMillis() + 600000; ; Thread.sleep(200)) {
            try {
                server.start(MmmsServer.DEFAULT_PORT);
                break;
            } catch (java.net.BindException busy) { // another test run holds the app's server port
                if (System.currentTimeMillis() > end) throw busy;
            }
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        device = new Device();
        device.bindable(PurchaseService.class);
        device.bindable(DownloadService.class);
    }

    @After
    public void stopServer() {
        server.stop();
        // the support library keeps its LocalBroadcastManager in a static, which outlives this test's app and its receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // so does the app's DatabaseHelper, which would reopen this test's database file in the next test
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        // and the HTTP cache the app installs as the JVM's ResponseCache, which would answer the next test from this test's cache directory
        java.net.ResponseCache.setDefault(null);
    }

    /** A phone on which the app has not been granted its permissions yet. */
    protected void revokePermissions() {
        shadowOf(app).denyPermissions(PERMISSIONS);
    }

    /** The number the phone's SIM reports. */
    protected void phoneNumber(String msisdn) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(msisdn);
    }

    /** Starts the app with an access token the server issued earlier, as a returning user has it. */
    protected Activity launchLoggedIn() throws Exception {
        rememberLogin();
        return device.launch();
    }

    /** Stores an access token the server issued earlier, as a returning user's phone holds it. */
    protected void rememberLogin() throws Exception {
        rememberLogin(MSISDN, PASSWORD);
    }

    protected void rememberLogin(String msisdn, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + MmmsServer.DEFAULT_PORT
                + "/api/login?msisdn=" + msisdn + "&codeType=PASSWORD&code=" + password + "&clientType=APP").openConnection();
        try (InputStream in = c.getInputStream()) {
            JSONObject login = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("msisdn", msisdn)
                    .putString("accessToken", login.getString("token"))
                    .putLong("accessTokenExpirationDate", login.getLong("expirationDate")).commit();
        }
    }

    /** The view on screen showing exactly this text, waiting up to 10 s for it; fails when it does not come. */
    protected View shown(String text) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            View v = find(device.current().getWindow().getDecorView(), text);
            if (v != null) return v;
            if (System.currentTimeMillis() > end) fail("not on screen: " + text + "\n" + Device.screen(device.current()));
            device.settle(500);
        }
    }

    /** The view showing exactly this text in a dialog on screen, waiting up to 10 s for it; fails when it does not come. */
    protected View inDialog(String text) {
        for (long end = System.currentTimeMillis() + 10000; ; device.settle(300)) {
            device.frames(50); // lets the dialogs' windows lay out
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                View v = d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
                if (v != null) return v;
            }
            if (System.currentTimeMillis() > end) fail("no dialog shows: " + text + "\n" + Device.screen(device.current()));
        }
    }

    /** Follows the app until the condition holds, for up to 20 s (downloads run on their own threads); fails when it does not. */
    protected Activity until(String what, java.util.function.BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); device.settle(300)) {
            if (System.currentTimeMillis() > end) fail("never came: " + what + "\n" + Device.screen(device.current()));
        }
        return device.current();
    }

    /** The notification the app posted under this id, as the phone shows it: Android 8+ drops one outside a channel the app made, once the app targets 26 or more. */
    protected Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(id);
        assertNotNull("no notification " + id, n);
        assertTrue("dropped: no channel " + n.getChannelId(), app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O
                || n.getChannelId() != null && manager.getNotificationChannel(n.getChannelId()) != null);
        return n;
    }

    /** Whether a view showing exactly this text is on screen now. */
    protected boolean onScreen(String text) {
        return find(device.current().getWindow().getDecorView(), text) != null;
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return null;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Taps the view as a finger does: the nearest clickable view around it, or the list row it sits in. */
    protected Activity tap(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable()) {
                p.performClick();
                break;
            }
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int position = list.getPositionForView(p);
                list.performItemClick(p, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        device.frames(500);
        return device.settle();
    }

    /**
     * The app as built with bools.xml's is_wallet_hierarchical and is_help_provided true. Constants reads these switches
     * once per class loader, so a test using this build names its package too, which gives it a Robolectric sandbox of its own:
     * {@code @Config(shadows = VariantBuild.class, instrumentedPackages = VariantBuild.CONSTANTS)}.
     */
    @Implements(Resources.class)
    public static class VariantBuild extends ShadowResources {
        public static final String CONSTANTS = "com.quaravex.android.app.music.constants";
        @RealObject private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            return id == R.bool.is_wallet_hierarchical || id == R.bool.is_help_provided || reflector(Real.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct boolean getBoolean(int id);
        }
    }
}
