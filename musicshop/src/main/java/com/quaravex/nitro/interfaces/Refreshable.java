/*
 * Lets a screen expose and toggle its refresh view and empty-state view.
 */
package com.quaravex.nitro.interfaces;

import android.view.View;

public interface Refreshable {
    View getRefreshView();
    View getEmptyView();
    String getEmptyViewText();
    void showRefreshView(boolean visible);
    void showEmptyView(boolean visible);
}
