/*
 * A recycler view that uses HighlightingCellAdapter. While attached, it is registered as a
 * lifecycle observer of its context, so pausing the activity stops MusicPlayer playback.
 */
package com.quaravex.musicshop.templates

import android.content.Context
import android.util.AttributeSet
import com.quaravex.nitro.templates.RenderableRecyclerView
import com.quaravex.nitro.tools.Utils
import app.purchase.MusicPlayer

class MusicRecyclerView : RenderableRecyclerView {

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    override fun createAdapter() {
        // The adapter starts without data and uses the listener held by the base class.
        mAdapter = HighlightingCellAdapter(null, mListener)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Utils.registerLifecycleObserver(context, this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Utils.unregisterLifecycleObserver(context, this)
    }

    override fun onPauseActivity() {
        MusicPlayer.stop()
    }
}
