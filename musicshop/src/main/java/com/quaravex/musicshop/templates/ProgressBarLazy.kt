/*
 * Inflates the cell's grid progress stub as a ProgressBar; unlike the button lookups, a missing
 * stub throws.
 */
package com.quaravex.musicshop.templates

import android.view.ViewStub
import android.widget.ProgressBar
import com.quaravex.android.app.music.R

internal class ProgressBarLazy(val cell: RenderableMusicCell) : Function0<ProgressBar> {
    override fun invoke(): ProgressBar {
        return cell.findViewById<ViewStub>(R.id.musicGridCellProgressStub).inflate() as ProgressBar
    }
}
