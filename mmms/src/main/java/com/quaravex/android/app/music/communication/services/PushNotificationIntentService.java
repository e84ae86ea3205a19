/*
 * Turns an incoming Google Cloud Messaging intent into a system notification. onHandleIntent posts
 * a notification only for regular messages with a non-empty extras bundle. It reads the text,
 * content id, content type, image URL and campaign id from the extras. createTargetIntent maps the
 * content type label through PushContentType to the activity intent the notification opens, and
 * getBitmapFromUrl downloads the optional picture. Exceptions are logged, and the intent is passed
 * to GcmBroadcastReceiver.completeWakefulIntent in the finally block whether or not handling
 * failed.
 */
package com.quaravex.android.app.music.communication.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.activities.ArtistDetailsActivity;
import com.quaravex.android.app.music.activities.CategoryDetailsActivity;
import com.quaravex.android.app.music.activities.SearchResultsActivity;
import com.quaravex.android.app.music.activities.SubscriptionsActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.ActivityType;
import com.quaravex.android.app.music.receivers.GcmBroadcastReceiver;
import com.quaravex.android.app.music.utils.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PushNotificationIntentService extends IntentService {

    public static final String NAME = "PushNotificationIntentService";

    public PushNotificationIntentService() {
        super(NAME);
    }

    /**
     * Stored under the campaignType extra of each target intent that createTargetIntent resolves,
     * marking the activity as opened from a push notification.
     */
    public static final String PUSH_NOTIFICATION_INTENT = "PushNotificationIntent";

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MmmsApplication.getInstance());
            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            // Calling isEmpty unparcels the bundle. Send-error and deleted message types are
            // dropped; only MESSAGE_TYPE_MESSAGE builds a notification.
            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                // Only regular GCM messages are shown as notifications.
                if (GoogleCloudMessaging.
                        MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    // ignored
                } else if (GoogleCloudMessaging.
                        MESSAGE_TYPE_DELETED.equals(messageType)) {
                    // ignored
                } else if (GoogleCloudMessaging.
                        MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    final Context context = getApplicationContext();
                    final Resources resources = context.getResources();
                    final String notificationTilte = resources
                            .getString(R.string.communication_servicies_pushNotificationService_notificationtitle);
                    // Each of these extras may be absent and then reads as null. A null content or
                    // contentType yields no target intent, and a null imgUrl skips the download.
                    final String notificationText = extras.getString("notificationText");
                    final String contentId = extras.getString("content");
                    final String contentTypeStr = extras.getString("contentType");
                    final String imgUrl = extras.getString("imgUrl");
                    final String campaignId = extras.getString("campaignId");

                    Bitmap imgBitmap = null;
                    // The picture is fetched synchronously on the service's worker thread. Any
                    // Throwable, errors included, is logged, and the notification falls back to
                    // the big text style.
                    if (imgUrl != null) {
                        try {
                            imgBitmap = getBitmapFromUrl(imgUrl);
                        } catch (Throwable e) {
                            Logger.error(
                                    R.string.pushNotificationintentService_onHandleIntent_errorDuringImageDownload,
                                    e
                            );
                        }
                    }

                    final NotificationManager manager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    final Intent actionIntent = createTargetIntent(context,
                            contentTypeStr, contentId);
                    // The campaign id is forwarded to the target activity only when a target
                    // exists.
                    if (campaignId != null && actionIntent != null) {
                        actionIntent.putExtra("campaignId", campaignId);
                    }
                    final PendingIntent pendingIntent;
                    if (actionIntent != null) {
                        // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous pending
                        // intent with the same code, so the activity receives the extras of the
                        // newest push.
                        pendingIntent = PendingIntent.getActivity(
                                context,
                                0,
                                actionIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT
                        );
                    } else {
                        // Without a target the notification is still posted, but with no content
                        // intent.
                        pendingIntent = null;
                    }
                    final NotificationCompat.Builder builder
                            = new NotificationCompat.Builder(context);

                    // Devices below Lollipop use the launcher icon as the small icon; later ones
                    // use the separate notification icon.
                    builder.setContentTitle(notificationTilte)
                            .setAutoCancel(true)
                            .setContentText(notificationText)
                            .setSmallIcon(
                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                                            ? R.mipmap.ic_launcher
                                            : R.mipmap.material_notification_icon
                            )
                            .setContentIntent(pendingIntent);

                    // The tint colour is applied only when the boolean resource enables it.
                    if(getApplicationContext().getResources().getBoolean(R.bool.colorized_notification_background_enabled)) {
                        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_color_tint));
                    }

                    // A downloaded picture gives the big picture style, with the text as its
                    // summary. A null bitmap gives the big text style, whether it comes from no
                    // URL, a failed download or undecodable data.
                    if (android.os.Build.VERSION.SDK_INT > 9) {
                        if(imgBitmap != null) {
                            NotificationCompat.BigPictureStyle style =
                                    new NotificationCompat.BigPictureStyle();
                            style.bigPicture(imgBitmap);
                            style.setSummaryText(notificationText);
                            builder.setStyle(style);
                        } else {
                            NotificationCompat.BigTextStyle style =
                                    new NotificationCompat.BigTextStyle();
                            style.bigText(notificationText);
                            builder.setStyle(style);
                        }
                    }
                    // The fixed id 1 makes each new push replace the previous notification instead
                    // of adding another.
                    manager.notify(1, builder.build());
                }
            }
        } catch (Exception e) {
            // This also catches a non-numeric content id, because Long.parseLong in
            // createTargetIntent throws NumberFormatException. No notification is posted in that
            // case.
            Logger.error(
                    R.string.pushNotificationintentService_onHandleIntent_errorDuringReception,
                    e
            );
        } finally {
            // Wake lock management
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Returns null unless both the label and the id are present and the label matches a
     * PushContentType. For label Album and id 123, the result opens AlbumDetailsActivity for album
     * 123 with the audiobook flag false. Audiobook uses the same activity with the flag true.
     */
    private Intent createTargetIntent(final Context context,
                                      final String contentTypeStr,
                                      final String contentId) {
        Intent actionIntent = null;
        if (contentTypeStr != null && contentId != null) {
            final PushContentType contentType = PushContentType
                    .fromLabel(contentTypeStr);
            // unknown content types get no target
            if (contentType == null) {
                return null;
            }
            switch (contentType) {
                case TRACK: {
                    actionIntent = AlbumDetailsActivity
                            .newIntentWithTrack(context,
                                    Long.parseLong(contentId), false);
                    break;
                }
                case ALBUM: {
                    actionIntent = AlbumDetailsActivity.newIntentWithAlbum(context, Long.parseLong(contentId), false);
                    break;
                }
                case AUDIO_BOOK:
                    actionIntent = AlbumDetailsActivity.newIntentWithAlbum(context, Long.parseLong(contentId), true);
                    break;
                case ARTIST: {
                    actionIntent = ArtistDetailsActivity.createIntent(
                            context, Long.parseLong(contentId));
                    break;
                }
                case GENRE: {
                    // The genre id is passed on as the raw string, not parsed as a number.
                    actionIntent = SearchResultsActivity.createGenreIntent(context, contentId, contentId);
                    break;
                }
                case CATEGORY: {
                    actionIntent = CategoryDetailsActivity.createIntent(context, Long.parseLong(contentId));
                    break;
                }
                case URL: {
                    final Uri uri = Uri.parse(contentId);
                    // A URL whose path contains the subscriptions deep link prefix opens
                    // SubscriptionsActivity with the URL as data. Any other URL is handed to the
                    // system as an ACTION_VIEW intent.
                    if (uri.getPath().contains(getResources().getString(R.string.deeplink_prefix_subscriptions))) {
                        actionIntent = new Intent(this, SubscriptionsActivity.class);
                        actionIntent.setData(Uri.parse(contentId));
                        actionIntent.putExtra("targetActivity", ActivityType.SUBSCRIPTION);
                    } else {
                        actionIntent = new Intent(Intent.ACTION_VIEW, uri);
                    }
                    break;
                }
                default:
                    return actionIntent;
            }
            // Reached only after a case has assigned an intent, so every resolved target carries
            // the campaignType marker.
            actionIntent.putExtra("campaignType", PUSH_NOTIFICATION_INTENT);
        }
        return actionIntent;
    }

    /**
     * Opens the stream, decodes it, and closes it in finally even when decoding fails.
     * BitmapFactory.decodeStream returns null for data it can't decode, so callers must accept a
     * null bitmap; I/O errors propagate as IOException.
     */
    public Bitmap getBitmapFromUrl(final String imgUrl) throws IOException {
        URL url = new URL(imgUrl);
        InputStream stream = url.openStream();
        try {
            Bitmap bitmap = BitmapFactory
                    .decodeStream(stream);
            return bitmap;
        } finally {
            stream.close();
        }
    }

    /**
     * Maps the contentType labels sent in push extras to target kinds. Matching is exact and
     * case-sensitive, so the label album gives null.
     */
    private enum PushContentType {

        TRACK("Track"),
        ALBUM("Album"),
        AUDIO_BOOK("Audiobook"),
        ARTIST("Artist"),
        GENRE("Genre"),
        CATEGORY("Category"),
        URL("Url");

        private final String label;

        PushContentType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }

        public boolean matchesLabel(final String label) {
            return label != null
                    && this.label.equals(label);
        }

        /**
         * Scans the values in declaration order and returns the first match, or null for a null or
         * unknown label.
         */
        public static PushContentType fromLabel(final String label) {
            for (PushContentType e : PushContentType.values()) {
                if (e.matchesLabel(label)) {
                    return e;
                }
            }
            return null;
        }
    }
}
