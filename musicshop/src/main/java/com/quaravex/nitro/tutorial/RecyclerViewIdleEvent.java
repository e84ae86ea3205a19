/*
 * Mutable event holding a list of Renderable items. The list reference is stored and returned as
 * given, so the sender and the receivers share the same list.
 */
package com.quaravex.nitro.tutorial;

import com.quaravex.nitro.interfaces.Renderable;

import java.util.List;

public class RecyclerViewIdleEvent {
    private List<Renderable> mRenderables;

    public RecyclerViewIdleEvent(List<Renderable> renderables) {
        mRenderables = renderables;
    }

    public List<Renderable> getRenderables() {

        return mRenderables;
    }

    public void setRenderables(List<Renderable> renderables) {
        mRenderables = renderables;
    }
}
