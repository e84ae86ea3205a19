/*
 * Builds a clickable, accessibility-visible linear layout for a snackbar shown at the top,
 * inflating its own message text and close-image children and optionally taking an elevation from
 * the SnackbarLayout style attributes. Code in the same package drives it through package-private
 * hooks. It registers one layout listener and one attach-state listener, which run after the
 * framework's own layout and attach or detach handling. It reads the two child views through
 * getters, and fades both children in or out with the same delay and duration.
 */
package com.quaravex.nitro.templates.top_snackbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.quaravex.nitro.R;
import com.quaravex.nitro.templates.DynamicTextView;

public class TopSnackbarLayout extends LinearLayout {
    private OnLayoutChangeListener mOnLayoutChangeListener;
    private OnAttachStateChangeListener mOnAttachStateChangeListener;

    private DynamicTextView mMessageView;
    private ImageView mActionView;

    public TopSnackbarLayout(Context context) {
        this(context, null);
    }


    public TopSnackbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Elevation is applied only when the attribute is present, so a layout without it keeps
        // the default elevation; the TypedArray is recycled once read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SnackbarLayout);
        int elevation = R.styleable.SnackbarLayout_elevation;
        if (array.hasValue(elevation)) {
            ViewCompat.setElevation(this, array.getDimensionPixelSize(elevation, 0));
        }
        array.recycle();

        setClickable(true);

        // The include layout is attached with this view as its parent, so its views end up inside
        // this layout.
        LayoutInflater.from(context).inflate(R.layout.top_snackbar_layout_include, this);

        ViewCompat.setImportantForAccessibility(this, LinearLayout.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mMessageView = findViewById(R.id.topSnackbarTextView);
        mActionView = findViewById(R.id.topSnackbarCloseImage);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mOnAttachStateChangeListener != null) {
            mOnAttachStateChangeListener.onViewAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mOnAttachStateChangeListener != null) {
            mOnAttachStateChangeListener.onViewDetachedFromWindow(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (mOnLayoutChangeListener != null) {
            mOnLayoutChangeListener.onLayoutChange(this, l, t, r, b);
        }
    }

    /**
     * Each listener slot holds a single listener; a later call replaces it, and null turns the
     * callback off.
     */
    void setOnLayoutChangeListener(OnLayoutChangeListener listener) {
        mOnLayoutChangeListener = listener;
    }

    void setOnAttachStateChangeListener(OnAttachStateChangeListener listener) {
        mOnAttachStateChangeListener = listener;
    }

    TextView getMessageView() {
        return mMessageView;
    }

    ImageView getActionView() {
        return mActionView;
    }

    void animateChildrenIn(int delay, int duration) {
        // Alpha is reset to 0 first so the fade always starts from transparent; with delay 100 and
        // duration 250 the text fades in between 100 ms and 350 ms after the call. A hidden close
        // image is left untouched.
        mMessageView.setAlpha(0f);

        ViewCompat.animate(mMessageView)
                .alpha(1f)
                .setDuration(duration)
                .setStartDelay(delay)
                .start();

        if (mActionView.getVisibility() == VISIBLE) {
            mActionView.setAlpha(0f);

            ViewCompat.animate(mActionView)
                    .alpha(1f)
                    .setDuration(duration)
                    .setStartDelay(delay)
                    .start();
        }
    }

    void animateChildrenOut(int delay, int duration) {
        mMessageView.setAlpha(1f);

        ViewCompat.animate(mMessageView)
                .alpha(0f)
                .setDuration(duration)
                .setStartDelay(delay)
                .start();

        if (mActionView.getVisibility() == VISIBLE) {
            mActionView.setAlpha(1f);

            ViewCompat.animate(mActionView)
                    .alpha(0f)
                    .setDuration(duration)
                    .setStartDelay(delay)
                    .start();
        }
    }

    /**
     * These nested interfaces hide View's same-named listener types inside this class, so the
     * fields and setters use these narrower signatures.
     */
    interface OnLayoutChangeListener {
        void onLayoutChange(View view, int l, int t, int r, int b);
    }

    interface OnAttachStateChangeListener {
        void onViewAttachedToWindow(View v);

        void onViewDetachedFromWindow(View v);
    }
}
