/*
 * Marks a separator element in rendered layouts: a RenderableLinearLayout tagged NotClickable
 * whose overrides all just call the superclass, so every behaviour is inherited. Its three
 * constructors follow the standard View constructor set, so it can be built in code or inflated
 * from XML.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;

import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.templates.interfaces.NotClickable;

public class RenderableSeparator extends RenderableLinearLayout implements NotClickable {

    // -------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------
    public RenderableSeparator(Context context) {
        super(context);
    }

    public RenderableSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableSeparator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // -------------------------------------------------------------------
    // Inherited methods
    // -------------------------------------------------------------------
    @Override
    public DynamicRenderer getRenderDelegate() {
        // Pure pass-through overrides; any separator-specific behaviour has to be added here,
        // since nothing here differs from the parent yet.
        return super.getRenderDelegate();
    }

    @Override
    public void initDynamicRenderer() {
        super.initDynamicRenderer();
    }

    // -------------------------------------------------------------------
    // Overridden methods
    // -------------------------------------------------------------------
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

}
