package com.quaravex.nitro;

import android.app.Notification;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.quaravex.nitro.tools.PlayerFactories;

import java.util.List;

/**
 * Runs the video downloads that VideoDownloadTracker queues, in the background without a
 * notification of its own.
 */
public class VideoDownloadService extends DownloadService {

    public VideoDownloadService() {
        super(FOREGROUND_NOTIFICATION_ID_NONE);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        return PlayerFactories.getDownloadManager(this);
    }

    @Override
    protected Scheduler getScheduler() {
        return null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads) {
        return new DownloadNotificationHelper(this, NitroApplication.DOWNLOAD_NOTIFICATION_CHANNEL_ID)
                .buildProgressNotification(this, android.R.drawable.stat_sys_download, null, null, downloads);
    }
}
