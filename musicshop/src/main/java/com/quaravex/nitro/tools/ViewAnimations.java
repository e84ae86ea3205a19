package com.quaravex.nitro.tools;

import android.animation.LayoutTransition;
import android.view.ViewGroup;

/**
 * View animation helpers.
 */
public final class ViewAnimations {

    private ViewAnimations() {
    }

    /** Animates children being added to or removed from the group. */
    public static void animateLayoutChanges(ViewGroup viewGroup) {
        if (viewGroup.getLayoutTransition() == null) {
            viewGroup.setLayoutTransition(new LayoutTransition());
        }
    }
}
