/*
 * Function object that when invoked returns the owner's CardView found by actionButtonCard id.
 */
package com.quaravex.musicshop.templates

import androidx.cardview.widget.CardView
import com.quaravex.android.app.music.R

internal class ActionCardLazy(private val owner: MusicActionButton) : () -> CardView {
    override fun invoke(): CardView = owner.findViewById(R.id.actionButtonCard)
}
