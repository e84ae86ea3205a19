package com.quaravex.android.app.music.adapters.recycler.grid;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.adapters.recycler.DataBinder;
import com.quaravex.android.app.music.models.view.GenreViewModel;

import java.util.ArrayList;

/**
 * {@link android.support.v7.widget.RecyclerView.Adapter} used for showing a default grid view in a
 * {@link android.support.v7.widget.RecyclerView}
 */
public class SingleGridAdapter extends RecyclerView.Adapter<SingleGridAdapter.GenreViewHolder> {

    /**
     * Interface definition for a callback to be invoked when an item in the {@link SingleGridAdapter}
     * has been clicked.
     */
    public interface OnItemClickListener {
        /**
         * Called when an item in the {@link SingleGridAdapter}
         * has been clicked.<br>
         * Implementer can detect which item has been clicked using the supplied position
         *
         * @param view     The view within the {@link SingleGridAdapter} that was clicked.
         *                 (e.g the clicked list item).
         * @param position The position of the view in the item list
         */
        void onItemClicked(View view, int position);
    }

    private OnItemClickListener itemClickListener;
    /**
     * Kept by reference, not copied. Changes to the list only show after a notify call on this
     * adapter.
     */
    private ArrayList<GenreViewModel> items;

    public SingleGridAdapter(@NonNull ArrayList<GenreViewModel> items) {
        this.items = items;
    }

    public void setOnItemClickListener(@Nullable OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public GenreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of single_grid_item must be a GenreItemView, or this cast throws.
        GenreItemView genreItemView = (GenreItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.single_grid_item, parent, false);
        return new GenreViewHolder(genreItemView);
    }

    @Override
    public void onBindViewHolder(GenreViewHolder holder, int position) {
        if (holder != null) {
            holder.bindData(getItem(position));
            // A new listener replaces the previous one on each bind. The position it passes is the
            // adapter position at click time, not the one bound here. It can be
            // RecyclerView.NO_POSITION (-1) if the item was removed before the click was handled.
            holder.setOnClickListener(new BaseViewHolder.OnViewClickListener() {
                @Override
                public void onViewClicked(View view, int position) {
                    // setOnItemClickListener accepts null, and then clicks do nothing.
                    if (itemClickListener != null) {
                        itemClickListener.onItemClicked(view, position);
                    }
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private GenreViewModel getItem(int position) {
        return items.get(position);
    }

    protected static class GenreViewHolder extends BaseViewHolder<GenreViewModel, GenreItemView> {

        public GenreViewHolder(GenreItemView itemView) {
            super(itemView);
        }

        @Override
        public void bindData(GenreViewModel item) {
            getView().bindData(item);
        }
    }

    /**
     * ItemView must be both a View and a DataBinder of the same Data. This lets the holder
     * register as the item view's click listener and bind through that same view.
     */
    private abstract static class BaseViewHolder<Data, ItemView extends View & DataBinder<Data>> extends RecyclerView.ViewHolder implements View.OnClickListener, DataBinder<Data> {
        protected DataBinder<Data> mView;
        private OnViewClickListener clickListener;

        public BaseViewHolder(@NonNull ItemView itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            mView = itemView;
        }

        public void setOnClickListener(OnViewClickListener clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * @return the item view bound by this ViewHolder
         */
        @NonNull
        protected DataBinder<Data> getView() {
            return mView;
        }

        @Override
        public void onClick(View view) {
            // Clicks are dropped until setOnClickListener has given the holder a target.
            if (clickListener != null) {
                clickListener.onViewClicked(view, getAdapterPosition());
            }
        }

        public interface OnViewClickListener {
            void onViewClicked(View view, int position);
        }
    }
}
