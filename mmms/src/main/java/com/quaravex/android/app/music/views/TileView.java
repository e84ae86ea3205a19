/*
 * Builds a tile from the single_tile_item layout: images and titles named front and back inside a
 * ViewFlipper, plus buy, prelistening and pre-buy buttons. Construction inflates the layout into
 * this view and reads optional XML sizes. onFinishInflate then looks up the child views, and
 * postInflate applies those sizes to the buttons and the back title. flipp and setFace switch the
 * flipper's child only when flippable is set, and square makes onMeasure reuse the width spec for
 * the height.
 */
package com.quaravex.android.app.music.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.selnozo.shutterbug.FetchableImageView;
import com.quaravex.android.app.music.R;

public class TileView extends LinearLayout 
{

    private FetchableImageView frontImage;
    private LinearLayout frontLoading;
    private FetchableImageView backImage;
    private LinearLayout backLoading;
    private CustomFontTextView frontTitle;
    private CustomFontTextView backTitle;
    private CustomFontButton buyButton;
    private CustomFontButton prelisteningButton;
    private CustomFontButton preBuyButton;
    private LinearLayout buyLayout;
    private ProgressBar progressBar;
    private ViewFlipper viewFlipper;
    /**
     * Set only through setIsSquare and read by onMeasure.
     */
    private boolean square;
    private boolean flippable;
    /**
     * These sizes are read from XML in pixels. They are -1 when an attribute is absent and stay 0
     * when no AttributeSet was given; postInflate applies only positive values.
     */
    private float prelisteningWidth;
    private float prelisteningHeight;
    private float preBuyWidth;
    private float preBuyHeight;
    private float preBuyTextSize;
    private boolean singleLineBackTitle;


    public TileView(Context context)
    {
        super(context);
        initView(context, null);
        // The framework calls onFinishInflate only for views inflated from XML, so a tile built in
        // code calls it itself to look up its children.
        onFinishInflate();
    }

