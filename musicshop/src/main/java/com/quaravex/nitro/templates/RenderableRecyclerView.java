/*
 * Hosts a focus-aware RecyclerView and a progress bar inside a RelativeLayout, and fills the list
 * from structure JSON. setJson or rerender hand the JSON to the DynamicRenderer. buildItems then
 * turns substructures, a data entries array or a local provider's list into adapter CellItems, and
 * handleEmptyView chooses between the list, placeholders, an empty structure or the empty view.
 * Paging starts from the scroll listener: once the last item is visible and hasNextPage allows it,
 * fetchItems requests the next offset and the API callback appends the parsed items.
 * mPaginationInProgress, mLastOffset, mLastFetchResultSize and mNumberOfAllItems carry state
 * between these steps. onFinishInflate must run before any setter that touches mRecyclerView or
 * mAdapter, and spacing, padding and first/last item backgrounds are applied only when
 * onFinishRender runs.
 */
package com.quaravex.nitro.templates;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.api.HttpStatusChecks;
import com.quaravex.nitro.event.RenderLazyViewsEvent;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.templates.interfaces.FocusableContainer;
import com.quaravex.nitro.templates.interfaces.NotClickable;
import com.quaravex.nitro.templates.recyclerview.BackgroundItemDecoration;
import com.quaravex.nitro.templates.recyclerview.EdgeItemsDecoration;
import com.quaravex.nitro.templates.recyclerview.ExtraSpacedLayoutManager;
import com.quaravex.nitro.templates.recyclerview.FocusAwareRecyclerView;
import com.quaravex.nitro.templates.recyclerview.GridSpacingItemDecoration;
import com.quaravex.nitro.templates.recyclerview.LastItemDecoration;
import com.quaravex.nitro.templates.recyclerview.NitroGridLayoutManager;
import com.quaravex.nitro.templates.recyclerview.NitroLinearLayoutManager;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Predicate;
import com.quaravex.nitro.tools.StartSnapHelper;
import com.quaravex.nitro.tools.Utils;
import com.quaravex.nitro.tutorial.EnableTutorialEvent;
import com.quaravex.nitro.tutorial.RecyclerViewIdleEvent;

