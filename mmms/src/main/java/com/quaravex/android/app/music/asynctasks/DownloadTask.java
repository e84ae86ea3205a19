/*
 * Downloads one music file over HTTP on a background thread into a folder tree under the public
 * Music directory, resuming a partial file with a Range request unless the request forces a fresh
 * download. doInBackground builds the path with buildDestinationFile and sanitizeFileName, streams
 * the body in 4096-byte chunks and returns a DownloadResult whose kind reports success,
 * cancellation or an error. The main-thread callbacks pass start, progress, finish and cancel
 * events to a weakly held listener, each tagged with the walletId given at construction, and drop
 * them when the listener is gone.
 */
package com.quaravex.android.app.music.asynctasks;

import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.http.HTTP;
import com.quaravex.android.app.music.utils.io.FileUtil;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.string.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;

public class DownloadTask extends AsyncTask<DownloadRequest, Integer, DownloadResult> {
    /**
     * Fixed at construction and passed to every listener callback so the receiver can tell which
     * download an event belongs to.
     */
    private final long walletId;
    public long getWalletId() {
        return this.walletId;
    }

    /**
     * Held weakly so a running task does not keep its listener alive; each callback reads it once
     * and does nothing when it has been collected.
     */
    private final WeakReference<DownloadListener> listenerRef;

    public DownloadTask(long walletId, DownloadListener listener) {
        listenerRef = new WeakReference<DownloadListener>(listener);
        this.walletId = walletId;
    }

    public interface DownloadListener {
        void onDownloadStarted(long walletId);
        void onProgressUpdate(long walletId, int progress);
        void onDownloadFinished(long walletId, DownloadResult result);
        void onDownloadCanceled(long walletId);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        java.lang.Object listener = listenerRef.get();
        if (listener != null) {
            ((DownloadListener)listener).onDownloadStarted(this.walletId);
        }
    }

