package com.quaravex.nitro.templates;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Listener for scroll events of a RecyclerView.
 */
public interface OnScrolledListener {
    /**
     * Called with the scrolled RecyclerView and a position chosen by the caller.
     */
    void onScrolled(RecyclerView recyclerView, int position);
}
