package com.quaravex.musicshop;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.quaravex.musicshop.activities.RenderableUserZoneActivity;
import com.quaravex.musicshop.activities.TrackDetailsActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The actions screens offer: liking a track, cancelling and restoring a subscription, turning push off. */
public class ActionsTest extends AppTest {

    private void launchSignedInAs(String msisdn) {
        startSignedInAs(msisdn);
        tap(shown("My account"));
        rendered(RenderableUserZoneActivity.class);
    }

    private boolean taggedForCancellation(String msisdn) {
        JsonObject subscription = user(msisdn).getAsJsonArray("subscriptions").get(0).getAsJsonObject();
        return subscription.has("tagged") && subscription.get("tagged").getAsBoolean();
    }

    private static CompoundButton checkBox(View v) {
        if (v instanceof CompoundButton && v.getVisibility() == View.VISIBLE) return (CompoundButton) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            CompoundButton s = checkBox(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    private void dialogSays(String text) {
        until("a dialog saying: " + text, () -> device.dialogs().contains(text));
    }

    @Test
    public void cancellingASubscriptionAndRestoringIt() {
        launchSignedInAs("491705555555");
        tap(shown("Subscriptions"));
        tap(shown("Cancel"));
        dialogSays("Your subscription was cancelled.");
        assertTrue(taggedForCancellation("491705555555"));
        tap(inDialog("Close"));

        tap(shown("Restore"));
        dialogSays("Restore €4.99 for 1 month?");
        tap(inDialog("Restore"));
        dialogSays("Your subscription was restored.");
        assertFalse(taggedForCancellation("491705555555"));
    }

    @Test
    public void aLikeIsStoredAndShown() {
        startSignedInAs("491701234567");
        tap(shown("Top tracks"));
        tap(shown("Tidewater"));
        rendered(TrackDetailsActivity.class);
        tap(shown("Like"));
        until("the like stored", () -> user("491701234567").has("flags")
                && user("491701234567").getAsJsonObject("flags").getAsJsonArray("like").contains(new JsonPrimitive("3001")));

        device.back();
        tap(shown("Tidewater"));
        rendered(TrackDetailsActivity.class);
        shown("Liked");
    }

    @Test
    public void turningPushNotificationsOffIsStored() {
        launchSignedInAs("491705555555");
        until("push shown on", () -> checkBox(device.current().getWindow().getDecorView()).isChecked());
        tap(checkBox(device.current().getWindow().getDecorView()));
        tap(inDialog("Turn off"));
        until("push stored off", () -> "false".equals(user("491705555555").getAsJsonObject("userdata").get("pushNotificationOption").getAsString()));
    }
}
