package com.quaravex.nitro.tools;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * Link span that keeps normal link drawing and click handling but turns off the underline after
 * super.updateDrawState sets it.
 */
public class UrlClickSpan extends URLSpan {

    public UrlClickSpan(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }

}