    public TileView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context, attrs);
    }

    @SuppressLint("NewApi")
    public TileView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs)
    {
        // Attaches the layout's views as children of this tile, which the findViewById lookups in
        // onFinishInflate rely on.
        LayoutInflater.from(context).inflate(R.layout.single_tile_item, this, true);

        // Runs before onFinishInflate, so the sizes are known when postInflate applies them.
        readAttributes(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        frontImage = (FetchableImageView) findViewById(R.id.imageFront);
        frontLoading = (LinearLayout) findViewById(R.id.front_item_loading);
        backImage = (FetchableImageView) findViewById(R.id.imageBack);
        backLoading = (LinearLayout) findViewById(R.id.back_item_loading);
        frontTitle = (CustomFontTextView) findViewById(R.id.titleFront);
        backTitle = (CustomFontTextView) findViewById(R.id.titleBack);
        buyButton = (CustomFontButton) findViewById(R.id.buy);
        prelisteningButton = (CustomFontButton) findViewById(R.id.prelistening);
        preBuyButton = (CustomFontButton) findViewById(R.id.preBuy);
        buyLayout = (LinearLayout) findViewById(R.id.buyLayout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        viewFlipper = ((ViewFlipper) findViewById(R.id.viewFlipper));
        // Must follow the lookups above, since it changes the buttons and back title through these
        // references.
        postInflate();
    }

    protected void postInflate()
    {
        if (prelisteningWidth != -1 && prelisteningWidth > 0)
        {
            prelisteningButton.getLayoutParams().width = (int) prelisteningWidth;
        }
        if (prelisteningHeight != -1 && prelisteningHeight > 0)
        {
            prelisteningButton.getLayoutParams().height = (int) prelisteningHeight;
        }
        if (preBuyWidth != -1 && preBuyWidth > 0)
        {
            preBuyButton.getLayoutParams().width = (int) preBuyWidth;
        }
        if (preBuyHeight != -1 && preBuyHeight > 0)
        {
            preBuyButton.getLayoutParams().height = (int) preBuyHeight;
        }
        if (preBuyTextSize != -1 && preBuyTextSize > 0)
        {
            // Given in raw pixels because getDimension has already converted the XML value.
            preBuyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, preBuyTextSize);
        }
        // Forces one line with an end ellipsis on the back title. The attribute defaults to false,
        // so otherwise the layout's own setting stands.
        if (singleLineBackTitle) {
            backTitle.setSingleLine();
            backTitle.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    public boolean isFlippable()
    {
        return flippable;
    }

    public void setFlippable(boolean flippable)
    {
        this.flippable = flippable;
    }

    public void flipp()
    {
        if (this.flippable)
        {
            // Alternates between flipper children 0 and 1; any other displayed index also goes
            // back to 0.
            if (viewFlipper.getDisplayedChild() == 0)
            {
                this.viewFlipper.setDisplayedChild(1);
            }
            else
            {
                this.viewFlipper.setDisplayedChild(0);
            }
        }
    }

    public void setFace(boolean isImage)
    {
        if (this.flippable)
        {
            // true shows child 1 and false shows child 0; nothing happens unless flippable is set.
            if (isImage)
                this.viewFlipper.setDisplayedChild(1);
            else
                this.viewFlipper.setDisplayedChild(0);
        }
    }

    public FetchableImageView getFrontImage()
    {
        return frontImage;
    }

    /**
     * Like the other setters, this only replaces the stored reference; the view in the hierarchy
     * stays the same.
     */
    public void setFrontImage(FetchableImageView frontImage)
    {
        this.frontImage = frontImage;
    }

    public LinearLayout getFrontLoadingLinearLayout()
    {
        return frontLoading;
    }

    public void setFrontLoadingLinearLayout(LinearLayout frontLoading)
    {
        this.frontLoading = frontLoading;
    }

    public FetchableImageView getBackImage()
    {
        return backImage;
    }

    public void setBackImage(FetchableImageView backImage)
    {
        this.backImage = backImage;
    }

    public LinearLayout getBackLoadingLinearLayout()
    {
        return backLoading;
    }

    public void setBackLoadingLinearLayout(LinearLayout backLoading)
    {
        this.backLoading = backLoading;
    }

    public CustomFontTextView getFrontTitle()
    {
        return frontTitle;
    }

    public void setFrontTitle(CustomFontTextView frontTitle)
    {
        this.frontTitle = frontTitle;
    }

    public CustomFontTextView getBackTitle()
    {
        return backTitle;
    }

    public void setBackTitle(CustomFontTextView backTitle)
    {
        this.backTitle = backTitle;
    }

    public CustomFontButton getBuyButton()
    {
        return buyButton;
    }

    public void setBuyButton(CustomFontButton buyButton)
    {
        this.buyButton = buyButton;
    }

    public CustomFontButton getPrelisteningButton()
    {
        return prelisteningButton;
    }

    public void setPrelisteningButton(CustomFontButton prelisteningButton)
    {
        this.prelisteningButton = prelisteningButton;
    }

    public CustomFontButton getPreBuyButton()
    {
        return preBuyButton;
    }

    public void setPreBuyButton(CustomFontButton preBuyButton)
    {
        this.preBuyButton = preBuyButton;
    }

    public LinearLayout getBuyLayout()
    {
        return this.buyLayout;
    }

    public void setBuyLayout(LinearLayout buyLayout)
    {
        this.buyLayout = buyLayout;
    }

    public ProgressBar getProgressBar()
    {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar)
    {
        this.progressBar = progressBar;
    }

    public ViewFlipper getViewFlipper()
    {
        return viewFlipper;
    }

    public void setViewFlipper(ViewFlipper viewFlipper)
    {
        this.viewFlipper = viewFlipper;
    }

    /**
     * Read by onMeasure on the next measure pass.
     */
    public void setIsSquare(boolean isSquare)
    {
        this.square = isSquare;
    }

    private void readAttributes(Context context, AttributeSet attrs)
    {
        if (attrs != null)
        {
            // No default style attribute or resource is passed, so values come only from the XML
            // tag, its style attribute and the theme.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TileView, 0, 0);

            try
            {
                // indices into R.styleable.TileView
                prelisteningWidth = typedArray.getDimension(1, -1);
                // Each getDimension converts units such as dp to pixels and yields -1 when that
                // index is not set.
                prelisteningHeight = typedArray.getDimension(2, -1);
                preBuyWidth = typedArray.getDimension(3, -1);
                preBuyHeight = typedArray.getDimension(4, -1);
                preBuyTextSize = typedArray.getDimension(5, -1);
                singleLineBackTitle = typedArray.getBoolean(0, false);
            }
            finally
            {
                // Recycled in finally so the TypedArray is released even if reading throws.
                typedArray.recycle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if(square)
        {
            // Passing the width spec as the height spec makes both sides follow the same
            // constraint. For example, an exact 200 px width yields an exact 200 px height.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
