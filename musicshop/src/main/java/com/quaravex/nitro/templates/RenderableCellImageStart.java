/*
 * Image cell whose title colour can be set from data. onFinishInflate looks up the title view,
 * then setData lets the base class bind and afterwards applies "textColor" when that key is
 * present. Colour strings that fail to parse are logged and leave the current colour unchanged.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.quaravex.nitro.R;

import java.util.HashMap;

public class RenderableCellImageStart extends RenderableCellConstraintLayout {

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // mTitleTextView stays null until this runs, so setData and setTextColor depend on
        // inflation having finished.
        mTitleTextView = findViewById(R.id.text_view_title);
    }

    private DynamicTextView mTitleTextView;

    @Override
    public void setData(HashMap<String, Object> data) {
        super.setData(data);

        // Without the key the colour is not touched, so a cell that is bound again keeps the last
        // colour applied to it. For example, "#FF0000" gives red.
        if(data.containsKey("textColor"))
            setTextColor(String.valueOf(data.get("textColor")));
    }

    /**
     * Sets the color of the title text; strings that {@link Color#parseColor(String)} rejects are ignored.
     * @param hexTextColor the color string, e.g. "#RRGGBB"
     */
    public void setTextColor(String hexTextColor) {
        try {
            // Color.parseColor also accepts "#AARRGGBB" and a set of named colours such as "red".
            mTitleTextView.setTextColor(Color.parseColor(hexTextColor));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public RenderableCellImageStart(Context context) {
        super(context);

        _init();
    }

    public RenderableCellImageStart(Context context, AttributeSet attrs) {
        super(context, attrs);

        _init();
    }

    public RenderableCellImageStart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        _init();
    }

    private void _init() {

    }
}
