/*
 * A CheckBox that, once built, swaps its typeface for the custom font matching its XML textStyle
 * through CustomFontHelper.
 */
package com.quaravex.android.app.music.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CustomFontCheckBox extends CheckBox
{
    public CustomFontCheckBox(Context context)
    {
        // Delegates with null attrs, so the style comes from the theme or falls back to normal.
        this(context, null);
    }

    public CustomFontCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        CustomFontHelper.setTypeface(this, attrs);
    }

    public CustomFontCheckBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        CustomFontHelper.setTypeface(this, attrs);
    }
}
