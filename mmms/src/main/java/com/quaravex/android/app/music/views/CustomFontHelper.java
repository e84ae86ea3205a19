/*
 * Maps a view's textStyle attribute to one of four custom typefaces from Constants.Resources and
 * applies it. Each custom view subclass calls setTypeface from its constructors after the
 * superclass has set the view up. A separate method applies the regular custom font to text
 * children of a TabLayout.
 */
package com.quaravex.android.app.music.views;

import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.utils.log.Logger;

public final class CustomFontHelper
{
    /**
     * This is a single-entry attribute array, so the value comes back at index 0 of the
     * TypedArray.
     */
    private static int[] textStyleAttrs = new int[]
    { android.R.attr.textStyle };


    public static void setTypeface(TextView textView, AttributeSet attrs)
    {
        if (textView.isInEditMode())
        {
            // don't need to do anything here if in Android Studio's Layout Preview Mode
        }
        else
        {
            TypedArray ta = textView.getContext().obtainStyledAttributes(attrs, textStyleAttrs);
            try
            {
                // Defaults to 0, Typeface.NORMAL, when neither the XML nor the theme gives
                // textStyle. Because textStyle is a flag attribute, "bold|italic" arrives as
                // BOLD_ITALIC.
                int textStyle = ta.getInt(0, 0);
                if (textStyle == Typeface.NORMAL)
                {
                    textView.setTypeface(Constants.Resources.CUSTOM_FONT);
                }
                else if (textStyle == Typeface.BOLD)
                {
                    // Passing the style too lets TextView synthesize bold or slant if the loaded
                    // typeface lacks it.
                    textView.setTypeface(Constants.Resources.CUSTOM_FONT_BOLD, Typeface.BOLD);
                }
                else if (textStyle == Typeface.ITALIC)
                {
                    textView.setTypeface(Constants.Resources.CUSTOM_FONT_ITALIC, Typeface.ITALIC);
                }
                else if (textStyle == Typeface.BOLD_ITALIC)
                {
                    textView.setTypeface(Constants.Resources.CUSTOM_FONT_BOLD_ITALIC, Typeface.BOLD_ITALIC);
                }
                else
                {
                    // Any other value leaves the typeface the superclass chose.
                    Logger.error("textStyle attribute value " + textStyle + " is not supported!");
                }
            }
            finally
            {
                // Recycled in finally so the TypedArray is released even if a lookup throws.
                ta.recycle();
            }
        }
    }

    public static void setTabTitleTypefaces(TabLayout tabLayout)
    {
        // Only direct children are checked; TextViews nested deeper are not reached.
        for(int i = 0; i < tabLayout.getChildCount(); i++)
        {
            View tabViewChild = tabLayout.getChildAt(i);

            if(tabViewChild instanceof TextView)
            {
                ((TextView) tabViewChild).setTypeface(Constants.Resources.CUSTOM_FONT);
            }
        }
    }
}
