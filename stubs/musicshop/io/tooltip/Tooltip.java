/*
 * Stand-in for the tooltip library the tutorial screen used (shipped only in shrunk form, no
 * artifact is served): a bubble with a text and an arrow, shown in a PopupWindow next to an anchor.
 */
package io.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {

    private final Builder mBuilder;
    private PopupWindow mPopupWindow;

    private Tooltip(Builder builder) {
        mBuilder = builder;
    }

    public void show() {
        Context context = mBuilder.context;
        int gravity = mBuilder.gravity;
        boolean vertical = gravity == Gravity.TOP || gravity == Gravity.BOTTOM;

        TextView textView = new TextView(context);
        textView.setText(mBuilder.text);
        textView.setTextColor(mBuilder.textColor);
        int padding = (int) TooltipUtils.pxFromDp(8f);
        textView.setPadding(padding, padding, padding, padding);
        if (mBuilder.maxWidthRes != 0) {
            textView.setMaxWidth(context.getResources().getDimensionPixelSize(mBuilder.maxWidthRes));
        }
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(mBuilder.backgroundColor);
        bubble.setCornerRadius(padding);
        textView.setBackground(bubble);

        ArrowView arrow = new ArrowView(context, mBuilder.arrowColor, gravity);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams arrowParams = vertical
                ? new LinearLayout.LayoutParams(mBuilder.arrowWidth, mBuilder.arrowHeight)
                : new LinearLayout.LayoutParams(mBuilder.arrowHeight, mBuilder.arrowWidth);
        // the arrow sits on the side that faces the anchor
        if (gravity == Gravity.BOTTOM || gravity == Gravity.END || gravity == Gravity.RIGHT) {
            content.addView(arrow, arrowParams);
            content.addView(textView);
        } else {
            content.addView(textView);
            content.addView(arrow, arrowParams);
        }

        mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        mPopupWindow.setOutsideTouchable(mBuilder.dismissOnOutsideTouch);
        mPopupWindow.setFocusable(false);
        if (mBuilder.dismissOnInsideTouch) {
            content.setOnClickListener(v -> dismiss());
        }

        View anchor = mBuilder.anchorView;
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int anchorCenterX = location[0] + anchor.getWidth() / 2;
        int anchorCenterY = location[1] + anchor.getHeight() / 2;
        int x;
        int y;
        if (gravity == Gravity.TOP) {
            x = anchorCenterX - width / 2;
            y = location[1] - height;
        } else if (gravity == Gravity.BOTTOM) {
            x = anchorCenterX - width / 2;
            y = location[1] + anchor.getHeight();
        } else if (gravity == Gravity.START || gravity == Gravity.LEFT) {
            x = location[0] - width;
            y = anchorCenterY - height / 2;
        } else {
            x = location[0] + anchor.getWidth();
            y = anchorCenterY - height / 2;
        }
        mPopupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
    }

    public void dismiss() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text;
        private int gravity = Gravity.BOTTOM;
        private int textColor;
        private int backgroundColor;
        private int arrowColor;
        private int arrowWidth = (int) TooltipUtils.pxFromDp(10f);
        private int arrowHeight = (int) TooltipUtils.pxFromDp(5f);
        private boolean dismissOnInsideTouch = true;
        private boolean dismissOnOutsideTouch = true;
        private int maxWidthRes;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            this.arrowColor = arrowColor;
            return this;
        }

        public Builder arrowWidth(int arrowWidth) {
            this.arrowWidth = arrowWidth;
            return this;
        }

        public Builder arrowHeight(int arrowHeight) {
            this.arrowHeight = arrowHeight;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismissOnInsideTouch) {
            this.dismissOnInsideTouch = dismissOnInsideTouch;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismissOnOutsideTouch) {
            this.dismissOnOutsideTouch = dismissOnOutsideTouch;
            return this;
        }

        public Builder maxWidth(int maxWidthDimenRes) {
            this.maxWidthRes = maxWidthDimenRes;
            return this;
        }

        public Tooltip build() {
            if (anchorView == null) {
                throw new IllegalArgumentException("Anchor view not set");
            }
            return new Tooltip(this);
        }
    }

    /** A filled triangle pointing towards the anchor. */
    private static class ArrowView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final int mGravity;

        ArrowView(Context context, int color, int gravity) {
            super(context);
            mPaint.setColor(color);
            mGravity = gravity;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            mPath.reset();
            if (mGravity == Gravity.TOP) {
                mPath.moveTo(0, 0); mPath.lineTo(w, 0); mPath.lineTo(w / 2, h);
            } else if (mGravity == Gravity.BOTTOM) {
                mPath.moveTo(0, h); mPath.lineTo(w, h); mPath.lineTo(w / 2, 0);
            } else if (mGravity == Gravity.START || mGravity == Gravity.LEFT) {
                mPath.moveTo(0, 0); mPath.lineTo(0, h); mPath.lineTo(w, h / 2);
            } else {
                mPath.moveTo(w, 0); mPath.lineTo(w, h); mPath.lineTo(0, h / 2);
            }
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }
}
