/*
 * Renders a radio group with a confirm button from one data map. setData sets the button text and
 * fills the group. When positiveButtonClickUrl has the "action" scheme, it also wires the button
 * to pass the URL's host and the map to Library.handleClick. The key chosen in the group is
 * written into the map as "selectedItem" at click time, so the handler sees the current choice.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;

import java.util.HashMap;

public class RenderableCellRadioGroup extends RenderableCellConstraintLayout {

    public static final String POSITIVE_BUTTON_CLICK_URL = "positiveButtonClickUrl";
    public static final String POSITIVE_BUTTON_TEXT = "positiveButtonText";

    private DynamicRadioGroup mDynamicRadioGroup;
    private DynamicButton mDynamicButton;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mDynamicRadioGroup = findViewById(R.id.dynamicRadioGroup);
        mDynamicButton = findViewById(R.id.button_positive);
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        super.setData(data);

        if (data.containsKey(POSITIVE_BUTTON_TEXT))
            mDynamicButton.setContent(data.get(POSITIVE_BUTTON_TEXT));

        mDynamicRadioGroup.setContent(data);

        if (data.containsKey(POSITIVE_BUTTON_CLICK_URL)) {
            final Uri clickUrl = Uri.parse(String.valueOf(data.get(RenderableCellRadioGroup.POSITIVE_BUTTON_CLICK_URL)));
            if ("action".equals(clickUrl.getScheme())) {
                mDynamicButton.setOnClickListener((v) -> {
                    // Each click writes the group's current key into the map captured from this
                    // setData call, overwriting the previous value.
                    data.put("selectedItem", mDynamicRadioGroup.getSelectedKey());
                    Library.handleClick(getContext(), clickUrl.getHost(), mDynamicButton, data);
                });
            }
        }
    }

    public RenderableCellRadioGroup(Context context) {
        super(context);
    }

    public RenderableCellRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableCellRadioGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
