package com.quaravex.nitro.templates.carousel;

import androidx.viewpager.widget.ViewPager;

/**
 * Shows which carousel page is selected and moves the pager it is attached to.
 */
public interface PageIndicator {

    /**
     * The indicator kinds, by the id the RenderableCarousel indicatorType attribute uses.
     */
    enum IndicatorType {
        LINE(0),
        CIRCLE(1);

        public final int id;

        IndicatorType(int id) {
            this.id = id;
        }

        /**
         * Unknown ids give LINE.
         */
        public static IndicatorType fromId(int id) {
            for (IndicatorType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return LINE;
        }
    }

    void setViewPager(ViewPager viewPager);

    /**
     * Moves the pager to item.
     */
    void setCurrentItem(int item);

    int getMinimumPosition();

    void setMinimumPosition(int position);

    /**
     * In infinity mode the indicator shows a fixed number of pages counted from the minimum
     * position instead of the adapter's items.
     */
    void setInfinity(boolean infinity);

    void setInfinityPagesAmount(int amount);
}
