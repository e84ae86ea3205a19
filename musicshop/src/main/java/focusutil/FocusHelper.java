package focusutil;

import com.quaravex.nitro.templates.interfaces.Focusable;
import com.quaravex.nitro.templates.interfaces.FocusableContainer;

public final class FocusHelper {
    private FocusHelper() {
    }

    /**
     * Moves the container's focus to newFocus: the old view loses it, the new one captures it.
     * A null newFocus only clears the focus.
     */
    public static void onNewFocusCaptured(FocusableContainer container, Focusable newFocus) {
        Focusable current = container.getCurrentViewInFocus();
        if (current == newFocus) {
            return;
        }
        if (current != null) {
            current.onLostFocus();
        }
        container.setCurrentViewInFocus(newFocus);
        if (newFocus != null) {
            newFocus.onCapturedFocus();
        }
    }
}
