/*
 * Moves downloaded music files into paths built from their track metadata, one request at a time
 * on the AsyncTask background thread. For each request it starts GetTrackDetailsIntentService, and
 * GetAlbumDetailsIntentService too when the track has an album. It then blocks on lock until the
 * service callbacks have filled the shared trackInfo and set resultReady, or set queryFailed.
 * After a successful lookup it renames the file and stores the new path in the downloaded-tracks
 * row for that articleId. Progress and the final count of failed files reach the listener through
 * the AsyncTask main-thread callbacks.
 */
package com.quaravex.android.app.music.asynctasks;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.communication.services.AbstractIntentService;
import com.quaravex.android.app.music.communication.services.GetAlbumDetailsIntentService;
import com.quaravex.android.app.music.communication.services.GetTrackDetailsIntentService;
import com.quaravex.android.app.music.communication.services.ServiceResultReceiver;
import com.quaravex.android.app.music.database.contentprovider.MmmsContentProvider;
import com.quaravex.android.app.music.models.view.AlbumViewModel;
import com.quaravex.android.app.music.models.view.MmmsTrackInfo;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.utils.io.FileUtil;
import com.quaravex.android.app.music.utils.log.Logger;

import java.io.File;

public class MigrateMusicFilesTask extends AsyncTask<MigrateMusicFileRequest, Integer, Integer>
        implements ServiceResultReceiver.Receiver {
    private Context context;
    private MigrateMusicFilesListener listener;

    /**
     * Monitor shared by waitForResult on the background thread and notifyWaiter on whichever
     * thread delivers the service results; resultReady is only set while holding it.
     */
    private final Object lock = new Object();
    /**
     * Per-file record, created anew for each request, filled by the result handlers, then read to
     * compute the target path; doInBackground waits for each lookup, so one field serves every
     * file.
     */
    private MmmsTrackInfo trackInfo;
    /**
     * Set by a handler on RESULT_CANCELED before it wakes the waiter; reset for each file.
     */
    private boolean queryFailed;
    private boolean resultReady;

    public MigrateMusicFilesTask(Context context, MigrateMusicFilesListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Forwards only the first value; doInBackground publishes exactly one percentage per call.
        listener.onProgressUpdate(values[0]);
    }

    @Override
    protected void onCancelled(Integer result) {
        // AsyncTask calls this instead of onPostExecute once cancel has been requested, so the
        // failed-file count is not passed on when the run is cancelled.
        listener.onMigrationCanceled();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        listener.onMigrationFinished(result);
    }

    @Override
    protected Integer doInBackground(MigrateMusicFileRequest... params) {
        // No requests means completion at once, reported as 100 percent with zero failures.
        if (params.length == 0) {
            publishProgress(100);

            return 0;
        }

        int totalFilesCount = params.length;
        int progress = 0;

        // progress counts the files handled. Each update is that count as a percentage of all
        // files, so the last update is 100.
        int failedFilesCount = 0;

        for (MigrateMusicFileRequest getMusicFileRequest : params) {
            // Cancellation is checked only between files; a file whose lookup has started is
            // carried through unless cancel(true) interrupts the wait.
            if (isCancelled()) {
                break;
            }

            long articleId = getMusicFileRequest.getArticleId();
            String localFileUri = getMusicFileRequest.getLocalFileUri();

            // Reset the shared state before sending the request so that waitForResult blocks until
            // this file's own callbacks arrive.
            trackInfo = new MmmsTrackInfo();
            queryFailed = false;
            resultReady = false;
            // Keeps the leading separator: "/sdcard/music/a.mp3" gives "/a.mp3".
            String originalFileName = localFileUri.substring(localFileUri.lastIndexOf(File.separator));
            trackInfo.setOriginalFileName(originalFileName);

            try {
                requestTrackInfo(articleId);
                // Returns once a handler calls notifyWaiter: after the track lookup alone when the
                // track has no album or the lookup failed, otherwise after the album lookup.
                waitForResult();
                if (queryFailed) {
                    failedFilesCount++;
                    continue;
                }

                File oldFile = new File(localFileUri);
                // A file that is gone or not writable is counted as failed and left where it is.
                if (!oldFile.exists() || !oldFile.canWrite()) {
                    failedFilesCount++;
                    continue;
                }

                // The target path comes from the metadata set on trackInfo; its parent directory
                // is created first so that renameTo has a directory to move into.
                String newFilePath = trackInfo.calculateLocalFilePath();
                File newFile = new File(newFilePath);
                FileUtil.ensureDirectoryExists(newFile.getParentFile());
                // renameTo signals failure by returning false rather than by throwing, so the
                // boolean must be checked.
                boolean fileMoved = oldFile.renameTo(newFile);
                if (!fileMoved) {
                    failedFilesCount++;
                    continue;
                }

                // Point the stored row at the new location; the number of rows updated is not
                // checked.
                ContentValues contentValues = new ContentValues();
                contentValues.put("localfileUri", newFilePath);
                context.getContentResolver().update(MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS,
                        contentValues, "articleId = ?", new String[] { String.valueOf(articleId) });
            } catch (InterruptedException ex) {
                failedFilesCount++;
                Logger.error(R.string.migrateMusicFilesTask_doInBackground_interruptedException, ex, articleId, ex.getMessage());
            } catch (Exception ex2) {
                failedFilesCount++;
                Logger.error(R.string.migrateMusicFilesTask_doInBackground_exception, ex2, articleId, ex2.getMessage());
            } finally {
                // Runs for every file, including those skipped by continue; with 3 files integer
                // division gives updates of 33, 66 and 100.
                progress++;
                publishProgress(progress * 100 / totalFilesCount);
            }
        }

        return failedFilesCount;
    }

    /**
     * Attaches a ServiceResultReceiver that calls back into this task, then starts the service; a
     * null intent starts nothing.
     */
    public void startIntentServiceForResult(Intent intent) {
        if (intent != null) {
            // The handler argument is null; the results must arrive on a thread other than the
            // background thread, which is blocked in waitForResult at that point.
            ResultReceiver resultReceiver = new ServiceResultReceiver(null, this);
            intent.putExtra(AbstractIntentService.RESULT_RECEIVER, resultReceiver);
            context.startService(intent);
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData, String sender) {
        // Dispatches on the service name; results from any other sender are dropped.
        if ("GetTrackDetailsIntentService".equals(sender)) {
            handleTrackInfoResult(resultCode, resultData);
        } else if ("GetAlbumDetailsIntentService".equals(sender)) {
            handleAlbumInfoResult(resultCode, resultData);
        }
    }

    private void requestTrackInfo(long musicFileId) {
        Logger.debug(R.string.migrateMusicFilesTask_downloadingTrackInfo, musicFileId);
        Intent intent = GetTrackDetailsIntentService.newIntent(context, musicFileId);
        startIntentServiceForResult(intent);
    }

    /**
     * On success copies the track number and title into the shared record. With an albumId the
     * wait goes on until the album lookup answers; with albumId 0 the album title and artist come
     * from the track itself and the waiter is released at once.
     */
    private void handleTrackInfoResult(int resultCode, Bundle resultData) {
        if (resultCode == Activity.RESULT_OK) {
            TrackViewModel trackInfo = resultData.getParcelable("trackInfo");

            Logger.debug(R.string.migrateMusicFilesTask_queryTrackInfoSuccessful, trackInfo.getWalletId(), trackInfo.getId());

            this.trackInfo.setTrackNumber(trackInfo.getTrackNumber());
            this.trackInfo.setTrackTitle(trackInfo.getTitle());

            long albumId = trackInfo.getAlbumId();
            if (albumId != 0) {
                // The album service is told whether the track is of type SingleType.AUDIO_BOOK.
                requestAlbumInfo(albumId, trackInfo.getSingleType().equals(SingleType.AUDIO_BOOK));
            } else {
                this.trackInfo.setAlbumTitle(trackInfo.getAlbumTitle());
                this.trackInfo.setArtistName(trackInfo.getArtistName());

                notifyWaiter();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Logger.error(R.string.migrateMusicFilesTask_queryTrackInfoFailed);

            // Mark the file as failed and release the waiter; doInBackground then skips the move.
            queryFailed = true;
            notifyWaiter();
        }
    }

    private void requestAlbumInfo(long albumId, boolean isAudioBook) {
        Logger.debug(R.string.migrateMusicFilesTask_downloadingAlbumInfo, albumId);
        Intent intent = GetAlbumDetailsIntentService.newIntent(context, albumId, isAudioBook);
        startIntentServiceForResult(intent);
    }

    /**
     * Second step of a lookup: it fills the album title and artist, or marks the file as failed,
     * and either way releases the waiter.
     */
    private void handleAlbumInfoResult(int resultCode, Bundle resultData) {
        if (resultCode == Activity.RESULT_OK) {
            AlbumViewModel albumInfo = resultData.getParcelable("albumInfo");

            Logger.debug(R.string.migrateMusicFilesTask_queryAlbumInfoSuccessful, albumInfo.getId());

            trackInfo.setAlbumTitle(albumInfo.getTitle());
            trackInfo.setArtistName(albumInfo.getArtistName());

            notifyWaiter();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Logger.error(R.string.migrateMusicFilesTask_queryAlbumInfoFailed);

            queryFailed = true;
            notifyWaiter();
        }
    }

    /**
     * Loops on resultReady, so a spurious wakeup does not end the wait, and if the result arrived
     * before the wait began the method returns without blocking.
     */
    private void waitForResult() throws InterruptedException {
        synchronized (lock) {
            while (!resultReady) {
                lock.wait();
            }
        }
    }

    /**
     * Sets the flag inside the lock before calling notify, so a result that arrives before
     * waitForResult starts is not lost; a single background thread waits, so notify is enough.
     */
    private void notifyWaiter() {
        synchronized (lock) {
            resultReady = true;
            lock.notify();
        }
    }

    /**
     * Receives the callbacks forwarded from the AsyncTask main-thread methods; onMigrationFinished
     * gets the number of files that could not be moved.
     */
    public interface MigrateMusicFilesListener {
        void onProgressUpdate(int progress);

        void onMigrationCanceled();

        void onMigrationFinished(Integer failedFilesCount);
    }
}
