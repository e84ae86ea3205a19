package com.quaravex.nitro.templates.interfaces;

import focusutil.FocusHelper;

/**
 * A Focusable that holds Focusable children and keeps which of them is in focus.
 */
public interface FocusableContainer extends Focusable {
    void setFocusHandlingEnabled(boolean focusHandlingEnabled);

    boolean isInFocus();

    void setInFocus(boolean inFocus);

    Focusable getCurrentViewInFocus();

    void setCurrentViewInFocus(Focusable currentViewInFocus);

    default void onNewFocusCaptured(Focusable focusable) {
        FocusHelper.onNewFocusCaptured(this, focusable);
    }
}
