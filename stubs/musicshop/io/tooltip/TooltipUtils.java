/*
 * Stand-in for the tooltip library's helper (shipped only in shrunk form): dp to px conversion.
 */
package io.tooltip;

import android.content.res.Resources;

public final class TooltipUtils {

    private TooltipUtils() {
    }

    public static float pxFromDp(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
