/*
 * Looks up the download progress image inside the button's download card view, or yields null
 * without a card.
 */
package com.quaravex.musicshop.templates

import android.widget.ImageView

internal class DownloadProgressImageLazy(val button: MusicActionButton) : Function0<ImageView?> {
    override fun invoke(): ImageView? {
        button.downloadCardView?.let {
            return it.findViewById<ImageView>(com.quaravex.nitro.R.id.downloadProgressImage)
        }
        return null
    }
}
