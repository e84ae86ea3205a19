/*
 * Click listener forwarding each click and its view to owner.onActionClick.
 */
package com.quaravex.musicshop.templates

import android.view.View

internal class ActionClickHandler(private val owner: MusicActionButton) : View.OnClickListener {
    override fun onClick(v: View?) {
        owner.onActionClick(v)
    }
}
