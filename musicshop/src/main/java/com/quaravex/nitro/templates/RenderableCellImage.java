/*
 * Image cell that adds nothing to RenderableCellConstraintLayout. Each of the three constructors
 * passes its arguments up and calls the empty _init, so all binding comes from the base class.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;

public class RenderableCellImage extends RenderableCellConstraintLayout {

    public RenderableCellImage(Context context) {
        super(context);

        _init();
    }

    public RenderableCellImage(Context context, AttributeSet attrs) {
        super(context, attrs);

        _init();
    }

    public RenderableCellImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        _init();
    }

    private void _init() {

    }
}
