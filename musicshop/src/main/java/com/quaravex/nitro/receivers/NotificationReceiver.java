/*
 * Posts a notification that arrives inside the broadcast Intent: onReceive takes the Notification
 * parcelable stored under NOTIFICATION and the int id stored under NOTIFICATION_ID, then passes
 * both to the system NotificationManager.
 */
package com.quaravex.nitro.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "notificationId";
    public static String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // A broadcast with no id uses 0, so each such broadcast replaces the notification
        // previously posted with id 0.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        if (notificationManager != null) {
            notificationManager.notify(id, notification);
        }
    }
}
