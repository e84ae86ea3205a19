/*
 * Binds a checkbox or toggle cell to a stored setting. setData picks the control, sets it from the
 * stored value of the settingKey setting, and observes that setting's Property so later changes
 * update the control without running the click listener. User changes go through one shared
 * listener, which tracks the change, may flip the control back, and hands the chosen value to
 * Library.handleCheckBoxClick. The observer is removed on detach and before each rebind. An
 * optional action button opens buttonClickUrl.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.analytics.AnalyticsExtensionsKt;
import com.quaravex.nitro.interfaces.Observing;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

import kotlin.Unit;

import re.AppEventKt;
import re.EventType;

public class RenderableCellCheckbox extends RenderableCellConstraintLayout {

    /**
     * The tracking config's onParam or offParam fills a "%s" in the tracked title or value, chosen
     * by the new checked state.
     */
    private static final String OFF_PARAM = "offParam";
    private static final String ON_PARAM = "onParam";

    private static final String ACTION_BUTTON = "actionButton";

    private static final String BUTTON_CLICK_URL = "buttonClickUrl";
    private static final String SETTING_KEY = "settingKey";
    private static final String TOGGLE_TITLE = "toggleTitle";

    CompoundButton mCheckBox = null;
    /**
     * Map from the last setData call. The listener reads it, and the listener is attached only at
     * the end of setData, so the map is set by the time it runs.
     */
    HashMap<String, Object> mData = null;

    CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener =
            (CompoundButton buttonView, boolean isChecked) -> {
                trackCheck(RenderableCellCheckbox.this, isChecked);
                // When the map has a clickUrl and the setting is observed, the control is flipped
                // back at once with the listener detached, so this listener does not run again.
                // The visible state then follows the Property observer.
                if (mData.containsKey("clickUrl") && this.mUpdateProperty != null) {
                    mCheckBox.setOnCheckedChangeListener(null);
                    mCheckBox.setChecked(!isChecked);
                    mCheckBox.setOnCheckedChangeListener(this.mOnCheckedChangeListener);
                }
                final RenderableActivity activity = NitroApplication.getCurrentActivity();
                // isChecked is the value the user picked, even when the control was flipped back
                // above.
                Library.handleCheckBoxClick(activity, mCheckBox, mData, isChecked);
                NitroLogger.logInfo(mData.get(SETTING_KEY) + " check changed to " + isChecked);
            };

    Property<Boolean> mUpdateProperty = null;

    public RenderableCellCheckbox(Context context) {
        super(context);
        _init();
    }

    public RenderableCellCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableCellCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init();
    }

    private void _init() {}

    private void setupActionButton(HashMap<String, Object> data) {
        if (!data.containsKey(ACTION_BUTTON)) {
            return;
        }
        DynamicTextView dynamicTextView = (DynamicTextView) findViewWithTag(ACTION_BUTTON);
        dynamicTextView.setVisibility(View.VISIBLE);
        String url = (String) data.get(BUTTON_CLICK_URL);
        if (url != null) {
            // The click gets a copy of the data with clickUrl replaced by buttonClickUrl, so the
            // cell's own map keeps its values.
            dynamicTextView.setOnClickListener(v -> Library.handleClick(getContext(), null, "clickUrl", new HashMap<String, Object>() {{
                putAll(data);
                put("clickUrl", url);
            }}));
        }
    }

    protected static void trackCheck(RenderableCell instance, boolean isChecked) {
        if (instance.getTrackingConfig() == null) {
            return;
        }
        HashMap<String, Object> trackingInfo = instance.getTrackingConfig();
        String pageCategory = (String) trackingInfo.get("pageCategory");
        String pageTitle = (String) trackingInfo.get("pageTitle");
        String eventValue = (String) trackingInfo.get("eventValue");
        // Example: pageTitle "Shuffle %s" with onParam "on" becomes "Shuffle on" when checked;
        // offParam fills it when unchecked.
        if (pageTitle != null && pageTitle.contains("%s")) {
            pageTitle = String.format(pageTitle, isChecked ? trackingInfo.get(ON_PARAM) : trackingInfo.get(OFF_PARAM));
        }
        if (eventValue != null && eventValue.contains("%s")) {
            eventValue = String.format(eventValue, isChecked ? trackingInfo.get(ON_PARAM) : trackingInfo.get(OFF_PARAM));
        }
        // A missing eventValue is sent as an empty string, but the event is published only when
        // pageTitle is present.
        if (eventValue == null) {
            eventValue = "";
        }
        if (pageTitle != null) {
            AnalyticsExtensionsKt.publish(AppEventKt.buildEvent(EventType.Event,
                    null,
                    pageCategory,
                    pageTitle,
                    eventValue,
                    bundle -> Unit.INSTANCE
            ), 1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mUpdateProperty != null) {
            // Stops the Property from calling back into this view once it has left the window.
            mUpdateProperty.removeObserver(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setData(HashMap<String, Object> data) {
        super.setData(data);

        this.mData = data;

        // A toggleTitle entry selects the toggle view; otherwise the checkbox view is used.
        mCheckBox = (CompoundButton) findViewById(data.containsKey(TOGGLE_TITLE) ? R.id.toggle : R.id.checkbox);
        mCheckBox.setOnCheckedChangeListener(null);
        mCheckBox.setVisibility(View.VISIBLE);
        String key = String.valueOf(data.get(SETTING_KEY));
        Object value = SettingsManager.fetchValue(key);
        // Initial state comes from the stored setting. The listener is detached above and attached
        // again only at the end of setData.
        mCheckBox.setChecked(Utils.toBoolean(value));
        // Drops the observer from the previous bind before subscribing again, so a reused view
        // does not follow two settings.
        if (mUpdateProperty != null) {
            mUpdateProperty.removeObserver(this);
            mUpdateProperty = null;
        }
        try {
            // Looks up the SettingsManager property named by the trimmed key. If the lookup
            // throws, the error is only logged and the control keeps the stored value with no
            // observer.
            mUpdateProperty = (Property<Boolean>) Utils.getPropertyField(NitroApplication.getInstance().getSettingsManager(), key.trim());
            if (mUpdateProperty != null) {
                mUpdateProperty.addChangeObserver(this, (Observing<Boolean>) aBoolean -> {
                    // The listener is detached around setChecked so updates driven by the setting
                    // are not tracked or handled as user clicks.
                    mCheckBox.setOnCheckedChangeListener(null);
                    mCheckBox.setChecked(aBoolean);
                    mCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
                });
            }
        } catch (Exception e) {
            NitroLogger.logErrorThrowableFormat(e, "cant locate the property with name %s for the check box", key);
        }

        mCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
        setupActionButton(data);
    }
}
