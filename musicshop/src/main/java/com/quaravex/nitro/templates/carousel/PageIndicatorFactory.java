/*
 * Builds the carousel's page indicator views and lays them out for a ConstraintLayout parent.
 * createPageIndicator picks a builder by type, and each builder gives the view a fresh id, reads
 * the page_indicator_height dimension and attaches layout params pinned to the parent's bottom.
 * The circle variant uses that height as both its bottom margin and its top padding. The line
 * variant uses it as a fixed height placed below the view_pager view and also sets its colors.
 */
package com.quaravex.nitro.templates.carousel;

import android.content.Context;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quaravex.nitro.R;

public final class PageIndicatorFactory {
    public static PageIndicator createCirclePageIndicator(Context context) {
        LoopingCirclePageIndicator circlePageIndicator = new LoopingCirclePageIndicator(context);
        circlePageIndicator.setId(View.generateViewId());
        // getDimension returns pixels as a float; the cast drops the fraction, so 24.75px becomes
        // 24.
        int pageIndicatorHeight = (int) context.getResources().getDimension(R.dimen.page_indicator_height);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomMargin = pageIndicatorHeight;
        circlePageIndicator.setLayoutParams(layoutParams);
        // The same height serves as the margin below and the padding above, lifting the dots off
        // the parent's bottom edge and leaving space above them.
        circlePageIndicator.setPaddingRelative(0, pageIndicatorHeight, 0, 0);
        return circlePageIndicator;
    }

    public static PageIndicator createLinePageIndicator(Context context) {
        LoopingLinePageIndicator linePageIndicator = new LoopingLinePageIndicator(context);
        linePageIndicator.setId(View.generateViewId());
        int pageIndicatorHeight = (int) context.getResources().getDimension(R.dimen.page_indicator_height);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, pageIndicatorHeight);
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        // Being constrained both below view_pager and to the parent bottom, the line fills the gap
        // between them at the fixed height set above.
        layoutParams.topToBottom = R.id.view_pager;
        layoutParams.height = pageIndicatorHeight;
        linePageIndicator.setLayoutParams(layoutParams);
        linePageIndicator.setSelectedColor(context.getResources().getColor(R.color.colorAccent));
        linePageIndicator.setUnselectedColor(context.getResources().getColor(R.color.indicatorUnselected));
        linePageIndicator.setBackgroundColor(context.getResources().getColor(R.color.white));
        return linePageIndicator;
    }

    public static PageIndicator createPageIndicator(PageIndicator.IndicatorType type, Context context) {
        switch(type) {
            case LINE:
                return createLinePageIndicator(context);
            case CIRCLE:
                return createCirclePageIndicator(context);
            // Any type other than LINE or CIRCLE falls back to the line indicator, the same as
            // LINE.
            default:
                return createLinePageIndicator(context);
        }
    }
}
