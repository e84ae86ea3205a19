package com.quaravex.nitro.templates.carousel;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Page indicator for the looping carousel pager: the selected page is the pager position modulo
 * the real item count, or, in infinity mode, the distance from the minimum position.
 */
abstract class LoopingPageIndicator extends View implements PageIndicator {
    private ViewPager mViewPager;
    private int mMinimumPosition;
    private boolean mInfinity;
    private int mInfinityPagesAmount;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidate();
        }
    };

    LoopingPageIndicator(Context context) {
        super(context);
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        if (viewPager.getAdapter() != null) {
            viewPager.getAdapter().registerDataSetObserver(mDataSetObserver);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    /**
     * Neighbouring pages are reached with a scroll, far jumps (the loop reset) without one.
     */
    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            return;
        }
        mViewPager.setCurrentItem(item, Math.abs(item - mViewPager.getCurrentItem()) <= 1);
        invalidate();
    }

    @Override
    public int getMinimumPosition() {
        return mMinimumPosition;
    }

    @Override
    public void setMinimumPosition(int position) {
        mMinimumPosition = position;
        invalidate();
    }

    @Override
    public void setInfinity(boolean infinity) {
        mInfinity = infinity;
        invalidate();
    }

    @Override
    public void setInfinityPagesAmount(int amount) {
        mInfinityPagesAmount = amount;
        invalidate();
    }

    protected int getPageCount() {
        if (mInfinity) {
            return mInfinityPagesAmount;
        }
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        if (adapter instanceof CarouselPagerAdapter) {
            return ((CarouselPagerAdapter) adapter).getRealCount();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    protected int getSelectedPage() {
        int count = getPageCount();
        if (mViewPager == null || count <= 0) {
            return -1;
        }
        int position = mViewPager.getCurrentItem();
        if (mInfinity) {
            return Math.min(Math.max(position - mMinimumPosition, 0), count - 1);
        }
        return position % count;
    }
}
