package com.quaravex.nitro.templates.carousel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.quaravex.nitro.tools.Utils;

/**
 * A centred row of dots, one per page; the selected dot is opaque white, the others half
 * transparent.
 */
public class LoopingCirclePageIndicator extends LoopingPageIndicator {
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mRadius = Utils.dpToPx(4);
    private final int mSpacing = Utils.dpToPx(8);

    public LoopingCirclePageIndicator(Context context) {
        super(context);
        mSelectedPaint.setColor(Color.WHITE);
        mUnselectedPaint.setColor(Color.argb(128, 255, 255, 255));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getPaddingTop() + getPaddingBottom() + 2 * mRadius;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count <= 0) {
            return;
        }
        int selected = getSelectedPage();
        float rowWidth = count * 2 * mRadius + (count - 1) * mSpacing;
        float x = (getWidth() - rowWidth) / 2f + mRadius;
        float y = getPaddingTop() + mRadius;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x, y, mRadius, i == selected ? mSelectedPaint : mUnselectedPaint);
            x += 2 * mRadius + mSpacing;
        }
    }
}
