/*
 * Plays song previews through one shared MediaPlayer and broadcasts each playback state change on
 * the default EventBus. playPreview first asks APIManager for a preview URL and then hands it to
 * preparePlayer, while play passes a URL straight through. Both call stop first, which releases
 * any existing player, and then replace the current entity id. preparePlayer attaches listeners
 * that move the state through LOADING, PLAYING, STOPPED or ERROR via postState, which also records
 * the state that getPlayingInfo reports.
 */
package app.purchase

import android.media.MediaPlayer
import android.net.Uri
import com.google.gson.JsonObject
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.model.NitroEvent
import com.quaravex.nitro.tools.NitroLogger
import org.greenrobot.eventbus.EventBus
import retrofit2.Call

object MusicPlayer {

    @JvmStatic
    val MUSIC_STATE = "MUSIC_STATE"

    @JvmStatic
    val STATE_STOPPED = 0

    @JvmStatic
    val STATE_LOADING = 1

    @JvmStatic
    val STATE_PLAYING = 2

    @JvmStatic
    val STATE_ERROR = 4

    var player: MediaPlayer? = null
    private var currentEntityId: String? = null
    private var currentState: Int = STATE_STOPPED


    @Synchronized
    fun playPreview(entityId: String) {
        stop()
        currentEntityId = entityId

        // Fetches the preview URL for the entity and starts playback once it arrives
        APIManager.getInstance().performCall("kiss",
                "getSongPreview",
                object : APIManager.ApiManagerCallback {
                    override fun onResult(apiCall: Call<*>?,
                                          map: HashMap<String, String>?,
                                          o: Any?,
                                          o1: Any?,
                                          httpResponseCode: Int) {
                        // Drops replies for an entity that is no longer current: if
                        // playPreview("a") and then playPreview("b") run before "a" answers, the
                        // reply for "a" is ignored.
                        if (entityId != currentEntityId) return
                        if (httpResponseCode == 200 && o != null) {
                            // A response with no "url" member passes a null URL to preparePlayer.
                            val url = (o as JsonObject).get("url")
                            preparePlayer(url?.asString)
                        } else {
                            postState(entityId, STATE_ERROR)
                        }
                    }
                },
                hashMapOf(Pair("id", entityId), Pair("protocol", "https")))
    }

    fun play(entityId: String?, url: String?) {
        stop()
        currentEntityId = entityId

        val uri: Uri? = if (url != null){
            Uri.parse(url)
        } else {
            null
        }

        preparePlayer(uri?.toString())
    }

    private fun preparePlayer(url: String?) {
        // Nothing is prepared unless an entity is current.
        val entityId = currentEntityId ?: return

        // A new player is created only when none exists, but the listeners below are attached to
        // whichever player is present.
        if (player == null) {
            player = MediaPlayer()
            try {
                player?.setDataSource(url)
                player?.prepareAsync()
                // LOADING is posted only after prepareAsync succeeds; if either call throws, the
                // player is released and ERROR is posted.
                postState(entityId, STATE_LOADING)
            } catch (ex: Exception) {
                NitroLogger.logErrorFormat("initPlayer", ex.message)
                player?.release()
                player = null
                postState(entityId, STATE_ERROR)
            }
        }

        // Each listener captures entityId, so its events are posted under the entity that was
        // current when this player was prepared.
        player?.setOnPreparedListener {
            postState(entityId, STATE_PLAYING)
            player?.start()
        }

        player?.setOnCompletionListener {
            postState(entityId, STATE_STOPPED)
            player?.release()
            player = null
        }

        player?.setOnErrorListener {
            _, _, _ ->
            postState(entityId, STATE_ERROR)
            player?.release()
            player = null
            // Returning false tells MediaPlayer the error was not handled, so it goes on to call
            // the completion listener.
            false
        }
    }

    @Synchronized
    fun stop() {
        // Acts only when both an entity and a player exist. STOPPED is posted before the player
        // stops, and currentEntityId is kept.
        currentEntityId?.let {
            player?.let { player ->
                postState(it, STATE_STOPPED)
                try {
                    player.stop()
                } catch (e: Exception) {
                    NitroLogger.logError("Error while trying to stop player")
                }
                player.release()
                this.player = null
            }
        }
    }

    /**
     * Reports the current entity with the state last passed to postState.
     */
    fun getPlayingInfo(): PlayStatus = PlayStatus(currentEntityId, currentState)

    // Stores the new state and broadcasts it on the event bus
    private fun postState(entityId: String, state: Int) {
        currentState = state
        val eventBus = EventBus.getDefault()
        eventBus.post(NitroEvent("current_played_article_changed", PlayStatus(entityId, state)))
    }
}
