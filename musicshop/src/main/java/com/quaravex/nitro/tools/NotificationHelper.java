/*
 * Builds and schedules the app's notifications on a single channel. These are launch notifications
 * that open the app, and indeterminate download progress notifications with pause and cancel
 * actions sent to the download service. Every builder is made by newNotificationBuilder, which
 * registers the channel first. Every PendingIntent takes its flags from getPendingIntentFlags,
 * which sets the mutability that API 31 and later require. The application instance is the
 * context, and the NotificationManager is fetched once and cached.
 */
package com.quaravex.nitro.tools;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.download.DownloadForegroundService;
import com.quaravex.nitro.download.DownloadRequest;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.receivers.NotificationReceiver;
import com.quaravex.nitro.rendering.DynamicRenderer;

public class NotificationHelper {

    public static int notificationId = 101;
    private static NotificationManager notificationManager;

    /**
     * Called before each builder is created so the channel exists before anything is posted to it.
     * Below API 26 it does nothing, and the compat builder ignores the channel id.
     */
    public static void createNotificationChannel2() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = getContext().getString(R.string.notification_channel);
            CharSequence name = getContext().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_MIN;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(ContextCompat.getColor(getContext(), R.color.notification_color));
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            getNotificationManager().createNotificationChannel(channel);
        }
    }

    public static Context getContext() {
        return NitroApplication.getInstance();
    }

    public static NotificationManager getNotificationManager() {
        // Lazy cache with no locking; whichever call first finds it null stores the system service
        // for all later calls.
        if (notificationManager == null){
            notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public static Notification buildLaunchNotification(Spanned title, Spanned body) {
        Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
        // Request code 1 with CANCEL_CURRENT: below API 31 an earlier matching activity
        // PendingIntent is cancelled and replaced. From API 31 the flag passed is FLAG_IMMUTABLE
        // alone.
        PendingIntent appIntent = PendingIntent.getActivity(getContext(), 1, launchIntent, getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));

        NotificationCompat.Builder mBuilder = buildBuilder(title, body, appIntent);

        return mBuilder.build();
    }

    public static NotificationCompat.Builder newNotificationBuilder(){
        // Runs on every call; registering an existing channel id again does not change its
        // importance.
        createNotificationChannel2();
        return new NotificationCompat.Builder(getContext(), getContext().getString(R.string.notification_channel));
    }

    public static NotificationCompat.Builder buildBuilder(Spanned title, Spanned body, PendingIntent pendingIntent){
        return newNotificationBuilder()
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(getContext(), R.color.notification_message_color))
                .setAutoCancel(true);
    }

    /*
     * Return right Flag based on phone version
     *
     * @param currentFlag current flag set
     * @return flag right based on phone version
     * */
    public static int getPendingIntentFlags(int currentFlag) {
        // From API 31 the input flag is swapped rather than combined. UPDATE_CURRENT becomes
        // FLAG_MUTABLE and CANCEL_CURRENT becomes FLAG_IMMUTABLE, so on API 33 an UPDATE_CURRENT
        // request returns only FLAG_MUTABLE. Below API 31 these two flags pass through unchanged.
        boolean immutable = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            immutable = true;
        }
        switch (currentFlag) {
            case PendingIntent.FLAG_UPDATE_CURRENT:
                return immutable ? PendingIntent.FLAG_MUTABLE : currentFlag;
            case PendingIntent.FLAG_CANCEL_CURRENT:
                return immutable ? PendingIntent.FLAG_IMMUTABLE : currentFlag;
        }
        // Any other input, including 0, yields FLAG_IMMUTABLE on every API level, not only on API
        // 31 and later.
        return PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Changes the caller's builder and returns the built notification without posting it.
     * ARTICLE_DOWNLOAD adds a tap target, a pause action for non-video content and a cancel
     * action. Both kinds end with the indeterminate progress state.
     */
    public static Notification buildDownloadNotification(NotificationCompat.Builder builder, DownloadKind downloadKind, String title, DownloadRequest.ContentType contentType) {

        switch (downloadKind) {
            case ARTICLE_DOWNLOAD:
                // Video downloads keep this empty Intent as the tap target. For other content it
                // is replaced by the renderer intent, or by a new empty Intent when the renderer
                // returns null, so getActivity never receives null.
                Intent newIntent = new Intent();
                if (!DownloadRequest.ContentType.VIDEO.equals(contentType)) {
                    newIntent = DynamicRenderer.getIntentToRenderURL(
                            getContext(),
                            String.format("structureref://%s", getContext().getString(R.string.structure_my_wallet_id)),
                            null
                    );
                    if (newIntent != null) {
                        newIntent
                                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    } else {
                        newIntent = new Intent();
                    }
                }


                // Request code 0 with UPDATE_CURRENT: below API 31 a matching existing
                // PendingIntent keeps its identity and takes the new extras. From API 31 only
                // FLAG_MUTABLE is passed.
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(getContext(), 0, newIntent,
                                getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

                PendingIntent pausePendingIntent;
                PendingIntent cancelPendingIntent;

                //* Build notification actions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Pause and cancel share request code 0, so they remain two separate
                    // PendingIntents only while their intents differ in action, data, type,
                    // component or categories. Intents that differ only in extras would collapse
                    // into one.
                    pausePendingIntent = PendingIntent.getForegroundService(
                            getContext(), 0,
                            DownloadForegroundService.getDownloadServiceIntent(
                                    getContext(),
                                    -1,
                                    0L,
                                    DownloadForegroundService.PAUSE_SERVICE_ACTION
                            ),
                            getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                    );
                    cancelPendingIntent = PendingIntent.getForegroundService(
                            getContext(), 0,
                            DownloadForegroundService.getDownloadServiceIntent(
                                    getContext(),
                                    -1,
                                    0L,
                                    DownloadForegroundService.CANCEL_SERVICE_ACTION
                            ),
                            getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                    );
                } else {
                    pausePendingIntent = PendingIntent.getService(
                            getContext(),
                            0,
                            DownloadForegroundService.getDownloadServiceIntent(
                                    getContext(),
                                    -1,
                                    0L,
                                    DownloadForegroundService.PAUSE_SERVICE_ACTION
                            ),
                            getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                    );

                    cancelPendingIntent = PendingIntent.getService(
                            getContext(),
                            0,
                            DownloadForegroundService.getDownloadServiceIntent(
                                    getContext(),
                                    -1,
                                    0L,
                                    DownloadForegroundService.CANCEL_SERVICE_ACTION
                            ),
                            getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                    );
                }
                // Pause is offered only for non-video content, while cancel is always added;
                // actions appear in the order they are added.
                if (contentType != DownloadRequest.ContentType.VIDEO) {
                    builder.addAction(
                            0,
                            LocalizationManager.getInstance().getTranslatedStringById(R.string.downloadService_notification_pause),
                            pausePendingIntent
                    );
                }
                builder.addAction(
                        0,
                        LocalizationManager.getInstance().getTranslatedStringById(R.string.downloadService_notification_cancel),
                        cancelPendingIntent
                );
                // Called after the actions are added; it overwrites the builder's icon, color,
                // title and text whatever the caller set.
                setProgressState(builder, title, contentType);

                builder.setContentIntent(pendingIntent);
                break;
            // Other kinds only get the progress state; no actions or tap target are added here.
            case NORMAL_DOWNLOAD:
            default:
                setProgressState(builder, title, contentType);
                break;
        }

        return builder.build();
    }

    /**
     * Wraps the notification in a broadcast to NotificationReceiver with id 1, to fire after the
     * given delay. Request code 1 with CANCEL_CURRENT gives each call the same PendingIntent
     * identity, so a new schedule replaces the previous pending alarm.
     */
    public static void scheduleNotification (Notification notification , long delay) {
        Intent notificationIntent = new Intent(getContext(), NotificationReceiver.class);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION, notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 1, notificationIntent, getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // RTC_WAKEUP uses wall-clock time and wakes the device. On API 19 and later, set() is
            // inexact, so the system may deliver the alarm later than the requested time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, Utils.addToCurrentTime(delay), pendingIntent);
        }
    }

    private static void setProgressState(NotificationCompat.Builder builder, String title, DownloadRequest.ContentType contentType) {
        // Video content gets a different in-progress text from other content, which makes the two
        // body strings easy to mix up.
        String body = (contentType == DownloadRequest.ContentType.VIDEO) ?
                LocalizationManager.getInstance().getTranslatedStringById(R.string.downloadService_notification_install_download_inProgress) :
                LocalizationManager.getInstance().getTranslatedStringById(R.string.downloadService_notification_install_inProgress);

        builder.setSmallIcon(R.drawable.ic_notification_small)
                .setColor(ContextCompat.getColor(getContext(), R.color.notification_color))
                .setContentTitle(title)
                .setContentText(body)
                .setProgress(0, 0, true);
    }

    /**
     * Selects the layout in buildDownloadNotification: ARTICLE_DOWNLOAD adds a tap target and
     * actions, while NORMAL_DOWNLOAD shows progress only.
     */
    public enum DownloadKind {
        NORMAL_DOWNLOAD, ARTICLE_DOWNLOAD
    }

}
