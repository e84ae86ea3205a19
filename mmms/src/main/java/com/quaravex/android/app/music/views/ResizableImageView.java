/*
 * An image view that, unless its tag is ScaleType.CENTER_CROP, takes the offered width and sets
 * its height to keep the drawable's aspect ratio.
 */
package com.quaravex.android.app.music.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.selnozo.shutterbug.FetchableImageView;

public class ResizableImageView extends FetchableImageView {

	public ResizableImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final Drawable d = getDrawable();

		if (d == null || d.getIntrinsicHeight() < 0 || d.getIntrinsicWidth() < 0 || getTag() == ScaleType.CENTER_CROP)
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Rounds up. For example, width 300 with a 200x100 drawable gives ceil(300 * 100 /
			// 200) = 150. The width spec's size is used whatever its mode.
			int height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth());
			setMeasuredDimension(width, height);
		}
	}
}
