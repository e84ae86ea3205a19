/*
 * Shows a rating from dynamic content and hides the bar when content is null. A String is parsed
 * after replacing commas with dots, so "4,5" becomes 4.5, and a non-numeric string throws
 * NumberFormatException. Any other object is cast to Float, so a Double or Integer throws
 * ClassCastException.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatRatingBar;

public class DynamicRatingBar extends AppCompatRatingBar implements DynamicView {

    public DynamicRatingBar(Context context) {
        super(context);
    }

    public DynamicRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setContent(Object content) {
        if (content == null) {
            setVisibility(View.GONE);
        } else {

            if (content instanceof String) {
                float rating = Float.parseFloat(content.toString().replace(",",".").toString());
                setRating(rating);
            } else {
                setRating((Float) content);
            }

            setVisibility(View.VISIBLE);
        }

    }
}
