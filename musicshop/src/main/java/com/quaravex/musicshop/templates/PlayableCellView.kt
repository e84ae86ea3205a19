package com.quaravex.musicshop.templates

import android.view.View
import android.widget.ImageView
import app.purchase.MusicPlayer
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import music.files.MusicDownloadHelper
import com.quaravex.nitro.ArticleState

/**
 * Common contract for views that support playback controls.
 */
interface PlayableCellView {
    /**
     * Any of these may be null; the helpers then skip that view.
     */
    val playProgressView: View?
    val playableRootView: View?
    val playView: ImageView?
    fun showPlayActiveState() = PlayStateHelper.setHighlight(this)
    fun showPlayIdleState() = PlayStateHelper.clearHighlight(this)

    fun setupPlayButton(data: HashMap<String, Any?>) = PlayStateHelper.bindPlayClick(this, data)

    fun updatePlayState(playState: Int?) = PlayStateHelper.applyPlayState(this, playState)

    fun showDownloadedState(data: HashMap<String, Any?>) = PlayStateHelper.hidePlayControls(this, data)

    /**
     * Shared static helpers for binding playback behavior on any view:
     * toggles play/pause icon and progress, resets views when playback stops or errors.
     */
    object PlayStateHelper {

        /**
         * Clear the highlighted (current playing) item UI.
         */
        fun clearHighlight(view: PlayableCellView) {
            view.playableRootView?.background = null
        }

        /**
         * Set highlighted item ui.
         */
        fun setHighlight(view: PlayableCellView) {
            view.playableRootView?.setBackgroundResource(R.color.music_cell_highlighted)
        }

        /**
         * Updates the play controls for the given play state.
         */
        fun applyPlayState(view: PlayableCellView, playState: Int?) {
            // States other than the five listed leave the views unchanged.
            when (playState) {
                MusicPlayer.STATE_LOADING -> {
                    // Active state - show progress, hide play button
                    view.playProgressView?.visibility = View.VISIBLE
                    view.playView?.visibility = View.GONE
                    view.playView?.isClickable = false
                    view.showPlayActiveState()
                }
                MusicPlayer.STATE_PLAYING -> {
                    // Active state - hide progress, show pause button
                    view.playProgressView?.visibility = View.GONE
                    view.playView?.visibility = View.VISIBLE
                    view.playView?.setImageResource(R.drawable.ic_pause_action)
                    view.playView?.isClickable = true
                    view.showPlayActiveState()
                }
                MusicPlayer.STATE_STOPPED -> {
                    // Idle state - hide progress, show play button
                    view.playProgressView?.visibility = View.GONE
                    view.playView?.visibility = View.VISIBLE
                    view.playView?.setImageResource(R.drawable.ic_play_action)
                    view.playView?.isClickable = true
                    view.showPlayIdleState()
                }
                MusicPlayer.STATE_ERROR -> {
                    // Error state - hide progress, show a clickable error icon
                    view.playProgressView?.visibility = View.GONE
                    view.playView?.visibility = View.VISIBLE
                    view.playView?.setImageResource(R.drawable.ic_error_circle)
                    view.playView?.isClickable = true
                    view.showPlayActiveState()
                }
                // A missing state is shown the same as stopped.
                null -> {
                    // null - show play button and reset active state
                    view.playProgressView?.visibility = View.GONE
                    view.playView?.visibility = View.VISIBLE
                    view.playView?.setImageResource(R.drawable.ic_play_action)
                    view.playView?.isClickable = true
                    view.showPlayIdleState()
                }
            }
        }

        /**
         * On play button click, start/stop playing an article.
         */
        private fun applyStateFromMap(view: PlayableCellView, map: HashMap<String, Any?>) {
            // The stored state decides the toggle: playing stops, while stopped, error or missing
            // starts. Loading does nothing.
            val playState = Utils.getValueByPath(map, MusicPlayer.MUSIC_STATE) as Int?
            when (playState) {
                MusicPlayer.STATE_PLAYING -> {
                    // If playing, stop it
                    MusicPlayer.stop()
                    view.playProgressView?.visibility = View.GONE
                    view.playView?.visibility = View.VISIBLE
                    view.playView?.setImageResource(R.drawable.ic_play_action)
                    view.showPlayIdleState()
                }

                // Error counts as idle here, so tapping the error icon starts playback again.
                null, MusicPlayer.STATE_STOPPED, MusicPlayer.STATE_ERROR -> {
                    // Show loading and start the player with the article id
                    view.playProgressView?.visibility = View.VISIBLE
                    view.playView?.visibility = View.GONE
                    view.playView?.isClickable = false
                    view.showPlayActiveState()
                    // Playback is requested after the loading UI is set; if the map has no id,
                    // nothing is requested.
                    startPlaybackFor(view, map)
                }
            }
        }

        private fun startPlaybackFor(view: PlayableCellView, map: HashMap<String, Any?>) {
            val id = Utils.getValueByPath(map, "id") as String? ?: return
            val msgDh = MusicDownloadHelper
            // Only downloaded audio book chapters play from the local file. Everything else plays
            // a preview by id.
            if (ArticleState.checkCurrentState(
                    msgDh.getArticleState(map),
                    ArticleState.DOWNLOADED
                ) && map["contentType"] == "AUDIO_BOOK_CHAPTER"
            ) {
                val filePath = msgDh.getFilePath(map)
                MusicPlayer.play(id, filePath)
            } else {
                MusicPlayer.playPreview(id)
            }
        }

        /**
         * Hide play controls for non-playable items.
         */
        fun hidePlayControls(view: PlayableCellView, data: HashMap<String, Any?>) {
            view.playView?.visibility = View.GONE
            view.playProgressView?.visibility = View.GONE
        }

        /**
         * Bind play button click listener with article's data, making it playable.
         * The play button is shown only when the article has an id.
         */
        fun bindPlayClick(view: PlayableCellView, data: HashMap<String, Any?>) {
            // The listener holds this same data map, so later changes to the map affect the next
            // tap.
            val id = data["id"] as String?
            val playBtn = view.playView ?: return
            if (id != null) {
                playBtn.setOnClickListener { applyStateFromMap(view, data) }
                playBtn.visibility = View.VISIBLE
            } else {
                // Clearing the listener stops a tap from acting on a previously bound article.
                playBtn.setOnClickListener(null)
                playBtn.visibility = View.GONE
            }
        }
    }
}
