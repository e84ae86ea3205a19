package com.quaravex.nitro.templates;

import com.quaravex.nitro.interfaces.Renderable;

/**
 * Cell contract that combines DynamicViewContainer and Renderable, adding typeface key names and a
 * render-completion callback.
 */
public interface RenderableCell extends DynamicViewContainer, Renderable {

    String CELL_DEFAULT_TYPEFACE = "defaultTypeface";
    String CELL_CHANGE_TYPEFACE_ON_EXPAND = "changeTypefaceOnExpand";

    /**
     * Use this delegate to receive notice when a cell has rendered.
     */
    interface RenderDelegate {
        /**
         * Will be called on render completion.
         *
         * @param renderableCell The cell that finished rendering.
         */
        void onRender(RenderableCell renderableCell);
    }
}
