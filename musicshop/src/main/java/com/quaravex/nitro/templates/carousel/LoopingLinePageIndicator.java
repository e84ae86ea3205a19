package com.quaravex.nitro.templates.carousel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Splits its width into one segment per page and paints the selected one in the selected color.
 */
public class LoopingLinePageIndicator extends LoopingPageIndicator {
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoopingLinePageIndicator(Context context) {
        super(context);
    }

    public void setSelectedColor(int color) {
        mSelectedPaint.setColor(color);
        invalidate();
    }

    public void setUnselectedColor(int color) {
        mUnselectedPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count <= 0) {
            return;
        }
        int selected = getSelectedPage();
        float left = getPaddingLeft();
        float segmentWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        for (int i = 0; i < count; i++) {
            canvas.drawRect(left + i * segmentWidth, top, left + (i + 1) * segmentWidth, bottom,
                    i == selected ? mSelectedPaint : mUnselectedPaint);
        }
    }
}
