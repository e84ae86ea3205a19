/*
 * Base cell view on a ConstraintLayout, extended by the checkbox and edit-text cells. After
 * inflation it finds the image, title and subtitle views by id. setData applies the data map
 * through DynamicViewContainerHelper and then sets article availability on the image. The other
 * setters each adjust one of those views: text, title font, size and underline, and image
 * visibility and ratio.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quaravex.nitro.R;
import com.quaravex.nitro.tools.HtmlUtils;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

public class RenderableCellConstraintLayout extends RenderableConstraintLayout implements RenderableCell {

    protected static final String TRACKING_EVENT_CATEGORY = "trackingEventCategory";
    protected static final String TRACKING_EVENT_TITLE = "trackingEventTitle";
    /**
     * Protected so subclasses can use these views. They are set in onFinishInflate and stay null
     * when the layout has no view with that id.
     */
    protected ImageView mImageView = null;
    protected DynamicTextView mTextViewTitle = null;
    protected DynamicTextView mTextViewSubTitle = null;

    private DynamicViewInfo mDynamicViewInfo;

    private RenderDelegate mRenderDelegate = null;

    public RenderableCellConstraintLayout(Context context) {
        super(context);
        _init();
    }

    public RenderableCellConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableCellConstraintLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init();
    }

    private void _init() {

    }

    @Override
    public DynamicViewInfo getDynamicViewInfo() {
        // Created on the first request and reused for the life of the view.
        if (mDynamicViewInfo == null) {
            mDynamicViewInfo = DynamicViewInfo.getViewInfo(this.getContext(), this, this);
        }
        return mDynamicViewInfo;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImageView = findViewById(R.id.image_view);
        mTextViewTitle = findViewById(R.id.text_view_title);
        mTextViewSubTitle = (DynamicTextView) findViewById(R.id.text_view_subtitle);
    }

    public void setBold(String value) {
        // Only the exact string "true" selects the bold font; null or any other value, including
        // "TRUE", gives the regular one. The typeface is loaded from the app's assets on every
        // call.
        final boolean boldEnabled = value != null && value.equals("true");
        final Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                (boldEnabled) ? "fonts/poppins_bold.ttf" : "fonts/poppins_regular.ttf");
        if (mTextViewTitle != null) {
            mTextViewTitle.setTypeface(typeface);
        }
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        DynamicViewContainerHelper.applySectionContents(this, data);
        Utils.setArticleAvailability(mImageView, data);
    }

    public void setDimensionRatio(String ratio) {
        final ViewGroup.LayoutParams layoutParams = mImageView.getLayoutParams();
        // Takes effect only for ConstraintLayout params and a non-empty ratio; mImageView must
        // already be set here.
        if (layoutParams instanceof ConstraintLayout.LayoutParams && !HtmlUtils.isNullOrEmpty(ratio)) {
            ((ConstraintLayout.LayoutParams) layoutParams).dimensionRatio = ratio;
        }
    }

    public void setImageEnabled(boolean enabled) {
        if (mImageView != null) {
            mImageView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setRenderDelegate(RenderDelegate delegate) {
        mRenderDelegate = delegate;
    }

    public void setSubTitle(String subTitle) {
        if (mTextViewSubTitle != null) {
            mTextViewSubTitle.setContent(subTitle);
        }
    }

    public void setTitle(String title) {
        if (mTextViewTitle != null) {
            mTextViewTitle.setContent(title);
        }
    }

    public void setTitleTextSize(String value) {
        if (mTextViewTitle != null) {
            // value is read as scaled pixels, so "16" gives 16sp. A null or non-numeric string
            // makes Float.parseFloat throw.
            mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(value));
        }
    }

    public void setUnderlineEnabled(String value) {
        if (value != null && value.equals("true")) {
            if (mTextViewTitle != null) {
                // ORs the underline flag into the existing flags. A value other than "true" leaves
                // the flags as they are, so this method never removes an underline.
                mTextViewTitle.setPaintFlags(mTextViewTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        }
    }
}
