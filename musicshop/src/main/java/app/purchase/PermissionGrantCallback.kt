/*
 * Runs once the storage permission request is answered. If granted, albums and audio books open a
 * player chooser. Any other article has its album details fetched, its file path taken from those
 * details and the file opened in a music player, with tracking events and a snackbar when that
 * fails. If denied, a message is shown. Either way the click callback is told it is finished.
 */
package app.purchase

import android.content.Context
import music.files.MusicDownloadHelper
import com.quaravex.nitro.Library
import com.quaravex.nitro.analytics.publish
import com.quaravex.nitro.managers.ApplicationManager
import com.quaravex.nitro.tools.OperationCallback
import com.quaravex.nitro.tools.PermissionResultCallback
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.getLocalizedResource
import com.quaravex.android.app.music.R
import re.EventType
import re.buildEvent
import java.io.File

class PermissionGrantCallback(
        private val article: HashMap<String, Any?>,
        private val context: Context,
        private val callback: Library.ClickCallback?
) : PermissionResultCallback {

    override fun onPermissionGranted(requestCode: Int) {
        val downloadHelper = MusicDownloadHelper

        // Albums and audio books open a player chooser; otherwise the article
        // details are fetched and the downloaded file is opened in a player
        if (downloadHelper.isAlbumOrAudioBook(article)) {
            downloadHelper.openPlayerChooser()
        } else {
            ArticlePurchaseManager.fetchAlbumDetails(
                context,
                article,
                object : OperationCallback {

                    @SuppressWarnings("unchecked")
                    override fun onSucceeded(data: HashMap<String, Any?>) {
                        val filePathToOpen = downloadHelper.getFilePath(data)

                        // A blank path, or one whose file does not exist, only publishes a
                        // tracking event. The open is still tried with that path next.
                        if (filePathToOpen.isNullOrBlank() || !File(filePathToOpen).exists()) {

                            buildEvent(
                                    eventType = EventType.Event,
                                    category = "Event Player",
                                    action = "Playback no music play found"
                                ).publish()
                        }
                        // A false result triggers the event and the localized no-player snackbar
                        // below.
                        val isSucceeded = downloadHelper.openMp3InPlayer(filePathToOpen)
                    
                        if (!isSucceeded) {

                            buildEvent(
                                    eventType = EventType.Event,
                                    category = "Event Player",
                                    action = "No music player available on the device. Please install one from Google Play"
                                ).publish()
                            Utils.showSnackbarOnCurrentActivity(getLocalizedResource(R.string.error_no_play_music))
                        }

                    }

                    // A failed details fetch skips the player and only finishes the click
                    // callback.
                    override fun onFailed(p0: HashMap<String, Any?>?) {
                        callback?.isFinished()
                    }
                })
        }

        // Reached as soon as fetchAlbumDetails returns, whether or not its OperationCallback has
        // been invoked yet.
        callback?.isFinished()
    }

    override fun onPermissionDenied(requestCode: Int) {
        ApplicationManager.showMessage(R.string.error_external_storage_permission_required)

        callback?.isFinished()
    }

}
