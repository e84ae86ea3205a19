/*
 * Runs one file download, taken from APIManager's current download, inside a foreground service
 * with a progress notification. Intents built by getDownloadServiceIntent select the action. The
 * download action starts downloadFile on a new thread. Pause and cancel actions either set
 * volatile flags that the copy loop checks between reads, or hand the request back to APIManager.
 * The download resumes from an initial byte offset and reports progress through the notification
 * and EventBus, and every way out of downloadFile ends in onDownloadFinished, which clears the
 * shared state, tells APIManager and stops the service.
 */
package com.quaravex.nitro.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;
import com.quaravex.nitro.analytics.AnalyticPublicationsProvider;
import com.quaravex.nitro.analytics.AnalyticsExtensionsKt;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.FileUtils;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.NotificationHelper;
import com.quaravex.nitro.tools.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

public class DownloadForegroundService extends Service {

    private static final String LOG_TAG = "DownloadForegroundService";
    /**
     * Input is buffered in 32 KB, copied in 2 KB chunks, and written through an 8 KB output
     * buffer.
     */
    private static final int BUFFER_SIZE_IN = 32768;
    private static final int BUFFER_SIZE_INTERMEDIATE = 2048;
    private static final int BUFFER_SIZE_OUT = 8192;

    /**
     * Id used when posting the progress updates built from mBuilder.
     */
    public static int NOTIFICATION_FOREGROUND_SERVICE = 101;

    /**
     * Intent extras read in onStartCommand: the code reported when the download ends, and the byte
     * offset to resume from.
     */
    public static String RESPONSE_CODE_KEY = "responseCode";
    public static String INITIAL_BYTES_KEY = "initial_bytes";

    // Actions
    public static String DOWNLOAD_ACTION = "download";
    public static String PAUSE_SERVICE_ACTION = "pause_service";
    public static String CANCEL_SERVICE_ACTION = "cancel_service";
    public static String CANCEL_ACTION = "cancel";
    public static String PAUSE_ACTION = "pause";

    private NotificationCompat.Builder mBuilder;
    private int mResponseCode = -1;
    private APIManager.DownloadOperation mCurrentDownload;
    private long mInitialBytes = 0;
    private NotificationManager mNotificationManager;
    private int mPreviousPercentDownloaded = 0;
    /**
     * Set from onStartCommand on the main thread and read by the copy loop on the download thread;
     * volatile makes each change visible there without locking.
     */
    private volatile boolean mShouldPause;
    private volatile boolean mShouldCancel;

