package com.quaravex.android.app.music;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;

import com.quaravex.android.app.music.services.DownloadService;
import com.quaravex.android.app.music.services.PurchaseService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import stubs.device.Device;
import stubs.mmms.MmmsServer;

import static org.robolectric.Shadows.shadowOf;

/** The older app under Robolectric against the stand-in server, as the device runs it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String MSISDN = "491701234567";
    public static final String PASSWORD = "harbour1";

    protected MmmsServer server;
    protected Application app;
    protected Device device;

    @Before
    public void startDevice() throws Exception {
        server = new MmmsServer(new File("../stubs/mmms-server/data"));
        server.start(MmmsServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        device = new Device();
        device.bindable(PurchaseService.class);
        device.bindable(DownloadService.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app with an access token the server issued earlier, as a returning user has it. */
    protected Activity launchLoggedIn() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + MmmsServer.DEFAULT_PORT
                + "/api/login?msisdn=" + MSISDN + "&codeType=PASSWORD&code=" + PASSWORD + "&clientType=APP").openConnection();
        try (InputStream in = c.getInputStream()) {
            JSONObject login = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("msisdn", MSISDN)
                    .putString("accessToken", login.getString("token"))
                    .putLong("accessTokenExpirationDate", login.getLong("expirationDate")).commit();
        }
        return device.launch();
    }
}
