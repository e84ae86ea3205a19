/*
 * A ViewPager whose swiping can be switched off and whose height wraps its tallest child when the
 * parent does not fix the height. While mSwipable is false, both touch methods return false
 * without passing the event to the pager, so drags neither get intercepted nor change page.
 * setSwipeable sets that flag.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    boolean mSwipable = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Because of short-circuit evaluation, super never sees the event while swiping is
        // disabled.
        return this.mSwipable && super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int mode = MeasureSpec.getMode(heightMeasureSpec);

        // With EXACTLY the parent's height is kept, and only the single super call at the end
        // runs.
        if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {
            // super has to be called in the beginning so the child views can be initialized.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Start from zero; the tallest child sets the height.
            int height = 0;
            for (int i = 0; i < this.getChildCount(); i++) {
                View child = this.getChildAt(i);
                // Each child is measured with an unbounded height so that it reports its natural
                // height at the pager's width.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                if (child.getMeasuredHeight() > height) {
                    height = child.getMeasuredHeight();
                }
            }
            // For example, children measuring 120, 300 and 180 px give an EXACTLY spec of 300 px,
            // and a pager with no children gets 0.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.mSwipable && super.onTouchEvent(event);
    }

    public void setSwipeable(boolean enabled) {
        this.mSwipable = enabled;
    }
}
