/*
 * Image cell with the image on top, adding no behaviour to RenderableCellConstraintLayout.
 * onFinishInflate only calls super, and each of the three constructors calls the empty _init.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;

public class RenderableCellImageTop extends RenderableCellConstraintLayout {

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    public RenderableCellImageTop(Context context) {
        super(context);

        _init();
    }

    public RenderableCellImageTop(Context context, AttributeSet attrs) {
        super(context, attrs);

        _init();
    }

    public RenderableCellImageTop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        _init();
    }

    private void _init() {

    }
}
