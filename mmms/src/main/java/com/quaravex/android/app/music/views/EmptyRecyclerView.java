/*
 * A RecyclerView that shows a separate empty view in place of itself when its adapter has no
 * items, and keeps that empty view hidden while a loading flag is set. An observer registered on
 * the current adapter re-checks visibility when the item count can change, and setAdapter and
 * showLoading re-check it too.
 */
package com.quaravex.android.app.music.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class EmptyRecyclerView extends RecyclerView
{
    /**
     * Only events that can change the item count are overridden; item changes and moves keep the
     * count the same.
     */
    private final AdapterDataObserver dataObserver = new AdapterDataObserver()
    {
        @Override
        public void onChanged()
        {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            updateEmptyState();
        }
    };

    private View emptyView;
    private View loadingView;
    private boolean loading;

    public EmptyRecyclerView(Context context)
    {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setEmptyView(View emptyView)
    {
        this.emptyView = emptyView;
    }

    public void setLoadingView(ProgressBar loadingView) {
        this.loadingView = loadingView;
    }

    public void showLoading(boolean isLoading) {
        this.loading = isLoading;
        if(loadingView != null) {
            this.loadingView.setVisibility(isLoading ? VISIBLE : GONE);
        }
        updateEmptyState();
    }

    @Override
    public void setAdapter(Adapter adapter)
    {
        // Detaching the observer from the previous adapter first stops that adapter's later
        // changes from toggling this view.
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null)
        {
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null)
        {
            adapter.registerAdapterDataObserver(dataObserver);
        }

        updateEmptyState();
    }

    private void updateEmptyState()
    {
        // With no empty view or no adapter there is nothing to decide, so visibility stays as it
        // is.
        if (emptyView != null && getAdapter() != null)
        {
            final boolean emptyViewVisible = (getAdapter().getItemCount() == 0);
            // For example, when not loading and with zero items, the empty view is shown and the
            // list is hidden. While loading, the list stays visible even if it is empty.
            applyEmptyVisibility(!loading && emptyViewVisible);
        }
    }

    private void applyEmptyVisibility(final boolean emptyViewVisible) {
        emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
        setVisibility(emptyViewVisible ? GONE : VISIBLE);
    }
}
