/*
 * Keeps an in-memory map from media URI to its ExoPlayer Download. The map is seeded from the
 * DownloadIndex at construction and kept current by a DownloadManager listener, which then
 * notifies the registered Listeners. downloadVideo prepares a DownloadHelper. If a track format
 * carries DRM init data, a background task first fetches an offline Widevine license. After that,
 * tracks are selected per period, the request is sent to VideoDownloadService and the article's
 * state becomes DOWNLOADING. Only one start flow is kept at a time, and starting another releases
 * the previous one.
 */
package com.quaravex.nitro;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.NitroUtilsKt;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tracks media that has been downloaded.
 */
public class VideoDownloadTracker {

  /**
   * Listens for changes in the tracked downloads.
   */
  public interface Listener {

    /**
     * Called when the tracked downloads changed.
     */
    void onDownloadsChanged();
  }

  private final Context context;
  private final HttpDataSource.Factory httpDataSourceFactory;
  /**
   * A copy-on-write set allows a listener to add or remove listeners while being notified.
   */
  private final CopyOnWriteArraySet<Listener> listeners;
  /**
   * Failed downloads stay in this map, but getDownloadRequest and isDownloaded treat them as
   * absent.
   */
  private final HashMap<Uri, Download> downloads;
  private final DownloadIndex downloadIndex;

  private StartDownloadDialogHelper startDownloadDialogHelper;

  private static final String TAG = "DownloadTracker";

  public VideoDownloadTracker(Context context,
                               HttpDataSource.Factory httpDataSourceFactory,
                               DownloadManager downloadManager) {
    this.context = context.getApplicationContext();
    this.httpDataSourceFactory = httpDataSourceFactory;
    listeners = new CopyOnWriteArraySet<>();
    downloads = new HashMap<>();
    downloadIndex = downloadManager.getDownloadIndex();
    // The listener is registered before the index is read, so later changes still reach the map
    // through the callbacks.
    downloadManager.addListener(new DownloadManagerListener());
    loadDownloads();
  }

  public void addListener(Listener listener) {
    Assertions.checkNotNull(listener);
    listeners.add(listener);
  }

  public void downloadVideo(MediaItem mediaItem,
                            RenderersFactory renderersFactory,
                            final HashMap<String, Object> articleData,
                            final String preferredAudioLanguage) {

    // Releasing the previous helper also cancels its pending license fetch, so its callbacks no
    // longer start a download.
    if (startDownloadDialogHelper != null) {
      startDownloadDialogHelper.release();
    }

    DownloadHelper downloadHelper = DownloadHelper.forMediaItem(

        context,
        mediaItem,
        renderersFactory,
        httpDataSourceFactory);
    startDownloadDialogHelper =
        new StartDownloadDialogHelper(downloadHelper, mediaItem, articleData, preferredAudioLanguage);
  }

  public DownloadRequest getDownloadRequest(Uri uri) {
    Download download = downloads.get(uri);
    return download != null && download.state != Download.STATE_FAILED ? download.request : null;
  }

