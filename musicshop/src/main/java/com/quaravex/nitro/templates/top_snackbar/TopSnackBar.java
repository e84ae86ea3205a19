package com.quaravex.nitro.templates.top_snackbar;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

/**
 * Snackbar that slides in from the top of the screen: a message and an optional action image that
 * closes it.
 */
public final class TopSnackBar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final int SHORT_DURATION_MS = 1500;
    private static final int LONG_DURATION_MS = 2750;
    private static final int ANIMATION_DURATION = 250;
    private static final int ANIMATION_FADE_DURATION = 180;

    private final ViewGroup mTargetParent;
    private final TopSnackbarLayout mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mDismissRunnable = this::dismiss;
    private int mDuration = LENGTH_LONG;

    private TopSnackBar(ViewGroup parent) {
        mTargetParent = parent;
        mView = new TopSnackbarLayout(parent.getContext());
        // The children come from the constructor's inflate; this picks up their references.
        mView.onFinishInflate();
        mView.getActionView().setVisibility(View.GONE);
    }

    /**
     * Shows on the CoordinatorLayout or content frame that holds view.
     */
    public static TopSnackBar make(View view) {
        return new TopSnackBar(findSuitableParent(view));
    }

    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        while (view != null) {
            if (view instanceof CoordinatorLayout) {
                return (ViewGroup) view;
            }
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    return (ViewGroup) view;
                }
                fallback = (ViewGroup) view;
            }
            Object parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return fallback;
    }

    public TopSnackBar setText(CharSequence message) {
        mView.getMessageView().setText(message);
        return this;
    }

    public TopSnackBar setBackgroundColor(@ColorRes int colorRes) {
        mView.setBackgroundColor(ContextCompat.getColor(mView.getContext(), colorRes));
        return this;
    }

    /**
     * One of LENGTH_INDEFINITE, LENGTH_SHORT or LENGTH_LONG, or a time in milliseconds.
     */
    public TopSnackBar setDuration(int duration) {
        mDuration = duration;
        return this;
    }

    /**
     * Shows the action image; tapping it dismisses the snackbar.
     */
    public TopSnackBar setActionDrawable(@DrawableRes int drawableRes) {
        mView.getActionView().setImageResource(drawableRes);
        mView.getActionView().setVisibility(View.VISIBLE);
        mView.getActionView().setOnClickListener(v -> dismiss());
        return this;
    }

    public void show() {
        if (mTargetParent == null) {
            return;
        }
        ViewGroup.LayoutParams params;
        if (mTargetParent instanceof CoordinatorLayout) {
            CoordinatorLayout.LayoutParams coordinatorParams = new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            coordinatorParams.gravity = Gravity.TOP;
            params = coordinatorParams;
        } else {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        }
        mTargetParent.addView(mView, params);
        mView.setOnLayoutChangeListener((view, l, t, r, b) -> {
            mView.setOnLayoutChangeListener(null);
            animateIn();
        });
    }

    private void animateIn() {
        mView.setTranslationY(-mView.getHeight());
        mView.animate().translationY(0f).setDuration(ANIMATION_DURATION).start();
        mView.animateChildrenIn(ANIMATION_DURATION - ANIMATION_FADE_DURATION, ANIMATION_FADE_DURATION);
        if (mDuration != LENGTH_INDEFINITE) {
            int delay = mDuration == LENGTH_SHORT ? SHORT_DURATION_MS
                    : mDuration == LENGTH_LONG ? LONG_DURATION_MS : mDuration;
            mHandler.postDelayed(mDismissRunnable, delay);
        }
    }

    public void dismiss() {
        mHandler.removeCallbacks(mDismissRunnable);
        if (mView.getParent() == null) {
            return;
        }
        mView.animateChildrenOut(0, ANIMATION_FADE_DURATION);
        mView.animate().translationY(-mView.getHeight()).setDuration(ANIMATION_DURATION)
                .withEndAction(() -> {
                    ViewGroup parent = (ViewGroup) mView.getParent();
                    if (parent != null) {
                        parent.removeView(mView);
                    }
                }).start();
    }
}
