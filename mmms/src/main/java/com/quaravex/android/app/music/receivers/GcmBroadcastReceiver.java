package com.quaravex.android.app.music.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.communication.services.PushNotificationIntentService;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.utils.log.Logger;

/**
 * Forwards push messages from the configured sender to PushNotificationIntentService under a wake
 * lock.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {


    private String fromKey = "from";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            String from = null;
            if (!extras.isEmpty()) {
                from = extras.getString(fromKey);
            }
            // Empty extras leave from null, so equals is false and the message is dropped. Only
            // the configured sender id is forwarded.
            if (Constants.EnvParameters.GcmEnvparameters.SENDER_ID.equals(from)) {
                ComponentName comp = new ComponentName(context.getPackageName(), PushNotificationIntentService.class.getName());
                // The wake lock is held until the service completes the wakeful intent.
                startWakefulService(context, intent.setComponent(comp));
            }
        } catch (Exception e) {
            Logger.error(R.string.gcmBroadcastReceiver_onReceive_errorDuringReception, e);
        }
        // Runs even when the message was ignored or failed.
        setResultCode(Activity.RESULT_OK);
    }

}
