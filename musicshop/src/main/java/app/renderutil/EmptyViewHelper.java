/*
 * Shows or hides a Refreshable's empty-state view and, when that view is a text view, refreshes
 * its text; getNoDataText supplies the localized no-data string.
 */
package app.renderutil;

import android.view.View;

import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.templates.DynamicTextView;
import com.quaravex.nitro.tools.Utils;

public final class EmptyViewHelper {
    public static String getNoDataText(Refreshable refreshable) {
        return LocalizationManager.getInstance().getTranslatedStringById(R.string.no_data_found);
    }

    /**
     * A null empty view makes this a no-op. The text is rewritten on every call, whether the view
     * is shown or hidden, so it follows the current getEmptyViewText value.
     */
    public static void updateEmptyView(Refreshable refreshable, boolean showEmptyView) {
        View emptyView = refreshable.getEmptyView();
        if (emptyView != null) {
            emptyView.setVisibility(Utils.visibilityFromBoolean(showEmptyView));
            if (emptyView instanceof DynamicTextView) {
                DynamicTextView textView = (DynamicTextView)emptyView;
                textView.setText(refreshable.getEmptyViewText());
            }
        }
    }
}
