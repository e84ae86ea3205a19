/*
 * Shows a horizontally paged carousel of JSON items with a title, an optional action button, a
 * page indicator and optional timed auto-rotation. render fills mData from the substructure
 * entries of its JSON, then sets up the pager, adapter and indicator and sets the item total; the
 * carousel passes itself to the adapter, which reads items through getItemAt and getItemCount. In
 * looping mode the pager jumps back toward position 500 whenever it reaches position 0 or 999. In
 * infinite mode it requests more entries from the structure service as the user nears the last
 * loaded one, and it blocks backward swipes beyond a trailing back buffer. Auto-rotation pauses
 * while the user drags and resumes when the pager goes idle or the activity resumes.
 */
package com.quaravex.nitro.templates.carousel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.api.HttpStatusChecks;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.templates.DynamicImageButton;
import com.quaravex.nitro.templates.DynamicTextView;
import com.quaravex.nitro.templates.RenderableConstraintLayout;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Utils;

import app.renderutil.RenderableHelper;

import java.util.HashMap;

/**
 * Setters that touch child views need inflation to have finished, and the values read in
 * initViewPager (image size, shadow, custom images, indicator type) only take effect if they are
 * set before render.
 */
public class RenderableCarousel extends RenderableConstraintLayout implements ViewPagerDataSource {
    private DynamicTextView mTextViewTitle;
    private CarouselPagerAdapter adapter;
    private Integer imageHeight;
    private Integer imageWidth;
    private boolean showShadow = true;

    private JsonArray mData = new JsonArray();

    private DynamicImageButton mButtonAction;
    /**
     * Item total reported to the adapter: the loaded size in looping mode, but the server's
     * pagination total in infinite mode, so it can exceed mData.size().
     */
    private Integer mFetchedDataTotalCount = 0;
    /**
     * Number of entries in mData that came from a single data object rather than a paged entries
     * list; it is subtracted when the fetch offset is computed.
     */
    private int staticItemsCount = 0;
    /**
     * True while a fetchDataAt request is waiting for its response.
     */
    private boolean mIsFetching = false;

