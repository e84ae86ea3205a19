/*
 * Function object that, when invoked, finds the owner's DynamicButton by the actionButton view id.
 */
package com.quaravex.musicshop.templates

import com.quaravex.nitro.templates.DynamicButton
import com.quaravex.android.app.music.R

internal class ActionButtonLazy(private val owner: MusicActionButton) : () -> DynamicButton {
    override fun invoke(): DynamicButton = owner.findViewById(R.id.actionButton)
}
