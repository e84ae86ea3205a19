/*
 * A Button that applies the custom font for its XML textStyle and can resize the gaps between
 * characters by inserting horizontally scaled non-breaking spaces. The text is captured once at
 * construction, and setTextViewLetterSpacing rebuilds the spaced text from that copy each time it
 * is called.
 */
package com.quaravex.android.app.music.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

public class CustomFontButton extends Button
{
    private float customLetterSpacing = LetterSpacing.NORMAL;
    public class LetterSpacing {
        public static final float NORMAL = 0;
        public static final float SMALL = -2;
    }

    /**
     * Captured from the superclass right after construction; applyLetterSpacing works from this
     * value, not from whatever text is displayed later.
     */
    private CharSequence text = "";

    public CustomFontButton(Context context)
    {
        this(context, null);
    }

    public CustomFontButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        CustomFontHelper.setTypeface(this, attrs);
        text =   super.getText();
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        CustomFontHelper.setTypeface(this, attrs);
        text =   super.getText();
    }

    public void setTextViewLetterSpacing(float spacing) {
        this.customLetterSpacing = spacing;
        applyLetterSpacing();
    }

    public float getCustomLetterSpacing() {
        return this.customLetterSpacing;
    }

    // Puts a non-breaking space between the characters and scales those spaces horizontally
    private void applyLetterSpacing ()
    {

        StringBuilder modifiedString = new StringBuilder();
        int i = 0;
        for (; i < text.length(); i++) {
            modifiedString.append(String.valueOf(text.charAt(i)));
            if (i + 1 < text.length()) {
                modifiedString.append("\u00A0");
            }
        }
        SpannableString finalText = new SpannableString(
                modifiedString.toString());
        if (modifiedString.toString().length() > 1) {
            i = 1;
            // The odd indices of the rebuilt string are exactly the inserted spaces, so stepping
            // by 2 from 1 scales only those. For example, "AB" becomes "A", space, "B", and with
            // NORMAL spacing the space at index 1 is drawn at width scale (0 + 1) / 10 = 0.1.
            for (; i < modifiedString.toString().length(); i += 2) {
                finalText.setSpan(new ScaleXSpan((customLetterSpacing + 1) / 10),
                        i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(finalText, TextView.BufferType.SPANNABLE);
    }
}