    /**
     * Stop service
     */
    private void closeService() {
        // stopForeground(true) removes the notification before the service stops itself.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Method with download process
     *
     * @param startId     Response code reported when the download ends
     * @param initialByte Initial bytes
     */
    private void downloadFile(int startId, long initialByte) {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] array = new byte[BUFFER_SIZE_INTERMEDIATE];

            ResponseBody body = APIManager.getInstance().getDownloadResponseBody();
            // Total size is the remaining body length plus the bytes already on disk, e.g. a
            // 6,000-byte body resumed at 4,000 gives 10,000.
            long length = body.contentLength() + initialByte;

            boolean isSaveToExternalStorage = mCurrentDownload.getDownloadRequest().isSavedExternal();
            // Codes -20 (read-only storage) and -10 (too little space) go to APIManager as failure
            // codes. The early returns skip onDownloadHalted because proceedDownloadFailure
            // already finishes the service.
            if (isSaveToExternalStorage && Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
                // External storage is read-only
                proceedDownloadFailure(-20);
                return;
            }
            // With external storage mounted, FileUtils checks space for the chosen location;
            // otherwise the free bytes of the storage directory are compared with
            // calculateRequiredSpace.
            if (FileUtils.isExternalStorageMounted()) {
                if (!FileUtils.hasEnoughSpace(isSaveToExternalStorage, length)) {
                    // Not enough free space
                    proceedDownloadFailure(-10);
                    return;
                }
            } else {
                if (FileUtils.getFreeSpaceBytes(FileUtils.getStorageDirectory(isSaveToExternalStorage)) < FileUtils.calculateRequiredSpace(length, isSaveToExternalStorage)) {
                    // Not enough free space
                    proceedDownloadFailure(-10);
                    return;
                }
            }

            in = new BufferedInputStream(body.byteStream(), BUFFER_SIZE_IN);
            final File file = FileUtils.resolveDownloadFile(mCurrentDownload.getDownloadRequest());
            NitroLogger.logDebugFormat("Download to file : %s", file.getAbsolutePath());

            // Appends when resuming from a non-zero offset so the bytes already saved are kept; an
            // offset of zero overwrites any earlier file.
            out = new BufferedOutputStream(new FileOutputStream(file, initialByte != 0), BUFFER_SIZE_OUT);
            int n;

            int count = 1;
            long percentStart = System.currentTimeMillis();

            // Starting percentage comes from the resume offset: 4,000 of 10,000 bytes gives 40.
            int percentPrev = (int) (initialByte * 100 / length);

            EventBus eventBus = EventBus.getDefault();
            // One event object is reused and mutated for every post, so a subscriber that keeps it
            // sees later values change.
            FileDownloadingProgressEvent progressEvent = new FileDownloadingProgressEvent(percentPrev, mCurrentDownload.getDownloadRequest().getArticleId(), length, initialByte);
            String inProgress = LocalizationManager.getInstance().getTranslatedStringById(R.string.downloadService_notification_install_download_inProgress);

            // The flags are checked after each read, so a pause or cancel ends the loop within one
            // chunk, and the streams are then closed either way.
            while ((n = in.read(array)) != -1 && !mShouldCancel && !mShouldPause) {
                // Progress is reported when the time elapsed since the loop started exceeds count
                // seconds, so with count 3 the next report needs more than 3,000 ms.
                initialByte += n;
                // Report progress at most once per second
                if (System.currentTimeMillis() - percentStart > 1000 * count) {
                    int percent = (int) (initialByte * 100 / length);
                    NitroLogger.logDebugFormat("Download article id %s with progress %s", mCurrentDownload.getDownloadRequest().getArticleId(), percent);

                    progressEvent.setProgress(percent);
                    progressEvent.setCurrentSize(initialByte);

                    mBuilder.setContentText(inProgress).setProgress(100, percent, false);
                    mNotificationManager.notify(NOTIFICATION_FOREGROUND_SERVICE, mBuilder.build());

                    eventBus.post(progressEvent);
                    count++;
                }

                out.write(array, 0, n);
            }
            out.flush();
            out.close();
            in.close();

            // A cancelled download deletes the partial file and posts 0% progress; a completed or
            // paused one keeps its file, which is made readable, writable and executable for all
            // users.
            if (mShouldCancel) {
                file.delete();

                progressEvent.setProgress(0);
                eventBus.post(progressEvent);
            } else {
                file.setExecutable(true, false);
                file.setReadable(true, false);
                file.setWritable(true, false);
            }
        } catch (Throwable t) {
            Utils.closeQuietly(out);
            Utils.closeQuietly(in);
            // Timeouts and socket errors are treated as transient. The request is paused and this
            // service finished, then after a one-second sleep on this thread the same request is
            // resumed through APIManager. The method returns before onDownloadHalted.
            if (APIManager.isTimeOutException(t) || t instanceof SocketException) {

                // Kept before onDownloadFinished clears mCurrentDownload, so the request can still
                // be resumed afterwards.
                DownloadRequest downloadRequest = mCurrentDownload.getDownloadRequest();

                APIManager.getInstance().pauseDownload(mCurrentDownload.getDownloadRequest());

                onDownloadFinished();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                APIManager.getInstance().resumeDownload(downloadRequest);
                return;

            }
            // Other errors are reported as failures with the intent's code. onDownloadFinished
            // then clears mCurrentDownload, so the following onDownloadHalted call finds no
            // download and only repeats the finish step.
            if (mCurrentDownload != null) {
                APIManager.getInstance().onDownloadFailed(null, t, mCurrentDownload.getDownloadRequest(), startId);
            }
            onDownloadFinished();
        }
        onDownloadHalted(startId);
    }

    /**
     * Create intent for start Download Service
     *
     * @param context     Context
     * @param startId     Response code reported when the download ends
     * @param initialByte Initial bytes
     * @param action      Action of intent (Depends on what to do)
     * @return Intent for start service
     */
    public static Intent getDownloadServiceIntent(Context context, int startId, long initialByte, String action) {
        Intent intent = new Intent(context, DownloadForegroundService.class);
        intent.setAction(action);
        intent.putExtra(RESPONSE_CODE_KEY, startId);
        intent.putExtra(INITIAL_BYTES_KEY, initialByte);
        return intent;
    }

    private void onDownloadHalted(int startId) {

        if (mCurrentDownload != null) {
            // A completed download closes the DOWNLOADING state and runs post-processing before
            // the callback; a paused or cancelled one reports code 200 instead of the intent's
            // code.
            if (!mShouldCancel && !mShouldPause) {
                Library.getStateManager().finishOperation(mCurrentDownload.getDownloadRequest().getArticleData(), ArticleState.DOWNLOADING);
                postProcessDownload();

            } else {
                startId = 200;
            }
            APIManager.getInstance().notifyCallback(mCurrentDownload.getDownloadRequest(), mCurrentDownload.getCall(),
                    null, null, startId);

        }
        onDownloadFinished();
    }

    /**
     * Optional hook for each request; requests without a processor skip it.
     */
    private void postProcessDownload() {
        PostDownloadProcessor processor = mCurrentDownload.getDownloadRequest().getPostDownloadProcessor();
        if (processor != null) {
            processor.process(mCurrentDownload.getDownloadRequest());
        }
    }

    private void proccesCancelServiceAction() {
        if (mCurrentDownload == null) {
            return;
        }
        NitroLogger.logInfoFormat(LOG_TAG, "cancel service");

        APIManager.getInstance().cancelDownload(mCurrentDownload.getDownloadRequest());
        EventBus.getDefault().post(new NitroEvent("download_cancel"));
    }

    /**
     * Handle failure of download
     *
     * @param errorCode Error code of download failure
     */
    private void proceedDownloadFailure(int errorCode) {
        if (mCurrentDownload != null) {
            APIManager.getInstance().onDownloadFailed(null, "Download failed with failure code: " + errorCode, mCurrentDownload.getDownloadRequest(), errorCode);
        }
        onDownloadFinished();
    }

    /**
     * Start Download Service
     * <p>
     * Depends on action it may start downloading, pause downloading or canceling
     *
     * @param context     Context
     * @param startId     Response code reported when the download ends
     * @param initialByte Initial bytes
     * @param action      Action of intent (Depends on what to do)
     */
    public static void startDownloadService(Context context, int startId, long initialByte, String action) {
        // startForegroundService obliges the service to call startForeground shortly after
        // starting, which onCreate does only when a current download request exists.
        ContextCompat.startForegroundService(context, getDownloadServiceIntent(context, startId, initialByte, action));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = NotificationHelper.getNotificationManager();
        // Reads the shared current download so the notification can describe it; onStartCommand
        // reads it again for each intent.
        mCurrentDownload = APIManager.getInstance().getCurrentDownload();
        mBuilder = NotificationHelper.newNotificationBuilder();
        if (mCurrentDownload != null && mCurrentDownload.getDownloadRequest() != null) {
            Notification notification = NotificationHelper.buildDownloadNotification(mBuilder, mCurrentDownload.getDownloadRequest().getNotification(), mCurrentDownload.getDownloadRequest().getNotificationTitle(), mCurrentDownload.getDownloadRequest().getContentType());
            startForeground(NotificationHelper.notificationId, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NitroLogger.logInfoFormat(LOG_TAG, "In onDestroy");
    }

    /**
     * Handle finishing of download
     */
    public void onDownloadFinished() {
        // Clears the flags so a later download in a reused instance does not stop at once on a
        // leftover pause or cancel.
        mCurrentDownload = null;
        mShouldPause = false;
        mShouldCancel = false;
        APIManager.getInstance().onDownloadFinished();
        closeService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the sticky service, and nothing is
        // resumed in that case.
        if (intent == null) {
            return START_STICKY;
        }
        // Refreshed for every intent so pause and cancel act on the download APIManager currently
        // holds.
        mCurrentDownload = APIManager.getInstance().getCurrentDownload();

        if (DOWNLOAD_ACTION.equals(intent.getAction())) {
            if (intent.getExtras() == null) {
                return START_STICKY;
            } else {
                // A missing code or offset reads as 0, and an offset of 0 starts a fresh file.
                mResponseCode = intent.getExtras().getInt(RESPONSE_CODE_KEY);
                mInitialBytes = intent.getExtras().getLong(INITIAL_BYTES_KEY);
            }
            // The copy runs off the main thread; the fields it reads are set just before start,
            // and Thread.start makes them visible to the new thread.
            new Thread(() -> {
                downloadFile(mResponseCode, mInitialBytes);
            }).start();
            NitroLogger.logInfoFormat(LOG_TAG, "Received Start Foreground Intent ");

        } else if (PAUSE_ACTION.equals(intent.getAction())) {
            // PAUSE_ACTION only flags the running loop, which stops after its current read.
            // PAUSE_SERVICE_ACTION instead asks APIManager to pause the request and publishes an
            // analytics event.
            mShouldPause = true;
            NitroLogger.logInfoFormat(LOG_TAG, "Pause");
        } else if (PAUSE_SERVICE_ACTION.equals(intent.getAction())) {
            NitroLogger.logInfoFormat(LOG_TAG, "Pause service");
            if (mCurrentDownload == null) {
                return START_STICKY;
            }

            APIManager.getInstance().pauseDownload(mCurrentDownload.getDownloadRequest());

            AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                    .getDownloadOperationEvent(AnalyticPublicationsProvider.DownloadOperation.DownloadPaused.INSTANCE,
                            mCurrentDownload.getDownloadRequest().getArticleData()));

        } else if (CANCEL_ACTION.equals(intent.getAction())) {
            // Likewise, CANCEL_ACTION flags the loop, which then deletes the partial file, while
            // CANCEL_SERVICE_ACTION goes through APIManager and analytics.
            mShouldCancel = true;
            NitroLogger.logInfoFormat(LOG_TAG, "Cancel");
        } else if (CANCEL_SERVICE_ACTION.equals(intent.getAction())) {
            if (mCurrentDownload == null) {
                return START_STICKY;
            }

            proccesCancelServiceAction();

            AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider()
                    .getDownloadOperationEvent(AnalyticPublicationsProvider.DownloadOperation.DownloadCancelled.INSTANCE,
                            mCurrentDownload.getDownloadRequest().getArticleData()));
        }
        // Every branch, including unknown actions, asks the system to recreate the service if it
        // is killed, which is why a null intent is handled at the top.
        return START_STICKY;
    }
}
