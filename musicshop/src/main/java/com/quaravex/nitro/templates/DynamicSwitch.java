/*
 * Hides the switch when Utils.isNullOrEmpty reports the content as empty, and shows it otherwise.
 * Only String content is localized and set as the label. Any other non-empty object shows the
 * switch with its previous text unchanged.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import com.quaravex.nitro.tools.Utils;

public class DynamicSwitch extends SwitchCompat implements DynamicView {


    public DynamicSwitch(Context context) {
        super(context);
    }

    public DynamicSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setContent(Object content) {
        setVisibility(!Utils.isNullOrEmpty(content) ? VISIBLE : GONE);
        if (content instanceof String)
            setText(Utils.localize(((String) content)));
    }
}
