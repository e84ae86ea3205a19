/*
 * A banner view that starts hidden and is shown only when its visibility rules pass.
 * setVisibilityProperty parses a JSON array of rule maps and looks up each named settings property
 * by reflection, then calls handleVisibility. handleVisibility ANDs the rules: a rule passes when
 * the property's Boolean value equals the rule's expected value, and a missing property falls back
 * to the rule's default. The action button appears only after setClickUrl and opens the stored
 * click URL through Library.handleClick.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import app.renderutil.RenderableHelper;

import java.util.HashMap;
import java.util.List;

public class RenderableOverlayBanner extends RenderableConstraintLayout {

    public static final String KEY_PROPERTY = "property";
    public static final String KEY_PROPERTY_NAME = "propertyName";
    public static final String KEY_PROPERTY_VALUE = "value";
    public static final String KEY_PROPERTY_DEFAULT = "default";
    private DynamicButton mActionButton;
    private DynamicTextView mTitleTextView;
    /**
     * Each entry is a map keyed by propertyName, value, default and, once resolved, property. The
     * list stays null until a rule string is parsed.
     */
    private List<Object> mVisibilityProperties;

    public RenderableOverlayBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableOverlayBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RenderableOverlayBanner(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mActionButton = findViewById(R.id.banner_button);
        mTitleTextView = findViewById(R.id.text_view_title);
        // The button stays hidden until setClickUrl reveals it.
        mActionButton.setVisibility(GONE);
        mActionButton.setOnClickListener(v -> {
            // Taps do nothing while no click URL is set.
            if (!TextUtils.isEmpty(getClickUrl())) {
                HashMap<String, Object> queryMap = new HashMap<>();
                queryMap.put("clickUrl", getClickUrl());
                Utils.mergeQueryParams(queryMap, "clickUrl");
                Library.handleClick(getContext(), mActionButton, "clickUrl", queryMap);
            }
        });
        // Stays hidden until handleVisibility() decides otherwise
        setVisibility(GONE);
    }

    public void setButtonTitle(String buttonTitle) {
        mActionButton.setText(Utils.localize(buttonTitle));
    }

    @Override
    public void setClickUrl(String property) {
        RenderableHelper.setClickUrl(this, property);
        // Setting any click URL makes the action button visible.
        mActionButton.setVisibility(VISIBLE);
    }

    public List<Object> getVisibilityProperty() {
        return mVisibilityProperties;
    }

    public void setTitle(String title) {
        mTitleTextView.setText(Utils.localize(title));
    }

    public void setVisibilityProperty(String visibilityProperty) {
        if(visibilityProperty != null) {
            try {
                // If a lookup or cast fails, a warning is logged and handleVisibility is skipped,
                // so the view keeps its visibility. The list may already be assigned with only
                // some entries resolved.
                mVisibilityProperties = Utils.toList(Utils.parseJsonArray(visibilityProperty));
                for (Object obj : mVisibilityProperties) {
                    HashMap<String, Object> propertyMap = (HashMap<String, Object>) obj;
                    // Entries without propertyName get no property, so handleVisibility uses their
                    // default.
                    if (propertyMap.containsKey(KEY_PROPERTY_NAME)) {
                        propertyMap.put(KEY_PROPERTY, Utils.getPropertyField(NitroApplication.getInstance().getSettingsManager(),
                                (String) propertyMap.get(KEY_PROPERTY_NAME)));
                    }
                }
                handleVisibility();
            } catch (NoSuchFieldException | ClassCastException | IllegalAccessException e) {
                NitroLogger.logWarningFormat("Failed to get the reflected fields %s", e.toString());
            }
        }
    }

    public void handleVisibility() {
        // A null or empty rule list leaves the current visibility as it is.
        if (mVisibilityProperties != null && !mVisibilityProperties.isEmpty()) {
            boolean andMatch = true;
            for (Object obj : mVisibilityProperties) {
                HashMap<String, Object> propertyMap = (HashMap<String, Object>) obj;
                Property property = (Property) propertyMap.get(KEY_PROPERTY);
                // Each entry needs Boolean value and default keys, because they are unboxed here.
                boolean expectedValue = (Boolean) propertyMap.get(KEY_PROPERTY_VALUE);
                boolean defaultValue = (Boolean) propertyMap.get(KEY_PROPERTY_DEFAULT);
                // If AND match fails, no need to try further
                if (andMatch) {
                    if (property != null && property.getValue() != null) {
                        andMatch = ((Boolean) property.getValue()).equals(expectedValue);
                    } else {
                        andMatch = defaultValue;
                    }
                }
            }
            // The combined result sets the banner's own visibility through
            // Utils.visibilityFromBoolean.
            setVisibility(Utils.visibilityFromBoolean(andMatch));
        }
    }
}
