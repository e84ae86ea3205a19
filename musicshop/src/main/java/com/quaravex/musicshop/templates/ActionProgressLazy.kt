/*
 * Function object that, when invoked, inflates the owner's actionProgressStub ViewStub and tints
 * the ProgressBar with the accent colour; null if the stub is absent.
 */
package com.quaravex.musicshop.templates

import android.view.ViewStub
import android.widget.ProgressBar
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R

internal class ActionProgressLazy(private val owner: MusicActionButton) : () -> ProgressBar? {
    override fun invoke(): ProgressBar? {
        val progressBar = owner.findViewById<ViewStub>(R.id.actionProgressStub)
            ?.inflate() as ProgressBar?
        Utils.setProgressTint(progressBar, R.color.colorAccent)
        return progressBar
    }
}
