/*
 * Extends ArrayAdapter with a bulk add that works on every API level, and with a total item count
 * that the caller stores separately. That total can differ from the number of items the adapter
 * currently holds. PackageListAdapter and PaymentOptionListAdapter build on it.
 */
package com.quaravex.android.app.music.adapters.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.widget.ArrayAdapter;

import java.util.List;

public class BaseArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * Set only through setAllItemsCount and never derived from the adapter's contents, so it stays
     * 0 until a caller sets it.
     */
    private int allItemsCount;
    public BaseArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public BaseArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public BaseArrayAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public BaseArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    public BaseArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    public BaseArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @SuppressLint("NewApi")
    public void addAll(List<T> list) {
        // ArrayAdapter.addAll exists only from Honeycomb on, so older devices fall back to adding
        // each item in list order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            super.addAll(list);
        else
            for (T item : list)
                add(item);
    }

    public int getAllItemsCount() {
        return allItemsCount;
    }

    public void setAllItemsCount(int allItemsCount) {
        this.allItemsCount = allItemsCount;
    }
}
