/*
 * Toggles visibility only and never adds or changes tabs. Null content leaves visibility as it
 * was. Other content is cast to String, so a non-string throws ClassCastException. An empty string
 * hides the layout.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

public class DynamicTabLayout extends TabLayout implements DynamicView {

    public DynamicTabLayout(Context context) {
        super(context);
    }

    public DynamicTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setContent(Object content) {
        if (content == null) return;

        setVisibility(TextUtils.isEmpty((String) content)?GONE:VISIBLE);
    }
}
