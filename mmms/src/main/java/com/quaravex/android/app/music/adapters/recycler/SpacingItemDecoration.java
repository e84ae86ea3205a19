/*
 * Adds gaps between cells of a RecyclerView laid out by a GridLayoutManager, and leaves zero
 * offsets for any other layout manager. The position is assumed to map straight to a column, one
 * span per item.
 */
package com.quaravex.android.app.music.adapters.recycler;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Cleared first because outRect may hold values from an earlier call.
        outRect.set(0, 0, 0, 0);

        int position = parent.getChildAdapterPosition(view);

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager != null && layoutManager instanceof GridLayoutManager) {
            int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            int spacingHalfd = spacing / 2;
            // With spanCount 3 and spacing 10, half is 5: position 4 is column 1, a middle column,
            // so it gets 5 on left and right, and as 4 >= 3 it also gets 10 on top. With spanCount
            // 1 every item takes this first branch.
            if (position % spanCount == 0) {
                outRect.right = spacingHalfd;
            } else if (position % spanCount == spanCount - 1) {
                outRect.left = spacingHalfd;
            } else {
                outRect.right = spacingHalfd;
                outRect.left = spacingHalfd;
            }
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
