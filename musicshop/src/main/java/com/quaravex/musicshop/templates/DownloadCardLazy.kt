/*
 * Function object that inflates the owner's downloadCardViewStub into a CardView, or returns null
 * without the stub.
 */
package com.quaravex.musicshop.templates

import android.view.ViewStub
import androidx.cardview.widget.CardView
import com.quaravex.android.app.music.R

internal class DownloadCardLazy(private val owner: MusicActionButton) : () -> CardView? {
    override fun invoke(): CardView? = owner.findViewById<ViewStub>(R.id.downloadCardViewStub)?.inflate() as CardView?
}