    private long mAutorotateInterval = 0;
    /**
     * Advances one page through the indicator. It does not repost itself; the next step is
     * scheduled when the pager's scroll state returns to idle and onPageScrollStateChanged calls
     * startAutoRotation.
     */
    private Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            int current = mViewPager.getCurrentItem();
            pageIndicator.setCurrentItem(current + 1);
        }
    };
    /**
     * Stays -1 until setBackBufferCount runs; in infinite mode, pages more than this many behind
     * the current one become unreachable.
     */
    private int mBackBufferCount = -1;
    private boolean mIsInfinite = false;
    private String mActionUrl = null;
    private String mActionButtonUrl = null;
    private PageIndicator pageIndicator;
    private PageIndicator.IndicatorType indicatorType;
    private String carouselRatio;
    private RenderableCarouselViewPager mViewPager;
    private boolean useCustomImages;

    public RenderableCarousel(Context context) {
        super(context);
        this._init();
    }
    public RenderableCarousel(Context context, AttributeSet attrs){
        super(context);
        this._init();
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.RenderableCarousel,
                0, 0
        );
        try{
            // A missing attribute defaults to the LINE id, and a missing ratio leaves
            // carouselRatio null, which setRatio skips.
            int indicatorTypeId = a.getInt(R.styleable.RenderableCarousel_indicatorType, PageIndicator.IndicatorType.LINE.id);
            indicatorType = PageIndicator.IndicatorType.fromId(indicatorTypeId);
            carouselRatio = a.getString(R.styleable.RenderableCarousel_ratio);
        }
        finally{
            a.recycle();
        }
    }

    private void _init() {
        int value = ViewCompat.generateViewId();
        this.setId(value);
    }

    @SuppressWarnings("unchecked")
    private void addData(JsonObject json) {
        if(json == null)
            return;

        JsonArray substructures = (JsonArray) Utils.getJsonElementByPath(json, String.format("%s", "substructure"));
        for (JsonElement structure : substructures) {
            JsonArray array = (JsonArray) Utils.getJsonElementByPath(structure.getAsJsonObject(), String.format("%s.%s", "data", "entries"));
            if (array != null)
                for (int i = 0; i < array.size(); i++)
                    mData.add(array.get(i));
            else {
                JsonObject data = (JsonObject) Utils.getJsonElementByPath(structure.getAsJsonObject(), String.format("%s", "data"));
                if ( data != null) {
                    appendCustomPropertiesToData(data);
                    mData.add(data);
                    // Counted so that fetchDataAt's offset covers only paged entries.
                    ++staticItemsCount;
                }
            }
        }
    }

    private void addPageIndicator(){
        pageIndicator = PageIndicatorFactory.createPageIndicator(indicatorType, getContext());
        pageIndicator.setViewPager(mViewPager);
        addView((View) pageIndicator);
    }

    /**
     * Copies customProperties.id and customProperties.title onto the item itself and removes every
     * double-quote character, so a title stored with embedded quotes around Hits becomes Hits.
     */
    private void appendCustomPropertiesToData(JsonObject jsonObject) {
        JsonElement customProperties = Utils.getJsonElementByPath(jsonObject, "customProperties");
        if (customProperties == null)
            return;

        JsonElement idElement = Utils.getJsonElementByPath(customProperties.getAsJsonObject(), "id");
        if (idElement != null) {
            String id = idElement.getAsString().replaceAll("\"", "");
            jsonObject.add("id", new JsonPrimitive(id));
        }

        JsonElement titleElement = Utils.getJsonElementByPath(customProperties.getAsJsonObject(), "title");
        if (titleElement != null) {
            String title = titleElement.getAsString().replaceAll("\"", "");
            jsonObject.add("title", new JsonPrimitive(title));
        }
    }

    /**
     * Requests the structure page that starts at index, passed as the offset parameter, for this
     * carousel's fragment path under the activity's root structure. Only one request runs at a
     * time: calls made while one is pending are dropped, not queued.
     */
    private void fetchDataAt(final Integer index) {
        if (mIsFetching)
            return;
        mIsFetching = true;
        HashMap<String, String> parameters = new HashMap<String, String>() {{
            put("offset", String.valueOf(index));
        }};

        HashMap<String, String> customParameters = APIManager.getCustomParamsForService("structure", parameters);
        String path = Utils.joinPath(((Renderable) getActivity(this)).getRootStructureName(), "fragment", getStructureId());
        APIManager.getInstance().performCall("structure", "structure", (call, params, response, loadedObject, statusCode) -> {
            // The flag is cleared for every status, so a failed request can be retried on a later
            // page selection; only a successful response is appended and announced to the adapter.
            mIsFetching = false;
            if (HttpStatusChecks.isSuccessful(statusCode)) {
                addData((JsonObject) response);
                mViewPager.getAdapter().notifyDataSetChanged();
            }
        }, path, true, customParameters);
    }

    private void initViewPager() {
        this.mViewPager.setPageMargin(20);
        this.mViewPager.setBackgroundColor(getResources().getColor(R.color.carousel_background_color));
        adapter = new CarouselPagerAdapter(this.getContext(), this, this.mIsInfinite);
        adapter.setImageHeight(imageHeight);
        adapter.setImageWidth(imageWidth);
        adapter.setUseCustomImages(useCustomImages);
        this.mViewPager.setAdapter(adapter);
        if (!showShadow) {
            mTextViewTitle.setBackgroundResource(0);
        }
        // Looping mode starts at position 500 rather than 0, and onPageSelected below returns
        // toward that point when position 0 or 999 is reached.
        if (!this.mIsInfinite) {
            this.mViewPager.setCurrentItem(500);
        }
        // The indicator is created here, so indicatorType must be set before render, and both
        // setBackBufferCount and setIsInfinite need this step to have run.
        addPageIndicator();
        this.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Fetches when the selected page is the last loaded one or beyond and the server
                // total has not been reached. For example, with 10 loaded items (2 of them static)
                // and a total of 25, selecting position 9 requests offset 8.
                if (mIsInfinite && mData.size() - 1 <= position && mData.size() < mFetchedDataTotalCount)
                    fetchDataAt(mData.size() - staticItemsCount);

                if (mIsInfinite) {
                    int current = mViewPager.getCurrentItem();
                    // Raises the swipe floor to back-buffer pages behind the current page, but
                    // only when that is above the indicator's current minimum. With a buffer of 5,
                    // reaching page 12 sets the minimum to 7, and the pager then blocks backward
                    // drags at page 7.
                    if (current - mBackBufferCount > pageIndicator.getMinimumPosition()) {
                        current -= mBackBufferCount;
                        mViewPager.setMinimumPosition(current);
                        pageIndicator.setMinimumPosition(current);
                    }
                } else {
                    // Jump back into the middle range when reaching either end of the looping pager
                    if (position == 0){
                        pageIndicator.setCurrentItem(500);
                    }
                    if (position == 999){
                        // With 4 real items, reaching position 999 moves to 503 (4 + 500 - 1).
                        pageIndicator.setCurrentItem(adapter.getRealCount() + 500 - 1);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any user drag or settle cancels the pending rotation step, and returning to idle
                // schedules the next one; this idle callback is also what keeps automatic rotation
                // going after each step.
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                    case ViewPager.SCROLL_STATE_SETTLING:
                        stopAutoRotation();
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        startAutoRotation();
                        break;
                }
            }
        });
    }

    /**
     * Applies carouselRatio as a dimension ratio on this view's constraints within its parent. Any
     * exception, such as the parent not being a ConstraintLayout, is logged instead of thrown, and
     * the layout is left unchanged.
     */
    private void setRatio() {
        if (carouselRatio == null) {
            return;
        }

        try {
            ConstraintLayout grandParent = (ConstraintLayout) this.getParent();
            ConstraintSet set = new ConstraintSet();
            set.clone(grandParent);
            set.setDimensionRatio(this.getId(), carouselRatio);
            set.applyTo(grandParent);
        } catch(Exception e) {
            NitroLogger.logError("Invalid carouselRatio: " + carouselRatio + ", e: " + e.getMessage());
        }
    }

    private void startAutoRotation() {
        // An interval of 0 means rotation is off. The runnable is posted on this view, so
        // removeCallbacks in stopAutoRotation cancels it.
        if (mAutorotateInterval == 0) {
            return;
        }
        this.postDelayed(rotateRunnable, mAutorotateInterval);
    }

    private void stopAutoRotation() {
        this.removeCallbacks(rotateRunnable);
    }

    public int getBackBufferCount() {
        return this.mBackBufferCount;
    }
    public String getButtonClickUrl() {
        return this.mActionButtonUrl;
    }

    @Override
    public String getClickUrl() {
        return this.mActionUrl;
    }

    @Override
    public View getEmptyView() {
        return findViewById(android.R.id.empty);
    }

    @Override
    public JsonObject getItemAt(int index) {
        // Out-of-range indexes and JSON null entries both return null. Since getItemCount can
        // exceed the loaded size in infinite mode, indexes of items not yet fetched end up here.
        if (index >= 0 && index < mData.size()) {
            JsonElement item = mData.get(index);
            if (item instanceof JsonNull)
                return null;
            return item.getAsJsonObject();
        }
        return null;
    }

    @Override
    public String getItemClickUrl() {
        return this.getClickUrl();
    }

    @Override
    public int getItemCount() {
        return mFetchedDataTotalCount;
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return this.mRenderDelegate;
    }

    @Override
    public View getRefreshView() {
        return this;
    }

    /**
     * Looks up the child views by id, so setters that use mViewPager, mButtonAction or
     * mTextViewTitle need this to have run. The action button stays hidden until setButtonClickUrl
     * receives a non-null URL.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mViewPager = (RenderableCarouselViewPager) findViewById(R.id.view_pager);

        mButtonAction = (DynamicImageButton) findViewById(R.id.button_action);
        mButtonAction.setVisibility(View.GONE);
        // The map's initializer runs on each click, so it reads the current JSON. It adds the
        // first substructure's data.id, plus the localized title, buttonClickUrl and
        // clickUrlParams from data.customProperties, each only when present.
        mButtonAction.setOnClickListener(v -> Library.handleClick(getContext(), RenderableCarousel.this, "buttonClickUrl", new HashMap<String, Object>() {
            {
                JsonObject json = getJson().getAsJsonObject();

                if (json.has("substructure") && json.get("substructure").getAsJsonArray().size() > 0) {
                    JsonObject data = json.get("substructure").getAsJsonArray().get(0).getAsJsonObject();
                    put("id", Utils.getValueByPath(Utils.toMap(data), "data.id"));
                }

                JsonObject customProperties = (JsonObject) Utils.getJsonElementByPath(json, String.format("%s.%s", "data", "customProperties"));
                if (customProperties != null && customProperties.has("title"))
                    put("title", Utils.localize(customProperties.get("title").getAsString()));
                if (customProperties != null && customProperties.has("buttonClickUrl"))
                    put("buttonClickUrl", customProperties.get("buttonClickUrl").getAsString());
                if (customProperties != null && customProperties.has("clickUrlParams"))
                    put("clickUrlParams", customProperties.get("clickUrlParams").getAsString());
            }
        }));
        mTextViewTitle = (DynamicTextView) findViewById(R.id.text_view_title);
    }

    @Override
    public void onPauseActivity() {
        this.stopAutoRotation();
    }

    @Override
    public void onResumeActivity() {
        this.startAutoRotation();
    }

    @Override
    public void render(String itemName, Renderable.RenderCallback renderCompletionHandler) {
        // The pager and indicator are set up before data is added, because added data is announced
        // through the adapter and setBackBufferCount needs the indicator that initViewPager
        // creates.
        RenderableHelper.renderUrl(this, itemName, renderCompletionHandler);

        setRatio();
        initViewPager();

        if (getJson() != null) {
            addData(getJson());

            HashMap<String, Integer> pagination = Utils.getPaginationInfo(getRenderDelegate().getJson());
            // Looping mode reports exactly the loaded count and leaves the total at 0 when nothing
            // loaded. Infinite mode uses the loaded count as the back buffer and the pagination
            // total from the render delegate's JSON as the item count.
            if (!mIsInfinite) {
                if (mData.size() > 0) {
                    mFetchedDataTotalCount = mData.size();
                    this.mViewPager.getAdapter().notifyDataSetChanged();
                }
            } else {
                this.setBackBufferCount(mData.size());
                mFetchedDataTotalCount = pagination.get("total");
                mViewPager.getAdapter().notifyDataSetChanged();
            }
        }

        // An empty result shows the empty view and hides the pager and title.
        boolean empty = mData == null || mData.size() <= 0;
        showEmptyView(empty);
        showRefreshView(!empty);
    }

    /**
     * Only a positive interval starts rotation immediately; the value is kept either way and read
     * by later startAutoRotation calls.
     */
    public void setAutoRotating(long interval) {
        mAutorotateInterval = interval;
        if (mAutorotateInterval > 0) {
            startAutoRotation();
        }
    }

    public void setAutoRotating(String value) {
        this.setAutoRotating(Long.valueOf(value));
    }

    /**
     * Switches the indicator to infinity mode with two pages more than the buffer (7 for a count
     * of 5) and resets it to item 0. This needs the indicator from initViewPager.
     */
    public void setBackBufferCount(int count) {
        mBackBufferCount = count;
        pageIndicator.setInfinity(true);
        pageIndicator.setInfinityPagesAmount(count + 2);
        pageIndicator.setCurrentItem(0);
    }
    public void setBackBufferCount(String str) {
        this.setBackBufferCount(Integer.valueOf(str));
    }

    public void setButtonClickUrl(String clickUrl) {
        mActionButtonUrl = clickUrl;
        // A URL shows the button and aligns the title to the start; null hides the button and
        // centers the title.
        mButtonAction.setVisibility(mActionButtonUrl != null ? View.VISIBLE : View.GONE);
        if(mActionButtonUrl != null)
            mTextViewTitle.setGravity(Gravity.START);
        else
            mTextViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setCarouselRatio(String ratio) {
        this.carouselRatio = ratio;
    }

    @Override
    public void setClickUrl(String value) {
        mActionUrl = value;
    }

    public void setIcon(String value) {
        Integer resId = Utils.getDrawableResourceId(value);
        mButtonAction.setImageResource(resId);
    }
    public void setImageHeight(String heightDp) {
        // Non-integer input is ignored. The dp value is converted to pixels and stored for
        // initViewPager, and it is also applied to the adapter if one exists, so the setter works
        // both before and after render.
        if(!Utils.isInteger(heightDp)) {
            return;
        }
        Integer height = Utils.dpToPx(Integer.parseInt(heightDp));
        if(adapter != null) {
            adapter.setImageHeight(height);
        }
        imageHeight = height;
    }
    /**
     * Follows the same rules as setImageHeight, applied to width.
     */
    public void setImageWidth(String widthDp) {
        if(!Utils.isInteger(widthDp)) {
            return;
        }
        Integer width = Utils.dpToPx(Integer.parseInt(widthDp));
        if(adapter != null) {
            adapter.setImageWidth(width);
        }
        imageWidth = width;
    }
    public void setIndicatorType(String indicatorType) {
        // Matches the enum names case-insensitively; an unknown name is logged and the previous
        // type is kept. The type only takes effect before initViewPager creates the indicator.
        try {
            this.indicatorType = PageIndicator.IndicatorType.valueOf(indicatorType.toUpperCase());
        } catch(IllegalArgumentException e) {
            NitroLogger.logError("Invalid indicator type: " + indicatorType + ", e: " + e.getMessage());
        }
    }

    /**
     * Switching to infinite mode reads the pagination total, updates the existing adapter and sets
     * the back buffer to the loaded count, so render must already have created the adapter and
     * indicator. Turning it off only updates the flags on this view and on the pager.
     */
    public void setIsInfinite(boolean infinite) {
        mIsInfinite = infinite;
        mViewPager.setIsInfinite(infinite);

        if (mIsInfinite) {
            mFetchedDataTotalCount = (Integer) Utils.getPaginationInfo(getRenderDelegate().getJson()).get("total");
            CarouselPagerAdapter adapter = (CarouselPagerAdapter) mViewPager.getAdapter();
            adapter.notifyDataSetChanged();
            adapter.setIsInfinite(this.mIsInfinite);
            setBackBufferCount(mData.size());

            setViewTag("infiniteViewCarousel");
        }

        if (mBackBufferCount == -1 && mIsInfinite)
            this.setBackBufferCount(mData.size() > 0 ? mData.size() : 5);
    }

    public void setIsInfinite(String isInfinite) {
        setIsInfinite(Utils.toBoolean(isInfinite));
    }

    @Override
    public void setJson(Object json) {
        getRenderDelegate().setJson(json);
    }

    public void setScrollDuration(String duration) {
        // Integer.valueOf throws NumberFormatException for non-numeric text, and the duration only
        // matters if the pager managed to install its fixed-speed scroller.
        int scrollDuration = Integer.valueOf(duration).intValue();
        this.mViewPager.setScrollDuration(scrollDuration);;
    }

    public void setShowShadow(String flag) {
        // Read only in initViewPager, where false removes the title's background, so it must be
        // set before render.
        showShadow = Boolean.valueOf(flag).booleanValue();
    }

    public void setTitle(String value) {
        mTextViewTitle.setText(Utils.localize(value));
    }
    public void setUseCustomImages(String trueOrFalse) {
        // Like the shadow flag, this is passed to the adapter only in initViewPager.
        useCustomImages = Utils.toBoolean(trueOrFalse);
    }
    private void setPageIndicatorCount(int pageIndicatorCount) {
    }

    @Override
    public void showRefreshView(boolean isVisible) {
        int visibility = Utils.visibilityFromBoolean(isVisible);
        mViewPager.setVisibility(visibility);
        mTextViewTitle.setVisibility(visibility);
    }
}
