/*
 * Declares a layout type that adds no behaviour of its own to RenderableConstraintLayout beyond an
 * empty setup hook.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;

public class RenderableGamesDetailsLayout extends RenderableConstraintLayout
{
    public RenderableGamesDetailsLayout(Context context) {
        super(context);
        _init();

    }

    public RenderableGamesDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableGamesDetailsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init();
    }

    /**
     * Each of the three constructors calls this after the superclass constructor, but its body is
     * empty, so no setup happens yet.
     */
    private void _init() {

    }
}
