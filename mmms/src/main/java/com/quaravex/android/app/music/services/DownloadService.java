/*
 * Runs a queue of track downloads, one at a time, using the downloaded-tracks table as the queue.
 * Rows marked IN_PROGRESS are pending work. Start commands and handler messages insert or update
 * rows. Each change on the table URI reaches the content observer, which tries to take the single
 * download slot. With the slot held, the service queries the lowest pending row and reuses its
 * stored remote URI if that URI is recent enough; otherwise it asks DeliveryIntentService for one.
 * It then runs a DownloadTask. The task's callbacks drive the progress notification (id 0), the
 * wake lock, the database, the wallet store and the slot release. Database work is asynchronous
 * through the query handler, and onQueryComplete routes each result by its token.
 */
package com.quaravex.android.app.music.services;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.atinternet.tag.ATParams;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.ErrorDialogActivity;
import com.quaravex.android.app.music.activities.WalletActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.asynctasks.DownloadRequest;
import com.quaravex.android.app.music.asynctasks.DownloadResult;
import com.quaravex.android.app.music.asynctasks.DownloadResultKind;
import com.quaravex.android.app.music.asynctasks.DownloadTask;
import com.quaravex.android.app.music.communication.services.DeliveryIntentService;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.database.contentprovider.MmmsAsyncQueryHandler;
import com.quaravex.android.app.music.database.contentprovider.MmmsContentProvider;
import com.quaravex.android.app.music.database.tables.DownloadedState;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.utils.android.AndroidHelper;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.string.StringUtil;

import java.util.Date;

