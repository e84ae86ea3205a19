package com.quaravex.android.app.music;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.quaravex.android.app.music.activities.MainActivity;

import org.junit.Test;

import stubs.device.Device;

import static org.junit.Assert.assertTrue;

/**
 * Starts the older app as a new user's phone does, and prints the screens it passes through up to the store front:
 * mvn -q -pl mmms test -Dtest=StartMmms -Dtest.redirect=false -Dsurefire.failIfNoSpecifiedTests=false
 * (surefire leaves Start*.java out of normal test runs).
 */
public class StartMmms extends AppTest {

    @Test
    public void start() {
        revokePermissions(); // a phone the app was just installed on
        phoneNumber(MSISDN);
        Activity a = device.launch();
        Dialog rationale = device.dialog();
        print(Device.screen(a) + "(dialog) " + ((TextView) rationale.findViewById(android.R.id.message)).getText());
        tap(inDialog("OK"));
        print(Device.screen(device.answerPermissions(true)));

        // the backend sent its SMS code to the phone; the operator's SMS arrives
        String body = "Your MUSIC code: " + server.lastSmsCode(MSISDN);
        print("(SMS from MUSIC) " + body);
        a = device.receiveSms("MUSIC", body);
        print(Device.screen(a));
        assertTrue(a instanceof MainActivity);
    }

    private static void print(String screen) {
        System.out.println("\n" + screen);
    }
}
