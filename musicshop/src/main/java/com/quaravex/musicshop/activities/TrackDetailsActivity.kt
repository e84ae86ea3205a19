/*
 * Shows a track's details by loading the song-details structure through the inherited dynamic
 * renderer. onCreate sets up the back button, renderer and progress indicator, builds query
 * parameters from the launch data, and then requests the structure.
 */
package com.quaravex.musicshop.activities

import android.content.Intent
import android.os.Bundle
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.templates.RenderableActivity
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R

class TrackDetailsActivity : RenderableActivity() {

    fun getStructureIds(): ArrayList<String> = arrayListOf(Utils.getStringFromAppContext(R.string.structure_song_details_id))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_details)

        showBackButton()
        initDynamicRenderer()
        showProgressIndicator()

        rootQueryParams = getStructureQueryParams(mData)
        // When the structure parameters carry no id, the launch data's id is used instead; a null
        // launch id is inserted as the text "null" by string interpolation.
        if (rootQueryParams!!["id"].isNullOrEmpty()) {
            rootQueryParams!!.put("id", "${mData["id"]}")
        }

        loadTrackDetails(rootQueryParams!!)

    }

    override fun renderURL(
        url: String,
        params: HashMap<*, *>?
    ) {
        // Nothing to do
    }

    private fun loadTrackDetails(params: HashMap<String, String>) {
        val structureUrl = Utils.buildStructureUrl("structureref", getString(R.string.structure_song_details_id))
        refreshWithURL(structureUrl, true, NoOpRenderCallback, params)
    }

    /**
     * A new intent restarts the activity, so the next track is loaded through onCreate rather than
     * over the current screen.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        finish()
        startActivity(intent)
    }

    private object NoOpRenderCallback : Renderable.RenderCallback {
        override fun onResult(aParam: Any) {
            // No operation needed
        }
    }
}
