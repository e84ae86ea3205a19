package com.quaravex.nitro.templates.interfaces;

/**
 * A view that can be given and take away the focus of its container.
 */
public interface Focusable {
    boolean isFocusHandlingEnabled();

    void onCapturedFocus();

    void onLostFocus();
}
