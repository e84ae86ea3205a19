/*
 * Shows a list of CellItem entries, each backed by a data map, in a RecyclerView, using each
 * item's layout resource id as its view type. Data comes in through addValues, which replaces or
 * appends to mValues and then notifies through DiffUtil, a range insert or a full refresh.
 * onCreateViewHolder inflates the layout and records the parent. onBindViewHolder either hands
 * JSON to a Renderable cell or applies the map to a dynamic container and sets up its expand and
 * collapse state. Expanded, separator and highlight state live on each CellItem, so they survive
 * rebinding. mParent is shared by transitions, scrolling and root-structure lookup, so those need
 * at least one holder to have been created.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * {@link RecyclerView.Adapter} that displays {@link CellItem}s in a {@link RecyclerView}.
 */
public class RenderableRecyclerViewAdapter extends RecyclerView.Adapter<RenderableRecyclerViewAdapter.CellHolder> {

    /**
     * Tag of the overlay child that addHighlightedBorder appends and showHighlightedView finds
     * again by findViewWithTag.
     */
    private static final String HIGHLIGHT_BOARDER_TAG = "boarder";
    /**
     * Backing list; in the non-append case of addValues it becomes the caller's own list rather
     * than a copy.
     */
    protected ArrayList<CellItem> mValues;
    protected DataToCellItemsConverter mDataToCellItemsConverter;
    private RecyclerView.RecycledViewPool viewPool;
    private HashMap<String, Object> mCellCustomProperties;
    private String rootStructureName;
    private OnCellClickListener mListener;
    /**
     * The last parent passed to onCreateViewHolder; null until the first holder is created.
     */
    private ViewGroup mParent = null;
    private boolean mResizeItemViewEnabled = false;
    private boolean mHighlightedViewEnabled = false;
    private boolean mContainsLazyItems = false;
    private boolean mRecyclingEnabled = true;
    /**
     * A value of 0 or less (default -1) makes resizing fall back to Utils.calculateItemWidth()
     * instead of a per-column width.
     */
    private double cardsPerPage = -1;


    public RenderableRecyclerViewAdapter(ArrayList<CellItem> items, OnCellClickListener listener) {
        mValues = items;
        mListener = listener;
    }

    public RenderableRecyclerViewAdapter(ArrayList<CellItem> items, OnCellClickListener listener, DataToCellItemsConverter dataToCellItemsConverter) {
        this(items, listener);
        mDataToCellItemsConverter = dataToCellItemsConverter;
    }