  public boolean isDownloaded(MediaItem mediaItem) {
    // Throws if the media item has no playbackProperties.
    Download download = downloads.get(Assertions.checkNotNull(mediaItem.playbackProperties).uri);
    return download != null && (download.state != Download.STATE_FAILED);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /**
   * Only asks the service to remove the download. The map entry is dropped later, when
   * onDownloadRemoved arrives. Untracked items are ignored.
   */
  public void removeVideo(MediaItem mediaItem) {
    Download download = downloads.get(Assertions.checkNotNull(mediaItem.playbackProperties).uri);
    if (download != null) {
      DownloadService.sendRemoveDownload(
          context, VideoDownloadService.class, download.request.id, /* foreground= */ false);
    }
  }

  /**
   * On an IOException the error is logged, and the map keeps whatever entries were read before the
   * failure.
   */
  private void loadDownloads() {
    try (DownloadCursor loadedDownloads = downloadIndex.getDownloads()) {
      while (loadedDownloads.moveToNext()) {
        Download download = loadedDownloads.getDownload();
        downloads.put(download.request.uri, download);
      }
    } catch (IOException e) {
      NitroLogger.logWarningFormat("Failed to query downloads", e);
    }
  }

  // Internal methods

  private class DownloadManagerListener implements DownloadManager.Listener {

    @Override
    public void onDownloadChanged(
        DownloadManager downloadManager, Download download, Exception finalException) {
      // Entries are keyed by URI, so each URI keeps the latest Download state reported.
      downloads.put(download.request.uri, download);
      for (Listener listener : listeners) {
        listener.onDownloadsChanged();
      }
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
      downloads.remove(download.request.uri);
      for (Listener listener : listeners) {
        listener.onDownloadsChanged();
      }
    }
  }

  /**
   * Drives one download start: prepare, optional license fetch, track selection, then queueing the
   * request.
   */
  private final class StartDownloadDialogHelper
      implements DownloadHelper.Callback {

    private final DownloadHelper downloadHelper;
    private final MediaItem mediaItem;
    private final HashMap<String, Object> articleData;
    private final String preferredAudioLanguage;

    private MappingTrackSelector.MappedTrackInfo mappedTrackInfo;
    private WidevineOfflineLicenseFetchTask widevineOfflineLicenseFetchTask;
    private byte[] keySetId;

    public StartDownloadDialogHelper(
        DownloadHelper downloadHelper,
        MediaItem mediaItem,
        final HashMap<String, Object> articleData,
        final String preferredAudioLanguage) {

      this.downloadHelper = downloadHelper;
      this.mediaItem = mediaItem;
      this.articleData = articleData;
      this.preferredAudioLanguage = preferredAudioLanguage;

      // Called last, because the prepare callbacks read the fields assigned above.
      downloadHelper.prepare(this);
    }

    @Override
    public void onPrepared(DownloadHelper helper) {
      // Content without DRM init data skips the license step entirely and goes straight to track
      // selection.
      Format format = getFirstFormatWithDrmInitData(helper);
      if (format == null) {
        onDownloadPrepared(helper);
        return;
      }

      if (Util.SDK_INT < 18) {
        String message = context.getString(R.string.error_drm_unsupported_before_api_18);
        Toast.makeText(context, NitroUtilsKt.localize(message), Toast.LENGTH_LONG).show();
        NitroLogger.logError("Downloading DRM protected content is not supported on API versions below 18");
        return;
      } else if (!hasSchemaData(format.drmInitData)) {
        Toast.makeText(context, NitroUtilsKt.localize(NitroUtilsKt.getFormattedString(R.string.download_start_error_offline_license)), Toast.LENGTH_LONG).show();
        NitroLogger.logErrorFormat(TAG,
                "Downloading content where DRM scheme data is not located in the manifest is not supported");
        return;
      }
      // The license URL and headers come from the media item's DRM configuration. The task reports
      // back to this helper on the main thread.
      widevineOfflineLicenseFetchTask =
          new WidevineOfflineLicenseFetchTask(
              format,
              mediaItem.playbackProperties.drmConfiguration.licenseUri,
              mediaItem.playbackProperties.drmConfiguration.requestHeaders,
                  httpDataSourceFactory,
              /* dialogHelper= */ this,
              helper);
      widevineOfflineLicenseFetchTask.execute();
    }

    @Override
    public void onPrepareError(DownloadHelper helper, IOException e) {

      // Live content gets its own message, and every other preparation failure gets a generic one.
      int errorStringId = e instanceof DownloadHelper.LiveContentUnsupportedException
              ? R.string.download_live_unsupported
              : R.string.download_start_error;
      String errorMessage = e instanceof DownloadHelper.LiveContentUnsupportedException
              ? "Downloading live content unsupported"
              : "Failed to start download";

      Toast.makeText(context, NitroUtilsKt.getLocalizedResource(errorStringId), Toast.LENGTH_LONG).show();
      NitroLogger.logErrorFormat(errorMessage, e);
    }

    public void onOfflineLicenseFetched(DownloadHelper helper, byte[] keySetId) {
      // The key set id is stored before building the request, so buildDownloadRequest attaches it
      // to the request.
      this.keySetId = keySetId;
      onDownloadPrepared(helper);
    }

    public void onOfflineLicenseFetchedError(DrmSession.DrmSessionException e) {
      Toast.makeText(context, R.string.download_start_error_offline_license, Toast.LENGTH_LONG).show();
      NitroLogger.logErrorFormat("Failed to fetch offline DRM license", e);
    }

    /**
     * cancel(false) does not interrupt a running license request. A cancelled AsyncTask does not
     * run onPostExecute, so no download follows.
     */
    public void release() {
      downloadHelper.release();

      if (widevineOfflineLicenseFetchTask != null) {
        widevineOfflineLicenseFetchTask.cancel(false);
      }
    }

    // Internal methods.

    private void onDownloadPrepared(DownloadHelper helper) {
      // The helper is released only after the request is built, because building the request reads
      // from it.
      if (helper.getPeriodCount() == 0) {
        // With no periods there is nothing to select, so the helper's default request for the
        // whole stream is queued.
        NitroLogger.logDebug(
                "No periods found. Downloading entire stream.");
        startDownload();
        downloadHelper.release();
        return;
      }

      // Only period 0 decides whether there is anything to select.
      mappedTrackInfo = downloadHelper.getMappedTrackInfo(/* periodIndex= */ 0);
      if (!TrackSelectionDialog.willHaveContent(mappedTrackInfo)) {
        NitroLogger.logDebug("No dialog content. Downloading entire stream.");
        startDownload();
        downloadHelper.release();
        return;
      }

      // Audio in the preferred language is favoured, and the highest supported bitrate is forced
      // rather than adapting to bandwidth.
      final DefaultTrackSelector.Parameters trackSelectorParameters =
              DefaultTrackSelector.Parameters.getDefaults(VideoDownloadTracker.this.context)
                      .buildUpon()
                      .setPreferredAudioLanguage(preferredAudioLanguage)
                      .setForceHighestSupportedBitrate(true)
                      .build();

      // Each period's default selection is cleared first, so only these parameters decide the
      // tracks.
      for (int i = 0; i < downloadHelper.getPeriodCount(); ++i) {
        downloadHelper.clearTrackSelections(i);
        downloadHelper.addTrackSelection(i, trackSelectorParameters);
      }

      DownloadRequest downloadRequest = buildDownloadRequest();
      // The request is built, so the helper is no longer needed.
      downloadHelper.release();
      // An empty selection returns without queueing anything, and the article state is left
      // unchanged.
      if (downloadRequest.streamKeys.isEmpty()) {
        // No tracks were selected. Don't start the download.
        return;
      }
      startDownload(downloadRequest);
    }

    private void startDownload() {
      startDownload(buildDownloadRequest());
    }

    private void startDownload(DownloadRequest downloadRequest) {
      // This is the app's mechanism to queue a download.
      DownloadService.sendAddDownload(
          context, VideoDownloadService.class, downloadRequest, /* foreground= */ false);

      // The article is marked as downloading right after the request is queued, not when the
      // download actually starts.
      Library.getStateManager().startOperation(articleData, ArticleState.DOWNLOADING);
    }

    private DownloadRequest buildDownloadRequest() {
      // The request id is the article's "id" and its data is the title encoded as UTF-8. Checking
      // the title for null throws if the media item has none. For content without DRM, keySetId is
      // still null.
      return downloadHelper.getDownloadRequest((String)articleData.get("id"), Util.getUtf8Bytes(String.valueOf(Assertions.checkNotNull(mediaItem.mediaMetadata.title))))
          .copyWithKeySetId(keySetId);
    }

    /**
     * Searches period by period, then renderer, group and format, and returns the first format
     * that has DRM init data.
     */
    private Format getFirstFormatWithDrmInitData(DownloadHelper helper) {
      for (int periodIndex = 0; periodIndex < helper.getPeriodCount(); periodIndex++) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = helper.getMappedTrackInfo(periodIndex);
        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
          TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
          for (int trackGroupIndex = 0; trackGroupIndex < trackGroups.length; trackGroupIndex++) {
            TrackGroup trackGroup = trackGroups.get(trackGroupIndex);
            for (int formatIndex = 0; formatIndex < trackGroup.length; formatIndex++) {
              Format format = trackGroup.getFormat(formatIndex);
              if (format.drmInitData != null) {
                return format;
              }
            }
          }
        }
      }
      return null;
    }

