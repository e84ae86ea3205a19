/*
 * Shows an album or audiobook detail screen rendered from a structure. onCreate prepares the
 * layout and renderer, derives the query parameters from mData and makes sure they contain an id.
 * refreshDetails then loads the structure named by the host of the intent's url extra. A new
 * intent replaces this instance instead of updating it.
 */
package com.quaravex.musicshop.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.templates.RenderableActivity
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import java.util.HashMap

/**
 * Music details.
 *
 */
class AlbumDetailsActivity : RenderableActivity() {
    /**
     * Load music details.
     */
    private fun refreshDetails(taps: HashMap<String, String>) {
        val structureKey = "structureref"
        // The structure id is the host part of the url extra, not a string resource as on the
        // artist screen.
        val structureValue = Uri.parse(intent.getStringExtra("url")).host
        val urlString = Utils.buildStructureUrl(structureKey, structureValue)
        val crash = true
        val callback = Renderable.RenderCallback { }
        refreshWithURL(urlString, crash, callback, taps)
    }

    fun getStructureIds(): ArrayList<String> = arrayListOf(Utils.getStringFromAppContext(R.string.structure_album_details_id), Utils.getStringFromAppContext(R.string.structure_audibook_details_id))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_details)
        showBackButton()
        initDynamicRenderer()
        showProgressIndicator()
        rootQueryParams = getStructureQueryParams(mData)
        if (rootQueryParams["id"].isNullOrEmpty()) {
            // If mData holds no id either, toString turns the null into the text "null".
            rootQueryParams["id"] = mData["id"].toString()
        }
        refreshDetails(rootQueryParams)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Finishing and restarting with the new intent rebuilds the screen from that intent's
        // data.
        finish()
        startActivity(intent)
    }

    override fun renderURL(url: String?, taps: HashMap<*, *>?) {
    }


}
