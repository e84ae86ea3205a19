/*
 * Inflates the button's not-available stub and returns the resulting text view, or null when no
 * stub is found.
 */
package com.quaravex.musicshop.templates

import android.view.ViewStub
import com.quaravex.nitro.templates.DynamicTextView
import com.quaravex.android.app.music.R

internal class NotAvailableTextLazy(val button: MusicActionButton) : Function0<DynamicTextView?> {
    override fun invoke(): DynamicTextView? {
        return button.findViewById<ViewStub>(R.id.notAvailableStub)?.inflate() as DynamicTextView?
    }
}
