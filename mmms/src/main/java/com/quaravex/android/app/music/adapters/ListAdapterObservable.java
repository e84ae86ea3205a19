package com.quaravex.android.app.music.adapters;

import android.database.DataSetObserver;
import android.widget.Adapter;

/**
 * This interface provides methods to register or unregister an arbitrary observer for changes to
 * the adapter content.
 */
public interface ListAdapterObservable {
    /**
     * The adapter whose data set changes reach the observers registered below.
     */
    public Adapter getAdapter();

    void registerListAdapterDataSetObserver(DataSetObserver observer);

    void unregisterListAdapterDataSetObserver(DataSetObserver observer);
}
