package com.quaravex.android.app.music.activities;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.quaravex.android.app.music.constants.Constants;

/**
 * Action bar activity whose titles are shown in the custom font.
 */
public abstract class CustomFontActionBarActivity extends AppCompatActivity {

    /**
     * Returns the title spanned with Constants.Resources.CUSTOM_FONT, for the action bar.
     */
    public CharSequence getCustomFontActivityTitle(String title) {
        SpannableString spannableTitle = new SpannableString(title);
        spannableTitle.setSpan(new CustomFontSpan(Constants.Resources.CUSTOM_FONT), 0, spannableTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableTitle;
    }

    private static class CustomFontSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        CustomFontSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            apply(textPaint);
        }

        @Override
        public void updateMeasureState(TextPaint textPaint) {
            apply(textPaint);
        }

        private void apply(Paint paint) {
            paint.setTypeface(typeface);
        }
    }
}
