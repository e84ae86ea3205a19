/*
 * Extends ViewPager with a fixed scroll duration and with touch rules for the carousel. init uses
 * reflection to swap ViewPager's private mScroller field for a FixedSpeedScroller, so page changes
 * animate over the configured duration. Both touch entry points consult canSwipe: disabled paging
 * blocks all touch handling, and in infinite mode a rightward drag is refused while the current
 * item equals the minimum position, which only ever rises.
 */
package com.quaravex.nitro.templates.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class RenderableCarouselViewPager extends ViewPager {

    /**
     * Ignores any duration passed by callers and always uses mDuration, which is 300 ms unless
     * setScrollDuration changes it.
     */
    private class FixedSpeedScroller extends Scroller {
        private int mDuration = 300;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context,Interpolator interpolator) {
            super(context,interpolator);
        }

        public FixedSpeedScroller(Context context,Interpolator interpolator,boolean flywheel) {
            super(context,interpolator,flywheel);
        }

        public void setScrollDuration(int duration) {
            mDuration = duration;
        }

        @Override
        public void startScroll(int startX,int startY,int dx,int dy,int duration) {
            super.startScroll(startX,startY,dx,dy,mDuration);
        }

        @Override
        public void startScroll(int startX,int startY,int dx,int dy) {
            super.startScroll(startX,startY,dx,dy,mDuration);
        }
    }

    private boolean mEnabled;
    private FixedSpeedScroller mScroller = null;
    private float mInitX = 0;
    private int mMinimumPosition = 0;
    private boolean mIsInfinite = false;

    public RenderableCarouselViewPager(Context context) {
        super(context);
        this.init();
    }

    public RenderableCarouselViewPager(Context context,AttributeSet attrs) {
        super(context,attrs);
        this.init();
    }

    /**
     * Records the x of each ACTION_DOWN and compares later ACTION_MOVE events with it. A positive
     * delta at the minimum position makes both touch handlers return false, so the pager stays
     * put. Other actions, and every action in finite mode, let an enabled pager handle the
     * gesture.
     */
    private boolean canSwipe(MotionEvent event) {
        boolean result = true;

        if (!mEnabled) {
            result = false;
        } else {
            if (mIsInfinite) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mInitX = event.getX();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    try {
                        float deltaX = event.getX() - mInitX;
                        if (deltaX > 0 && getCurrentItem() == mMinimumPosition)
                            result = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    private void init() {
        mEnabled = true;
        // A failure is swallowed and ViewPager keeps its own scroller, in which case
        // setScrollDuration has no effect on paging.
        try {
            Class<?> viewpass = ViewPager.class;
            Field scroller = viewpass.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            mScroller = new FixedSpeedScroller(getContext(),new DecelerateInterpolator());
            scroller.set(this,mScroller);
        } catch (Exception e) {}
    }

    public boolean isInfinite() {
        return mIsInfinite;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return canSwipe(event) ? super.onInterceptTouchEvent(event) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return canSwipe(event) ? super.onTouchEvent(event) : false;
    }

    public void setIsInfinite(boolean isInfinite) {
        mIsInfinite = isInfinite;
    }

    public void setMinimumPosition(int position) {
        // Uses max, so the floor never moves back: setting 4 after 7 leaves it at 7.
        mMinimumPosition = Math.max(position,mMinimumPosition);
    }

    public void setPagingEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setScrollDuration(int duration) {
        if (mScroller != null)
            mScroller.setScrollDuration(duration);
    }
}
