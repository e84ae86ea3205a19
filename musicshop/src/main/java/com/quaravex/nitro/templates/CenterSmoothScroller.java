package com.quaravex.nitro.templates;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * Smooth scroller that brings the target view to the centre of the list instead of its nearest
 * edge.
 */
public class CenterSmoothScroller extends LinearSmoothScroller {
    CenterSmoothScroller(Context context) {
        super(context);
    }

    /**
     * This will determine the distance between the view that we will scroll to,
     * and the view that is currently centered
     */
    @Override
    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        // The view centre moves onto the box centre, and snapPreference is ignored. For example,
        // box 0..1000 and view 600..800 give 500 - 700 = -200.
        return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
    }
}
