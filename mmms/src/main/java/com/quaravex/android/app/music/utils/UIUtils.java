package com.quaravex.android.app.music.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * Utility class for UI related operations.
 */
public class UIUtils {

	/**
	 * Keeps the group indicator of expandable <code>ListView</code> at top-right corner.
	 * @param activity the <code>Activity</code> containing the <code>ExpandableListView</code>.
	 * @param listView the <code>ExpandableListView</code> to adjust indicator bounds for.
	 */
	@SuppressLint( "NewApi" )
  public static void adjustIndicatorBounds( Activity activity, ExpandableListView listView ) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics( metrics );

		final int width = metrics.widthPixels;
		// The relative variant exists only from API 18, hence the version check and the NewApi
		// suppression.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
			// The indicator takes a 16dp strip ending 16dp from the right edge. At density 2.0 on
			// a 720px-wide screen, the bounds are 656 to 688.
			listView.setIndicatorBounds( width - getPixelFromDips( activity, 32 ), width - getPixelFromDips( activity, 16 ) );
		} else {
			listView.setIndicatorBoundsRelative( width - getPixelFromDips( activity, 32 ), width - getPixelFromDips( activity, 16 ) );
		}
	}

	/**
	 * Converts the given number of dips to the corresponding number of pixels.
	 * @param activity the <code>Activity</code> used for conversion.
	 * @param dips the DIP value as <code>float</code>.
	 * @return the pixel value as <code>int</code>.
	 */
	public static int getPixelFromDips( Activity activity, float dips ) {
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: 1.5 * 15 =
		// 22.5 becomes 23.
		return (int) ( activity.getResources().getDisplayMetrics().density * dips + 0.5f );
	}

	/**
	 * Converts the given number of dips to the corresponding number of pixels.
	 * @param activity the <code>Dialog</code> used for conversion.
	 * @param dips the DIP value as <code>float</code>.
	 * @return the pixel value as <code>int</code>.
	 */
	public static int getPixelFromDips( Dialog activity, float dips ) {
		// Reads the density from the dialog window's display rather than from resources.
		Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();

		display.getMetrics( metrics );

		return (int) ( ( metrics.density * dips ) + 0.5f );
	}

	/**
	 * Sets the background resource for the given <code>View</code>, preserving the padding values.
	 * @param v the <code>View</code> to set background resource on.
	 * @param backgroundResourceId the identifier of the drawable to be set as background for the <code>v</code> argument.
	 */
	public static void setBackgroundResourceWithPreservedPadding(View v, int backgroundResourceId) {
		// preserve padding
		final int paddingBottom = v.getPaddingBottom();
		final int paddingTop = v.getPaddingTop();
		final int paddingRight = v.getPaddingRight();
		final int paddingLeft = v.getPaddingLeft();

		// Setting a background can replace the padding with the drawable's own, for example a
		// nine-patch's, so the saved values are reapplied right after.
		v.setBackgroundResource(backgroundResourceId);
		v.setPadding( paddingLeft, paddingTop, paddingRight, paddingBottom );
	}
}
