/*
 * A header row with a title and a "more" button or arrow sits above a RenderableRecyclerView list,
 * all configured through string setters before rendering. Both render overloads first check the
 * delegate JSON and, when hiding on empty is enabled and the nested entries or wallet array is
 * empty, collapse the view instead of rendering. onFinishRender then re-constrains the list below
 * headerListBarrier and applies either the explicit margin string or the integer margins. Clicking
 * "more" publishes an analytics event and passes a parameter map to Library.handleClick, built
 * from the button settings, categoryId and the map stored by setData.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintSet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.analytics.AnalyticsExtensionsKt;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.templates.interfaces.NotClickable;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Utils;

import app.renderutil.RenderableHelper;

import java.util.HashMap;

public class RenderableHeaderList extends RenderableConstraintLayout implements NotClickable {

    /**
     * Map key under which buttonClickNavigation is passed to Library.handleClick.
     */
    public static final String NAVIGATION_KEY = "navigation";
    /**
     * Map key for buttonClickUrl; the default click branch also passes it as the third argument of
     * handleClick.
     */
    private final String CLICK_KEY = "clickKey";
    /**
     * Assigned only in onFinishRender, so it is null before the first render finishes, which is
     * why onCapturedFocus checks it.
     */
    private RenderableRecyclerView rrcvContent;

    /**
     * These three default to empty strings, so the click maps get "" rather than null when a
     * setter was never called.
     */
    private String buttonClickUrl = "";
    private String buttonClickNavigation = "";
    private String categoryId = "";
    /**
     * Raw margin string for the list; when non-null it takes precedence over listMargins in
     * onFinishRender.
     */
    private String listMargin;
    private int listMargins;

    private boolean shouldHideIfEmpty;

    /**
     * When non-null, setTitle treats the title as a string name and translates it with an argument
     * looked up under this key.
     */
    private String titleArgumentKey;

    /**
     * Decides whether categoryId is sent under "query" (true) or "id" (false) in the default click
     * branch.
     */
    private boolean automated = false;
    /**
     * Last map given to setData; merged into click parameters, and setTitle writes the translated
     * title into it.
     */
    private HashMap<String, Object> mData = null;

    public RenderableHeaderList(Context context) {
        super(context);
        // Preset from resources; setListMargins can override it. A null listMargin makes
        // onFinishRender fall back to listMargins.
        listMargins = (int) getResources().getDimension(R.dimen.header_list_margins);
        listMargin = null;
    }

    /**
     * Same margin presets as the single-argument constructor.
     */
    public RenderableHeaderList(Context context, AttributeSet attrs) {
        super(context, attrs);
        listMargins = (int) getResources().getDimension(R.dimen.header_list_margins);
        listMargin = null;
    }

    public RenderableHeaderList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        listMargins = (int) getResources().getDimension(R.dimen.header_list_margins);
        listMargin = null;
    }

    /**
     * Handle more button click
     */
    private void HandleMoreClick(View v) {
        // The analytics event is published before the click is dispatched, whichever branch is
        // taken.
        AnalyticsExtensionsKt.publish(NitroApplication.getInstance().getPublicationsProvider().getMoreButtonClickEvent());

        if ("clickNavigation".equals(buttonClickUrl)) {
            // Here mData goes in first and the two button keys are put afterwards, so they
            // overwrite any clickKey or navigation entries already in mData.
            Library.handleClick(getContext(), buttonClickUrl, null, new HashMap<String, Object>() {{
                if (mData != null) {
                    putAll(mData);
                }
                put(CLICK_KEY, buttonClickUrl);
                put(NAVIGATION_KEY, buttonClickNavigation);
            }});
        } else if ("clickTabs".equals(buttonClickUrl)) {
            // Only mData is forwarded for tabs; button navigation and categoryId are not sent.
            Library.handleClick(getContext(), buttonClickUrl, null, new HashMap<String, Object>() {{
                if (mData != null) {
                    putAll(mData);
                }
            }});
        } else {
            // Here the own keys go in first and mData last, so mData entries win on collision; for
            // example, automated true and categoryId "42" adds "query" mapped to "42" unless mData
            // holds a "query" key.
            Library.handleClick(getContext(), v, CLICK_KEY, new HashMap<String, Object>() {{
                put(CLICK_KEY, buttonClickUrl);
                put(NAVIGATION_KEY, buttonClickNavigation);
                put(automated ? "query" : "id", categoryId);
                if (mData != null) {
                    putAll(mData);
                }
            }});
        }
    }

    private Object getTitleArgument() {
        // Yields null when the context is not a RenderableActivity, and the translation then gets
        // a null argument.
        return getContext() instanceof RenderableActivity ? ((RenderableActivity) getContext()).mData.get(titleArgumentKey) : null;
    }

    private void hideItself() {
        setVisibility(GONE);
        // Removing the children also removes the title, button and list, so later findViewById
        // calls on this view return null.
        removeAllViews();
    }

    /**
     * Determine if the HeaderList should not be rendered (and therefore hidden) because it's empty.
     */
    private boolean shouldRender() {
        boolean shouldRender = true;
        if (shouldHideIfEmpty) {
            // Reads the data object of the first child of the first child in the render JSON.
            final JsonObject repeaterJsonData = Utils.getJsonElementByPath(getRenderDelegate().getJson(), String.format("%s.%s.%s.%s.%s", "substructure", 0, "substructure", 0, "data")).getAsJsonObject();
            JsonArray entriesArray = null;
            // Only "entries" is checked when present, otherwise "wallet"; if neither key exists,
            // or the array has items, the list still renders.
            if (repeaterJsonData.has("entries")) {
                entriesArray = repeaterJsonData.get("entries").getAsJsonArray();
            } else if (repeaterJsonData.has("wallet")) {
                entriesArray = repeaterJsonData.get("wallet").getAsJsonArray();
            }
            if (entriesArray != null) {
                if (entriesArray.size() == 0) shouldRender = false;
            }
        }
        return shouldRender;
    }

    @Override
    public void onCapturedFocus() {
        setInFocus(true);
        // rrcvContent may still be null if focus arrives before onFinishRender.
        if (rrcvContent != null) {
            if (rrcvContent.isFocusHandlingEnabled()) {
                onNewFocusCaptured(rrcvContent);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        DynamicButton tvButton = findViewById(R.id.tvGroupButtonMore);

        // Save the visibility state from XML, since setContent() may change it.
        int viewVisibility = tvButton.getVisibility();

        tvButton.setContent(getResources().getString(R.string.moreText));

        // Restore the saved visibility state.
        tvButton.setVisibility(viewVisibility);

        tvButton.setOnClickListener(v -> HandleMoreClick(v));
    }

    @Override
    public void onFinishRender() {
        // Each edge margin comes from a dimension resource, truncated to an int by the cast.
        int mListMarginStart = (int) getResources().getDimension(R.dimen.header_list_margin_start);
        int mListMarginTop = (int) getResources().getDimension(R.dimen.header_list_margin_top);
        int mListMarginEnd = (int) getResources().getDimension(R.dimen.header_list_margin_end);
        int mListMarginBottom = (int) getResources().getDimension(R.dimen.header_list_margin_bottom);

        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning keeps the inflated constraints for all other children; only the four edges of
        // rrcvContent are reconnected.
        constraintSet.clone(this);
        constraintSet.connect(R.id.rrcvContent, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, mListMarginEnd);
        constraintSet.connect(R.id.rrcvContent, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, mListMarginStart);
        constraintSet.connect(R.id.rrcvContent, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, mListMarginBottom);
        // The list's top hangs off the barrier's bottom, so it sits below whichever header view is
        // tallest.
        constraintSet.connect(R.id.rrcvContent, ConstraintSet.TOP, R.id.headerListBarrier, ConstraintSet.BOTTOM, mListMarginTop);
        constraintSet.applyTo(this);

        rrcvContent = findViewById(R.id.rrcvContent);
        rrcvContent.setIncludeEdge(false);
        rrcvContent.setPaginationEnabled(false);

        // An explicit setListMargin string wins over listMargins.
        if (listMargin == null) {
            rrcvContent.initListMargins(listMargins);
        } else {
            rrcvContent.setListMargin(listMargin);
        }
    }

    @Override
    public void render(String path, RenderCallback callback) {
        // When the list is hidden, this method never hands the callback to RenderableHelper.
        if (shouldRender()) {
            RenderableHelper.renderUrl(this, path, callback);
        } else {
            hideItself();
        }
    }

    @Override
    public void render(String path, boolean cache, RenderCallback callback) {
        if (shouldRender()) {
            RenderableHelper.renderUrlWithFlag(this, path, cache, callback);
        } else {
            hideItself();
        }
    }

    public void setAutomated(String automated) {
        // Any value that does not parse as a boolean falls back to false.
        this.automated = Utils.parseBooleanOrDefault(automated, false);
    }

    public void setButtonClickNavigation(String buttonClickNavigation) {
        this.buttonClickNavigation = buttonClickNavigation;
    }

    public void setButtonClickUrl(String buttonClickUrl) {
        this.buttonClickUrl = buttonClickUrl;
    }

    public void setButtonText(String buttonText) {
        Button button = findViewById(R.id.tvGroupButtonMore);
        // The text is localized before display.
        button.setText(Utils.localize(buttonText));
    }

    public void setButtonTextColor(String color) {
        try {
            Button button = findViewById(R.id.tvGroupButtonMore);
            // An unparseable color is caught and logged, leaving the previous color unchanged.
            button.setTextColor(Color.parseColor(color));
        } catch (IllegalArgumentException e) {
            NitroLogger.logError("Error while setButtonTextColor in the " + this.getClass().getSimpleName() + ", error: " + e.getMessage());
        }
    }

    public void setButtonVisibility(String buttonVisibility) {
        // The default is false, so an unparseable value hides the button.
        boolean isVisible = Utils.parseBooleanOrDefault(buttonVisibility, false);
        View view = findViewById(R.id.tvGroupButtonMore);
        view.setVisibility(Utils.visibilityFromBoolean(isVisible));
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setContentDesc(String desc) {
        setContentDescription(desc);
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        mData = data;
        // Besides storing the map, its section contents are applied to child views.
        DynamicViewContainerHelper.applySectionContents(this, data);
    }

    public void setHasMoreArrow(String stringValue) {
        // Only the exact lowercase string "true" enables the arrow; any other value leaves the
        // button and arrow untouched.
        if (stringValue != null && stringValue.equals("true")) {
            try {
                View moreArrow = findViewWithTag("moreArrow");
                View moreButton = findViewById(R.id.tvGroupButtonMore);
                // The button is hidden before the arrow is touched, so when no view has the
                // "moreArrow" tag the button stays hidden and the resulting NullPointerException
                // is only logged.
                moreButton.setVisibility(View.GONE);
                moreArrow.setVisibility(VISIBLE);
                moreArrow.setOnClickListener(v -> HandleMoreClick(v));
            } catch (NullPointerException e) {
                e.printStackTrace();
                NitroLogger.logError("MoreArrow icon needed!");
            }
        }
    }

    public void setHeaderTextColor(String color) {
        try {
            TextView tvGroupName = findViewById(R.id.tvGroupName);
            tvGroupName.setTextColor(Color.parseColor(color));
        } catch (IllegalArgumentException e) {
            NitroLogger.logError("Error while setHeaderTextColor in the " + this.getClass().getSimpleName() + ", error: " + e.getMessage());
        }
    }

    @Override
    public void setJson(Object json) {
        getRenderDelegate().setJson(json);
    }

    public void setListMargin(String margin) {
        // Takes effect only when onFinishRender runs, so it must be set before rendering finishes.
        listMargin = margin;
    }

    public void setListMargins(String listMargins) {
        // For example, "8" sets 8, while "8dp" only logs a warning and keeps the previous value,
        // initially the resource dimension.
        if (Utils.isInteger(listMargins)) {
            this.listMargins = Integer.parseInt(listMargins);
        } else {
            NitroLogger.logWarning(
                "Error while setListMargins in the "
                    + this.getClass().getSimpleName()
                    + ", error: listMargins value must be an integer");
        }
    }

    public void setShouldHideIfEmpty(boolean shouldHideIfEmpty) {
        this.shouldHideIfEmpty = shouldHideIfEmpty;
    }

    public void setTitle(String title) {
        if (titleArgumentKey != null) {
            // With an argument key set, the incoming title is used as a string name and replaced
            // by its translation.
            title = LocalizationManager.getInstance().getTranslatedStringByName(title, getTitleArgument());

            if (mData != null) {
                // Storing the title in mData lets the click maps carry the translated title.
                mData.put("title", title);
            }
        }

        DynamicTextView tvGroupName = findViewById(R.id.tvGroupName);
        tvGroupName.setContent(title);
    }

    public void setTitleArgumentKey(String titleArgumentKey) {
        this.titleArgumentKey = titleArgumentKey;

        DynamicTextView tvGroupName = findViewById(R.id.tvGroupName);
        // Re-reads the text currently shown so it is passed through setTitle again, now with the
        // argument key in place; this lets setTitle be called before this setter.
        String title = String.valueOf(tvGroupName.getText());

        setTitle(title);
    }

    public void setShouldHideIfEmpty(String stringValue) {
        // String form of the flag; anything that does not parse as a boolean disables hiding.
        setShouldHideIfEmpty(Utils.parseBooleanOrDefault(stringValue, false));
    }
}
