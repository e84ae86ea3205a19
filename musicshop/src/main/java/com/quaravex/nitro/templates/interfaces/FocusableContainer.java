package com.quaravex.nitro.templates.interfaces;

/**
 * A Focusable that holds Focusable children and keeps which of them is in focus.
 */
public interface FocusableContainer extends Focusable {
    void setFocusHandlingEnabled(boolean focusHandlingEnabled);

    boolean isInFocus();

    void setInFocus(boolean inFocus);

    Focusable getCurrentViewInFocus();

    void setCurrentViewInFocus(Focusable currentViewInFocus);

    void onNewFocusCaptured(Focusable focusable);
}
