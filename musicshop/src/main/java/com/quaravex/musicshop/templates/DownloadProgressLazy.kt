/*
 * Finds the downloadProgress bar inside the owner's downloadCardView; null while that card is
 * null.
 */
package com.quaravex.musicshop.templates

import android.widget.ProgressBar

internal class DownloadProgressLazy(private val owner: MusicActionButton) : () -> ProgressBar? {
    override fun invoke(): ProgressBar? =
        owner.downloadCardView?.findViewById<ProgressBar>(com.quaravex.nitro.R.id.downloadProgress)
}
