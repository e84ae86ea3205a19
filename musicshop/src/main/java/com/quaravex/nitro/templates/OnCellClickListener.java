package com.quaravex.nitro.templates;

import android.view.View;

/**
 * Define the behaviour of the items on click in the RecyclerView
 *
 */
public interface OnCellClickListener {

    /**
     * Called with the clicked view and the cell item it shows.
     */
    void onClick(View view, RenderableRecyclerViewAdapter.CellItem item);
}
