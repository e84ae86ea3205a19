/*
 * A card-style cell that binds a data map to its content. After inflation it finds the image,
 * title and subtitle views by id. setData passes the map to DynamicViewContainerHelper and then
 * sets article availability on the image from the same map. The setters change the title,
 * subtitle, image visibility and image aspect ratio on the views found at inflation.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quaravex.nitro.R;
import com.quaravex.nitro.tools.HtmlUtils;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

public class RenderableCellCard extends RenderableCardView implements RenderableCell {

    private ImageView mImageView = null;
    private DynamicTextView mTextViewTitle = null;
    private DynamicTextView mTextViewSubTitle = null;

    private DynamicViewInfo mDynamicViewInfo;

    private RenderDelegate mRenderDelegate = null;

    public RenderableCellCard(Context context) {
        super(context);
        _init();
    }

    public RenderableCellCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableCellCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init();
    }

    @Override
    protected void _init() {

    }

    @Override
    public DynamicViewInfo getDynamicViewInfo() {
        // Created on the first call and cached, so every later call returns the same
        // DynamicViewInfo for this view.
        if (mDynamicViewInfo == null) {
            mDynamicViewInfo = DynamicViewInfo.getViewInfo(this.getContext(), this, this);
        }
        return mDynamicViewInfo;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Any of these lookups gives null if the inflated layout has no view with that id, so the
        // text and visibility setters below check for null first.
        mImageView = findViewById(R.id.image_view);
        mTextViewTitle = findViewById(R.id.text_view_title);
        mTextViewSubTitle = (DynamicTextView) findViewById(R.id.text_view_subtitle);
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        DynamicViewContainerHelper.applySectionContents(this, data);
        Utils.setArticleAvailability(mImageView, data);
    }

    public void setDimensionRatio(String ratio) {
        final ViewGroup.LayoutParams layoutParams = mImageView.getLayoutParams();
        // The ratio changes only when the image sits in a ConstraintLayout and ratio is non-empty;
        // otherwise the call does nothing. mImageView has to be set by onFinishInflate before this
        // runs.
        if (layoutParams instanceof ConstraintLayout.LayoutParams && !HtmlUtils.isNullOrEmpty(ratio)) {
            ((ConstraintLayout.LayoutParams) layoutParams).dimensionRatio = ratio;
        }
    }

    public void setImageEnabled(boolean enabled) {
        if (mImageView != null) {
            // GONE rather than INVISIBLE, so a hidden image takes no space in the card.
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
}