public class DownloadService extends AbstractService implements DownloadTask.DownloadListener,
        MmmsAsyncQueryHandler.AsyncQueryListener {

    /**
     * Values of the "donwloadTrackState" intent extra that onStartCommand switches on.
     */
    public static final int DOWNLOAD_SERVICE_STATE_START = 401;
    public static final int DOWNLOAD_SERVICE_STATE_CONTINUE = 402;
    public static final int DOWNLOAD_SERVICE_STATE_STOP = 403;

    public static final int MSG_SHOW_ERROR = 11;
    public static final String MSG_ERROR_STRING_ID = "errorStringId";
    public static final int MSG_STOP_DOWNLOAD = 3;

    /**
     * Query tokens are matched only in onQueryComplete, while insert and update tokens only reach
     * the no-op callbacks, so equal numbers across these groups do not collide.
     */
    public static final int TOKEN_QUERY_IS_TRACK_IN_DATABASE_ALREADY = 1;
    public static final int TOKEN_QUERY_NEXT_TRACK_TO_DOWNLOAD = 2;
    public static final int TOKEN_QUERY_HAS_VALID_REMOTE_FILE_URI = 3;
    public static final int TOKEN_CREATE_DOWNLOAD_NEW_TRACK = 1;
    public static final int TOKEN_UPDATE_UPDATE_DOWNLOADED_TRACK = 2;
    public static final int TOKEN_UPDATE_DOWNLOAD_TRACK_ALREADY_IN_DATABASE = 1;
    public static final int MSG_START_DOWNLOAD_ALREADY_IN_DATABASE = 2;

    private MmmsAsyncQueryHandler queryHandler;
    /**
     * True while a download slot is held, from the lowest-row query through to the finish, cancel
     * or delivery-failure path; read and changed under lock.
     */
    private boolean trackDownloadInProgress;
    /**
     * Monitor for trackDownloadInProgress; Java monitors are reentrant, so acquireDownloadSlot can
     * call isTrackDownloadInProgress while already holding it.
     */
    private final Object lock = new Object();

    /**
     * Most recently started task; pauseDownload compares its wallet id before cancelling, so
     * pausing another track leaves the running one alone.
     */
    private DownloadTask downloadTask;
    private PowerManager.WakeLock wakeLock;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * "Title - Artist" of the current track, reused when the finish notification replaces the
     * progress one.
     */
    private String notificationTitle;

    public boolean isTrackDownloadInProgress() {
        synchronized (lock) {
            return trackDownloadInProgress;
        }
    }

    public void setTrackDownloadInProgress(boolean trackDownloadInProgress) {
        Logger.debug(R.string.downloadService_isTrackDownloadInProgressReset, trackDownloadInProgress);
        this.trackDownloadInProgress = trackDownloadInProgress;
    }

    /**
     * Tries to acquire a download slot. Note that only one track can be downloaded at a time.
     *
     * @return true if the slot was acquired, false if a download is already in progress
     */
    private boolean acquireDownloadSlot() {
        // The check and the set happen under one lock, so two change notifications cannot both see
        // the slot free and start two downloads.
        synchronized (lock) {
            boolean slotAcquired;
            if (!isTrackDownloadInProgress()) {
                slotAcquired = true;
                setTrackDownloadInProgress(true);
            } else {
                slotAcquired = false;
            }
            return slotAcquired;
        }
    }

    /**
     * Releases the download slot acquired by {@link #acquireDownloadSlot()}
     */
    private void releaseDownloadSlot() {
        // Releasing a free slot only logs a warning, so a repeated release on the finish paths
        // does no harm.
        synchronized (lock) {
            if (!isTrackDownloadInProgress()) {
                Logger.warn(R.string.downloadService_isTrackDownloadInProgressUnsetTryNotSet);
            } else {
                setTrackDownloadInProgress(false);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One builder is shared by every notification of this service; later calls change its
        // title, text and progress and repost it under id 0.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        Intent notificationIntent = new Intent(getApplicationContext(), WalletActivity.class);
        // SINGLE_TOP brings an existing WalletActivity at the top of the stack forward instead of
        // stacking a new copy when the notification is tapped.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Older platforms get the launcher icon and Lollipop and later get the material
        // notification icon.
        notificationBuilder.setContentTitle(getResources().getString(R.string.download)).setContentText(getResources().getString(R.string.notification_download_in_progress)).setSmallIcon((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? R.mipmap.ic_launcher : R.mipmap.material_notification_icon).setContentIntent(pendingIntent);
        if (getApplicationContext().getResources().getBoolean(R.bool.colorized_notification_background_enabled)) {
            notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_color_tint));
        }
        // notifyForDescendants is true, so changes reported on URIs under the downloaded-tracks
        // URI also trigger the observer.
        getContentResolver().registerContentObserver(MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS, true,
                contentObserver);

        // Every insert, update and query below goes through this handler, and completions come
        // back to this service as the listener.
        queryHandler = new MmmsAsyncQueryHandler(getContentResolver());
        queryHandler.setQueryListener(this);
    }

    private final ContentObserver contentObserver = new ContentObserver(
            new Handler()) {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onChange(boolean selfChange) {
            // Both overloads lead to startDownloadProcess, whichever one the platform calls.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Any change to the table, including this service's own writes, triggers a new
            // attempt; if a download is already running, the slot check turns it away.
            startDownloadProcess();
        }
    };

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(contentObserver);
        // Removes the progress or result notification, which always uses id 0.
        notificationManager.cancel(0);
        if (downloadTask != null) {
            downloadTask.cancel(false);
        }
        // The isHeld check avoids releasing a lock that was never acquired or is already released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public void handleHandlerMessage(Message msg) {
        // what 0 and 1 unregister and register the reply messenger that receives progress
        // messages; the other cases need msg.obj to be a boxed long wallet id.
        switch (msg.what) {
            case 0:
                removeMessenger(msg.replyTo);
                break;
            case 1:
                addMessenger(msg.replyTo);
                break;
            case MSG_START_DOWNLOAD_ALREADY_IN_DATABASE:
                markTrackInProgress((long) msg.obj);
                break;
            case MSG_STOP_DOWNLOAD:
                long walletId = (long) msg.obj;
                pauseDownload(walletId);
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData, String intentServiceName) {
        if (DeliveryIntentService.NAME.equals(intentServiceName)) {
            handleDeliveryResult(resultCode, resultData);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service after its process was killed; there
        // is no work to do, so the service just stays sticky.
        if (intent == null) {
            return START_STICKY_COMPATIBILITY;
        }

        final TrackViewModel trackModel = intent
                .getParcelableExtra("model");
        if (trackModel == null) {
            return START_STICKY_COMPATIBILITY;
        }
        final long walletId = trackModel.getWalletId();
        // A missing state extra reads as 0 and falls into the default branch: nothing happens, but
        // the service still returns START_STICKY.
        switch (intent.getIntExtra("donwloadTrackState", 0)) {
            case DOWNLOAD_SERVICE_STATE_START:
                startDownload(trackModel);
                break;
            case DOWNLOAD_SERVICE_STATE_CONTINUE:
                markTrackInProgress(walletId);
                break;
            case DOWNLOAD_SERVICE_STATE_STOP:
                pauseDownload(walletId);
                break;
            default:
                break;
        }
        return START_STICKY;
    }

    private void startDownload(TrackViewModel model) {
        queryDownloadedTrack(model);
    }

    private void queryDownloadedTrack(TrackViewModel model) {
        // The wallet id is used as the row's _id, and the model travels as the cookie so
        // handleTrackQueryResult can use it when the result arrives.
        this.queryHandler
                .startQuery(
                        TOKEN_QUERY_IS_TRACK_IN_DATABASE_ALREADY,
                        model,
                        MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS,
                        new String[]{"_id"},
                        "_id = ?",
                        new String[]{Long.toString(model.getWalletId())},
                        null);
    }

    private void handleTrackQueryResult(Cursor cursor, Object cookie) {
        final TrackViewModel model = (TrackViewModel) cookie;
        // An existing row only needs its state switched back to IN_PROGRESS; a new one is inserted
        // already IN_PROGRESS. Either write fires the observer, which starts the queue.
        if (cursor.moveToFirst()) {
            markTrackInProgress(model.getWalletId());
        } else {
            insertDownloadedTrack(model);
        }
    }

    private void insertDownloadedTrack(TrackViewModel model) {
        final ContentValues cv = buildTrackValues(model);
        queryHandler.startInsert(TOKEN_CREATE_DOWNLOAD_NEW_TRACK, null,
                MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS, cv);
    }

    private void markTrackInProgress(long walletId) {
        ContentValues cv = new ContentValues();
        cv.put("state", DownloadedState.IN_PROGRESS.toString());
        queryHandler.startUpdate(TOKEN_UPDATE_DOWNLOAD_TRACK_ALREADY_IN_DATABASE, null,
                MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS, cv,
                "_id = ?",
                new String[]{String.valueOf(walletId)});
        // The in-memory wallet store is updated at once, before the asynchronous database update
        // completes.
        MmmsApplication.getInstance().getWalletStore().update(walletId, DownloadedState.IN_PROGRESS);
    }

    private ContentValues buildTrackValues(TrackViewModel model) {
        final ContentValues cv = new ContentValues();
        cv.put("_id", model.getWalletId());
        cv.put("articleId", model.getId());
        cv.put("artist", model.getArtistName());
        cv.put("state", DownloadedState.IN_PROGRESS.toString());
        cv.put("title", model.getTitle());
        cv.put("thumbnailUrl", model.getImageUrl());
        // The purchase date is the current time in milliseconds. File URIs and downloadStartDate
        // are left unset, so the first download attempt always requests a delivery URL.
        cv.put("purchaseDate", new Date().getTime());
        cv.put("type", model.getSingleType().toString());
        return cv;
    }


    private void pauseDownload(long walletId) {
        // Only one notification id exists, so pausing any track clears whatever download
        // notification is showing.
        notificationManager.cancel(0);
        ContentValues cv = new ContentValues();
        cv.put("state", DownloadedState.PAUSED.toString());
        queryHandler.startUpdate(0, null,
                MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS, cv,
                "_id = ?",
                new String[]{String.valueOf(walletId)});
        // The row becomes PAUSED no matter what, but the running task is cancelled only when it
        // belongs to this wallet id.
        if (downloadTask != null && downloadTask.getWalletId() == walletId) {
            downloadTask.cancel(false);
        }
        MmmsApplication.getInstance().getWalletStore().update(walletId, DownloadedState.PAUSED);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        try {
            // With a null cursor the method returns straight away; the finally block then has
            // nothing to close.
            if (cursor == null) {
                return;
            }
            switch (token) {
                case TOKEN_QUERY_IS_TRACK_IN_DATABASE_ALREADY:
                    handleTrackQueryResult(cursor, cookie);
                    break;
                case TOKEN_QUERY_NEXT_TRACK_TO_DOWNLOAD:
                    handleNextTrackResult(cursor);
                    break;
                case TOKEN_QUERY_HAS_VALID_REMOTE_FILE_URI:
                    handleRemoteFileUriResult(cursor, cookie);
                    break;
                default:
                    return;
            }
        } finally {
            // The cursor is closed after every handler, including unknown tokens and exceptions,
            // so handlers must read everything they need before they return.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private void updateDownloadedTrack(long walletId, ContentValues values) {
        queryHandler.startUpdate(TOKEN_UPDATE_UPDATE_DOWNLOADED_TRACK, null,
                MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS, values,
                "_id = ?",
                new String[]{String.valueOf(walletId)});
    }

    @Override
    public void onUpdateComplete(int arg0, Object arg1, int arg2) {
        // NO-OP
    }

    @Override
    public void onInsertComplete(int token, Object arg1, Uri arg2) {
        // NO-OP
    }

    @Override
    public void onBulkInsertComplete(int arg0, Object arg1, int arg2) {
        // NO-OP
    }

    // ///////////////////
    // Download Methods
    // ///////////////////
    @Override
    public void onProgressUpdate(long walletId, int progress) {
        final Bundle b = new Bundle();
        b.putLong("_id", walletId);
        b.putInt("progress", progress);
        // Sends the wallet id and progress to registered clients as message what 0.
        sendMessage(0, b);
        MmmsApplication.getInstance().getWalletStore().update(walletId, DownloadedState.IN_PROGRESS, progress);
        notificationBuilder.setProgress(100, progress, false);
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onDownloadCanceled(long walletId) {
        Logger.info(R.string.downloadService_trackDownloadCanceled, walletId);
        // Cancellation gives back the wake lock and the slot, then restarts the queue explicitly
        // so the next IN_PROGRESS row can begin.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        releaseDownloadSlot();
        startDownloadProcess();
    }

    @Override
    public void onDownloadFinished(long walletId, DownloadResult result) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Any non-OK kind is a failure. Storage not writable gets its own texts; every other kind
        // uses the generic texts.
        if (result.getResultKind() != DownloadResultKind.OK) {
            // Download failed.
            int resNotification = 0;
            int errorMsg = 0;
            switch (result.getResultKind()) {
                case OK:
                    resNotification = 0;
                    errorMsg = 0;
                    break;
                case ERROR_EXTERNAL_STORAGE_NOT_WRITABLE:
                    resNotification = R.string.notification_download_failed_external_storage_not_writable;
                    errorMsg = R.string.dialogMessage_download_failed_external_storage_not_writable;
                    sendAnalyticsTag(R.string.delyveryResult_ioErrorOccuredDuringDownloadingWalletItem);
                    break;
                default:
                    resNotification = R.string.notification_download_failed_other;
                    errorMsg = R.string.dialogMessage_download_failed_other;
                    sendAnalyticsTag(R.string.deliveryResult_unkownErrorOccuredDuringDownloadingWalletITem);
                    break;
            }
            notificationBuilder.setContentTitle(notificationTitle);
            // Progress (0, 0, false) removes the bar, and auto-cancel dismisses the notification
            // when it is tapped.
            notificationBuilder.setContentText(getString(resNotification)).setProgress(0, 0, false).setAutoCancel(true);
            notificationManager.notify(0, notificationBuilder.build());
            // Releasing before the row update leaves the slot free, so the change notification
            // caused by that update can start the next queued track.
            releaseDownloadSlot();
            ContentValues cv = new ContentValues();
            // Clearing both URIs and setting downloadStartDate to 0 means a retry cannot reuse
            // this delivery URL, because it fails the freshness check in queryRemoteFileUri.
            cv.put("localfileUri", "");
            cv.put("state", DownloadedState.FAILED.toString());
            cv.put("remotefileUri", "");
            cv.put("downloadStartDate", String.valueOf(0));
            updateDownloadedTrack(walletId, cv);
            MmmsApplication.getInstance().getWalletStore().update(walletId, DownloadedState.FAILED);
            final Intent errorDialogIntent = new Intent(this, ErrorDialogActivity.class);
            errorDialogIntent.putExtra("errorMsgId", errorMsg);
            // NEW_TASK is required to start an activity from a service context.
            errorDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(errorDialogIntent);
            return;
        } else {
            notificationBuilder.setContentTitle(notificationTitle);
            notificationBuilder.setContentText(getString(R.string.notification_file_downloaded)).setProgress(0, 0, false).setAutoCancel(true);
            notificationManager.notify(0, notificationBuilder.build());

            releaseDownloadSlot();
            ContentValues cv = new ContentValues();
            // The local path is stored, and the remote URI and start date are cleared, because a
            // finished track no longer needs its delivery URL.
            cv.put("localfileUri",
                    result.getDownloadedFile().getAbsolutePath());
            cv.put("state", DownloadedState.DONE.toString());
            cv.put("remotefileUri", "");
            cv.put("downloadStartDate", String.valueOf(0));
            updateDownloadedTrack(walletId, cv);
            // Passes the new file to the media scanner so it shows up in media libraries.
            AndroidHelper.startMediaScanner(this, result.getDownloadedFile());
            Toast.makeText(this, R.string.toast_file_downloaded, Toast.LENGTH_SHORT)
                    .show();
            MmmsApplication.getInstance().getWalletStore().update(walletId, DownloadedState.DONE, result.getDownloadedFile().getAbsolutePath());
            sendAnalyticsTag(R.string.delyveryResult_walletItemHasBeenDownloaded);
        }
    }

    @Override
    public void onDownloadStarted(long walletId) {
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is created once and
        // tagged with the class name.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
        }
        // Acquiring only when it is not held keeps the reference count at one, so the single
        // release on finish or cancel frees it.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void startDownloadProcess() {
        Logger.debug(R.string.downloadService_initiateDownloadProcess);
        // If the slot is taken, the running download's finish or cancel path will pick up the next
        // track later.
        if (!acquireDownloadSlot()) {
            Logger.debug(R.string.downloadService_initiateDownloadProcessAlreadyInProgress);
            return;
        }

        queryNextTrackToDownload();
    }

    private void queryNextTrackToDownload() {
        Logger.debug(R.string.downloadService_nextTrackToDownloadQuerying);

        // All columns are read. The sort string carries "LIMIT 1", so at most one row comes back:
        // the pending row with the lowest _id.
        queryHandler.startQuery(TOKEN_QUERY_NEXT_TRACK_TO_DOWNLOAD, null,
                MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS, null,
                "state = ?",
                new String[]{
                        DownloadedState.IN_PROGRESS.toString()
                },
                "_id ASC LIMIT 1");
    }

    private void handleNextTrackResult(Cursor cursor) {
        // With nothing pending, the slot is freed and the service waits for the next table change.
        if (!cursor.moveToFirst()) {
            Logger.debug(R.string.downloadService_nextTrackToDownloadQueriedNoTracks);
            releaseDownloadSlot();
            return;
        }

        // We have a track to download.
        final long walletId = cursor.getLong(cursor
                .getColumnIndex("_id"));
        final long trackId = cursor.getLong(cursor
                .getColumnIndex("articleId"));
        final int localUriColumnIndex = cursor
                .getColumnIndexOrThrow("localfileUri");
        final String localFileUri;
        // A null local URI is kept as null rather than read as a string.
        if (cursor.isNull(localUriColumnIndex)) {
            localFileUri = null;
        } else {
            localFileUri = cursor.getString(localUriColumnIndex);
        }
        final String albumArtist = cursor.getString(cursor
                .getColumnIndexOrThrow("albumArtist"));
        final String albumTitle = cursor.getString(cursor
                .getColumnIndexOrThrow("albumTitle"));
        final String artist = cursor.getString(cursor
                .getColumnIndexOrThrow("artist"));
        final String title = cursor.getString(cursor
                .getColumnIndexOrThrow("title"));
        final int trackNumber = cursor.getInt(cursor
                .getColumnIndexOrThrow("trackNumber"));
        // collectionId becomes albumId; a value of 0 later picks the delivery request without an
        // album id.
        final long albumId = cursor.getLong(cursor
                .getColumnIndexOrThrow("collectionId"));

        Logger.debug(R.string.downloadService_nextTrackToDownloadQueriedGotTrack, walletId,
                trackId);

        final DownloadRequest request = new DownloadRequest();
        request.setWalletId(walletId);
        request.setTrackId(trackId);
        request.setLocalFileUri(localFileUri);
        request.setTrackTitle(title);
        request.setTrackNumber(trackNumber);
        request.setAlbumId(albumId);
        // Empty album fields fall back to track fields. For example, a null albumTitle with title
        // "Song" gives album title "Song", and an empty albumArtist takes the artist name.
        if (StringUtil.isNullOrEmpty(albumTitle)) {
            request.setAlbumTitle(title);
        } else {
            request.setAlbumTitle(albumTitle);
        }
        if (StringUtil.isNullOrEmpty(albumArtist)) {
            request.setAlbumArtist(artist);
        } else {
            request.setAlbumArtist(albumArtist);
        }
        request.setArtistName(artist);

        queryRemoteFileUri(request);
    }

    private void queryRemoteFileUri(DownloadRequest request) {
        Logger.debug(R.string.downloadService_nextTrackToDownloadQuerying);
        // A stored URL counts as fresh only if its downloadStartDate is later than now minus the
        // timeout. For example, with now = 1,000,000 and a timeout of 600,000, the cutoff is
        // 400,000, so a URL stored at 500,000 is reused and one stored at 300,000 is not.
        long maxActiveStartDate = System.currentTimeMillis() - Constants.REMOTE_FILE_URI_TIMEOUT;
        queryHandler.startQuery(TOKEN_QUERY_HAS_VALID_REMOTE_FILE_URI, request,
                MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS, null,
                "downloadStartDate > ? AND " +
                        "_id = ? ",
                new String[]{
                        String.valueOf(maxActiveStartDate), Long.toString(request.getWalletId())
                },
                "_id ASC LIMIT 1");
    }

    private void handleRemoteFileUriResult(Cursor cursor, Object cookie) {
        final boolean gotTracks = cursor.moveToFirst();
        final DownloadRequest request = (DownloadRequest) cookie;
        // The URL is reused only if the row matched the freshness query and its remotefileUri is
        // neither null nor empty.
        if (gotTracks && !cursor.isNull(cursor
                .getColumnIndex("remotefileUri"))) {
            final String deliveryUrl = cursor
                    .getString(cursor.getColumnIndex("remotefileUri"));
            if (deliveryUrl.length() > 0) {
                Logger.debug(R.string.downloadService_hasValidRemoteFileUriQueriedNoTracks);
                applyDeliveryUrl(request, deliveryUrl);
                startDownloadTask(request);
                return;
            }
        }
        Logger.debug(R.string.downloadService_hasValidRemoteFileUriQueriedGotTracks,
                request.getWalletId());

        // No valid URL, need to query one.
        request.setForceReDownload(true);
        requestDeliveryUrl(request);
    }

    private void requestDeliveryUrl(DownloadRequest request) {
        Logger.debug(R.string.downloadService_deliveryUrlRequesting, request.getWalletId(),
                request.getTrackId());

        // An album id of 0 means no album is known, so the track-only intent is used. The result
        // comes back through onReceiveResult under DeliveryIntentService.NAME.
        if (request.getAlbumId() == 0) {
            startIntentServiceForResult(DeliveryIntentService.newIntent(this,
                    request.getWalletId(), request.getTrackId(), request));
        } else {
            startIntentServiceForResult(DeliveryIntentService.newIntent(this,
                    request.getWalletId(), request.getTrackId(), request.getAlbumId(), request));
        }
    }

    private void handleDeliveryResult(int resultCode, Bundle resultData) {
        // The delivery service must return the request in the bundle; every branch below reads its
        // wallet id.
        final DownloadRequest downloadRequest = resultData.getParcelable("downloadRequest");
        // -1 and 0 are the platform's RESULT_OK and RESULT_CANCELED values. Any other code changes
        // nothing here.
        if (resultCode == -1) {
            final String deliveryUrl = resultData.getString("deliveryUrl");
            Logger.debug(R.string.downloadService_deliveryUrlRequestSucceeded,
                    downloadRequest.getWalletId(), downloadRequest.getTrackId(), deliveryUrl);

            final ContentValues cv = new ContentValues();
            // Storing the URL together with the current time lets a later retry inside the timeout
            // window skip the delivery request.
            cv.put("remotefileUri", deliveryUrl);
            cv.put("downloadStartDate",
                    String.valueOf(System.currentTimeMillis()));
            updateDownloadedTrack(downloadRequest.getWalletId(), cv);

            applyDeliveryUrl(downloadRequest, deliveryUrl);
            startDownloadTask(downloadRequest);

            sendAnalyticsTag(R.string.deliveryResult_urlToTheArticleReturned);

        } else if (resultCode == 0) {
            Logger.error(R.string.downloadService_deliveryUrlRequestFailed,
                    downloadRequest.getWalletId(), downloadRequest.getTrackId());
            // Error codes 402, 403 and 404 each send a specific analytics tag. Other codes send
            // none, but the track is still marked failed.
            switch (resultData.getInt("error")) {
                case 402:
                    sendAnalyticsTag(R.string.deliveryResult_articleHasNoMoreValidLicense);
                    break;
                case 403:
                    sendAnalyticsTag(R.string.deliveryResult_userNotLoggedIn);
                    break;
                case 404:
                    sendAnalyticsTag(R.string.delyveryResult_noArticleExistsForTheSpecifiedId);
                    break;

                default:
                    break;
            }
            // markTrackFailed frees the slot before writing FAILED, so the next queued track can
            // start.
            markTrackFailed(downloadRequest.getWalletId());
            MmmsApplication.getInstance().getWalletStore().update(downloadRequest.getWalletId(), DownloadedState.FAILED);
            final Intent errorDialogIntent = new Intent(this, ErrorDialogActivity.class);
            errorDialogIntent.putExtra("errorMsgId",
                    R.string.dialogMessage_download_failed_other);
            errorDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(errorDialogIntent);
        }
    }

    /**
     * Sets the URL on the same request object and returns it, so the call can be chained.
     */
    private DownloadRequest applyDeliveryUrl(DownloadRequest request, String url) {
        request.setDeliveryUrl(url);
        return request;
    }

    private void markTrackFailed(long walletId) {
        releaseDownloadSlot();
        ContentValues cv = new ContentValues();
        cv.put("state", DownloadedState.FAILED.toString());
        updateDownloadedTrack(walletId, cv);
    }

    private void startDownloadTask(DownloadRequest request) {
        Logger.debug(R.string.downloadService_downloadingTrack, request.getWalletId());

        // A new task replaces the previous reference for each download, and its wallet id is what
        // pauseDownload compares.
        downloadTask = new DownloadTask(request.getWalletId(), this);
        downloadTask.execute(request);
        // For example, title "Song" by "Band" gives "Song - Band". The builder is only posted by
        // the next notify call, such as the first progress update.
        notificationTitle = request.getTrackTitle() + " - " + request.getArtistName();
        notificationBuilder.setContentTitle(notificationTitle);
        notificationBuilder.setContentText(getResources().getString(R.string.notification_download_in_progress));
    }

    private void sendAnalyticsTag(int stringId) {
        final ATParams params = new ATParams();
        // Sends an action-type click tag labelled with the resolved string, with no chapter.
        params.xt_click(null, getString(stringId),
                ATParams.clicType.action);
        params.xt_sendTag();
    }
}
