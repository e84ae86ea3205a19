package com.quaravex.musicshop;

import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.quaravex.musicshop.activities.MainActivity;
import com.quaravex.musicshop.activities.TrackDetailsActivity;
import com.quaravex.nitro.managers.FavouriteManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user zone: the language switch, favourites, analytics and notifications. */
public class UserZoneTest extends AppTest {
    static final String ALICE = "491701234567";

    /** Starts the app on mobile data, where the operator signs the line's user in. */
    private void launchSignedInAs(String msisdn) {
        server.state("users").getAsJsonObject("network").addProperty("msisdn", msisdn);
        network(ConnectivityManager.TYPE_MOBILE);
        launch();
    }

    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T hit = first(((ViewGroup) v).getChildAt(i), type);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Opens the drop-down list on screen, as a finger does, and gives its rows. */
    private ListView dropDown() {
        first(device.current().getWindow().getDecorView(), Spinner.class).performClick();
        device.frames(300);
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** Opens the drop-down list on screen and picks this entry, as a finger does. */
    private void choose(String entry) {
        ListView list = dropDown();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (entry.equals(String.valueOf(first(list.getChildAt(i), TextView.class).getText()))) {
                list.performItemClick(list.getChildAt(i), i, 0);
                device.frames(300);
                device.settle();
                return;
            }
        }
        throw new AssertionError("not in the list: " + entry);
    }

    @Test
    public void switchingTheLanguageChangesTheShownTexts() {
        launchSignedInAs(ALICE);
        tap(shown("My account"));
        shown("Settings");
        choose("Deutsch");
        // the app starts again in German, with the texts the server translates
        until("home in German", () -> device.current() instanceof MainActivity && onScreen("Mein Konto"));
        tap(shown("Mein Konto"));
        shown("Einstellungen");
        shown("Push-Mitteilungen");
    }

    @Test
    public void theLanguageListChecksOnlyTheCurrentLanguage() {
        launchSignedInAs(ALICE);
        tap(shown("My account"));
        shown("Settings");
        ListView list = dropDown();
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(com.quaravex.nitro.R.id.check_icon).getVisibility() == View.VISIBLE)
                checked.add(String.valueOf(first(list.getChildAt(i), TextView.class).getText()));
        assertEquals(List.of("English"), checked);
    }

    @Test
    public void aFavouriteStaysAfterARestart() {
        launchSignedInAs(ALICE);
        tap(shown("Top tracks"));
        tap(shown("Tidewater"));
        rendered(TrackDetailsActivity.class);
        CompoundButton favourite = first(device.current().getWindow().getDecorView(), CompoundButton.class);
        assertFalse(favourite.isChecked());
        tap(favourite);
        until("stored as favourite", () -> user(ALICE).getAsJsonArray("favourites").contains(new JsonPrimitive("3001")));

        // the app's process ends, and the favourites it held in memory with it; the phone starts the app again
        FavouriteManager.getInstance().clearAll();
        device.launch();
        rendered(MainActivity.class);
        tap(shown("Top tracks"));
        tap(shown("Tidewater"));
        rendered(TrackDetailsActivity.class);
        until("shown as favourite", () -> first(device.current().getWindow().getDecorView(), CompoundButton.class).isChecked());
    }

    @Test
    @Config(shadows = {Trackers.Mixpanel.class, Trackers.Firebase.class, Trackers.CleverTap.class, Trackers.Adjust.class, Trackers.Facebook.class},
            instrumentedPackages = {"com.mixpanel.android.mpmetrics.MixpanelAPI", "com.google.firebase.analytics.FirebaseAnalytics",
                    "com.clevertap.android.sdk.CleverTapAPI", "com.adjust.sdk.AdjustInstance", "com.facebook.appevents.AppEventsLogger"})
    public void aScreenViewReachesTheConfiguredTrackers() {
        server.state("config").getAsJsonObject("clientConfig").add("analytics", JsonParser.parseString(
                "{\"mixpanel\": {\"token\": \"mp-token\"}, \"CleverTap\": {\"accountId\": \"TEST-ACC\", \"token\": \"ct-token\"}}"));
        launchSignedInAs(ALICE);
        tap(shown("My account"));
        // the user agrees to share usage data, then comes back to the screen
        View setting = shown("Share usage data");
        while (first(setting, CompoundButton.class) == null) setting = (View) setting.getParent();
        tap(first(setting, CompoundButton.class));
        device.back();
        assertFalse(Trackers.received("Mixpanel", "My account") || Trackers.received("CleverTap", "My account"));
        tap(shown("My account"));
        until("the screen view tracked", () -> Trackers.received("Mixpanel", "My account") && Trackers.received("CleverTap", "My account"));
        // trackers left out of the configuration get nothing
        assertTrue(Trackers.seen().toString(), Trackers.seen().stream().noneMatch(e -> e.startsWith("Adjust") || e.startsWith("Facebook")));
    }

    @Test
    public void aNotificationOpensItsScreen() throws Exception {
        launch();
        // a guest turns down the sign-in offer and leaves the app
        tap(inDialog("Not now"));
        device.back();
        // a day later the alarm the app set goes off, as the system fires it, and the user taps the notification it posts
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(24 * 3600_000L, alarm.triggerAtTime - System.currentTimeMillis(), 60_000L);
        alarm.operation.send();
        device.settle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Your music is waiting", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        notification.contentIntent.send();
        rendered(MainActivity.class);
        shown("My account");
    }
}