    @Override
    protected void onProgressUpdate(java.lang.Integer... values) {
        super.onProgressUpdate(values);
        java.lang.Object listener = listenerRef.get();
        // Only values[0] is read; doInBackground always publishes a single percentage.
        if (listener != null) {
            ((DownloadListener)listener).onProgressUpdate(this.walletId, values[0]);
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        super.onPostExecute(result);
        java.lang.Object listener = listenerRef.get();
        if (listener != null) {
            ((DownloadListener)listener).onDownloadFinished(this.walletId, result);
        }
    }

    /**
     * Runs instead of onPostExecute once the task is cancelled; the result is ignored and only the
     * cancel is reported.
     */
    @Override
    protected void onCancelled(DownloadResult result) {
        super.onCancelled(result);
        java.lang.Object listener = listenerRef.get();
        if (listener != null) {
            ((DownloadListener)listener).onDownloadCanceled(this.walletId);
        }
    }

    @Override
    protected DownloadResult doInBackground(DownloadRequest... params) {
        // Only the first request is used; any further ones are ignored.
        DownloadRequest request = params[0];
        URL url = null;
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        File destinationFile = null;
        DownloadResult result;

        long bytesDownloaded = 0;
        long bytesTotal = 0;

        try {
            url = new URL(request.getDeliveryUrl());

            // Storage is checked before any network work, so an unwritable card fails fast with
            // its own result kind.
            if (!FileUtil.isExternalStorageWritable()) {
                Logger.error(R.string.downloadTask_doInBackground_externalStorageNotWritable, walletId, url);
                result = new DownloadResult(DownloadResultKind.ERROR_EXTERNAL_STORAGE_NOT_WRITABLE, null);
                return result;
            }

            destinationFile = buildDestinationFile(request);

            int bufferLength;
                byte[] buffer = new byte[4096];

            long previousProgressUpdateTimestamp = 0;
            // Resuming needs a non-empty file already at the destination, e.g. 300000 bytes on
            // disk leads to the header Range: bytes=300000- below.
            boolean resume = !request.getForceReDownload() && destinationFile.length() > 0;
            int currentProgress;
            int previousProgress = -1;

            // Cancellation is checked before opening and again before connecting, so a cancelled
            // task stops without network traffic.
            if (isCancelled()) {
                result = new DownloadResult(DownloadResultKind.CANCELLED, null);
                return result;
            }

            connection = (HttpURLConnection) url.openConnection();
            connection.addRequestProperty("User-Agent", HTTP.getDefaultUserAgentString());
            connection.addRequestProperty("Host", url.getHost());
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            if (resume) {
                bytesDownloaded = destinationFile.length();
                connection.setRequestProperty("Range", "bytes=" + bytesDownloaded + "-");
            }

            if (isCancelled()) {
                result = new DownloadResult(DownloadResultKind.CANCELLED, null);
                return result;
            }

            connection.connect();

            // A range past the end of the file means everything is already on disk.
            if (resume && connection.getResponseCode() == 416) {
                Logger.info(R.string.downloadTask_doInBackground_alreadyDownloaded, walletId, url, destinationFile, bytesDownloaded);
                result = new DownloadResult(DownloadResultKind.OK, destinationFile);
                return result;
            }

            // Any status of 300 or above that reaches here fails with ERROR_OTHER and no file.
            if (connection.getResponseCode() >= 300) {
                Logger.error(R.string.downloadTask_doInBackground_serverError, walletId, url, destinationFile, connection.getResponseCode(), connection.getResponseMessage());
                result = new DownloadResult(DownloadResultKind.ERROR_OTHER, null);
                return result;
            }

            // A server that ignores the Range header sends the whole file, so it is written from
            // the start.
            if (resume && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                resume = false;
                bytesDownloaded = 0;
            }

            // getContentLength gives -1 when the server sends no length; on a fresh download
            // expectedTotal is then -1 and the guard in the loop skips progress.
            bytesTotal = connection.getContentLength();

            // Full size of the file including the part already on disk
            long expectedTotal = bytesDownloaded + bytesTotal;

            // An empty body is treated as done and the file already on disk is returned.
            if (bytesTotal == 0) {
                Logger.info(R.string.downloadTask_doInBackground_alreadyDownloaded, walletId, url, destinationFile, bytesDownloaded);
                result = new DownloadResult(DownloadResultKind.OK, destinationFile);
                return result;
            }

            input = connection.getInputStream();
            // The append flag follows resume: true adds after the existing bytes, false truncates
            // the file.
            output = new FileOutputStream(destinationFile, resume);

            while ((bufferLength = input.read(buffer)) != -1) {
                // The partial file is not deleted on cancel; the stream is closed in finally, so a
                // later run can resume from it.
                if (isCancelled()) {
                    result = new DownloadResult(DownloadResultKind.CANCELLED, null);
                    return result;
                }

                bytesDownloaded += bufferLength;

                if (expectedTotal > 0) {
                    // Percent of the whole file, counting bytes already on disk, e.g. 300000 on
                    // disk plus 700000 expected gives expectedTotal 1000000; after one 4096-byte
                    // chunk 304096 * 100.0 / 1000000 rounds to 30.
                    currentProgress = (int) Math.round(bytesDownloaded * 100.0 / expectedTotal);
                    // Progress is published only when the percentage changes and more than a
                    // second has passed since the last update, keeping main-thread traffic low.
                    if (previousProgress != currentProgress && System.currentTimeMillis() - previousProgressUpdateTimestamp > 1000) {
                        previousProgressUpdateTimestamp = System.currentTimeMillis();
                        publishProgress(currentProgress);
                        previousProgress = currentProgress;
                    }
                }

                output.write(buffer, 0, bufferLength);
            }

            Logger.info(R.string.downloadTask_doInBackground_fileDownloaded, getWalletId(), url, destinationFile, bytesDownloaded);
            result = new DownloadResult(DownloadResultKind.OK, destinationFile);
            return result;

        } catch(IOException e) {
            Logger.error(R.string.downloadTask_doInBackground_ioException, e, walletId, url, destinationFile, e.getMessage(), bytesTotal, bytesDownloaded);
            result = new DownloadResult(DownloadResultKind.ERROR_OTHER, null);
            return result;
        } catch(Exception e) {
            Logger.error(R.string.downloadTask_doInBackground_exception, e, walletId, url, destinationFile, e.getMessage(), bytesTotal, bytesDownloaded);
            result = new DownloadResult(DownloadResultKind.ERROR_OTHER, null);
            return result;
        } finally {
            // Output, input and connection are closed in separate try blocks so one failing close
            // does not skip the others; this also runs on every early return above.
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    Logger.error(R.string.downloadTask_doInBackground_exceptionDuringClosingOutput, e, walletId, url, destinationFile, bytesTotal, bytesDownloaded, e.getMessage());
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    Logger.error(R.string.downloadTask_doInBackground_exceptionDuringClosingInput, e, walletId, url, destinationFile, bytesTotal, bytesDownloaded, e.getMessage());
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.error(R.string.downloadTask_doInBackground_exceptionDuringDisconnectingFromUrl, e, walletId, url, destinationFile, bytesTotal, bytesDownloaded, e.getMessage());
                }
            }
        }
    }

    /**
     * Builds Music/artist/album/title.ext, sharing a budget of 127 characters: with .mp3 and
     * /storage/emulated/0/Music, 127 - 4 - 25 - 3 leaves 95, so the artist gets at most 31, the
     * album at most half of what remains, and the title the rest.
     */
    private File buildDestinationFile(DownloadRequest request) {
        // Reserve space so the entire file name with path does not exceed this limit
        final int fileSystemLimit = 127;

        // Example: dude.mp3 -> .mp3: 4 bytes
        int availableCharCount = fileSystemLimit;
        String extensionIncludingDot = Uri.parse(request.getDeliveryUrl()).getPath();
        // A URL path without a dot makes substring throw, which doInBackground reports as
        // ERROR_OTHER.
        extensionIncludingDot = extensionIncludingDot.substring(extensionIncludingDot.lastIndexOf("."));
        availableCharCount -= extensionIncludingDot.length();

        // Example: /storage/emulated/0/Music
        File musicFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // The budget counts getPath, while the path below is built from getAbsolutePath.
        availableCharCount -= musicFolder.getPath().length();

        // 3 safety bytes for file separators (dir1/dir2/dir3/file.ext)
        availableCharCount -= 3;

        String safeArtist = sanitizeFileName(request.getAlbumArtist());
        // Truncation happens after sanitizing, so the budget is spent on characters that survive
        // the filter.
        String safeDirArtist = StringUtil.truncateString(safeArtist, availableCharCount / 3);
        availableCharCount -= safeDirArtist.length();

        String safeAlbum = sanitizeFileName(request.getAlbumTitle());
        String safeDirAlbum = StringUtil.truncateString(safeAlbum, availableCharCount / 2);
        availableCharCount -= safeDirAlbum.length();

        // A positive track number is padded to two digits with a trailing space, e.g. 7 gives "07
        // "; zero or less adds no prefix.
        String trackNumberPrefix = request.getTrackNumber() > 0 ? String.format("%02d", request.getTrackNumber()) + " " : "";
        String dirtyTrackTitle = trackNumberPrefix + request.getTrackTitle();
        String safeTrackTitle = sanitizeFileName(dirtyTrackTitle);
                String safeFileName = StringUtil.truncateString(safeTrackTitle, availableCharCount);

        StringBuilder path = new StringBuilder();
        path.append(musicFolder.getAbsolutePath()).append(File.separatorChar);
        path.append(safeDirArtist).append(File.separatorChar);
                path.append(safeDirAlbum).append(File.separatorChar);
                // Only the artist and album folders are created here; the file itself is created
                // when the download opens its output stream.
                FileUtil.ensureDirectoryExists(new File(path.toString()));
        path.append(safeFileName).append(extensionIncludingDot);

        return new File(path.toString());
    }

    /**
     * Applies resource-defined literal replacements, strips accents and then keeps only ASCII
     * letters, digits, spaces, tabs, underscores and parentheses, e.g. "Café (Live)!" becomes
     * "Cafe (Live)" if no filter changes it first.
     */
    private String sanitizeFileName(String fileName) {
        // Apply predefined filters
        Resources appResources = MmmsApplication.getInstance().getResources();
        String[] filterFrom = appResources.getStringArray(R.array.filename_filter_from);
        String[] filterTo = appResources.getStringArray(R.array.filename_filter_to);
        // The filter arrays are used pairwise by index, so they are applied only when both have
        // the same non-zero length.
        if (filterFrom.length == filterTo.length && filterFrom.length > 0) {
            for(int i = 0 ; i < filterFrom.length; i++){
                fileName = fileName.replace(filterFrom[i], filterTo[i]);
            }
        }

                // Normalize. Example:
        // é is actually composed by e and an accent combining char, but the normalizer decomposes it in
        // both e and accent
        String safeFileName = fileName == null ? null: Normalizer.normalize(fileName, Normalizer.Form.NFD);

        // Remove combining char, effectively making e
        safeFileName = safeFileName.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

        // Remove all chars other than letters, digits, spaces, tabs, underscores and parentheses
        safeFileName = safeFileName.replaceAll("[^a-z A-Z 0-9 \t _ ( )]+","");

        return safeFileName;
    }
}
