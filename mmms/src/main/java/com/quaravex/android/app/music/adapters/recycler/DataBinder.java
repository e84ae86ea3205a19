package com.quaravex.android.app.music.adapters.recycler;

/**
 * Data binder interface to bind data to RecylerView items
 *
 * @param <Data> Data to be bound
 */
public interface DataBinder<Data> {
    /**
     * Called with the data for one item each time it is bound.
     */
    void bindData(Data data);
}