    private boolean hasSchemaData(DrmInitData drmInitData) {
      // True as soon as any scheme entry carries data, so a manifest holding only scheme
      // identifiers returns false.
      for (int i = 0; i < drmInitData.schemeDataCount; i++) {
        if (drmInitData.get(i).hasData()) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Fetches the license off the main thread and hands either the key set id or the error back to
   * the dialog helper in onPostExecute.
   */
  private static final class WidevineOfflineLicenseFetchTask
      extends AsyncTask<Void, Void, Void> {

    private final Format format;
    private final DownloadHelper downloadHelper;
    private final HttpDataSource.Factory httpDataSourceFactory;
    private final StartDownloadDialogHelper dialogHelper;
    private final Uri licenseUri;

    private Map<String, String> requestHeaders;
    private DrmSession.DrmSessionException drmSessionException;
    private byte[] keySetId;

    public WidevineOfflineLicenseFetchTask(
        Format format,
        Uri licenseUri,
        Map requestHeaders,
        HttpDataSource.Factory httpDataSourceFactory,
        StartDownloadDialogHelper dialogHelper,
        DownloadHelper downloadHelper) {
      this.format = format;
      this.licenseUri = licenseUri;
      this.requestHeaders = requestHeaders;
      this.httpDataSourceFactory = httpDataSourceFactory;
      this.dialogHelper = dialogHelper;
      this.downloadHelper = downloadHelper;
    }

    @Override
    protected Void doInBackground(Void... voids) {
      HttpMediaDrmCallback drmDataSource =

          new HttpMediaDrmCallback(licenseUri.toString(), false, httpDataSourceFactory);
      if (requestHeaders != null) {
        for (String key : requestHeaders.keySet()) {
          drmDataSource.setKeyRequestProperty(key, requestHeaders.get(key));
        }
      }

      OfflineLicenseHelper drmSession = new OfflineLicenseHelper(
          new DefaultDrmSessionManager.Builder().build(drmDataSource),
          new DrmSessionEventListener.EventDispatcher());
      try {
        keySetId = drmSession.downloadLicense(format);
      } catch (DrmSession.DrmSessionException e) {
        drmSessionException = e;
      } finally {
        // The session is released in finally, so it is freed whether the fetch succeeded or threw.
        drmSession.release();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      if (drmSessionException != null) {
        dialogHelper.onOfflineLicenseFetchedError(drmSessionException);
      } else {
        // Throws if the license download returned no key set id without raising an exception.
        dialogHelper.onOfflineLicenseFetched(downloadHelper, Assertions.checkStateNotNull(keySetId));
      }
    }
  }
}
