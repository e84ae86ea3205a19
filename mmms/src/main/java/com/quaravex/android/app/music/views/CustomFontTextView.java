/*
 * A TextView that, after normal construction, replaces its typeface with the custom font matching
 * its XML textStyle.
 */
package com.quaravex.android.app.music.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomFontTextView extends TextView
{

    public CustomFontTextView(Context context)
    {
        // Null attrs leave the style to the theme or the normal default.
        this(context, null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        CustomFontHelper.setTypeface(this, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        CustomFontHelper.setTypeface(this, attrs);
    }

}
