package com.quaravex.android.app.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaravex.android.app.music.activities.LoginActivity;
import com.quaravex.android.app.music.activities.MainActivity;
import com.quaravex.android.app.music.activities.NetworkErrorActivity;
import com.quaravex.android.app.music.activities.PermissionActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import stubs.mmms.MmmsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ways in from LoginActivity: permissions, cached token, SMS code, password, version check. */
public class LoginTest extends AppTest {

    @Test
    public void passwordLoginReachesTheStoreFrontWithTheServersTabs() {
        device.launch();
        shown("Please enter your mobile number."); // the phone does not know its number
        tap(shown("Log in with password"));
        type(R.id.msisdnEditText, MSISDN);
        type(R.id.passwordEditText, PASSWORD);
        Activity a = tap(shown("Log in"));
        assertTrue(a instanceof MainActivity);
        assertEquals(7, ((TabLayout) a.findViewById(R.id.tab_layout)).getTabCount());
        shown("Summer Hits"); // the highlights collection's teaser
    }

    @Test
    public void theLoginFormStaysAfterARotation() {
        device.launch();
        shown("Please enter your mobile number.");
        device.current().recreate(); // the screen rotates
        device.settle();
        assertTrue(device.current() instanceof LoginActivity);
        shown("Please enter your mobile number.");
        shown("Send SMS code");
    }

    @Test
    public void missingPermissionsAreAskedForThenTheLoginRuns() {
        revokePermissions();
        assertTrue(device.launch() instanceof PermissionActivity);
        assertTrue(dialogMessage().startsWith("The app needs the following permissions: "));
        tap(inDialog("OK"));
        assertTrue(device.answerPermissions(true) instanceof LoginActivity);
        shown("Please enter your mobile number.");
    }

    @Test
    public void refusedPermissionsOfferTheAppInfo() {
        revokePermissions();
        device.launch();
        tap(inDialog("OK"));
        device.answerPermissions(false);
        inDialog("Some permissions are missing. The app cannot work without them.");
        tap(inDialog("App info"));
        Intent appInfo = device.outside.get(device.outside.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), appInfo.getData());
    }

    @Test
    public void cachedAccessTokenLogsIn() throws Exception {
        cacheAccessToken(System.currentTimeMillis() + 2 * 86400000L);
        assertTrue(device.launch() instanceof MainActivity);
        assertNull(server.lastSmsCode(MSISDN));
    }

    @Test
    public void accessTokenCountsAsExpiredOneDayEarly() throws Exception {
        cacheAccessToken(System.currentTimeMillis() + 12 * 3600000L);
        assertTrue(device.launch() instanceof LoginActivity);
        assertTrue(server.lastSmsCode(MSISDN) != null); // an SMS code instead
    }

    @Test
    public void smsCodeFromTheExpectedSenderLogsIn() {
        phoneNumber(MSISDN);
        device.launch();
        String code = server.lastSmsCode(MSISDN);
        assertTrue(device.receiveSms("+491705550000", "Your code: " + code) instanceof LoginActivity);
        assertTrue(device.receiveSms("MUSIC", "Your MUSIC code: " + code + ". It is valid for 10 minutes.") instanceof MainActivity);
    }

    @Test
    public void smsCodeIsTypedAfterTheWait() {
        phoneNumber(MSISDN);
        device.launch();
        device.elapse(Duration.ofSeconds(14));
        assertEquals(View.GONE, device.current().findViewById(R.id.loginForm).getVisibility());
        device.elapse(Duration.ofSeconds(1));
        shown("Please enter the code from the SMS.");
        String code = server.lastSmsCode(MSISDN);
        type(R.id.smsCodeEditText, code.charAt(0) == '9' ? "1" + code.substring(1) : "9" + code.substring(1));
        tap(shown("Log in"));
        shown("No SMS code was received. Please enter the code from the SMS.");
        type(R.id.smsCodeEditText, code);
        assertTrue(tap(shown("Log in")) instanceof MainActivity);
    }

    @Test
    public void failedRequestsShowThePasswordFormWithTheirMessages() {
        device.launch();
        type(R.id.msisdnEditText, "491700000000"); // no such customer
        tap(shown("Send SMS code"));
        shown("The code you entered is not valid.");
        shown("Please log in with your mobile number and password.");

        tap(shown("Log in with SMS code"));
        server.fail("/authorize", 500);
        type(R.id.msisdnEditText, MSISDN);
        tap(shown("Send SMS code"));
        shown("The service is not available at the moment. Please try again later.");

        type(R.id.msisdnEditText, MSISDN);
        type(R.id.passwordEditText, "wrong");
        assertTrue(tap(shown("Log in")) instanceof LoginActivity);
        shown("Login failed. Please try again.");
    }

    @Test
    public void olderAppVersionIsToldToUpdate() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "15.4.1";
        device.launch();
        Intent store = device.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
    }

    @Test
    public void withoutANetworkTheLoginIsTriedAgain() throws Exception {
        rememberLogin();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(device.launch() instanceof NetworkErrorActivity);
        shadowOf(connectivity).setActiveNetworkInfo(network); // back in coverage
        assertTrue(tap(shown("Try again")) instanceof MainActivity);
    }

    private void type(int id, String text) {
        ((EditText) device.current().findViewById(id)).setText(text);
    }

    private String dialogMessage() {
        return ((TextView) device.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Stores the access token the server issued at an earlier login, with this expiry date. */
    private void cacheAccessToken(long expirationDate) throws Exception {
        URL login = new URL("http://127.0.0.1:" + MmmsServer.DEFAULT_PORT + "/api/login?msisdn=" + MSISDN
                + "&codeType=PASSWORD&code=" + PASSWORD + "&clientType=APP");
        try (InputStream in = login.openStream()) {
            String token = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("token");
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("msisdn", MSISDN)
                    .putString("accessToken", token).putLong("accessTokenExpirationDate", expirationDate).commit();
        }
    }
}
