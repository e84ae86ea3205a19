/*
 * A filterable recycler view for music lists that uses a highlighting cell adapter, and on pause
 * it pauses its children and then stops music playback.
 */
package com.quaravex.musicshop.templates

import android.content.Context
import android.util.AttributeSet
import app.purchase.MusicPlayer
import app.renderutil.RenderableHelper

class RenderableFilterableMusicRecyclerView(context: Context?, attrs: AttributeSet?) : RenderableFilterableRecyclerView(context, attrs) {

    override fun createAdapter() {
        mAdapter = HighlightingCellAdapter(null, mListener)
    }

    override fun onPauseActivity() {
        RenderableHelper.pauseChildren(this)
        MusicPlayer.stop()
    }
}
