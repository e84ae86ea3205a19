/*
 * A ToggleButton that, once constructed, swaps its typeface for the custom font chosen by its XML
 * textStyle.
 */
package com.quaravex.android.app.music.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class CustomFontToggleButton extends ToggleButton
{
    public CustomFontToggleButton(Context context)
    {
        // Delegating with null attrs means the style comes only from the theme or normal.
        this(context, null);
    }

    public CustomFontToggleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        CustomFontHelper.setTypeface(this, attrs);
    }

    public CustomFontToggleButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        CustomFontHelper.setTypeface(this, attrs);
    }
}