    /**
     * Appends a full-size overlay as the last child so it draws above the cell content, starting
     * GONE. It casts v to ViewGroup, so cell layouts need a ViewGroup root when highlighting is
     * enabled.
     */
    private void addHighlightedBorder(View v, Context context) {
        if (!mHighlightedViewEnabled) {
            return;
        }
        View boarderV = new View(context);
        Drawable backgroundDrawable = context.getResources().getDrawable(R.drawable.article_grid_cell_highlight);
        boarderV.setBackground(backgroundDrawable);
        boarderV.setVisibility(View.GONE);
        boarderV.setTag(HIGHLIGHT_BOARDER_TAG);
        ((ViewGroup) v).addView(boarderV, ((ViewGroup) v).getChildCount(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addValues(ArrayList<CellItem> values) {
        addValues(values, false, true);
    }

    public void addValues(ArrayList<CellItem> values, boolean useDiffUtil) {
        addValues(values, false, useDiffUtil);
    }

    public void addValues(ArrayList<CellItem> values, boolean append, boolean useDiffUtil) {
        addValues(values, append, 0, useDiffUtil);
    }

    /**
     * footerSize keeps trailing footer rows after appended items. For example, with 10 items,
     * footerSize 2 and 3 new items, insertPosition is 8, the new items take positions 8 to 10, and
     * without DiffUtil notifyItemRangeInserted(8, 3) is sent.
     */
    public void addValues(ArrayList<CellItem> values, boolean append, int footerSize, boolean useDiffUtil) {
        // The snapshot has to be taken before the append mutates mValues in place; otherwise
        // DiffUtil would compare the list with itself and see no change.
        List<CellItem> oldItems = mValues != null ? new ArrayList<>(mValues) : Collections.emptyList();

        // Stays -1 unless an append happened, so the non-DiffUtil branch below falls back to
        // notifyDataSetChanged after a replace.
        int insertPosition = -1;
        if (append && mValues != null) {
            insertPosition = mValues.size() - footerSize;
            mValues.addAll(insertPosition, values);
        } else {
            mValues = values;
        }
        if (useDiffUtil)
            DiffUtil.calculateDiff(new CellItemDiffUtilCallback(oldItems, mValues)).dispatchUpdatesTo(this);
        else if (insertPosition >= 0)
            notifyItemRangeInserted(insertPosition, values.size());
        else
            notifyDataSetChanged();
    }

    /**
     * Resolves the root structure name once, from the first Renderable ancestor, then pushes it to
     * every Renderable inside the cell.
     */
    private void ensureRootStructureNameIsSetForChildren(View view) {
        if (Utils.isNullOrEmpty(rootStructureName)) {
            extractRootStructureNameFromParent();
        }
        setRootStructureNameForChildren(view);
    }

    /**
     * Checks mParent first, then walks up its ancestors until a non-empty name is found or the top
     * is reached. It dereferences mParent, so it relies on onCreateViewHolder having run.
     */
    private void extractRootStructureNameFromParent() {
        if (mParent instanceof Renderable) {
            rootStructureName = ((Renderable) mParent).getRootStructureName();
        }

        ViewParent parentOfParent = mParent.getParent();

        while (Utils.isNullOrEmpty(rootStructureName) && parentOfParent != null) {
            if (parentOfParent instanceof Renderable) {
                rootStructureName = ((Renderable) parentOfParent).getRootStructureName();
            }
            parentOfParent = parentOfParent.getParent();
        }
    }

    /**
     * Matches on the "id" value in each item's data and returns null, not -1, when nothing
     * matches; id must be non-null because equals is called on it.
     */
    protected Integer getArticlePositionById(String id) {
        for (int i = 0; i < mValues.size(); i++) {
            if (id.equals(mValues.get(i).getData().get("id"))) {
                return i;
            }
        }
        return null;
    }

    public HashMap<String, Object> getCellCustomProperties() {
        return mCellCustomProperties;
    }

    public CellItem getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public int getItemCount() {
        return mValues != null ? mValues.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // CellItem does not override hashCode, so with stable ids the id is the item object's
        // identity hash, and a new CellItem for the same content gets a different id.
        return hasStableIds() ? mValues.get(position).hashCode() : super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource id doubles as the view type, and onCreateViewHolder inflates
        // viewType directly.
        return mValues.get(position).resourceId;

    }

    @Override
    public void onBindViewHolder(final CellHolder holder, int position) {
        // The item must be set before anything below reads it through holder.getItem().
        holder.setItem(mValues.get(position));
        View v = holder.itemView;
        // Default click behaviour; for expandable cells it is replaced further down in this
        // method.
        v.setOnClickListener(v1 -> {
            if (mListener != null) {
                mListener.onClick(v, holder.getItem());
            }
        });
        if (mResizeItemViewEnabled) {
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            // Uses the column-based width only when setCardsPerPage was given a positive value.
            layoutParams.width = (cardsPerPage > 0) ? Utils.calculateItemWidthForColumns(cardsPerPage)
                    : Utils.calculateItemWidth();
            v.setLayoutParams(layoutParams);
        }

        // Cells without data keep only the click listener and optional resize; custom properties,
        // rendering, expansion, highlight and pool setup are all skipped.
        if (holder.getItem().mData == null) {
            return;
        }

        Utils.applyMapProperties(v, holder.getItem().mCustomProperties);

        // A "json" entry means the cell root itself must implement Renderable; the cast fails
        // otherwise. An optional "structureRoot" is passed to render, and null is passed when it
        // is absent.
        if (holder.getItem().mData.containsKey("json")) {
            Renderable renderable = (Renderable) v;
            renderable.setJson(holder.getItem().mData.get("json"));
            String structure_root = holder.getItem().mData.containsKey("structureRoot") ? String.valueOf(holder.getItem().mData.get("structureRoot")) : null;
            renderable.render(structure_root, null);
        } else {
            if (v instanceof DynamicViewContainer) {
                ((DynamicViewContainer) v).setData(holder.getItem().mData);
            }
            if (holder.getExpandIcon() != null) {
                if (holder.getItem().mExpandIcon != null)
                    holder.getExpandIcon().setImageResource(
                            Utils.getDrawableResourceId(holder.getItem().mExpandIcon));
                if (holder.getContentView() != null) {
                    // A cell is expanded when mExpanded is 1; any other value hides the content.
                    holder.getContentView().setVisibility(Utils.visibilityFromBoolean(holder.getItem().mExpanded == 1));
                }

                // Expandable defaults to true when the data has no "expandable" key.
                holder.getItem().mExpandable = !holder.getItem().mData.containsKey("expandable") || Utils.toBoolean(holder.getItem().mData.get("expandable"));

                if (holder.getItem().mExpandable) {
                    holder.getExpandIcon().setVisibility(
                            holder.getItem().mData.containsKey("subTitle") ? View.VISIBLE : View.GONE);
                    // mExpanded is 0 or 1, so the icon sits at 0 degrees when collapsed and 180
                    // when expanded.
                    holder.getExpandIcon().setRotation(holder.getItem().mExpanded * 180);
                }

            }
        }
        renderLazyChildrenIfNeeded(v);
        // One transition per bind, shared by every click on this cell;
        // manageBottomSeparatorVisibility attaches a one-shot end listener to it.
        final ChangeBounds transition = new ChangeBounds();
        transition.setDuration(125);
        if (holder.getExpandIcon() != null && holder.getItem().mExpandable) {
            setExpandableProperties(holder, position);
            // This replaces the click listener set at the start of the bind. Expandable cells
            // therefore toggle expansion and never reach mListener.
            v.setOnClickListener(v1 -> {
                // The client config value is read on every click, so a changed setting applies
                // without rebinding.
                boolean showTopSeparatorInExpandedState = Utils.toBoolean(NitroApplication.getInstance().getSettingsManager()
                        .getValueFromClientConfig("showTopSeparatorInExpandedState", "false"));
                if (showTopSeparatorInExpandedState) {
                    manageBottomSeparatorVisibility(holder, transition, position);
                } else {
                    // Simple toggle: 0 becomes 1 and 1 becomes 0, and the bottom separator follows
                    // the expanded state.
                    holder.getItem().mExpanded = holder.getItem().mExpanded == 0 ? 1 : 0;
                    holder.getItem().mBottomSeparatorVisible = holder.getItem().mExpanded == 1;
                }

                // Animates the layout change of the whole list, so rows below slide rather than
                // jump. mParent is cast to ViewGroup.
                TransitionManager.beginDelayedTransition((ViewGroup) mParent, transition);
                v.setActivated(holder.getItem().mExpanded == 1);

                setExpandableProperties(holder, position);
            });
        }
        if (v instanceof CardView) {
            // Only a real Boolean true enables compat padding; a string such as "true" sets it to
            // false.
            Object uCP = holder.getItem().mData.get("cardUseCompatPadding");
            if (uCP != null) {
                ((CardView) v).setUseCompatPadding(Boolean.TRUE.equals(uCP));
            }
        }
        showHighlightedView(holder);
        // Opted-in cells share one pool, so nested lists in different cells can reuse each other's
        // views.
        if (holder.getItem().isCommonRecycledViewPool()) {
            setupCommonRecyclerPool(holder);
        }
    }

    /**
     * Returns Void so it fits the callback shape Utils.traverseViews expects. Renderables that
     * render lazily on an event are left alone here.
     */
    private static Void lazyRenderChild(View view) {
        if (view instanceof Renderable) {
            Renderable childRenderable = (Renderable) view;
            if (childRenderable.isLazyRenderingEnabled() && !childRenderable.isLazyRenderOnEvent()) {
                childRenderable.lazyRender();
            }
        }
        return null;
    }

    @Override
    public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Recorded for later use by transitions, scrolling and root-name lookup; the latest parent
        // wins.
        mParent = parent;

        // viewType is the layout resource id from getItemViewType, inflated without attaching, as
        // RecyclerView requires.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        // Adapter-wide cell properties are applied once at creation; per-item properties are
        // applied at bind time.
        Utils.applyMapProperties(view, mCellCustomProperties);
        addHighlightedBorder(view, parent.getContext());
        return new CellHolder(view);
    }


    public void onRvAttachedToWindow(RecyclerView recyclerView) {
    }


    public void onRvDetachedFromWindow(RecyclerView recyclerView) {
        // Drops the converter reference when the RecyclerView detaches.
        mDataToCellItemsConverter = null;
    }


    @Override
    public void onViewRecycled(CellHolder holder) {
        super.onViewRecycled(holder);
        // With recycling disabled, the recycled cell's children are removed, so its old content is
        // not kept in the pool.
        if (!mRecyclingEnabled) {
            ((ViewGroup) holder.itemView).removeAllViews();
        }

    }

    private void renderLazyChildren(View view) {
        Utils.traverseViews(RenderableRecyclerViewAdapter::lazyRenderChild, view);
    }

    /**
     * Runs only when the adapter was told its cells contain lazy items, which avoids a view-tree
     * walk on every bind otherwise.
     */
    private void renderLazyChildrenIfNeeded(View view) {
        if (mContainsLazyItems) {
            ensureRootStructureNameIsSetForChildren(view);
            renderLazyChildren(view);
        }
    }

    public void setCardsPerPage(double cardsPerPage) {
        this.cardsPerPage = cardsPerPage;
    }

    public void setCellCustomProperties(HashMap<String, Object> customProperties) {
        mCellCustomProperties = customProperties;
    }

    public void setContainsLazyItems(boolean containsLazyItems) {
        this.mContainsLazyItems = containsLazyItems;
    }

    public void setHighlightedViewEnabled(boolean highlightedViewEnabled) {
        this.mHighlightedViewEnabled = highlightedViewEnabled;
    }

    public void setOnClickListener(OnCellClickListener onCellClickListener) {
        this.mListener = onCellClickListener;
    }

    public void setRecyclingEnabled(boolean recyclingEnabled) {
        this.mRecyclingEnabled = recyclingEnabled;
    }

    public void setResizeItemViewEnabled(boolean resizeItemViewEnabled) {
        this.mResizeItemViewEnabled = resizeItemViewEnabled;
    }

    /**
     * The pool is created on first use and then handed to every nested list whose pool differs
     * from it.
     */
    public void setupCommonRecyclerPool(CellHolder holder) {
        RecyclerView recyclerView = holder.getNestedRecyclerView();
        if (recyclerView != null) {
            if (viewPool == null) {
                viewPool = new RecyclerView.RecycledViewPool();
            }
            if (!viewPool.equals(recyclerView.getRecycledViewPool())) {
                recyclerView.setRecycledViewPool(viewPool);
            }
        }
    }

    /**
     * Path used when the top-separator setting is on. Collapsing hides this row's bottom separator
     * only if it is the last row or the next row is collapsed; otherwise the separator stays. For
     * example, collapsing row 3 while row 4 is expanded keeps it visible.
     */
    private void manageBottomSeparatorVisibility(final CellHolder holder, final ChangeBounds transition, final int position) {

        if (holder.getItem().mExpanded == 0) { // when item state changes from collapse to expanded
            holder.getItem().setExpanded(1);
            holder.getItem().mBottomSeparatorVisible = true;
        } else if (holder.getItem().mExpanded == 1) { // when item state changes from expanded to collapse
            holder.getItem().setExpanded(0);
            if (position == mValues.size() - 1) {
                holder.getItem().mBottomSeparatorVisible = false;
            } else if (mValues.get(position + 1).mExpanded == 0) {
                holder.getItem().mBottomSeparatorVisible = false;
            }
        }

        // The listener runs after the expand animation, so neighbours are updated and scrolled to
        // only once the layout has settled.
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionEnd(Transition transition) {
                if (position > 0) {
                    // The row above shows its bottom separator when either it or this row is
                    // expanded; notifyItemChanged rebinds it with that value.
                    mValues.get(position - 1).mBottomSeparatorVisible = mValues.get(position - 1).mExpanded == 1 | mValues.get(position).mExpanded == 1;

                    notifyItemChanged(position - 1);
                }

                // Posted so the scroll starts after the current layout pass. mParent must be a
                // RecyclerView here.
                mParent.post(() -> {
                    ((RecyclerView) mParent).smoothScrollToPosition(position);
                });

                // Removes itself so later clicks on the same shared transition do not stack
                // listeners.
                transition.removeListener(this);
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });
    }

    /**
     * Uses the item's "defaultTypeface" if present, otherwise the bold custom font string.
     */
    private void setDefaultTypeface(CellHolder holder) {
        String typeface;
        if (holder.mItem.mData.containsKey("defaultTypeface")) {
            typeface = (String) holder.mItem.mData.get("defaultTypeface");
        } else {
            typeface = NitroApplication.getInstance().getString(R.string.CUSTOM_FONT_BOLD); //default Typeface
        }

        // The value is first tried as an asset path. If that throws, it is treated as a string
        // resource name, and the font is loaded from the path that resource resolves to.
        try {
            holder.getTitle().setTypeface(Typeface.createFromAsset
                    (NitroApplication.getInstance().getAssets(), typeface));
        } catch (Exception e) {
            holder.getTitle().setTypeface(Typeface.createFromAsset
                    (NitroApplication.getInstance().getAssets(), Utils.getStringByName(typeface)));
        }
    }

    /**
     * Applies the current expanded state to the icon, content, selection, separators and title. It
     * assumes the layout provides content, top separator, bottom separator and title views, since
     * only the expand icon is checked by the caller.
     */
    private void setExpandableProperties(CellHolder holder, int position) {
        holder.getExpandIcon().setRotation(holder.getItem().mExpanded * 180);
        holder.getContentView().setVisibility(
                (holder.getItem().mExpanded == 1) ? View.VISIBLE : View.GONE);
        holder.itemView.setSelected(holder.getItem().mExpanded == 1);

        holder.getTopSeparator().setVisibility(View.GONE);
        setDefaultTypeface(holder);
        // Optional per-item switch: bold font and the expanded line spacing when open, regular
        // font and the collapsed spacing when closed, with an extra spacing of 1dp.
        if (Utils.getBooleanValue(holder.mItem.mData, "changeTypefaceOnExpand", false)) {
            holder.getTitle().setTypeface((holder.getItem().mExpanded == 1) ?
                    Typeface.createFromAsset(NitroApplication.getInstance().getAssets(),
                            NitroApplication.getInstance().getString(R.string.CUSTOM_FONT_BOLD)) :
                    Typeface.createFromAsset(NitroApplication.getInstance().getAssets(),
                            NitroApplication.getInstance().getString(R.string.CUSTOM_FONT)));

            holder.getTitle().setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            1,
                            NitroApplication.getInstance().getResources().getDisplayMetrics())
                    , (holder.getItem().mExpanded == 1) ? Utils.getDimensionFloat(NitroApplication.getInstance(), R.dimen.expanded_cell_line_spacing_multiplier) : Utils.getDimensionFloat(NitroApplication.getInstance(), R.dimen.collapsed_cell_line_spacing_multiplier));
        }
        // The last row never shows a bottom separator, whatever mBottomSeparatorVisible says.
        if (position != getItemCount() - 1) {
            holder.getBottomSeparator().setVisibility(holder.getItem().mBottomSeparatorVisible ? View.VISIBLE : View.GONE);
        } else {
            holder.getBottomSeparator().setVisibility(View.GONE);
        }
    }

    /**
     * Applies the resolved name to every Renderable in the subtree, nested ones included.
     */
    private void setRootStructureNameForChildren(View view) {
        Utils.traverseViews(targetView ->
        {
            if (targetView instanceof Renderable)
                ((Renderable) targetView).setRootStructureName(rootStructureName);
            return null;
        }, view);
    }

    /**
     * Toggles the overlay added in addHighlightedBorder; it does nothing unless highlighting is
     * enabled.
     */
    protected void showHighlightedView(CellHolder holder) {
        if (!mHighlightedViewEnabled) {
            return;
        }
        if (holder.getItem().isHighlighted()) {

            holder.itemView.findViewWithTag(HIGHLIGHT_BOARDER_TAG).setVisibility(View.VISIBLE);
        } else {
            holder.itemView.findViewWithTag(HIGHLIGHT_BOARDER_TAG).setVisibility(View.GONE);
        }
    }

    /**
     * Centers the target row instead of just bringing it into view; it needs mParent to be a
     * RecyclerView with a layout manager.
     */
    protected void startCenterSmoothScroll(int position) {
        CenterSmoothScroller smoothScroller = new CenterSmoothScroller(mParent.getContext());
        smoothScroller.setTargetPosition(position);
        RecyclerView.LayoutManager layoutManager = ((RecyclerView) mParent).getLayoutManager();
        layoutManager.startSmoothScroll(smoothScroller);
    }

    /**
     * Leaves at most one item highlighted; an out-of-range position clears every highlight.
     * Highlight is a per-item flag, so a full refresh is sent.
     */
    protected void updateArticlesHighlightedState(int contentPosition) {

        for (int i = 0; i < mValues.size(); i++) {
            if (i == contentPosition) {
                mValues.get(i).setHighlighted(true);
            } else {
                mValues.get(i).setHighlighted(false);
            }
        }
        notifyDataSetChanged();
    }

    public interface DataToCellItemsConverter {
        ArrayList<RenderableRecyclerViewAdapter.CellItem> convert(ArrayList<HashMap<String, Object>> data);
    }

    /**
     * Identity comes from the "id" and "contentType" data entries; content equality compares the
     * whole data map and the custom properties.
     */
    private class CellItemDiffUtilCallback extends DiffUtil.Callback {
        private final List<CellItem> oldItems;
        private final List<CellItem> newItems;

        public CellItemDiffUtilCallback(List<CellItem> oldItems, List<CellItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            CellItem oldItem;
            CellItem newItem;
            boolean result = false;
            if (oldItems != null && newItems != null) {
                oldItem = oldItems.get(oldItemPosition);
                newItem = newItems.get(newItemPosition);
                result = Objects.equals(oldItem.getData(), newItem.getData())
                        && Objects.equals(oldItem.getCustomProperties(), newItem.getCustomProperties());
            }
            return result;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            HashMap<String, Object> oldItemData;
            HashMap<String, Object> newItemData;
            boolean result = false;
            if (oldItems != null && newItems != null) {
                oldItemData = oldItems.get(oldItemPosition).getData();
                newItemData = newItems.get(newItemPosition).getData();
                // Items with null data are never the same, so they are always treated as a remove
                // plus an insert. Two missing ids still match through Objects.equals.
                result = oldItemData != null && newItemData != null
                        && Objects.equals(oldItemData.get("id"), newItemData.get("id"))
                        && Objects.equals(oldItemData.get("contentType"), newItemData.get("contentType"));
            }
            return result;
        }

        @Override
        public int getNewListSize() {
            return newItems != null ? newItems.size() : 0;
        }

        @Override
        public int getOldListSize() {
            return oldItems != null ? oldItems.size() : 0;
        }
    }

    /**
     * Per-row model: the data map, the layout id derived from a template name, and UI state
     * (expanded, highlighted, separator) that outlives the views bound to it.
     */
    public static class CellItem {

        /**
         * An int 0 or 1 rather than a boolean, because the bind code multiplies it by 180 to get
         * the icon rotation.
         */
        private int mExpanded = 0;
        private String mExpandIcon;
        private boolean mExpandable = true;
        private HashMap<String, Object> mData;
        private HashMap<String, Object> mCustomProperties;
        /**
         * Starts true and is cleared only by setData when it finds an empty structure.
         */
        private boolean mHasData = true;
        private boolean checkForExistenceOfData;
        private boolean mIsHighlighted = false;
        private boolean mBottomSeparatorVisible = false;
        private int resourceId;
        private boolean skipSpacing = false;
        private boolean commonRecycledViewPool = false;

        /**
         * The layout id comes from the container's template name; the second constructor takes the
         * name directly.
         */
        public CellItem(HashMap<String, Object> data, DynamicViewContainer parent) {
            mData = data;
            resourceId = Utils.getLayoutResourceId(parent.getTemplateName());
            setData();
        }

        public CellItem(HashMap<String, Object> data, String parent_name) {
            mData = data;
            resourceId = Utils.getLayoutResourceId(parent_name);
            setData();
        }

        /**
         * A separator cell's first substructure entry has template "android.separator".
         */
        private boolean isSeparatorCell(JsonObject json) {
            final JsonElement template = Utils.getJsonElementByPath(json, String.format("%s.0.%s", "substructure", "template"));
            return template != null && template.getAsString().equals("android.separator");
        }

        public HashMap<String, Object> getCustomProperties() {
            return mCustomProperties;
        }

        public HashMap<String, Object> getData() {
            return mData;
        }

        public String getExpandIcon() {
            return mExpandIcon;
        }

        public int getExpanded() {
            return mExpanded;
        }

        public boolean hasData() {
            return mHasData;
        }

        public boolean isCommonRecycledViewPool() {
            return commonRecycledViewPool;
        }

        public boolean isExpandable() {
            return mExpandable;
        }

        public boolean isHighlighted() {
            return mIsHighlighted;
        }

        public boolean isSkipSpacing() {
            return skipSpacing;
        }

        public void setBottomSeparatorVisible(boolean bottomSeparatorVisible) {
            this.mBottomSeparatorVisible = bottomSeparatorVisible;
        }

        public void setCheckForExistenceOfData(String doCheck) {
            setCheckForExistenceOfData(Utils.parseBooleanOrDefault(doCheck, false));
        }

        public void setCommonRecycledViewPool(String commonRecycledViewPool) {
            setCommonRecycledViewPool(Utils.parseBooleanOrDefault(commonRecycledViewPool, false));
        }

        /**
         * Also stores the properties inside mData under "customProperties", so they travel with
         * the data map. skipSpacing and commonRecycledViewPool are recomputed only when the map is
         * non-null.
         */
        public void setCustomProperties(HashMap<String, Object> customProperties) {
            mCustomProperties = customProperties;
            if (customProperties != null) {
                if (mData != null) {

                    mData.put("customProperties", customProperties);
                }
                skipSpacing = Utils.toBoolean(customProperties.get("skipSpacing"));
                commonRecycledViewPool = Utils.toBoolean(customProperties.get("commonRecycledViewPool"));
            }
        }

        /**
         * mHasData becomes false only when the JSON has substructure entries, the first one is not
         * a separator, checkForExistenceOfData and the "disableRemovingEmptyCells" custom property
         * are both true, and the first substructure's own substructure is empty. The constructors
         * call this before any setter, so checkForExistenceOfData is still false then.
         */
        void setData() {
            if (mData != null && mData.containsKey("json")) {
                final JsonObject json = (JsonObject) mData.get("json");
                JsonElement substructure = Utils.getJsonElementByPath(json, "substructure");

                if (substructure != null && substructure.getAsJsonArray().size() > 0) {
                    if (isSeparatorCell(json)) { // We allow separator cell to be displayed for all cases
                        mHasData = true;
                        return;
                    }

                    final JsonElement structure = Utils.getJsonElementByPath(json, String.format("%s.0.%s", "substructure", "substructure"));
                    final boolean disableRemovingEmptyCells = Utils.getCustomPropertyBoolean(json, "disableRemovingEmptyCells");

                    if (!checkForExistenceOfData || !disableRemovingEmptyCells)
                        return;

                    if (Utils.isEmptyJsonObject(structure)) {
                        mHasData = false;
                    }
                }
            }
        }

        public void setExpandIcon(String expandIcon) {
            mExpandIcon = expandIcon;
        }

        public void setExpandable(boolean expandable) {
            mExpandable = expandable;
        }

        public void setExpanded(int expanded) {
            mExpanded = expanded;
        }

        public void setHighlighted(boolean isHighlighted) {
            mIsHighlighted = isHighlighted;
        }

        @Override
        public String toString() {
            return mData.toString();
        }

        public void setCheckForExistenceOfData(boolean checkForExistenceOfData) {
            this.checkForExistenceOfData = checkForExistenceOfData;
        }

        public void setCommonRecycledViewPool(boolean commonRecycledViewPool) {
            this.commonRecycledViewPool = commonRecycledViewPool;
        }

        public void setExpandable(String expandable) {
            // Boolean.valueOf yields true only for "true", ignoring case; null or any other text
            // gives false.
            this.mExpandable = Boolean.valueOf(expandable);
        }

        public void setData(HashMap<String, Object> data) {
            this.mData = data;
        }
    }

    /**
     * Caches the optional sub-views by id; any of them may be null when the layout lacks that id.
     */
    public class CellHolder extends RecyclerView.ViewHolder {
        RenderableCell renderableCell;
        private CellItem mItem = null;
        private ImageView mExpandIcon;
        private View mContentView;
        private View mTopSeparator;
        private View mBottomSeparator;
        private DynamicTextView mTitle;
        private RecyclerView nestedRecyclerView;

        public CellHolder(View view) {
            super(view);
            mExpandIcon = view.findViewById(R.id.expand_image);
            renderableCell = view.findViewById(R.id.rootElement);
            mContentView = view.findViewById(R.id.content);
            mTopSeparator = view.findViewById(R.id.top_separator);
            mBottomSeparator = view.findViewById(R.id.bottom_separator);
            mTitle = view.findViewById(R.id.text_view_title);
            // Initial listener; onBindViewHolder sets its own on every bind, so this one applies
            // only until the first bind.
            itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onClick(itemView, mItem);
                }
            });
        }

        public View getBottomSeparator() {
            return mBottomSeparator;
        }

        public View getContentView() {
            return mContentView;
        }

        public ImageView getExpandIcon() {
            return mExpandIcon;
        }

        public CellItem getItem() {
            return mItem;
        }

        /**
         * Looked up lazily on first use and cached, since only holders in the shared-pool path ask
         * for it.
         */
        public RecyclerView getNestedRecyclerView() {
            if (nestedRecyclerView == null) {
                nestedRecyclerView = itemView.findViewById(R.id.recycleView);
            }
            return nestedRecyclerView;
        }

        public DynamicTextView getTitle() {
            return mTitle;
        }

        public View getTopSeparator() {
            return mTopSeparator;
        }

        public void setBottomSeparator(View bottomSeparator) {
            this.mBottomSeparator = bottomSeparator;
        }

        public void setContentView(View contentView) {
            this.mContentView = contentView;
        }

        public void setExpandIcon(ImageView expandIcon) {
            this.mExpandIcon = expandIcon;
        }

        public void setItem(CellItem item) {
            this.mItem = item;
        }

        public void setTopSeparator(View topSeparator) {
            this.mTopSeparator = topSeparator;
        }

        @Override
        public String toString() {
            return super.toString() + "'" + mItem.mData.toString() + "'";
        }
    }
}
