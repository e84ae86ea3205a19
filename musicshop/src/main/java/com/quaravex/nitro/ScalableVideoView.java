package com.quaravex.nitro;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Scalable VideoView implementation. It is able to scale the video to center crop or fill the entire space
 */
public class ScalableVideoView extends VideoView
{

	/**
	 * Values of the scaleType attribute. Any other value lays out and measures like normal.
	 */
	private static final int SCALE_TYPE_NORMAL  = 0;
	private static final int SCALE_TYPE_CENTER_CROP = 1;
	private static final int SCALE_TYPE_FILL = 2;

	private int mVerticalAspectRatioThreshold;
	private int mHorizontalAspectRatioThreshold;
	private int mScaleType;

	/**
	 * Constructor used to create a Scalable Video View
	 * @param context Context to use to create the Scalable Video View
	 */
	public ScalableVideoView(Context context)
	{
		this(context, null, 0);
	}

	/**
	 * Constructor used to create a Scalable Video View
	 * @param context Context to use to create the Scalable Video View
	 * @param attrs Custom attributes
	 */
	public ScalableVideoView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Constructor used to create a Scalable Video View
	 * @param context Context to use to create the Scalable Video View
	 * @param attrs Custom attributes
	 * @param defStyle Default Style
	 */
	public ScalableVideoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScalableVideoView, 0, 0);

		try
		{
			// Defaults to normal when the attribute is absent, and the TypedArray is recycled even
			// if reading throws.
			mScaleType = a.getInt(R.styleable.ScalableVideoView_scaleType, SCALE_TYPE_NORMAL);
		} finally
		{
			a.recycle();
		}
	}

	/**
	 * Lays out the video for center crop, offset by the computed thresholds
	 * @param l Left value
	 * @param t Top value
	 * @param r Right value
	 * @param b Bottom value
	 */
	private void applyCenterCropLayout(int l, int t, int r, int b)
	{
		// All four edges move by the same offsets, so the view is shifted without being resized.
		super.layout(l + mHorizontalAspectRatioThreshold, t + mVerticalAspectRatioThreshold, r + mHorizontalAspectRatioThreshold, b + mVerticalAspectRatioThreshold);
	}

	/**
	 * Fits the video to center crop
	 * @param widthMeasureSpec Specification to measure its width
	 * @param heightMeasureSpec Specification to measure its height
	 */
	private void applyCenterCropMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Reads the size that super.onMeasure just set, so this must run after it.
		int viewWidth = getMeasuredWidth();
		int viewHeight = getMeasuredHeight();

		int verticalPadding = 0;
		int horizontalPadding = 0;
		int videoWidth = getDefaultSize(0, widthMeasureSpec);
		int videoHeight = getDefaultSize(0, heightMeasureSpec);

		mVerticalAspectRatioThreshold = verticalPadding;
		mHorizontalAspectRatioThreshold = horizontalPadding;

		// Nothing to scale until a measured size exists
		if (viewWidth == 0 || viewHeight == 0)
			return;

		// Scale factors
		float aspectRatio;
		// Fractional scale factors are kept. For example, a spec width of 1080 over a measured
		// width of 540 gives 2 and doubles the height, while 1000 over 600 gives about 1.67.
		if (viewHeight == videoHeight)
		{
			aspectRatio = (float) videoWidth / viewWidth;
			int scaledHeight = Math.round(aspectRatio * videoHeight);
			setMeasuredDimension(videoWidth, scaledHeight);
			mVerticalAspectRatioThreshold = (videoHeight - scaledHeight) / 2;
		}
		// Checked after the height case, so when both dimensions match this result replaces the
		// first.
		if (viewWidth == videoWidth)
		{
			aspectRatio = (float) videoHeight / viewHeight;
			int scaledWidth = Math.round(videoWidth * aspectRatio);
			setMeasuredDimension(scaledWidth, videoHeight);
			mHorizontalAspectRatioThreshold = (videoWidth - scaledWidth) / 2;
		}
	}

	/**
	 * Fits the video to fill the entire space
	 * @param widthMeasureSpec Specification to measure its width
	 * @param heightMeasureSpec Specification to measure its height
	 */
	private void applyFillMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Spec sizes are used directly, ignoring the video's aspect ratio. Under an UNSPECIFIED
		// spec, getDefaultSize returns the 0 passed here.
		int parentWidth = getDefaultSize(0, widthMeasureSpec);
		int parentHeight = getDefaultSize(0, heightMeasureSpec);

		setMeasuredDimension(parentWidth, parentHeight);
	}

	/**
	 * Lays out the view according to its scale type
	 * @param l Left value
	 * @param t Top value
	 * @param r Right value
	 * @param b Bottom value
	 */
	@Override
	public void layout(int l, int t, int r, int b)
	{
		if (mScaleType == SCALE_TYPE_CENTER_CROP)
			applyCenterCropLayout(l, t, r, b);
		else
			super.layout(l, t, r, b);
	}

	/**
	 * Measures the view according to its scale type
	 * @param widthMeasureSpec Specification to measure its width
	 * @param heightMeasureSpec Specification to measure its height
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Called first so the measured size exists for the center crop measure.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (mScaleType == SCALE_TYPE_CENTER_CROP)
			applyCenterCropMeasure(widthMeasureSpec, heightMeasureSpec);
		else if (mScaleType == SCALE_TYPE_FILL)
			applyFillMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
