package com.quaravex.musicshop.templates

import android.view.ViewStub
import android.widget.ProgressBar
import app.views.ViewIds

internal class ProgressBarLazy(val cell: RenderableMusicCell) : Function0<ProgressBar> {
    override fun invoke(): ProgressBar {
        // Call at most once: the stub leaves the hierarchy after inflating.
        return cell.findViewById<ViewStub>(ViewIds.musicGridCellProgressStub).inflate() as ProgressBar
    }
}
