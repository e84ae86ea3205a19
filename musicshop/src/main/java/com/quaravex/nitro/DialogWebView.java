/*
 * A WebView in which each constructor wraps the given Context in CustomContextWrapper before
 * passing it to the superclass, then calls _init to make the background transparent, so whatever
 * lies behind the view shows through the page.
 */
package com.quaravex.nitro;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.quaravex.nitro.templates.CustomContextWrapper;

public class DialogWebView extends WebView {

    private void _init(){
        setBackgroundColor(Color.TRANSPARENT);
    }

    public DialogWebView(Context context) {
        super(new CustomContextWrapper(context));
        _init();
    }

    public DialogWebView(Context context, AttributeSet attrs) {
        super(new CustomContextWrapper(context), attrs);
        _init();
    }

    public DialogWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(new CustomContextWrapper(context), attrs, defStyleAttr);
        _init();
    }

    /**
     * This superclass constructor exists only from API level M, as TargetApi marks.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public DialogWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(new CustomContextWrapper(context), attrs, defStyleAttr, defStyleRes);
        _init();
    }
}