import focusutil.FocusHelper;
import app.renderutil.EmptyViewHelper;
import app.renderutil.RenderableHelper;
import app.renderutil.ViewAttributes;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RenderableRecyclerView extends RelativeLayout implements Renderable, Refreshable, OnCellClickListener, RenderableRecyclerViewAdapter.DataToCellItemsConverter {
    /**
     * Prefix that marks customProperties keys appendExtraData copies onto each cell. For example
     * "cellBackground" becomes the CellItem property "Background" and the data key "background".
     */
    private static final String CELL = "cell";
    /**
     * Compared in applyOrientation after Utils.camelToSnake. An empty or unknown orientation falls
     * back to the vertical layout manager.
     */
    public static final String ORIENTATION_HORIZONTAL = "horizontal";
    public static final String ORIENTATION_SENSOR = "sensor";
    public static final String ORIENTATION_VERTICAL = "vertical";
    /**
     * Keys read by setPreFilteringCriteria(HashMap). attrValue is handled after attrValueKey, so
     * when both are present the literal attrValue becomes the expected value.
     */
    private static final String PRE_FILTERING_PATH_TO_ARRAY = "pathToArray";
    private static final String PRE_FILTERING_ATTR_KEY_PATH = "attrKeyPath";
    private static final String PRE_FILTERING_ATTR_VALUE = "attrValue";
    private static final String PRE_FILTERING_ATTR_VALUE_KEY = "attrValueKey";
    private static final String PRE_FILTERING_PREDICATE = "predicate";

    /**
     * Copied into cell data under "sections" by addSectionsVisibility, and only when non-empty.
     */
    private String sections = "";

    /**
     * Background and edge padding for the first and last item. They are read only when
     * onFinishRender builds mBackgroundItemDecoration, so these setters must run before rendering
     * finishes to have any effect.
     */
    private Drawable mFirstItemBackground;
    private int mFirstItemPaddingTop;
    private Drawable mLastItemBackground;
    private int mLastItemPaddingBottom;

    /**
     * Value that validateEntry and the comparison predicates test an entry's attrKeyPath value
     * against. It comes either from the literal attrValue or from the activity's data at
     * attrValueKey.
     */
    private Object preFilteringAttrExpectedValue;

    /**
     * Set from the "predicate" key. While it is null, validateEntry falls back to plain equality
     * with the expected value.
     */
    private Predicate<HashMap> preFilteringPredicate;
    protected FocusAwareRecyclerView mRecyclerView = null;
    private ProgressBar mProgressBar;
    /**
     * Defaults to this view, so onClick handles taps. createAdapter passes the listener to the
     * adapter, and setOnClickListener replaces it in both places.
     */
    protected OnCellClickListener mListener = this;
    protected RenderableRecyclerViewAdapter mAdapter = null;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Path below "data" to the entries array. With the default, getDefaultCellItems reads
     * data.entries. Paged responses are also converted into this path.
     */
    protected String mPathToEntries = "entries";

    private String preFilteringAttrKeyPath;
    private String preFilteringPathToArray;
    /**
     * Fractional cards per page, forwarded to the adapter. getPlaceholders loops while the index
     * is below it, so 2.5 yields three placeholders and the unset value 0 yields none.
     */
    private double cardsPerPage;

    private boolean mUseDefaultImageSize = true;

    private boolean mSupportDifferentSpanSize = false;

    /**
     * When the JSON has no substructures, this decides whether cells are built from the root data
     * instead. The String setter turns it off for unparseable input.
     */
    private boolean shouldRenderDefaultCellItemsIfEmptySubstructures = true;

    /**
     * When true, a page response is read through its first substructure and its items are
     * converted into mPathToEntries before cells are built. When false, the response JSON goes
     * straight to getCellItems.
     */
    private boolean shouldConvertRawResponseOfPages = true;

    /**
     * Chooses how hasNextPage decides: by comparing against mNumberOfAllItems, or by whether the
     * last fetch filled a whole page.
     */
    private boolean mUseNumberOfAllItems = true;


    /**
     * Size of the last fetched batch, net of ignoredByPagingItemsCount on the first build. It
     * feeds hasData in removeItemsIfNeeded and the page-size test in hasNextPage.
     */
    protected int mLastFetchResultSize;
    private int mPadding = 0;
    private int mPaddingLeft = 0;
    private int mPaddingRight = 0;
    private int mPaddingTop = 0;
    private int mPaddingBottom = 0;
    /**
     * Null means not configured, in which case addCardUseCompatPadding leaves cell data unchanged;
     * otherwise the Boolean is copied into each cell.
     */
    private Boolean mCardUseCompatPadding = null;
    private boolean mClipToPadding = true;

    private boolean showPaginationIndicator = true;
    /**
     * While true, the horizontal manager is a GridLayoutManager even with a single column. A
     * LinearLayoutManager is used only when this is false and there is one column.
     */
    private boolean useLegacyHorizontalLayoutManager = true;

    private OnScrolledListener onScrolledListener;

    /**
     * Set before each fetchItems call. It is cleared by the API callback, or at once when the
     * structure URL fails validation, and while set it stops shouldFetchNextPage from starting
     * another request.
     */
    protected boolean mPaginationInProgress;
    private boolean mPaginationEnabled = true;
    /**
     * Offset sent as "offset" with the next page request. It is reset to the shown item count
     * after the first build and then grows by each page's size.
     */
    protected int mLastOffset;
    /**
     * Position handed to the adapter's addValues when a page is appended. Its default of 0 is
     * passed as-is.
     */
    private int nextPageInsertionOffset;

    /**
     * Pixel offsets added to snap distances by the snap helpers built in setSnapBehavior, except
     * when snapping to the first or last item.
     */
    private int horizontalSnapDistanceOffset = 0;
    private int verticalSnapDistanceOffset = 0;

    private boolean mIncludeEdge = true;

    /**
     * Pixel value given to ExtraSpacedLayoutManager instances by setupExtraLayoutSpace. It is
     * reapplied each time a layout manager is created.
     */
    private int extraLayoutSpace;
    private int initialPrefetchItemCount;

    private boolean disableScrollingOnPagination;
    private boolean runPaginationAfterValuesSet;

    /**
     * Total item count reported by the server or local provider. hasNextPage stops paging once the
     * item count or the offset reaches it, and 0 stops paging entirely.
     */
    private int mNumberOfAllItems;
    private boolean decorationIsAdded = false;

    private boolean mRefreshFromParent = true;

    /**
     * When non-null, buildItems passes this value to the syncWithLocalData hook. That hook is
     * empty here and meant for subclasses.
     */
    private String mSyncWithLocalData = null;
    /**
     * Elapsed-realtime timestamp of the last accepted tap, used by onClick's one-second debounce.
     */
    private long mLastClickTime = 0;

    /**
     * mColumnCount is also overwritten by initVerticalLayoutManager on tablets, so page size and
     * grid spacing follow the tablet count once a vertical manager has been built there.
     */
    private int mColumnCount = 1;
    private int mTabletSpanCount = 1;
    private String mOrientation = null;

    /**
     * Item counts at the start and end that GridSpacingItemDecoration is told to skip when it adds
     * spacing.
     */
    private int mSkipSpacingEnd = 0;

    /**
     * Items at the head of the first build that do not count toward the paging offset, such as a
     * header; the count is subtracted in buildAndShowContent.
     */
    private int ignoredByPagingItemsCount = 0;
    private int mSpacing = 0;
    private int mHorizontalSpacing = 0;

    private int mVerticalSpacing = 0;

    private int mSkipSpacingStart = 0;

    /**
     * Created lazily and reused, so enableHandlingUserInteractions can remove the very instance
     * that was added.
     */
    private RecyclerView.OnItemTouchListener disabler;

    /**
     * Called on every scroll state change. It starts a page request only when paging is enabled,
     * the list is non-empty and shouldFetchNextPage agrees; the flag is raised before fetchItems
     * so that further state changes do not start a second request.
     */
    protected void onScrollPaging(int firstVisibleItems, int visibleItemCount, int totalItemCount) {
        if (!mPaginationEnabled) {
            return;
        }

        if (totalItemCount == 0) {
            return;
        }

        // First visible position plus the visible count equals the last visible position plus one.
        // For example, first 15 with 5 visible gives 20, which matches a total of 20 exactly when
        // the last item is on screen.
        int lastVisibleItem = firstVisibleItems + visibleItemCount;

        boolean shouldFetchNextPage = shouldFetchNextPage(totalItemCount, lastVisibleItem);
        if (shouldFetchNextPage) {
            mPaginationInProgress = true;
            fetchItems(mLastOffset);
        }
    }

    /**
     * All three conditions must hold: no request in flight, the last item is reached, and
     * hasNextPage still reports more data.
     */
    protected boolean shouldFetchNextPage(int totalItemCount, int lastVisibleItem) {
        return !mPaginationInProgress && lastVisibleItem == totalItemCount && hasNextPage();
    }

    private LastItemDecoration lastItemDecoration;
    protected BackgroundItemDecoration mBackgroundItemDecoration;

    private String imageFileFormat = null;

    private String placeholderLayoutName;
    /**
     * Keys inside the JSON object given to setSeparatorEnabled(String).
     */
    String SEPARATOR_ENABLE_KEY = "enable";
    String SEPARATOR_COLOR_KEY = "color";
    /**
     * Guards the idle-state scan so the visible renderables are not collected again while a scan
     * is running.
     */
    private boolean mGetVisibleViewsInProgress;
    private boolean hasHighlightedItem;
    /**
     * Lets a cell span several grid columns through its "spanSize" custom property. For example,
     * "2" returns 2; a missing adapter list, missing properties or a non-integer value return 1.
     * Installed only by setupSpanSizeLookup.
     */
    private GridLayoutManager.SpanSizeLookup createSpanSizeLookup() {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (mAdapter.mValues == null) {
                    return 1;
                }
                HashMap<String, Object> customProperties = mAdapter.mValues.get(position).getCustomProperties();
                if (customProperties == null) {
                    return 1;
                }

                Object spanSizeProperty = customProperties.get("spanSize");
                if (!Utils.isInteger(spanSizeProperty)) {
                    return 1;
                }

                return Integer.parseInt(spanSizeProperty.toString());
            }
        };
    }

    /**
     * One listener serves every layout manager because it always reads the current mLayoutManager.
     * It reports the scroll state to a RenderableActivity, checks paging, enables the tutorial
     * while the user drags or the list settles, and reports visible renderables once scrolling
     * stops.
     */
    private RecyclerView.OnScrollListener mRecyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Activity activity = getActivity(RenderableRecyclerView.this);
            if (activity instanceof RenderableActivity) {
                ((RenderableActivity) activity).setCurrentScrollViewStatus(newState);
            }
            // Paging is checked on every state change, not on each scrolled pixel, so a page is
            // requested at most once per drag, settle or idle transition.
            onScrollPaging(getFirstVisibleItemPosition(), getVisibleItemCount(), mLayoutManager.getItemCount());

            if (newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                EventBus.getDefault().post(new EnableTutorialEvent(true));
            }

            // Only linear layouts are scanned; GridLayoutManager is excluded before the cast. The
            // scan runs when at least one item is completely visible.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && !(mLayoutManager instanceof GridLayoutManager)) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) mLayoutManager;
                if (!mGetVisibleViewsInProgress && layoutManager.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {
                    mGetVisibleViewsInProgress = true;
                    int startPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    List<Renderable> renderableList = new ArrayList<>();
                    for (int i = startPosition; i <= layoutManager.findLastCompletelyVisibleItemPosition(); i++) {
                        // For each completely visible item, the first direct child that is a
                        // Renderable is chosen, and otherwise the item view itself. The resulting
                        // list goes out in a RecyclerViewIdleEvent.
                        View view = recyclerView.findViewHolderForAdapterPosition(i).itemView;
                        Renderable renderable = null;
                        if (view instanceof ViewGroup) {
                            ViewGroup umbrellaViewGroup = (ViewGroup) view;
                            if (umbrellaViewGroup.getChildCount() > 0) {
                                for (int k = 0; k < umbrellaViewGroup.getChildCount(); k++) {
                                    if (umbrellaViewGroup.getChildAt(k) instanceof Renderable) {
                                        renderable = (Renderable) umbrellaViewGroup.getChildAt(k);
                                        break;
                                    }
                                }
                            }

                            if (renderable == null) {
                                renderable = (Renderable) view;
                            }
                        }

                        renderableList.add(renderable);
                    }

                    EventBus.getDefault().post(new RecyclerViewIdleEvent(renderableList));
                    mGetVisibleViewsInProgress = false;
                }
            }
        }

        // Forwards only the horizontal delta to the optional OnScrolledListener.
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (onScrolledListener != null) {
                onScrolledListener.onScrolled(recyclerView, dx);
            }
        }
    };
    /**
     * Builds empty-data cells for the placeholder layout, one per card slot. An extra container
     * cell comes first when the parent is a RenderableBlurredBackgroundHeaderList. Placeholder
     * cells are kept only if CellItem reports data, and they share the common recycled view pool.
     */
    private ArrayList<RenderableRecyclerViewAdapter.CellItem> getPlaceholders() {
        ArrayList <RenderableRecyclerViewAdapter.CellItem> list = new ArrayList<>();
        if (getParent() instanceof RenderableBlurredBackgroundHeaderList) {
            list.add(new RenderableRecyclerViewAdapter.CellItem(new HashMap<>(), "renderable_cell_container"));
        }
        for (int i = 0; i < cardsPerPage; i++) {
            RenderableRecyclerViewAdapter.CellItem cellItem = new RenderableRecyclerViewAdapter.CellItem(new HashMap<>(), this.placeholderLayoutName);
            if (cellItem.hasData()) {
                cellItem.setCommonRecycledViewPool(true);
                list.add(cellItem);
            }
        }
        return list;
    }

    public RenderableRecyclerView(Context context) {
        super(context);
    }
    private String mCellTypeName = null;
    private DynamicRenderer mRenderDelegate = null;

    public RenderableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Provides a horizontal LayoutManager.
     */
    private void initHorizontalLayoutManager() {
        // Unlike the vertical path, the tablet choice is kept in a local here and mColumnCount is
        // left unchanged.
        int cols = Utils.isTablet() ? mTabletSpanCount : mColumnCount;
        if (cols == 1 && !useLegacyHorizontalLayoutManager) {
            mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        } else {
            mLayoutManager = new GridLayoutManager(getContext(), cols, RecyclerView.HORIZONTAL, false);
        }
        setupExtraLayoutSpace();
        setupInitialPrefetchItemCount();
        mRecyclerView.setLayoutManager(mLayoutManager);

        // A horizontal list puts the progress bar at the end, vertically centered, with the
        // RecyclerView laid out before it. Without a progress bar the layout params are left as
        // they are.
        if (mProgressBar == null) {
            return;
        }
        RelativeLayout.LayoutParams rvParams = new RelativeLayout.LayoutParams(mRecyclerView.getLayoutParams());
        RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(mProgressBar.getLayoutParams());
        rvParams.addRule(RelativeLayout.START_OF, R.id.progress_bar);
        rvParams.addRule(RelativeLayout.CENTER_VERTICAL);
        pbParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        pbParams.addRule(RelativeLayout.CENTER_VERTICAL);
        pbParams.setMargins(0, 0, 0, 0);
        mRecyclerView.setLayoutParams(rvParams);
        mProgressBar.setLayoutParams(pbParams);
    }

    /**
     * Provides a grid LayoutManager when more than one column is used, otherwise a linear one.
     */
    private void initVerticalLayoutManager() {
        // On tablets the field itself takes the tablet span count, so later getPageSize, the
        // spacing decoration and setupSpanSizeLookup all use that value.
        mColumnCount = Utils.isTablet() ? mTabletSpanCount : mColumnCount;
        // One column gets a linear manager, more columns a grid.
        if (mColumnCount <= 1) {
            mLayoutManager = new NitroLinearLayoutManager(getContext());
        } else {
            mLayoutManager = new NitroGridLayoutManager(getContext(), mColumnCount);
            setupSpanSizeLookup();
        }

        setupExtraLayoutSpace();
        setupInitialPrefetchItemCount();
        mRecyclerView.setLayoutManager(mLayoutManager);

        // A vertical list places the progress bar at the bottom, horizontally centered, with the
        // RecyclerView above it.
        if (mProgressBar == null) {
            return;
        }
        RelativeLayout.LayoutParams rvParams = new RelativeLayout.LayoutParams(mRecyclerView.getLayoutParams());
        RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(mProgressBar.getLayoutParams());
        rvParams.addRule(RelativeLayout.ABOVE, R.id.progress_bar);
        pbParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        pbParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mRecyclerView.setLayoutParams(rvParams);
        mProgressBar.setLayoutParams(pbParams);
    }

    /**
     * Computed as last minus first visible position plus one. For example, positions 3 to 7 give
     * 5. With no visible items both positions are NO_POSITION (-1), which gives 1, but
     * onScrollPaging has already returned for an empty list.
     */
    private int getVisibleItemCount() {
        int lastVisibleItem = 0;
        if (mLayoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) mLayoutManager;
            lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mLayoutManager;
            lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
        }
        return lastVisibleItem - getFirstVisibleItemPosition() + 1;
    }

    /**
     * @see com.quaravex.nitro.templates.recyclerview.ExtraSpacedLayoutManager#setExtraSpace(int)
     */
    private void setupExtraLayoutSpace() {
        // Only layout managers implementing ExtraSpacedLayoutManager get the extra space. It is
        // called after each manager is built and again from setExtraLayoutSpace.
        if (mLayoutManager instanceof ExtraSpacedLayoutManager) {
            ((ExtraSpacedLayoutManager) mLayoutManager).setExtraSpace(extraLayoutSpace);
        }
    }

    /* package-local */
    void buildAndShowContent(Object data, boolean refreshEmptyFromParent) {
        // The data argument only acts as a null check; the items are built from the JSON already
        // stored on the render delegate.
        if (data == null) return;

        JsonObject json = getRenderDelegate().getJson();

        ArrayList<RenderableRecyclerViewAdapter.CellItem> items = buildItems(json);
        // The ignored count is taken off before removeItemsIfNeeded reads mLastFetchResultSize for
        // its hasData test. That method then sets both counters to the number of items left.
        mLastOffset = items.size() - ignoredByPagingItemsCount;
        mLastFetchResultSize = items.size() - ignoredByPagingItemsCount;
        removeItemsIfNeeded(items);
        handleEmptyView(items, refreshEmptyFromParent);
    }

    protected ArrayList<RenderableRecyclerViewAdapter.CellItem> buildItems(JsonObject json) {
        ArrayList<RenderableRecyclerViewAdapter.CellItem> items;

        // A local provider replaces the JSON items and supplies its own total; otherwise the total
        // comes from the JSON before the cells are built. The true flag makes appendExtraData
        // insert the header cell.
        String localProvider = getLocalProvider();
        if (localProvider != null) {
            items = getLocalValues(localProvider);
        } else {
            setNumberOfAllItems(json);
            items = getCellItems(json);
        }

        if (mSyncWithLocalData != null) {
            syncWithLocalData(items, mSyncWithLocalData);
        }

        appendExtraData(json, items, true);
        return items;
    }

    /**
     * The total is set to the local list's size, so hasNextPage returns false once these items are
     * shown and no remote paging follows.
     */
    protected ArrayList<RenderableRecyclerViewAdapter.CellItem> getLocalValues(String localProvider) {
        List<HashMap<String, Object>> list = NitroApplication.getInstance().getApplicationManager().fetchLocalData(localProvider);

        ArrayList<RenderableRecyclerViewAdapter.CellItem> cellItems = getCellItems(list);
        mNumberOfAllItems = cellItems.size();

        return cellItems;
    }

    /**
     * An explicit data.customProperties.numberOfAllItems wins. Otherwise the "total" entry of the
     * pagination info is used, and any exception on that path, including a missing total, leaves
     * the count at 0, which disables paging under mUseNumberOfAllItems.
     */
    protected void setNumberOfAllItems(JsonObject json) {
        JsonElement allItems = Utils.getJsonElementByPath(json, "data.customProperties.numberOfAllItems");
        if (allItems != null) {
            mNumberOfAllItems = allItems.getAsInt();
        } else {
            try {
                HashMap<String, Integer> paginationInfoFromResponse = Utils.getPaginationInfo(json);
                mNumberOfAllItems = paginationInfoFromResponse.get("total");
            } catch (Exception e) {
                mNumberOfAllItems = 0;
            }
        }
    }

    @Override
    public ArrayList<RenderableRecyclerViewAdapter.CellItem> convert(ArrayList<HashMap<String, Object>> list) {
        return convertToCellItems(list);
    }

    /**
     * Every map gets the fixed mCellTypeName without any template lookup or hasData check. Unlike
     * getCellItems(List), it also adds the root structure name, sections and compat padding.
     * setData calls it only after checking that a cell type is set.
     */
    public ArrayList<RenderableRecyclerViewAdapter.CellItem> convertToCellItems(ArrayList<HashMap<String, Object>> list) {

        ArrayList<RenderableRecyclerViewAdapter.CellItem> items = new ArrayList<RenderableRecyclerViewAdapter.CellItem>();
        for (HashMap<String, Object> itemMap : list) {
            RenderableRecyclerViewAdapter.CellItem item = new RenderableRecyclerViewAdapter.CellItem(itemMap, mCellTypeName);
            addStructureCustomScheme(item.getData());
            addClickUrl(item.getData());
            addHasBack(item.getData());
            addStructureQueryParams(item.getData());
            addRootStructureName(item.getData());
            addSectionsVisibility(item.getData());
            addCardUseCompatPadding(item.getData());
            items.add(item);
        }

        return items;
    }

    /**
     * Drops items whose customProperties "visibility" string fails evaluateVisibilityConditions,
     * such as a no-results cell on a page that has results. Items without that property always
     * stay.
     */
    private void removeItemsIfNeeded(ArrayList<RenderableRecyclerViewAdapter.CellItem> items) {
        Iterator<RenderableRecyclerViewAdapter.CellItem> iter = items.iterator();
        boolean hasData = mLastFetchResultSize > 0;
        boolean hasNextPage = hasNextPage();
        while (iter.hasNext()) {
            Map<String, Object> customProperties = iter.next().getCustomProperties();
            if (customProperties == null) {
                continue;
            }

            String visibility = (String) customProperties.get("visibility");
            if (TextUtils.isEmpty(visibility)) {
                continue;
            }

            if (!evaluateVisibilityConditions(hasData, hasNextPage, visibility)) {
                iter.remove();
            }
        }
        mLastOffset = items.size();
        mLastFetchResultSize = items.size();
    }

    /**
     * "!ifSinglePage" also contains "ifSinglePage", so each plain flag excludes its negated form.
     * For example, "ifEmptyResults" with no data and no next page gives true, and "ifSinglePage"
     * with a next page gives false.
     */
    private boolean evaluateVisibilityConditions(boolean hasData, boolean hasNextPage, String visibility) {
        boolean ignoreSinglePage = visibility.contains("!ifSinglePage");
        boolean ignoreEmptyResults = visibility.contains("!ifEmptyResults");
        boolean onlyOnNoResults = visibility.contains("ifEmptyResults") && !ignoreEmptyResults;
        boolean ifSinglePage = visibility.contains("ifSinglePage") && !ignoreSinglePage;

        // With "!ifSinglePage" the item needs a next page. With "ifSinglePage" it needs none.
        // Without either flag this part is always true.
        boolean singlePage = hasNextPage;
        if (!ignoreSinglePage) {
            singlePage = ifSinglePage ? !hasNextPage : true;
        }

        if (ignoreEmptyResults) {
            return singlePage && hasData;
        } else if (onlyOnNoResults) {
            return singlePage && !hasData;
        } else {
            return singlePage;
        }
    }

    /**
     * Maps for which no template name resolves, or whose CellItem reports no data, are skipped.
     */
    private ArrayList<RenderableRecyclerViewAdapter.CellItem> getCellItems(List<HashMap<String, Object>> items) {
        ArrayList<RenderableRecyclerViewAdapter.CellItem> cellItems = new ArrayList<>();
        if (items == null || items.size() <= 0) {
            return cellItems;
        }

        for (HashMap<String, Object> itemMap: items) {
            String cellTemplateName = getCellTemplateName(itemMap);

            if (TextUtils.isEmpty(cellTemplateName)) {
                continue;
            }

            RenderableRecyclerViewAdapter.CellItem item = new RenderableRecyclerViewAdapter.CellItem(itemMap, cellTemplateName);
            if (!item.hasData()) {
                continue;
            }

            addStructureCustomScheme(item.getData());
            addClickUrl(item.getData());
            addHasBack(item.getData());
            addStructureQueryParams(item.getData());
            cellItems.add(item);
        }
        return cellItems;
    }

    /**
     * A cell type set on this view overrides the per-item type from the application manager,
     * although that per-item lookup is still made.
     */
    private String getCellTemplateName(HashMap<String, Object> itemMap) {
        String listCellTypeName = NitroApplication.getInstance().getApplicationManager().getListCellTypeName(itemMap, mCellTypeName);
        return !TextUtils.isEmpty(mCellTypeName) ? mCellTypeName : listCellTypeName;
    }

    /**
     * Builds one cell per entry of data.<mPathToEntries>, applying pre-filtering, image URL
     * templating and the shared data keys. When no entries array exists, the whole "data" object
     * becomes a single cell. customProperties is attached to every produced cell.
     */
    private ArrayList<RenderableRecyclerViewAdapter.CellItem> getDefaultCellItems(JsonObject json, HashMap<String, Object> customProperties) {
        ArrayList<RenderableRecyclerViewAdapter.CellItem> cellItems = new ArrayList<>();
        JsonArray entries = null;
        String imageWidth;
        String imageHeight;
        if (customProperties != null && mUseDefaultImageSize) {
            imageWidth = (String) customProperties.get("imageWidth");
            imageHeight = (String) customProperties.get("imageHeight");
        } else {
            imageWidth = null;
            imageHeight = null;
        }
        int position = 0;
        JsonElement entriesElement = Utils.getJsonElementByPath(json, String.format("%s.%s", "data", mPathToEntries));
        if (entriesElement != null) {
            entries = entriesElement.getAsJsonArray();
        }
        // Pre-filtering runs only when an attribute key path is configured; a predicate alone does
        // not enable it.
        boolean hasPreFiltering = !TextUtils.isEmpty(preFilteringAttrKeyPath);
        if (entries != null) {
            for (JsonElement entry : entries) {
                HashMap itemMap = Utils.toMap((JsonObject) entry);
                if (itemMap.isEmpty() || hasPreFiltering && !fitsPreFilteringCriteria(itemMap)) {
                    continue;
                }
                // Fills {width}, {height} and {suffix} in imageUrl from the custom image size or
                // the default icon size, and from the image file format. A value not starting with
                // "http" gets the default scheme and a colon prepended. The result is stored as
                // "image" and imageUrl is removed.
                if (itemMap.containsKey("imageUrl") && mUseDefaultImageSize) {
                    String scheme = itemMap.get("imageUrl").toString().startsWith("http") ? ""
                            : NitroApplication.getInstance().getSettingsManager().getDefaultHttpScheme() + ":";
                    itemMap.put("image", scheme + String.valueOf(itemMap.get("imageUrl"))
                            .replace("{width}", imageWidth != null ? imageWidth : "" + getResources().getDimensionPixelSize(R.dimen.default_icon_size))
                            .replace("{height}", imageHeight != null ? imageHeight : "" + getResources().getDimensionPixelSize(R.dimen.default_icon_size))
                            .replace("{suffix}", getImageFileFormat()));
                    itemMap.remove("imageUrl");
                }
                // Counts only the entries that passed filtering, so the positions stay 0, 1, 2 and
                // so on even when entries are skipped.
                itemMap.put("position", position++);
                addStructureCustomScheme(itemMap);
                addClickUrl(itemMap);
                addHasBack(itemMap);
                addStructureQueryParams(itemMap);
                addSectionsVisibility(itemMap);
                addCardUseCompatPadding(itemMap);
                addNavArgs(itemMap);
                addContainerBundle(itemMap);
                String cellTemplateName = getCellTemplateName(itemMap);
                if (!TextUtils.isEmpty(cellTemplateName)) {
                    RenderableRecyclerViewAdapter.CellItem item = new RenderableRecyclerViewAdapter.CellItem(itemMap, cellTemplateName);
                    item.setCustomProperties(customProperties);
                    cellItems.add(item);
                }
            }
        } else {
            // Without an entries array the data object becomes a single cell. Unlike the entries
            // path, an empty template name is not skipped here.
            HashMap itemMap = Utils.toMap((JsonObject) Utils.getJsonElementByPath(json, "data"));
            addStructureCustomScheme(itemMap);
            addClickUrl(itemMap);
            addHasBack(itemMap);
            addStructureQueryParams(itemMap);
            addSectionsVisibility(itemMap);
            addCardUseCompatPadding(itemMap);
            addNavArgs(itemMap);
            addContainerBundle(itemMap);
            RenderableRecyclerViewAdapter.CellItem item = new RenderableRecyclerViewAdapter.CellItem(itemMap, getCellTemplateName(itemMap));
            item.setCustomProperties(customProperties);
            cellItems.add(item);
        }
        return cellItems;
    }

    /**
     * A substructure with a template becomes one cell of its internal template. One without a
     * template expands through getDefaultCellItems. An absent or empty substructure array falls
     * back to the root data only when shouldRenderDefaultCellItemsIfEmptySubstructures is set.
     */
    protected ArrayList<RenderableRecyclerViewAdapter.CellItem> getCellItems(JsonObject json) {
        JsonArray substructures = json.get("substructure").getAsJsonArray();
        ArrayList<RenderableRecyclerViewAdapter.CellItem> cellItems = new ArrayList<>();
        if (substructures != null && substructures.size() > 0) {
            for (JsonElement substructure : substructures) {
                JsonObject substructureJson = (JsonObject) substructure;
                JsonObject customProperties = (JsonObject) Utils.getJsonElementByPath(substructureJson, "data.customProperties");
                if (substructureJson.has("template")) {
                    String internalTemplateName = getRenderDelegate().getInternalTemplateName(substructureJson.get("template").getAsString());
                    if (internalTemplateName == null) {
                        NitroLogger.logWarning("Template for cell '" + substructureJson.get("template").getAsString() + " not found");
                        continue;
                    }
                    HashMap itemMap;
                    // A nested substructure is passed whole under "json" so that the cell can
                    // render it. Otherwise the customProperties values become string data, and
                    // "json" is attached too when lazyRenderingEnabled is true.
                    if (substructureJson.get("substructure") != null && substructureJson.get("substructure").getAsJsonArray().size() > 0) {
                        itemMap = new HashMap() {
                            {
                                put("json", substructure);
                            }
                        };
                    } else {
                        itemMap = new HashMap<>();
                        if (customProperties != null) {
                            for (String key : customProperties.keySet()) {
                                itemMap.put(key, customProperties.get(key).getAsString());
                            }
                            JsonElement lazyRenderingEnabled = Utils.getJsonElementByPath(customProperties, "lazyRenderingEnabled");
                            if (lazyRenderingEnabled != null && lazyRenderingEnabled.getAsBoolean()) {
                                itemMap.put("json", substructure);
                            }
                        }
                    }
                    RenderableRecyclerViewAdapter.CellItem item = new RenderableRecyclerViewAdapter.CellItem(itemMap, internalTemplateName);
                    item.setCustomProperties(Utils.toMapWithOptions(customProperties, false));
                    if (!item.hasData()) {
                        continue;
                    }
                    // The shared values are added only when the cell's own data lacks them, so
                    // per-cell values take precedence. Compat padding is always applied.
                    if (!item.getData().containsKey("clickUrl")) {
                        addClickUrl(item.getData());
                    }
                    if (!item.getData().containsKey("hasBack")) {
                        addHasBack(item.getData());
                    }
                    if (!item.getData().containsKey("structureQueryParams")) {
                        addStructureQueryParams(item.getData());
                    }
                    if (!item.getData().containsKey("structureRoot")) {
                        addRootStructureName(item.getData());
                    }
                    if (!item.getData().containsKey("structureref")) {
                        addStructureCustomScheme(item.getData());
                    }
                    if (!item.getData().containsKey("navArgs")) {
                        addNavArgs(item.getData());
                    }
                    if (!item.getData().containsKey("containerBundle")) {
                        addContainerBundle(item.getData());
                    }
                    addCardUseCompatPadding(item.getData());
                    cellItems.add(item);
                    continue;
                }
                cellItems.addAll(getDefaultCellItems(substructureJson, Utils.toMapWithOptions(customProperties, false)));
            }
        } else if (shouldRenderDefaultCellItemsIfEmptySubstructures) {
            cellItems.addAll(getDefaultCellItems(json,
                    Utils.toMapWithOptions((JsonObject) Utils.getJsonElementByPath(json, "data.customProperties"), false)));
        }
        return cellItems;
    }

    protected void addCustomQueryParams(HashMap<String, String> queryParams) {
        // Override to add some custom HashMap params
    }

    /**
     * Reads "expandItemPosition" from the activity's intent data. For example, "2" in a list of
     * five expands item 2, shows its bottom separator because 2 < 4, and shows item 1's bottom
     * separator as well.
     */
    public void setExpandedItem(ArrayList<RenderableRecyclerViewAdapter.CellItem> valuesToSet) {
        String expandedItem = (String) Utils.getOrDefault(Utils.getIntentData(getActivity(this)), "expandItemPosition", null);
        if (TextUtils.isEmpty(expandedItem)) {
            return;
        }
        valuesToSet.get(Integer.parseInt(expandedItem)).setExpanded(1);
        if (Integer.parseInt(expandedItem) < valuesToSet.size() - 1) {
            valuesToSet.get(Integer.parseInt(expandedItem)).setBottomSeparatorVisible(true);
        }
        if (Integer.parseInt(expandedItem) > 0) {
            valuesToSet.get(Integer.parseInt(expandedItem) - 1).setBottomSeparatorVisible(true);
        }
    }

    /**
     * Requests the page at the given offset. The root structure comes from this view or the
     * activity and is extended with "fragment" and the structure id when the two differ. Query
     * params come from this view, the activity or the service defaults, with offset, limit and
     * search query added. The response is handled by getPaginationApiCallback.
     */
    protected void fetchItems(final int offset) {
        // The background decoration stays off while the page loads; the callback adds it back
        // after the next layout.
        removeItemDecoration(mBackgroundItemDecoration);
        String structureRoot = getRootStructureName();
        String structureID = "";
        if (getJson().has("id")) {
            structureID = getJson().get("id").getAsString();
        }
        Activity activity = getActivity(this);
        if (TextUtils.isEmpty(structureRoot) && activity instanceof RenderableActivity) {
            structureRoot = ((RenderableActivity) activity).getRootStructureName();
        }

        if (structureRoot != null && !TextUtils.isEmpty(structureRoot) && !TextUtils.isEmpty(structureID) && !structureRoot.equals(structureID)) {
            structureRoot = Utils.joinPath(structureRoot, "fragment", structureID);
        }

        HashMap<String, String> queryParams = getQueryParameters();
        if (queryParams == null && activity instanceof RenderableActivity) {
            queryParams = ((RenderableActivity) activity).getQueryParameters();
        }

        String service = "structure";
        if (queryParams == null) {
            queryParams =  APIManager.getDefaultParamsForService(service);
        }

        if (queryParams != null) {
            queryParams.put("offset", String.valueOf(offset));
            queryParams.put("limit", String.valueOf(getPageSize()));
            if (activity instanceof RenderableActivity) {
                addSearchQuery((RenderableActivity) activity, queryParams);
            }
            queryParams = APIManager.getCustomParamsForService(service, queryParams);
        }

        addCustomQueryParams(queryParams);

        // When the URL fails validation, everything this method might have changed is undone: the
        // in-progress flag, the touch blocking and the background decoration.
        URL validatedURL = DynamicRenderer.validateUrl(String.format("structureref://%s", structureRoot));
        if (validatedURL == null) {
            mPaginationInProgress = false;
            enableHandlingUserInteractions();
            addItemDecoration(mBackgroundItemDecoration);
            return;
        }
        NitroLogger.logDebugFormat("protocol %s", validatedURL.getProtocol());


        String path = null;
        String structureService;
        // A structureref URL is requested through the "structure" service with host plus path. For
        // any other protocol the host itself names the service and there is no structure service.
        boolean isStructure = validatedURL.getProtocol().equals("structureref");
        if (isStructure) {
            path = validatedURL.getHost() + validatedURL.getPath();
            structureService = "structure";
        } else {
            service = validatedURL.getHost();
            structureService = null;
        }

        // The indicator is shown only for a paging request; it scrolls to the last item before
        // appearing.
        if (showPaginationIndicator && mPaginationInProgress) {
            showProgressIndicator();
        }

        if (disableScrollingOnPagination) {
            disableHandlingUserInteractions();
        }

        // This view's own query parameters are merged last, so they override the defaults, the
        // offset and the limit.
        Object[] callParams = getCallParams(queryParams, path);
        mRecyclerView.removeItemDecoration(mBackgroundItemDecoration);
        getAPIManager().performCall(service, structureService, getPaginationApiCallback(), callParams);
    }

    /**
     * Packs the three call arguments in order: path, Boolean.TRUE and the query map. The path is
     * null for services other than the structure service.
     */
    private Object[] getCallParams(HashMap<String, String> queryParams, String path) {
        Object[] callParams = new Object[3];
        if (getQueryParameters() != null && getQueryParameters().size() != 0) {
            queryParams.putAll(getQueryParameters());
        }
        callParams[0] = path;
        callParams[1] = Boolean.TRUE;
        callParams[2] = queryParams;
        return callParams;
    }

    @NonNull
    protected APIManager.ApiManagerCallback getPaginationApiCallback() {
        // Touches are enabled again and lazy views are asked to render before the cancellation
        // check, so even a canceled call does not leave the list blocked. On success the parsed
        // page is appended without a header and the offset grows by its size; the progress bar and
        // the in-progress flag are reset on success or failure.
        return (apiCall, optsMap, response, exception, statusCode) -> {
            enableHandlingUserInteractions();
            EventBus.getDefault().post(new RenderLazyViewsEvent());
            if (apiCall != null && apiCall.isCanceled()) {
                return;
            }
            ArrayList<RenderableRecyclerViewAdapter.CellItem> items;
            if (response != null && exception == null && HttpStatusChecks.isSuccessful(statusCode)) {
                JsonObject json = Utils.toJsonObject(response);
                if (!shouldConvertRawResponseOfPages) {
                    items = getCellItems(json);
                } else {
                    // In converted mode only the first substructure is used: its data is converted
                    // into mPathToEntries entries, and cells are built from that substructure.
                    JsonElement elementByPath = Utils.getJsonElementByPath(json, String.format("%s.0", "substructure"));
                    getRenderDelegate().convertItemsToEntries(elementByPath.getAsJsonObject().get("data").getAsJsonObject(), mPathToEntries);
                    items = getCellItems(elementByPath.getAsJsonObject());
                }
                appendExtraData(json, items, false);
                mLastFetchResultSize = items.size();
                mLastOffset += mLastFetchResultSize;
                appendItems(items, false);
            }
            hideProgressIndicator();
            mPaginationInProgress = false;
            // A one-shot layout listener adds the background decoration back once the appended
            // items are laid out, then removes itself so it does not fire again.
            mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    addItemDecoration(mBackgroundItemDecoration);
                    mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        };
    }

    protected void hideProgressIndicator() {
        mProgressBar.setVisibility(GONE);
    }

    protected void showProgressIndicator() {
        mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
        mProgressBar.setVisibility(VISIBLE);
    }

    protected int getPageSize() {
        return Utils.getPaginationSize(mColumnCount);
    }

    /**
     * Clears the paging counters; onFinishInflate calls it once the views and layout manager
     * exist.
     */
    protected void resetPaginationState() {
        mPaginationInProgress = false;
        mLastOffset = 0;
        mNumberOfAllItems = 0;
    }

    /**
     * Both helpers check hasDecoration first, so fetchItems and the callback can remove or add the
     * same decoration repeatedly without duplicating it, and a null decoration is ignored.
     */
    protected void removeItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        if (itemDecoration == null) {
            return;
        }

        if (hasDecoration(itemDecoration)) {
            mRecyclerView.removeItemDecoration(itemDecoration);
        }
    }

    protected void addItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        if (itemDecoration == null) {
            return;
        }

        if (!hasDecoration(itemDecoration)) {
            mRecyclerView.addItemDecoration(itemDecoration);
        }
    }

    private boolean hasDecoration(RecyclerView.ItemDecoration itemDecoration) {
        boolean res = false;
        for (int i = 0; i < mRecyclerView.getItemDecorationCount(); i++) {
            if (itemDecoration.equals(mRecyclerView.getItemDecorationAt(i))) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * With totals, paging stops once the item count or the offset reaches mNumberOfAllItems. For
     * example, a total of 50 with 20 items continues, while 50 items stop. Without totals, a short
     * page stops it: 12 items against a page size of 20 means no next page.
     */
    protected boolean hasNextPage() {
        if (mUseNumberOfAllItems) {
            int itemCount = mLayoutManager.getItemCount();
            if (itemCount >= mNumberOfAllItems || mLastOffset >= mNumberOfAllItems) {
                return false;
            }
        } else if (mLastFetchResultSize < getPageSize()) {
            return false;
        }

        return true;
    }

    @Override
    public void render(final String json, final RenderCallback renderCallback) {
        onFinishRender();
    }

    /**
     * Overridable so that subclasses can supply their own adapter. It runs from onFinishInflate
     * before the adapter is attached.
     */
    protected void createAdapter() {
        mAdapter = new RenderableRecyclerViewAdapter(null, mListener);
    }

    /**
     * Each call adds the spacing decoration and a new background decoration built from the current
     * first/last item settings.
     */
    @Override
    public void onFinishRender() {
        initSpacing();
        mBackgroundItemDecoration = new BackgroundItemDecoration(mFirstItemBackground, mFirstItemPaddingTop, mLastItemBackground, mLastItemPaddingBottom);
        mRecyclerView.addItemDecoration(mBackgroundItemDecoration);
    }

    /**
     * The string padding setters store values that are applied here to the inner RecyclerView, not
     * to this layout. The spacing decoration uses mColumnCount as it stands at this moment.
     */
    private void initSpacing() {
        if (hasSpacing()) {
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(mColumnCount, getVerticalSpacing(), getHorizontalSpacing(),
                    mIncludeEdge, mSkipSpacingStart, mSkipSpacingEnd));
        }

        int left = getPadding(mPaddingLeft, mPadding);
        int right = getPadding(mPaddingRight, mPadding);
        int top = getPadding(mPaddingTop, mPadding);
        int bottom = getPadding(mPaddingBottom, mPadding);
        mRecyclerView.setPaddingRelative(left, top, right, bottom);
        mRecyclerView.setClipToPadding(mClipToPadding);
    }

    /**
     * An unset horizontal spacing defaults to twice the common spacing, and an unset vertical
     * spacing to the common spacing. For example, a spacing of 16 px gives 32 horizontally and 16
     * vertically.
     */
    private int getHorizontalSpacing() {
        return mHorizontalSpacing <= 0 ? mSpacing * 2 : mHorizontalSpacing;
    }

    private boolean hasSpacing() {
        return mSpacing > 0 || mHorizontalSpacing > 0 || mVerticalSpacing > 0;
    }

    private int getVerticalSpacing() {
        return mVerticalSpacing <= 0 ? mSpacing : mVerticalSpacing;
    }

    /**
     * A side padding of 0 means unset, so the common padding applies.
     */
    private int getPadding(int sidePadding, int padding) {
        return sidePadding == 0 ? padding : sidePadding;
    }

    /**
     * The render delegate comes first, then the views and adapter. The vertical layout manager is
     * built last because it needs mRecyclerView and mProgressBar.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initDynamicRenderer();
        mRecyclerView = (FocusAwareRecyclerView) findViewById(R.id.recycleView);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        createAdapter();
        mAdapter.setHighlightedViewEnabled(hasHighlightedItem && getLocalProvider() == null);
        mRecyclerView.setAdapter(mAdapter);
        // Added once, so paging and idle events work with every layout manager set later.
        mRecyclerView.addOnScrollListener(mRecyclerViewOnScrollListener);
        initVerticalLayoutManager();
        resetPaginationState();
    }

    @Override
    protected void onAttachedToWindow() {
        // The event bus is registered only for lazy rendering on event, while detaching always
        // unregisters.
        super.onAttachedToWindow();
        mAdapter.onRvAttachedToWindow(mRecyclerView);
        if (isLazyRenderOnEvent()) {
            Utils.registerEventBus(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAdapter.onRvDetachedFromWindow(mRecyclerView);
        Utils.unregisterEventBus(this);
    }

    /**
     * Unparseable input keeps the current value.
     */
    public void setClipToPadding(String clipToPadding) {
        mClipToPadding = Utils.parseBooleanOrDefault(clipToPadding, mClipToPadding);
    }

    /**
     * The String padding setters store dp values converted to pixels for the inner RecyclerView.
     * The int overloads pad this outer layout through ViewAttributes instead.
     */
    @Override
    public void setPadding(String padding) {
        mPadding = Utils.dpToPx(Integer.parseInt(padding));
    }

    @Override
    public void setPadding(int padding) {
        ViewAttributes.setPaddingAll(this, padding);
    }

    @Override
    public void setPaddingTop(int padding) {
        ViewAttributes.setPaddingTop(this, padding);
    }

    @Override
    public void setPaddingBottom(int padding) {
        ViewAttributes.setPaddingBottom(this, padding);
    }

    @Override
    public void setPaddingLeft(int padding) {
        ViewAttributes.setPaddingStart(this, padding);
    }

    @Override
    public void setPaddingRight(int padding) {
        ViewAttributes.setPaddingEnd(this, padding);
    }

    @Override
    public void setPaddingBottom(String paddingBottom) {
        mPaddingBottom = Utils.dpToPx(Integer.parseInt(paddingBottom));
    }

    @Override
    public void setPaddingTop(String paddingTop) {
        mPaddingTop = Utils.dpToPx(Integer.parseInt(paddingTop));
    }

    @Override
    public void setPaddingRight(String paddingRight) {
        mPaddingRight = Utils.dpToPx(Integer.parseInt(paddingRight));
    }

    @Override
    public void setPaddingLeft(String paddingLeft) {
        mPaddingLeft = Utils.dpToPx(Integer.parseInt(paddingLeft));
    }

    /**
     * Null leaves the setting unset; any other value is parsed, with false for unparseable text.
     */
    public void setCardUseCompatPadding(String useCompatPadding) {
        if (useCompatPadding != null) {
            mCardUseCompatPadding = Utils.parseBooleanOrDefault(useCompatPadding, false);
        }
    }

    public void setCellType(String cellTypeName) {
        mCellTypeName = cellTypeName;
    }

    /**
     * Updates the field used by future adapters and the adapter currently attached.
     */
    public void setOnClickListener(OnCellClickListener listener) {
        mListener = listener;
        ((RenderableRecyclerViewAdapter) mRecyclerView.getAdapter()).setOnClickListener(listener);
    }

    /**
     * Taps within one second of the last accepted tap are dropped. The timestamp is recorded
     * before the later checks, so a tap on a NotClickable view also restarts the window. A
     * clickUrl in customProperties takes precedence over the data's one and is copied into the
     * data.
     */
    @Override
    public void onClick(View view, final RenderableRecyclerViewAdapter.CellItem item) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        String clickUrl = (String) Utils.getValueByPath(item.getCustomProperties(), "clickUrl");
        if (TextUtils.isEmpty(clickUrl)) {
            clickUrl = (String) Utils.getValueByPath(item.getData(), "clickUrl");
        } else {
            item.getData().put("clickUrl", clickUrl);
        }

        if (view instanceof NotClickable) {
            return;
        }

        if (TextUtils.isEmpty(clickUrl)) {
            return;
        }

        if (!NitroApplication.getInstance().getApplicationManager().isItemClickable(item.getData(), getContext())) {
            return;
        }

        // When titles are hidden, customProperties are merged first and the item data afterwards,
        // so data keys override custom properties of the same name.
        HashMap<String, Object> dataFromClickPath = new HashMap<String, Object>();
        if (Utils.hasHiddenTitles(item.getData()) && item.getCustomProperties() != null) {
            dataFromClickPath.putAll(item.getCustomProperties());
        }
        dataFromClickPath.putAll(item.getData());
        Library.handleClick(getContext(), view, "clickUrl", dataFromClickPath);

        // Page, event, click and article tracking run after the click has been handled.
        // clickTrackingConfig may be a map or a JSON string.
        if (item.getData().containsKey("trackingConfig")) {
            RenderableHelper.trackPageFromMap(Utils.parseJsonToMap(String.valueOf(item.getData().get("trackingConfig"))));
        }

        if (item.getData().containsKey("eventTrackingConfig")) {
            RenderableHelper.trackEventFromKey(item.getData(), "eventTrackingConfig");
        }

        if (item.getData().containsKey("customProperties")) {
            HashMap<String, Object> customProperties = item.getCustomProperties();
            if (customProperties != null && customProperties.containsKey("clickTrackingConfig")) {
                Object trackingConfig = customProperties.get("clickTrackingConfig");
                if (trackingConfig instanceof HashMap) {
                    RenderableHelper.trackPageFromMap((HashMap) trackingConfig);
                } else {
                    RenderableHelper.trackPageFromMap(Utils.parseJsonToMap(String.valueOf(trackingConfig)));

                }
            }
        }

        if (item.getData().containsKey("trackingEventTitle")) {
            RenderableHelper.trackArticleEvent(item.getData(), String.valueOf(item.getData().get("trackingEventTitle")));
        }
    }

    @Override
    public boolean canViewSetNavigation() {
        return RenderableHelper.isNotRenderableCell(this);
    }

    /**
     * Init dynamic renderer.
     */
    public void initDynamicRenderer() {
        mRenderDelegate = new DynamicRenderer(this, getContext());
    }

    /**
     * Skips rendering while the enclosing FocusableContainer two levels up is not in focus.
     * Otherwise it reloads this view's fragment of the root structure with default params, and
     * result checks are skipped unless placeholders are configured.
     */
    @Override
    public void lazyRender() {
        boolean isFragment = getParent().getParent() instanceof FocusableContainer;
        if (isFragment) {
            FocusableContainer fragment = (FocusableContainer) getParent().getParent();
            if (!fragment.isInFocus()) {
                return;
            }
        }
        HashMap<String, String> queryParams = APIManager.getDefaultParamsForService("structure");
        String structureUrl = Utils.buildUrlWithPath(
                "structureref", getRootStructureName(),
                "fragment", getStructureId());
        refreshWithURL(structureUrl, true, false, true, !shouldRenderPlaceholders(), (Renderable.RenderCallback) json -> {

        }, queryParams);
    }

    private boolean shouldRenderPlaceholders() {
        return !TextUtils.isEmpty(placeholderLayoutName);
    }

    /**
     * Get {@link DynamicRenderer} object from view.
     * @return      {@link DynamicRenderer} object from view.
     */
    @Override
    public DynamicRenderer getRenderDelegate() {
        return mRenderDelegate;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRenderLazyViewsEvent(RenderLazyViewsEvent event) {
        RenderableHelper.onRenderLazyViews(this, event);
    }

    /**
     * Non-empty items are shown and touches enabled. When the list is empty, an emptyStructure URL
     * replaces the content, placeholders are shown with touches blocked, or the empty view is
     * shown and the list hidden.
     */
    protected void handleEmptyView(ArrayList<RenderableRecyclerViewAdapter.CellItem> items, boolean refreshEmptyFromParent) {
        if (!isCellItemsEmpty(items)) {
            showEmptyView(false);
            showRefreshView(true);
            enableHandlingUserInteractions();
            setValues(items, refreshEmptyFromParent);
            return;
        }
        String emptyStructure = getEmptyStructure();
        // The parent is refreshed when mRefreshFromParent is set and the parent is Renderable.
        // Either way the refresh happens only inside a Renderable parent, and the method returns
        // even when no refresh was made.
        Renderable view = mRefreshFromParent && getParent() instanceof Renderable ? (Renderable)getParent() : this;
        if (!TextUtils.isEmpty(emptyStructure)) {
            if (getParent() instanceof Renderable) {
                // refresh the parent, or this view when not refreshing from the parent
                view.getRenderDelegate().refreshWithURL(emptyStructure, true, true, response -> {

                });

            }
            return;
        }
        if (shouldRenderPlaceholders()) {
            ArrayList<RenderableRecyclerViewAdapter.CellItem> placeholders = getPlaceholders();
            showEmptyView(false);
            showRefreshView(true);
            disableHandlingUserInteractions();
            setValues(placeholders, refreshEmptyFromParent);
            return;
        }
        showEmptyView(true);
        showRefreshView(false);
    }

    /**
     * A first item whose data carries "errorCode" marks the whole result as an error, which is
     * handled like an empty list.
     */
    private boolean isCellItemsEmpty(ArrayList<RenderableRecyclerViewAdapter.CellItem> items) {
        if (items.isEmpty()) {
            return true;
        }

        HashMap<String, Object> data = items.get(0).getData();
        return data != null && data.containsKey("errorCode");
    }

    private void enableHandlingUserInteractions() {
        mRecyclerView.removeOnItemTouchListener(disabler);
    }

    /**
     * The listener is removed before it is added, so repeated calls register it only once.
     */
    private void disableHandlingUserInteractions() {
        if (disabler == null) {
            disabler = new RecyclerViewDisabler();
        }
        mRecyclerView.removeOnItemTouchListener(disabler);
        mRecyclerView.addOnItemTouchListener(disabler);
    }

    /**
     * Intercepts every touch and handles none in onTouchEvent, so item taps and scrolling are
     * swallowed while it is registered.
     */
    public class RecyclerViewDisabler implements RecyclerView.OnItemTouchListener {

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return true;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    private String getEmptyStructure() {
        JsonObject json = getRenderDelegate().getJson();
        JsonElement emptyStructure = Utils.getJsonElementByPath(json, String.format("%s.%s.emptyStructure", "data", "customProperties"));
        if (emptyStructure != null) {
            return emptyStructure.getAsString();
        }
        return null;
    }

    /**
     * emptyPaddings is read as a string containing a JSON object, which is then parsed with Gson.
     */
    private JsonObject getEmptyPaddings() {
        JsonObject json = getRenderDelegate().getJson();
        JsonElement emptyPaddings = Utils.getJsonElementByPath(json, String.format("%s.%s.emptyPaddings", "data", "customProperties"));
        if (emptyPaddings != null) {
            return new Gson().fromJson(emptyPaddings.getAsString(), JsonObject.class);
        }
        return null;
    }

    @Override
    public View getEmptyView() {
        return findViewById(android.R.id.empty);
    }

    /**
     * Sets the empty text in either layout of the empty view. For linear and grid managers, JSON
     * paddings are used as given; otherwise start and end keep their current values, and top and
     * bottom come from dimension resources chosen by orientation.
     */
    @Override
    public void showEmptyView(boolean visible) {
        View emptyView = getEmptyView();
        if (emptyView instanceof ConstraintLayout) {
            emptyView.setVisibility(Utils.visibilityFromBoolean(visible));
            ((DynamicTextView) emptyView.findViewById(R.id.tvEmpty)).setText(getEmptyViewText());
        } else if (emptyView instanceof DynamicTextView) {
            ((DynamicTextView) emptyView).setText(getEmptyViewText());
        }

        JsonObject emptyPaddings = getEmptyPaddings();
        if (mLayoutManager instanceof LinearLayoutManager && emptyView != null) {
            boolean isHorizontal = ((LinearLayoutManager) mLayoutManager).getOrientation() == RecyclerView.HORIZONTAL;
            int start = emptyPaddings != null && emptyPaddings.get("start") != null ? emptyPaddings.get("start").getAsInt()
                    : emptyView.getPaddingStart();
            int end = emptyPaddings != null && emptyPaddings.get("end") != null ? emptyPaddings.get("end").getAsInt()
                    : emptyView.getPaddingEnd();
            int top = emptyPaddings != null && emptyPaddings.get("top") != null ? emptyPaddings.get("top").getAsInt()
                    : getResources().getDimensionPixelSize(isHorizontal ? R.dimen.empty_recycler_view_padding_top_horizontal
                    : R.dimen.empty_recycler_view_padding_top_vertical);
            int bottom = emptyPaddings != null && emptyPaddings.get("bottom") != null ? emptyPaddings.get("bottom").getAsInt()
                    : getResources().getDimensionPixelSize(isHorizontal ? R.dimen.empty_recycler_view_padding_bottom_horizontal
                    : R.dimen.empty_recycler_view_padding_bottom_vertical);
            emptyView.setPaddingRelative(start, top, end, bottom);
        }
    }

    /**
     * Only the RecyclerView is hidden or shown; the progress bar and empty view are left alone.
     */
    @Override
    public void showRefreshView(boolean visible) {
        mRecyclerView.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void deliverFocusToChildren(Renderable renderable) {
        RenderableHelper.captureFocusFromChild(this, renderable);
    }

    @Override
    public void onDestroyActivity() {
        RenderableHelper.onDestroyActivityChildren(this);
    }

    @Override
    public void onResumeActivity() {
        RenderableHelper.resumeChildren(this);
    }

    @Override
    public void onPauseActivity() {
        RenderableHelper.pauseChildren(this);
    }

    @Override
    public void onStartActivity() {
        RenderableHelper.startChildren(this);
    }

    @Override
    public void onStopActivity() {
        RenderableHelper.stopChildren(this);
    }

    /**
     * These helpers copy this view's settings into a cell's data map, and each writes its key only
     * when its value is present and non-empty.
     */
    private void addStructureCustomScheme(HashMap<String, Object> dataFromPath) {
        if (!TextUtils.isEmpty(getStructureCustomScheme())) {
            dataFromPath.put("structureref", getStructureCustomScheme());
        }
    }

    private void addCardUseCompatPadding(HashMap<String, Object> dataFromPath) {
        if (mCardUseCompatPadding != null) {
            dataFromPath.put("cardUseCompatPadding", mCardUseCompatPadding);
        }
    }

    private void addClickUrl(HashMap<String, Object> dataFromPath) {
        if (!TextUtils.isEmpty(getClickUrl())) {
            dataFromPath.put("clickUrl", getClickUrl());
        }
    }

    private void addHasBack(HashMap<String, Object> dataFromPath) {
        if (!TextUtils.isEmpty(getHasBack())) {
            dataFromPath.put("hasBack", getHasBack());
        }
    }

    /**
     * containerBundle is serialized from its JSON element, while navArgs below must be a JSON
     * string; both end up as parsed maps.
     */
    protected void addContainerBundle(HashMap<String, Object> dataFromPath) {
        JsonObject json = getRenderDelegate().getJson();
        JsonElement jsonElement = Utils.getJsonElementByPath(json, String.format("%s.%s.%s", "data", "customProperties", "containerBundle"));
        if (jsonElement == null) {
            return;
        }
        dataFromPath.put("containerBundle", Utils.parseJsonToMap(jsonElement.toString()));
    }

    private void addNavArgs(HashMap<String, Object> dataFromPath) {
        JsonObject json = getRenderDelegate().getJson();
        JsonElement jsonElement = Utils.getJsonElementByPath(json, "data.customProperties.navArgs");
        if (jsonElement == null) {
            return;
        }
        dataFromPath.put("navArgs", Utils.parseJsonToMap(jsonElement.getAsString()));
    }

    private void addRootStructureName(HashMap<String, Object> dataFromPath) {
        if (getRootStructureName() != null && !getRootStructureName().isEmpty()) {
            dataFromPath.put("structureRoot", getRootStructureName());
        }
    }

    private void addStructureQueryParams(HashMap<String, Object> dataFromPath) {
        if (getStructureQueryParams() != null && !getStructureQueryParams().isEmpty()) {
            dataFromPath.put("structureQueryParams", getStructureQueryParams());
        }
    }

    private void addSectionsVisibility(HashMap<String, Object> dataFromPath) {
        if (!TextUtils.isEmpty(sections)) {
            dataFromPath.put("sections", sections);
        }
    }

    /**
     * The search query is added only when the activity has a non-null query value.
     */
    private void addSearchQuery(RenderableActivity renderableActivity, HashMap<String, String> map) {
        String queryValue = renderableActivity.getQueryValue();
        if (queryValue == null) {
            return;
        }
        map.put("query", queryValue);
    }

    /**
     * Portrait uses the vertical manager and every other orientation the horizontal one, decided
     * once per call.
     */
    private void initSensorOrientation() {
        if (Utils.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            initVerticalLayoutManager();
        } else {
            initHorizontalLayoutManager();
        }
    }

    /**
     * Runs from the orientation, column and legacy setters, so each of them replaces the layout
     * manager and its progress-bar layout.
     */
    private void applyOrientation() {
        if (TextUtils.isEmpty(mOrientation)) {
            initVerticalLayoutManager();
        }
        else {
            String orientation = Utils.camelToSnake(mOrientation);
            switch (orientation) {
                case ORIENTATION_VERTICAL:
                    initVerticalLayoutManager();
                    break;
                case ORIENTATION_HORIZONTAL:
                    initHorizontalLayoutManager();
                    break;
                case ORIENTATION_SENSOR:
                    initSensorOrientation();
                    break;
                default:
                    initVerticalLayoutManager();
                    break;
            }
        }
    }

    /**
     * Needs a GridLayoutManager with more than one column and different span sizes enabled. It is
     * called both when a grid is built and when the flag changes, so the order of these setters
     * does not matter.
     */
    private void setupSpanSizeLookup() {
        if (mLayoutManager instanceof GridLayoutManager && mColumnCount > 1 && mSupportDifferentSpanSize) {
            ((GridLayoutManager) mLayoutManager).setSpanSizeLookup(createSpanSizeLookup());
        }
    }

    /**
     * Recomputes the focused views only when focus handling is enabled and this view is in focus.
     */
    private void updateFocus() {
        if (!isFocusHandlingEnabled() || !isInFocus()) {
            return;
        }

        mRecyclerView.updateViewsFocus();
    }

    @Override
    public void onCapturedFocus() {
        setInFocus(true);

        // The focus stays marked as captured even when the RecyclerView's focus handling is off;
        // only the hand-off to the RecyclerView is skipped.
        if (!mRecyclerView.isFocusHandlingEnabled()) {
            return;
        }

        onNewFocusCaptured(mRecyclerView);
    }

    /**
     * setJson applies the JSON's values to this view and may refresh an empty result from the
     * parent. rerender only swaps the JSON and passes false for that refresh.
     */
    @Override
    public void setJson(Object json) {
        getRenderDelegate().setJson(json);

        getRenderDelegate().setValuesFromJson(getRenderDelegate().getJson());

        buildAndShowContent(json, true);
    }

    @Override
    public void rerender(Object data) {
        JsonObject json = Utils.toJsonObject(data);
        getRenderDelegate().setJson(json);
        buildAndShowContent(json, false);
    }

    /**
     * Add a layer with offset values to be drawn around the RecyclerView content.
     *
     * @param margin Left and right item spacing.
     */
    protected void initListMargins(int margin) {
        // Margin applies to the left and right edges; the second value is 0.
        mRecyclerView.addItemDecoration(new EdgeItemsDecoration(margin, 0));
    }

    /**
     * Indicate if the RecyclerView should show pagination indicator.
     *
     * @param showPaginationIndicator Show/hide pagination indicator
     */
    public void setShowPaginationIndicator(boolean showPaginationIndicator) {
        this.showPaginationIndicator = showPaginationIndicator;
    }

    public void setShowPaginationIndicator(String showPaginationIndicator) {
        setShowPaginationIndicator(Utils.parseBooleanOrDefault(showPaginationIndicator, true));
    }

    /**
     * Indicates if the view should disable user actions during the pagination.
     *
     * @param disable disable user actions.
     */
    public void setDisableScrollingOnPagination(boolean disable) {
        disableScrollingOnPagination = disable;
    }

    public void setDisableScrollingOnPagination(String disable) {
        setDisableScrollingOnPagination(Utils.parseBooleanOrDefault(disable, true));
    }

    /**
     * @param entries path from data to array of items
     */
    public void setPathToEntries(String entries) {
        mPathToEntries = entries;
    }

    /**
     * Enables the highlighted item in the adapter.
     *
     * @param status shouldHighlightItem
     */

    public void setHasHighlightedItem(boolean status) {
        this.hasHighlightedItem = status;
    }

    public void setHasHighlightedItem(String status) {
        setHasHighlightedItem(Utils.parseBooleanOrDefault(status, false));
    }

    /**
     * Add pre-adapter items filtering
     *
     * @param filteringCriteria Filter or {@link HashMap} object with parameter definition, which allow render object.
     *                          Example:
     *                          {
     *                          "pathToArray" : "uiitems.Uis",
     *                          "attrKeyPath" : "attributes.id",
     *                          "attrValueKey" : "preferences.searchString",
     *                          "predicate" : "!="
     *                          }
     */
    public void setPreFilteringCriteria(String filteringCriteria) {
        HashMap map = Utils.parseJsonToMap(filteringCriteria);
        setPreFilteringCriteria(map);
    }

    /**
     * Without pathToArray the entry is tested directly. With it, the value at that path must be a
     * list, and the entry passes when findFirst locates an element that passes validateEntry.
     */
    private boolean fitsPreFilteringCriteria(HashMap<String, Object> itemDataEntries) {
        if (TextUtils.isEmpty(preFilteringPathToArray)) {
            return validateEntry(itemDataEntries);
        }

        Object value = Utils.getValueByPath(itemDataEntries, preFilteringPathToArray);
        if (!(value instanceof List)) {
            return false;
        }

        return Utils.findFirst((List) value, this::validateEntry) != null;
    }

    /**
     * A configured predicate takes precedence; otherwise the value at attrKeyPath must equal the
     * expected value, where null matches null.
     */
    private boolean validateEntry(HashMap itemMap) {
        if (preFilteringPredicate != null) {
            return preFilteringPredicate.test(itemMap);
        }

        Object val = Utils.getValueByPath(itemMap, preFilteringAttrKeyPath);
        return Objects.equals(val, preFilteringAttrExpectedValue);
    }

    /**
     * Adds the header cell, zebra style and cell properties from the custom properties.
     *
     * @param dataToAppend items the extra data is applied to
     * @param doNotSetDataDirectly whether a header cell from customProperties.cellHeader is inserted
     */
    protected void appendExtraData(JsonObject json, ArrayList<RenderableRecyclerViewAdapter.CellItem> dataToAppend, boolean doNotSetDataDirectly) {
        // The header is inserted at index 0 only for full builds with at least one item, so
        // appended pages never get a header.
        if (doNotSetDataDirectly) {
            JsonElement headerTemplate = Utils.getJsonElementByPath(json, "data.customProperties.cellHeader");
            if (dataToAppend.size() > 0 && headerTemplate != null) {
                JsonElement headerData = Utils.getJsonElementByPath(json, "data.customProperties.headerData");
                dataToAppend.add(0, new RenderableRecyclerViewAdapter.CellItem(
                        Utils.parseJsonToMap(headerData.getAsString()), headerTemplate.getAsString()
                ));
            }

        }

        // The mere presence of zebraStyle marks every cell with zebraStyle true, whatever its
        // value.
        JsonElement zebraStyle = Utils.getJsonElementByPath(json, "data.customProperties.zebraStyle");
        if (zebraStyle != null) {
            for (RenderableRecyclerViewAdapter.CellItem item : dataToAppend) {
                if (item.getData() != null) {
                    item.getData().put("zebraStyle", true);
                }
            }
        }

        // Every "cell"-prefixed custom property is applied to each cell through a reflective
        // setter, and also stored as a data key with a lowercase first letter unless the data
        // already has that key. Reflection is enabled unless cellPropertyReflectionEnabled parses
        // as false.
        JsonElement customProperties = Utils.getJsonElementByPath(json, "data.customProperties");
        if (customProperties != null) {
            HashMap<String, String> map = Utils.toMap((JsonObject) customProperties);
            boolean isCellPropertyReflectionEnabled = Utils.parseBooleanOrDefault(
                    map.get("cellPropertyReflectionEnabled"), true);
            HashMap<String, Object> cellCustomProperties = null;

            for (RenderableRecyclerViewAdapter.CellItem cellItem : dataToAppend) {
                if (cellItem.getData() == null) {
                    continue;
                }
                Set<Map.Entry<String, String>> entries = map.entrySet();
                for (Map.Entry<String, String> entry: entries) {
                    if (entry.getKey().toLowerCase().startsWith(CELL)) {
                        String key = entry.getKey().replace(CELL, "");
                        String value = entry.getValue();
                        //use cell customProperties and cellType in adapter
                        if (isCellPropertyReflectionEnabled) {
                            if (cellCustomProperties == null) {
                                cellCustomProperties = new HashMap<>();
                            }

                            cellCustomProperties.put(key, value);
                        }
                        Utils.invokeSetter(cellItem, key, value, String.class);

                        String firstDataKey = key.substring(0,1).toLowerCase() + key.substring(1);
                        if (!cellItem.getData().containsKey(firstDataKey)) {
                            cellItem.getData().put(firstDataKey, value);
                        }
                    }
                }
            }

            // The collected properties go to the adapter only when it has none yet, so the first
            // build sets them and later pages do not replace them.
            if (isCellPropertyReflectionEnabled && mAdapter.getCellCustomProperties() == null) {
                mAdapter.setCellCustomProperties(cellCustomProperties);
            }
        }
    }

    /**
     * Method append items to Recycler View.
     * @param itemDataSource   New values to append.
     */
    protected void appendItems(ArrayList<RenderableRecyclerViewAdapter.CellItem> itemDataSource, boolean setValuesNeeded) {
        // Pages are added only when the adapter already holds items; otherwise the page is
        // dropped. Focus is refreshed and touches are enabled afterwards.
        if (itemDataSource == null || itemDataSource.isEmpty()) {
            return;
        }
        if (mAdapter.getItemCount() > 0) {
            mAdapter.addValues(itemDataSource, true, nextPageInsertionOffset, setValuesNeeded);
        }
        updateFocus();
        enableHandlingUserInteractions();
    }

    /**
     * Highlighting is disabled for local-provider lists. The expanded item is marked before the
     * values reach the adapter.
     */
    public void setValues(ArrayList<RenderableRecyclerViewAdapter.CellItem> values, boolean refreshEmptyFromParent) {
        mAdapter.setHighlightedViewEnabled(hasHighlightedItem && getLocalProvider() == null);
        setExpandedItem(values);
        mAdapter.addValues(values, refreshEmptyFromParent);
        // One-shot: after the first values are set, the next page is fetched at once with touches
        // blocked, and the flag is then cleared.
        if (runPaginationAfterValuesSet) {
            disableHandlingUserInteractions();
            mPaginationInProgress = true;
            fetchItems(mLastOffset);
            runPaginationAfterValuesSet = false;
        }
        updateFocus();
    }

    /**
     * Set flag for RenderableAdapter indicating if items contain lazy items.
     *
     * @param containsLazyItems      true if containsLazyItems, otherwise false.
     */
    public void setContainsLazyItems(String containsLazyItems) {
        ((RenderableRecyclerViewAdapter) mRecyclerView.getAdapter()).setContainsLazyItems(Boolean.valueOf(containsLazyItems));
    }

    /**
     * The flag is handed to the adapter currently attached to the RecyclerView.
     */
    public void setRecyclingEnabled(String enabled) {
        ((RenderableRecyclerViewAdapter) mRecyclerView.getAdapter()).setRecyclingEnabled(Utils.toBoolean(enabled));
    }

    /**
     * Set flag for RenderableAdapter indication if items size should be scaled.
     *
     * @param resizeItemViewEnabled      true if contained item size should be scaled, otherwise false.
     */
    public void setResizeItemViewEnabled(String resizeItemViewEnabled) {
        ((RenderableRecyclerViewAdapter) mRecyclerView.getAdapter()).setResizeItemViewEnabled(Boolean.valueOf(resizeItemViewEnabled));
    }

    @Override
    public void setCoordinatorBehavior(String coordinatorBehavior) {
        ViewAttributes.setBehavior(this, coordinatorBehavior);
    }

    @Override
    public void setCollapseMode(String collapseMode) {
        ViewAttributes.setCollapseMode(this, collapseMode);
    }

    @Override
    public void setElevation(String elevation) {
        ViewAttributes.setElevation(this, elevation);
    }

    @Override
    public void setBackgroundColor(String backgroundColor) {
        ViewAttributes.setBackgroundColor(this, backgroundColor);
    }

    @Override
    public void setBackgroundResourceName(String backgroundResourceName) {
        ViewAttributes.setBackgroundDrawable(this, backgroundResourceName);
    }

    @Override
    public void setDimenHeight(String dimenHeight) {
        ViewAttributes.setHeightDimen(this, dimenHeight);
    }

    @Override
    public void setDimenPaddingEnd(String dimenPaddingEnd) {
        ViewAttributes.setPaddingEndDimen(this, dimenPaddingEnd);
    }

    @Override
    public void setDimenPaddingStart(String dimenPaddingStart) {
        ViewAttributes.setPaddingStartDimen(this, dimenPaddingStart);
    }

    @Override
    public void setDimenWidth(String dimenWidth) {
        ViewAttributes.setWidthDimen(this, dimenWidth);
    }

    @Override
    public void setGradientBackground(String gradientBackground) {
        ViewAttributes.setGradientBackground(this, gradientBackground);
    }

    @Override
    public void setHeight(String height) {
        ViewAttributes.setHeight(this, height);
    }

    @Override
    public void setWidth(String width) {
        ViewAttributes.setWidth(this, width);
    }

    @Override
    public void setMarginBottom(String marginBottom) {
        ViewAttributes.setMarginBottom(this, marginBottom);
    }

    @Override
    public void setMarginLeft(String marginLeft) {
        ViewAttributes.setMarginStart(this, marginLeft);
    }

    @Override
    public void setMarginRight(String marginRight) {
        ViewAttributes.setMarginEnd(this, marginRight);
    }

    @Override
    public void setMarginTop(String marginTop) {
        ViewAttributes.setMarginTop(this, marginTop);
    }

    @Override
    public void setScrollFlags(String scrollFlags) {
        ViewAttributes.setScrollFlags(this, scrollFlags);
    }

    /**
     * Set flag for using of default image size in cells.
     *
     * @param useDefaultImageSize if true - builds the image url from imageUrl with the image width, height and file format.
     */
    public void setUseDefaultImageSize(String useDefaultImageSize) {
        // Unparseable input keeps the current value.
        mUseDefaultImageSize = Utils.parseBooleanOrDefault(useDefaultImageSize, mUseDefaultImageSize);
    }

    /**
     * Indicate if more pages available by comparing current position or size of fetched items.
     *
     * @param useNumberOfAllItems set if definite pagination is used
     */
    public void setUseNumberOfAllItems(String useNumberOfAllItems) {
        mUseNumberOfAllItems = Utils.parseBooleanOrDefault(useNumberOfAllItems, mUseNumberOfAllItems);
    }

    /**
     * Hook for subclasses to merge local state into the built items; it does nothing here.
     */
    protected void syncWithLocalData(ArrayList<RenderableRecyclerViewAdapter.CellItem> itemsToSet, String syncWithLocalData) {
    }

    public void setSyncWithLocalData(String syncWithLocalData) {
        mSyncWithLocalData = syncWithLocalData;
    }

    public String getCellTypeName() {
        return mCellTypeName;
    }


    /**
     * Provide ability to support for some filtered list different item size
     *
     * @param supportDifferentSpanSize Is different span size supported
     */
    public void setSupportDifferentSpanSize(String supportDifferentSpanSize) {
        // Parses the flag and installs the span size lookup at once when the current grid
        // qualifies.
        mSupportDifferentSpanSize = Utils.toBoolean(supportDifferentSpanSize);
        setupSpanSizeLookup();
    }

    @Override
    public void setLocalProvider(String localProvider) {
        RenderableHelper.setLocalProvider(this, localProvider);

    }

    /**
     * Stores the value for getPlaceholders and forwards it to the attached adapter.
     */
    public void setCardPerPage(String cardPerPage) {
        this.cardsPerPage = Double.valueOf(cardPerPage);
        RenderableRecyclerViewAdapter recyclerViewAdapter = (RenderableRecyclerViewAdapter) mRecyclerView.getAdapter();
        recyclerViewAdapter.setCardsPerPage(cardsPerPage);
    }

    @Override
    public String getLocalProvider() {
        return RenderableHelper.getLocalProvider(this);
    }

    /**
     * Returns 0 when the manager is neither grid nor linear.
     */
    public int getFirstVisibleItemPosition() {
        if (mLayoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) mLayoutManager).findFirstVisibleItemPosition();
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) mLayoutManager).findFirstVisibleItemPosition();
        }
        return 0;
    }

    public void setColumnCount(String columnCount) {
        setColumnCount(Integer.parseInt(columnCount));
    }

    public void setTabletSpanCount(String tabletSpanCount) {
        setTabletSpanCount(Integer.parseInt(tabletSpanCount));
    }

    /**
     * Each column or tablet count change rebuilds the layout manager through applyOrientation.
     */
    public void setColumnCount(int columnCount) {
        mColumnCount = columnCount;
        applyOrientation();
    }

    public void setTabletSpanCount(int tabletSpanCount) {
        this.mTabletSpanCount = tabletSpanCount;
        applyOrientation();
    }

    /**
     * Set orientation may be:
     * vertical, horizontal, sensor - device rotation defines orientation (portrait, landscape)
     *
     * @param orientation scroll orientation
     */
    public void setOrientation(String orientation) {
        mOrientation = orientation;
        applyOrientation();
    }

    /**
     * The layout manager is rebuilt only when the parsed value actually changes; unparseable input
     * means true.
     */
    public void setUseLegacyHorizontalLayoutManager(String useLegacyHorizontalLayoutManager) {
        boolean value = Utils.parseBooleanOrDefault(useLegacyHorizontalLayoutManager, true);
        if (this.useLegacyHorizontalLayoutManager != value) {
            this.useLegacyHorizontalLayoutManager = value;
            applyOrientation();
        }
    }

    /**
     * Looks up a public static field of android.view.Gravity by name, for example "CENTER", and
     * applies its value to this layout. An unknown name only prints a stack trace.
     */
    public void setGravity(String gravity) {
        if (TextUtils.isEmpty(gravity)) {
            return;
        }
        try {
            // gravity is the name of a constant of android.view.Gravity
            setGravity(Gravity.class.getDeclaredField(gravity).getInt(Gravity.class));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void setSpacing(String spacing) {
        setSpacing(Integer.parseInt(spacing));
    }

    public void setSpacing(int mSpacing) {
        this.mSpacing = Utils.dpToPx(mSpacing);
    }

    public void setHorizontalSpacing(String horizontalSpacing) {
        setHorizontalSpacing(Integer.parseInt(horizontalSpacing));
    }

    public void setHorizontalSpacing(int mHorizontalSpacing) {
        this.mHorizontalSpacing = Utils.dpToPx(mHorizontalSpacing);
    }

    public void setVerticalSpacing(String verticalSpacing) {
        setVerticalSpacing(Integer.parseInt(verticalSpacing));
    }

    public void setVerticalSpacing(int mVerticalSpacing) {
        this.mVerticalSpacing = Utils.dpToPx(mVerticalSpacing);
    }

    public void setIncludeEdge(String includeEdge) {
        setIncludeEdge(Utils.parseBooleanOrDefault(includeEdge, mIncludeEdge));
    }

    public void setIncludeEdge(boolean includeEdge) {
        this.mIncludeEdge = includeEdge;
    }

    /**
     * Boolean.parseBoolean treats any value other than "true" (ignoring case) as false.
     */
    public void setPaginationEnabled(String paginationEnabled) {
        setPaginationEnabled(Boolean.parseBoolean(paginationEnabled));
    }

    public void setPaginationEnabled(boolean paginationEnabled) {
        this.mPaginationEnabled = paginationEnabled;
    }

    /**
     * A RecyclerView accepts only one fling listener and SnapHelper.attachToRecyclerView throws
     * when another is already set, so at most one of the snap setters may be enabled.
     */
    public void setStartSnapEnabled(String startSnapEnabled) {
        if (Utils.toBoolean(startSnapEnabled)) {
            new StartSnapHelper().attachToRecyclerView(mRecyclerView);
        }
    }

    public void setPagerSnapHelperEnabled(String snapHelperEnabled) {
        if (Utils.toBoolean(snapHelperEnabled)) {
            SnapHelper pagerSnapHelper = new PagerSnapHelper();
            pagerSnapHelper.attachToRecyclerView(mRecyclerView);
        }
    }

    /**
     * Attaches a "linear" or "pager" snap helper which adds the snap distance offsets
     * for all but the first and the last item.
     */
    public void setSnapBehavior(String snapBehavior) {
        // Snap distances are increased by the configured offsets except when the target is the
        // first or last item. The target is recorded in findTargetSnapPosition during a fling;
        // until a fling happens it stays 0, so no offset is added.
        if (TextUtils.isEmpty(snapBehavior)) {
            return;
        }
        SnapHelper snapHelper = null;
        switch (snapBehavior) {
            case "linear":
                snapHelper = new LinearSnapHelper() {
                    int targetSnapPosition;

                    @Override
                    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
                        int[] distance = super.calculateDistanceToFinalSnap(layoutManager, targetView);
                        if (targetSnapPosition != 0 && targetSnapPosition != mAdapter.getItemCount() - 1) {
                            distance[0] += horizontalSnapDistanceOffset;
                            distance[1] += verticalSnapDistanceOffset;
                        }
                        return distance;
                    }

                    @Override
                    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                        return targetSnapPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
                    }
                };
                break;
            case "pager":
                snapHelper = new PagerSnapHelper() {
                    int targetSnapPosition;

                    @Override
                    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
                        int[] distance = super.calculateDistanceToFinalSnap(layoutManager, targetView);
                        if (targetSnapPosition != 0 && targetSnapPosition != mAdapter.getItemCount() - 1) {
                            distance[0] += horizontalSnapDistanceOffset;
                            distance[1] += verticalSnapDistanceOffset;
                        }
                        return distance;
                    }

                    @Override
                    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                        return targetSnapPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
                    }
                };
                break;
            default:
                NitroLogger.logWarningFormat("SnapHelper for specified '%s' snap behavior not found", snapBehavior);
                break;
        }
        if (snapHelper != null) {
            snapHelper.attachToRecyclerView(mRecyclerView);
        }
    }

    /**
     * @param offset The offset at which the items of the next page are inserted
     */
    public void setNextPageInsertionOffset(String offset) {
        // Only integer text is accepted; anything else is logged and the previous offset stays.
        if (Utils.isInteger(offset)) {
            nextPageInsertionOffset = Integer.parseInt(offset);
        } else {
            NitroLogger.logErrorFormat("setNextPageInsertionOffset is called with invalid value: %s", offset);
        }
    }

    /**
     * Set number indicating which first items should be skipped.
     *
     * @param skipSpacingStart top items to be skipped
     */
    public void setSkipSpacingStart(String skipSpacingStart) {
        setSkipSpacingStart(Integer.parseInt(skipSpacingStart));
    }

    public void setSkipSpacingStart(int mSkipSpacingStart) {
        this.mSkipSpacingStart = mSkipSpacingStart;
    }

    /**
     * Set number indicating how many last items should be skipped.
     *
     * @param skipSpacingEnd last items to be skipped
     */
    public void setSkipSpacingEnd(String skipSpacingEnd) {
        if (Utils.isInteger(skipSpacingEnd)) {
            mSkipSpacingEnd = Integer.parseInt(skipSpacingEnd);
        } else {
            NitroLogger.logErrorFormat("setSkipSpacingEnd(...) is called with invalid value: %s", skipSpacingEnd);
        }
    }

    public void setHorizontalSnapDistanceOffset(String snapDistanceOffset) {
        horizontalSnapDistanceOffset = Utils.dpToPx(Integer.parseInt(snapDistanceOffset));
    }

    public void setVerticalSnapDistanceOffset(String snapDistanceOffset) {
        verticalSnapDistanceOffset = Utils.dpToPx(Integer.parseInt(snapDistanceOffset));
    }

    /**
     * Both width and height must resolve through getRelativeLayoutRuleId, otherwise the
     * RecyclerView's layout params are left unchanged.
     */
    public void setLayoutParams(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }

        HashMap<String, String> params = Utils.parseJsonToMap(json);
        Integer width = Utils.getRelativeLayoutRuleId(params.get("width"));
        Integer height = Utils.getRelativeLayoutRuleId(params.get("height"));
        if (width == null || height == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = mRecyclerView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mRecyclerView.setLayoutParams(layoutParams);
    }

    public void setPlaceholderLayoutName(String value) {
        this.placeholderLayoutName = value;
    }

    /**
     * Posts a keyboard_dismiss event on every touch and returns false, so the RecyclerView still
     * handles the touch.
     */
    public void setHideKeyboardOnTouch(String hideKeyboardOnTouch) {
        if (Utils.parseBooleanOrDefault(hideKeyboardOnTouch, false)) {
            mRecyclerView.setOnTouchListener((view, motionEvent) -> {
                EventBus.getDefault().post(new NitroEvent("keyboard_dismiss"));
                return false;
            });
        }
    }

    /**
     * The dp value is stored in pixels and pushed at once to the current manager when it supports
     * extra space.
     */
    public void setExtraLayoutSpace(String extraLayoutSpace) {
        if (!Utils.isInteger(extraLayoutSpace)) {
            NitroLogger.logErrorFormat("setExtraLayoutSpace is called with invalid value: %s", extraLayoutSpace);
            return;
        }
        this.extraLayoutSpace = Utils.dpToPx(Integer.parseInt(extraLayoutSpace));
        setupExtraLayoutSpace();
    }

    public void setInitialPrefetchItemCount(String initialPrefetchItemCount) {
        if (!Utils.isInteger(initialPrefetchItemCount)) {
            return;
        }
        this.initialPrefetchItemCount = Integer.parseInt(initialPrefetchItemCount);
        setupInitialPrefetchItemCount();
    }

    /**
     * A count of 0 means unset, and the manager's own default stays.
     */
    public void setupInitialPrefetchItemCount() {
        if (this.initialPrefetchItemCount == 0) {
            return;
        }

        if (mLayoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager)mLayoutManager).setInitialPrefetchItemCount(initialPrefetchItemCount);
        }
    }

    /**
     * Non-integer input is ignored.
     */
    public void setItemViewCacheSize(String cacheSize) {
        if (!Utils.isInteger(cacheSize)) {
            return;
        }
        mRecyclerView.setItemViewCacheSize(Integer.parseInt(cacheSize));
    }

    /**
     * Comma-separated raw integers, first for the start edge and then the end edge, used without
     * dp conversion. For example, "16,8" gives EdgeItemsDecoration(16, 8); a missing or
     * unparseable part stays 0.
     */
    public void setListMargin(String json) {
        String[] margins = json.split(",");
        int res[] = new int[2];
        for (int i = 0; i < margins.length; i++) {
            try {
                res[i] = Integer.parseInt(margins[i]);
            } catch (NumberFormatException e) {
                NitroLogger.logWarning(e.getMessage());
            }
        }
        mRecyclerView.addItemDecoration(new EdgeItemsDecoration(res[0], res[1]));
    }

    public void setFirstItemBackgroundResource(String backgroundResourceName) {
        mFirstItemBackground = Utils.getDrawableByName(backgroundResourceName);
    }

    public void setFirstItemPaddingTop(String paddingTop) {
        mFirstItemPaddingTop = Utils.dpToPx(Integer.parseInt(paddingTop));
    }

    public void setLastItemBackgroundResource(String backgroundResourceName) {
        mLastItemBackground = Utils.getDrawableByName(backgroundResourceName);
    }

    public void setLastItemPaddingBottom(String paddingBottom) {
        mLastItemPaddingBottom = Utils.dpToPx(Integer.parseInt(paddingBottom));
    }

    @Override
    public View getRefreshView() {
        return this;
    }

    public void setImageFileFormat(String imageFileFormat) {
        this.imageFileFormat = imageFileFormat;
    }

    /**
     * A value set on this view wins; otherwise the client config's "imageFileFormat" is used, with
     * "jpeg" when the config has none.
     */
    private String getImageFileFormat() {
        final String defaultValue = "jpeg";
        final String valueFromConfig = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("imageFileFormat", defaultValue);
        if (imageFileFormat != null) {
            return imageFileFormat;
        }
        return valueFromConfig;
    }

    /**
     * Accepts a JSON object with "enable" and an optional "color" resource name. If parsing fails
     * for any reason, the whole string is read as a boolean instead, so "true" adds a default
     * divider.
     */
    public void setSeparatorEnabled(String json) {
        boolean shouldEnableSeparator;
        int dividerLineColorRes = -1;
        try {
            JsonObject itemDecorationSettings = new Gson().fromJson(json, JsonObject.class);
            shouldEnableSeparator = Boolean.parseBoolean(itemDecorationSettings.get(SEPARATOR_ENABLE_KEY).getAsString());
            if (itemDecorationSettings.has(SEPARATOR_COLOR_KEY)) {
                String color = itemDecorationSettings.get(SEPARATOR_COLOR_KEY).getAsString();
                dividerLineColorRes = getResources().getIdentifier(color, "color", getContext().getPackageName());
            }

            setSeparatorEnabled(shouldEnableSeparator, dividerLineColorRes);

        } catch (Exception e) {
            setSeparatorEnabled(Boolean.parseBoolean(json), -1);
        }
    }

    /**
     * Dividers follow the current manager's orientation; GridLayoutManager is a
     * LinearLayoutManager, so grids pass the cast as well. A color id of -1 keeps the default
     * divider drawable.
     */
    public void setSeparatorEnabled(boolean enabled, int colorResourceId) {
        if (enabled) {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), ((LinearLayoutManager)mLayoutManager).getOrientation());
            if (colorResourceId != -1) {
                Drawable divider = new ColorDrawable(ContextCompat.getColor(getContext(), colorResourceId));
                dividerItemDecoration.setDrawable(divider);
            }
            mRecyclerView.addItemDecoration(dividerItemDecoration);
        }
    }

    /**
     * A configured emptyViewText is treated as a string name to translate; otherwise the helper's
     * no-data text is used.
     */
    @Override
    public String getEmptyViewText() {
        JsonObject jsonObject = getRenderDelegate().getJson();
        JsonElement emptyViewText = Utils.getJsonElementByPath(jsonObject, String.format("%s.%s.%s", "data", "customProperties", "emptyViewText"));
        if (emptyViewText != null) {
            return LocalizationManager.getInstance().getTranslatedStringByName(emptyViewText.getAsString());
        }
        return EmptyViewHelper.getNoDataText(this);
    }

    /**
     * Only false has an effect: it removes the item animator, and nothing restores it.
     */
    @Override
    public void setAnimateLayoutChanges(String animateLayoutChanges) {
        boolean value = Utils.parseBooleanOrDefault(animateLayoutChanges, true);
        if (!value) {
            mRecyclerView.setItemAnimator(null);
        }
    }

    /**
     * Unparseable input keeps the RecyclerView's current setting.
     */
    public void setNestedScrollingEnabled(String nestedScrollingEnabled) {
        boolean value = Utils.parseBooleanOrDefault(nestedScrollingEnabled, mRecyclerView.isNestedScrollingEnabled());
        mRecyclerView.setNestedScrollingEnabled(value);
    }

    public void setOnScrolledListener(OnScrolledListener onScrolledListener) {
        this.onScrolledListener = onScrolledListener;
    }

    public void changeLastItemDecorationHeight(int marginVertical) {
        if (lastItemDecoration != null) {
            lastItemDecoration.setMarginVertical(marginVertical);
        }
    }

    /**
     * decorationIsAdded keeps a single last-item decoration attached. Its height can be changed
     * later through changeLastItemDecorationHeight without being added again.
     */
    public void addLastItemDecoration(int marginVertical) {
        if (!decorationIsAdded) {
            lastItemDecoration = new LastItemDecoration(marginVertical);
            mRecyclerView.addItemDecoration(lastItemDecoration);
            decorationIsAdded = true;
        }
    }

    public void removeLastItemDecoration() {
        if (decorationIsAdded && lastItemDecoration != null) {
            mRecyclerView.removeItemDecoration(lastItemDecoration);
            decorationIsAdded = false;
        }
    }
    public void setRefreshEmptyFromParent(String refreshFromParent) {
        mRefreshFromParent = Utils.parseBooleanOrDefault(refreshFromParent, mRefreshFromParent);
    }

    public void setShouldConvertRawResponseOfPages(String shouldConvertRawResponseOfPages) {
        setShouldConvertRawResponseOfPages(Utils.parseBooleanOrDefault(shouldConvertRawResponseOfPages, true));
    }

    /**
     * Unparseable input disables the fallback, whereas the field starts out as true.
     */
    public void setShouldRenderDefaultCellItemsIfEmptySubstructures(String shouldRenderDefaultCellItemsIfEmptySubstructures) {
        setShouldRenderDefaultCellItemsIfEmptySubstructures(Utils.parseBooleanOrDefault(shouldRenderDefaultCellItemsIfEmptySubstructures, false));
    }

    /**
     * Setting the same adapter again makes the RecyclerView go through its adapter change,
     * rebinding views from the current data.
     */
    public void resetAdapterState() {
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Null data is ignored, and the data is rejected without a fixed cell type, because
     * convertToCellItems assigns that type to every item.
     */
    public void setData(ArrayList<HashMap<String, Object>> data) {
        if (data == null) {
            return;
        }

        if (TextUtils.isEmpty(mCellTypeName)) {
            NitroLogger.logError("Cell type must be defined on setting data only");
            return;
        }
        setValues(convertToCellItems(data), true);
    }

    /**
     * The adapter is detached first because RecyclerView.Adapter does not allow changing stable
     * ids while observers are registered, then attached again.
     */
    public void setHasStableIds(String hasStableIds) {
        mRecyclerView.setAdapter(null);
        mAdapter.setHasStableIds(Utils.parseBooleanOrDefault(hasStableIds, false));
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Each key present updates its field, and keys that are absent leave the earlier settings in
     * place. An empty map changes nothing.
     */
    public void setPreFilteringCriteria(HashMap preFilteringCriteria) {
        if (Utils.isEmptyMap(preFilteringCriteria)) {
            return;
        }

        if (preFilteringCriteria.containsKey(PRE_FILTERING_PATH_TO_ARRAY)) {
            this.preFilteringPathToArray = String.valueOf(preFilteringCriteria.get(PRE_FILTERING_PATH_TO_ARRAY));
        }

        if (preFilteringCriteria.containsKey(PRE_FILTERING_ATTR_KEY_PATH)) {
            this.preFilteringAttrKeyPath = String.valueOf(preFilteringCriteria.get(PRE_FILTERING_ATTR_KEY_PATH));
        }

        if (preFilteringCriteria.containsKey(PRE_FILTERING_ATTR_VALUE_KEY)) {
            Context context = getContext();
            if (context instanceof RenderableActivity) {
                RenderableActivity renderableActivity = (RenderableActivity) context;
                this.preFilteringAttrExpectedValue =
                        Utils.getValueByPath(renderableActivity.mData, String.valueOf(preFilteringCriteria.get(PRE_FILTERING_ATTR_VALUE_KEY)));
            }
        }

        if (preFilteringCriteria.containsKey(PRE_FILTERING_ATTR_VALUE)) {
            this.preFilteringAttrExpectedValue = preFilteringCriteria.get(PRE_FILTERING_ATTR_VALUE);
        }

        if (preFilteringCriteria.containsKey(PRE_FILTERING_PREDICATE)) {
            String predicate = String.valueOf(preFilteringCriteria.get(PRE_FILTERING_PREDICATE));
            // Ordering predicates cast the entry value to Comparable and return false on any
            // exception, such as a null value or mismatched types. "==" and "!=" use
            // Objects.equals. An unknown symbol keeps the previous predicate.
            switch (predicate) {
                case ">":
                    this.preFilteringPredicate = map -> {
                        try {
                            return ((Comparable) Utils.getValueByPath(map, preFilteringAttrKeyPath)).compareTo(preFilteringAttrExpectedValue) > 0;
                        } catch (Exception e) {
                            return false;
                        }
                    };
                    break;
                case "<":
                    this.preFilteringPredicate = map -> {
                        try {
                            return ((Comparable) Utils.getValueByPath(map, preFilteringAttrKeyPath)).compareTo(preFilteringAttrExpectedValue) < 0;
                        } catch (Exception e) {
                            return false;
                        }
                    };
                    break;
                case ">=":
                    this.preFilteringPredicate = map -> {
                        try {
                            return ((Comparable) Utils.getValueByPath(map, preFilteringAttrKeyPath)).compareTo(preFilteringAttrExpectedValue) >= 0;
                        } catch (Exception e) {
                            return false;
                        }
                    };
                    break;
                case "<=":
                    this.preFilteringPredicate = map -> {
                        try {
                            return ((Comparable) Utils.getValueByPath(map, preFilteringAttrKeyPath)).compareTo(preFilteringAttrExpectedValue) <= 0;
                        } catch (Exception e) {
                            return false;
                        }
                    };
                    break;
                case "==":
                    this.preFilteringPredicate = map -> Objects.equals(Utils.getValueByPath(map, preFilteringAttrKeyPath), preFilteringAttrExpectedValue);
                    break;
                case "!=":
                    this.preFilteringPredicate = map -> !Objects.equals(Utils.getValueByPath(map, preFilteringAttrKeyPath), preFilteringAttrExpectedValue);
                    break;
            }
        }
    }

    /**
     * Non-integer input is logged and ignored, so the earlier count stays.
     */
    public void setIgnoredByPagingItemsCount(String ignoredByPagingItemsCount) {
        if (!Utils.isInteger(ignoredByPagingItemsCount)) {
            NitroLogger.logErrorFormat("setIgnoredByPagingItemsCount is called with invalid value: %s", ignoredByPagingItemsCount);
            return;
        }
        this.ignoredByPagingItemsCount = Integer.parseInt(ignoredByPagingItemsCount);
    }

    /**
     * Takes a comma-separated list of template names with spaces removed, for example "a, b". Each
     * name resolved to a layout id gets a recycled view pool limit of 0 for that view type; names
     * that do not resolve are logged and skipped.
     */
    public void setDisableRecyclingOfTemplates(String disableRecyclingOfTemplates) {
        if (TextUtils.isEmpty(disableRecyclingOfTemplates)) {
            return;
        }

        String[] templates = disableRecyclingOfTemplates
                .replaceAll(" ", "")
                .split(",");
        for (String templateName: templates) {
            String internalName = getRenderDelegate().getInternalTemplateName(templateName);
            if (TextUtils.isEmpty(internalName)) {
                NitroLogger.logWarningFormat("Internal template name is not found for template: %s", templateName);
                continue;
            }

            int layoutId = Utils.getLayoutResourceId(internalName);
            if (layoutId == 0) {
                NitroLogger.logWarningFormat("Layout ID is not found for template: %s", internalName);
                continue;
            }
            mRecyclerView.getRecycledViewPool().setMaxRecycledViews(layoutId, 0);
        }
    }

    /**
     * The flag is consumed by the next setValues call.
     */
    public void setRunPaginationAfterValuesSet(boolean runPaginationAfterValuesSet) {
        this.runPaginationAfterValuesSet = runPaginationAfterValuesSet;
    }

    public void setRunPaginationAfterValuesSet(String runPaginationAfterValuesSet) {
        setRunPaginationAfterValuesSet(Utils.parseBooleanOrDefault(runPaginationAfterValuesSet, false));
    }

    /**
     * From here on the Renderable accessors forward to RenderableHelper or FocusHelper with this
     * view, so this class keeps no fields for structure names, query parameters, tracking or focus
     * state.
     */
    @Override
    public Activity getActivity(View view) {
        return RenderableHelper.findActivity(this, view);
    }

    @Override
    public APIManager getAPIManager() {
        return RenderableHelper.getApiManager(this);
    }

    @Override
    public DynamicRenderer.RenderState getRenderState() {
        return RenderableHelper.getRenderState(this);
    }

    @Override
    public void setHasBack(String hasBack) {
        RenderableHelper.setHasBack(this, hasBack);
    }

    @Override
    public String getHasBack() {
        return RenderableHelper.getHasBack(this);
    }

    @Override
    public String getRootStructureName() {
        return RenderableHelper.getRootStructureName(this);
    }

    @Override
    public void setRootStructureName(String structureRoot) {
        RenderableHelper.setRootStructureName(this, structureRoot);
    }

    @Override
    public void setStructureId(String structureId) {
        RenderableHelper.setStructureId(this, structureId);
    }

    @Override
    public void setStructureCustomScheme(String customScheme) {
        RenderableHelper.setStructureCustomScheme(this, customScheme);
    }

    @Override
    public void setStructureQueryParams(String structureQueryParams) {
        RenderableHelper.setStructureQueryParams(this, structureQueryParams);
    }

    @Override
    public void setStructureQueryParams(Object structureQueryParams) {
        RenderableHelper.setStructureQueryParamsFromObject(this, structureQueryParams);
    }

    @Override
    public String getStructureId() {
        return RenderableHelper.getStructureId(this);
    }

    @Override
    public String getStructureCustomScheme() {
        return RenderableHelper.getStructureCustomScheme(this);
    }

    @Override
    public HashMap getStructureQueryParams() {
        return RenderableHelper.getStructureQueryParams(this);
    }

    @Override
    public JsonObject getJson() {
        return RenderableHelper.getJson(this);
    }

    @Override
    public void setClickUrl(String clickUrl) {
        RenderableHelper.setClickUrl(this, clickUrl);
    }

    @Override
    public String getClickUrl() {
        return RenderableHelper.getClickUrl(this);
    }

    @Override
    public void setQueryValue(String queryValue) {
        RenderableHelper.setQueryValue(this, queryValue);
    }

    @Override
    public String getQueryValue() {
        return RenderableHelper.getQueryValue(this);
    }

    @Override
    public HashMap getQueryParameters() {
        return RenderableHelper.getQueryParameters(this);
    }

    @Override
    public void setQueryParameters(HashMap queryParameters) {
        RenderableHelper.setQueryParameters(this, queryParameters);
    }

    @Override
    public void setNavigation(String navigation) {
        RenderableHelper.applyNavigation(this, navigation);
    }

    @Override
    public String getClickUrlParams() {
        return RenderableHelper.getClickUrlParams(this);
    }

    @Override
    public void setClickUrlParams(String clickUrlParams) {
        RenderableHelper.setClickUrlParams(this, clickUrlParams);
    }

    @Override
    public void setTrackingConfig(String trackingConfigJson) {
        RenderableHelper.setTrackingConfig(this,trackingConfigJson);
    }
    @Override
    public HashMap getTrackingConfig() {
        return RenderableHelper.getTrackingConfig(this);
    }

    @Override
    public String getStructureName() {
        return RenderableHelper.getStructureName(this);
    }

    @Override
    public void setStructureName(String structureName) {
        RenderableHelper.setStructureName(this, structureName);
    }

    @Override
    public String getReloadProperty() {
        return RenderableHelper.getReloadProperty(this);
    }

    @Override
    public void setReloadProperty(String reloadProperty) {
        RenderableHelper.setReloadProperty(this, reloadProperty);
    }

    @Override
    public boolean isLazyRenderOnEvent() {
        return RenderableHelper.isLazyRenderOnEvent(this);
    }

    @Override
    public void setLazyRenderOnEvent(boolean lazyRenderOnEvent) {
        RenderableHelper.setLazyRenderOnEvent(this, lazyRenderOnEvent);
    }

    @Override
    public void setFocusHandlingEnabled(boolean isEnabled) {
        RenderableHelper.setFocusHandlingEnabled(this, isEnabled);
    }

    @Override
    public boolean isFocusHandlingEnabled() {
        return RenderableHelper.isFocusHandlingEnabledAndVisible(this);
    }

    /**
     * The threshold is stored through the helper first and then read back into the RecyclerView,
     * so both use the same value.
     */
    @Override
    public void setVisibilityPercentageThreshold(String visibilityPercentageThreshold) {
        RenderableHelper.setVisibilityPercentageThreshold(this, visibilityPercentageThreshold);
        mRecyclerView.setVisibilityPercentageThreshold(getVisibilityPercentageThreshold());
    }

    @Override
    public int getVisibilityPercentageThreshold() {
        return RenderableHelper.getVisibilityPercentageThreshold(this);
    }

    @Override
    public boolean isLazyRenderingEnabled() {
        return RenderableHelper.isLazyRenderingEnabled(this);
    }

    @Override
    public void setLazyRenderingEnabled(boolean isLazyRenderingEnabled) {
        RenderableHelper.setLazyRenderingEnabled(this, isLazyRenderingEnabled);
    }

    @Override
    public boolean isActivityFinished() {
        return RenderableHelper.isActivityFinished(this);
    }

    @Override
    public boolean isInFocus() {
        return RenderableHelper.isInFocus(this);
    }

    @Override
    public void setInFocus(boolean isInFocus) {
        RenderableHelper.setInFocus(this, isInFocus);
    }

    @Override
    public com.quaravex.nitro.templates.interfaces.Focusable getCurrentViewInFocus() {
        return RenderableHelper.getCurrentViewInFocus(this);
    }

    @Override
    public void onLostFocus() {
        RenderableHelper.loseFocus(this);
    }

    @Override
    public void onNewFocusCaptured(com.quaravex.nitro.templates.interfaces.Focusable newFocusedView) {
        FocusHelper.onNewFocusCaptured(this, newFocusedView);
    }

    @Override
    public void setCurrentViewInFocus(com.quaravex.nitro.templates.interfaces.Focusable currentViewInFocus) {
        RenderableHelper.setCurrentViewInFocus(this, currentViewInFocus);
    }

    @Override
    public String getViewTag() {
        return RenderableHelper.getViewTag(this);
    }

    @Override
    public void setViewTag(String viewTag) {
        RenderableHelper.setViewTag(this, viewTag);
    }

    @Override
    public String[] getViewTagPath(String path) {
        return RenderableHelper.getViewTagPath(this, path);
    }

    @Override
    public View getViewByViewTagPath(String viewTagPath) {
        return RenderableHelper.findViewByTagPath(this, viewTagPath);
    }

    @Override
    public void refreshWithURL(String url, Boolean filterElements, RenderCallback completion, final Object... queryParams) {
        RenderableHelper.refreshWithUrl(this, url, filterElements, completion, queryParams);
    }

    @Override
    public void refreshWithURL(String url, Boolean filterElements, boolean updateStructureValues, RenderCallback completion, Object... queryParams) {
        RenderableHelper.refreshWithUrlCached(this, url, filterElements, updateStructureValues, completion, queryParams);
    }

    @Override
    public void refreshWithURL(String url, Boolean filterElements, boolean hasBack, boolean updateStructureValues, boolean skipResultsCheck, RenderCallback completion, Object... queryParams) {
        RenderableHelper.refreshWithUrlFlags(this, url, filterElements, hasBack, updateStructureValues, skipResultsCheck, completion, queryParams);
    }

    @Override
    public void refreshWithURL(String url, Boolean filterElements, boolean updateStructureValues, boolean skipResultsCheck, boolean skipResultsCheckRecursively, JsonObject validJson, RenderCallback completion, Object... queryParams) {
        RenderableHelper.refreshWithUrlAndParams(this, url, filterElements, updateStructureValues, skipResultsCheck, skipResultsCheckRecursively, validJson, completion, queryParams);
    }

    @Override
    public void render(String url, boolean updateStructureValues, RenderCallback completion) {
        RenderableHelper.renderUrlWithFlag(this, url, updateStructureValues, completion);
    }

    @Override
    public void render(String url, boolean updateStructureValues, JsonObject itemsToRender, RenderCallback completion) {
        RenderableHelper.renderUrlWithParams(this, url, updateStructureValues, itemsToRender, completion);
    }

    @Override
    public void setLazyRenderingEnabled(String value) {
        RenderableHelper.setLazyRenderingEnabledFromString(this, value);
    }

    /**
     * After the flag is stored, the value reported by isFocusHandlingEnabled is what the
     * RecyclerView receives.
     */
    @Override
    public void setFocusHandlingEnabled(String value) {
        RenderableHelper.setFocusHandlingEnabledFromString(this, value);
        mRecyclerView.setFocusHandlingEnabled(isFocusHandlingEnabled());
    }

    @Override
    public void setLazyRenderOnEvent(String value) {
        RenderableHelper.setLazyRenderOnEventFromString(this, value);
    }

    public void setSections(String sections) {
        this.sections = sections;
    }

    public void setShouldConvertRawResponseOfPages(boolean value) {
        shouldConvertRawResponseOfPages = value;
    }

    public void setShouldRenderDefaultCellItemsIfEmptySubstructures(boolean shouldRender) {
        shouldRenderDefaultCellItemsIfEmptySubstructures = shouldRender;
    }
}
