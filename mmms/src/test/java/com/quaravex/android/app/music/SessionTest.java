package com.quaravex.android.app.music;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.quaravex.android.app.music.activities.LoginActivity;
import com.quaravex.android.app.music.activities.SubscriptionsActivity;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SessionTest extends AppTest {

    @Test
    public void aLostSessionIsRenewedWithTheAccessToken() throws Exception {
        launchLoggedIn();
        View badge = shown("3");
        server.dropSessions(); // the backend restarted
        Activity subscriptions = tap(((View) badge.getParent()).findViewById(R.id.image));
        assertTrue(subscriptions instanceof SubscriptionsActivity);
        ListView list = (ListView) subscriptions.findViewById(android.R.id.list);
        until("the user's subscription", () -> list.getAdapter().getCount() == 1);
        assertNull(device.dialog());
    }

    @Test
    public void whenTheTokenIsRefusedTooTheAppRestartsAtTheLogin() throws Exception {
        Activity main = launchLoggedIn();
        View badge = shown("3");
        server.dropSessions();
        server.fail("/login", 401);
        Activity subscriptions = tap(((View) badge.getParent()).findViewById(R.id.image));
        inDialog("Your session has expired. The application will restart.");
        Activity login = tap(inDialog("OK"));
        assertTrue(login instanceof LoginActivity);
        assertTrue(main.isDestroyed() && subscriptions.isDestroyed());
    }
}
