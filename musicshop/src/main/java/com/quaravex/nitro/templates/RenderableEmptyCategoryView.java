/*
 * Fills an empty-state screen with an icon, a title, a description and an action button, all found
 * by id once the layout has inflated. setData passes the whole map to DynamicViewContainerHelper,
 * then decides the button's fate. With a "buttonClickUrl" entry the button gets an optional
 * gradient and a debounced click handler that may publish an analytics event before passing the
 * click to Library.handleClick; without that entry the button is hidden.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;
import com.quaravex.nitro.analytics.AnalyticsExtensionsKt;
import com.quaravex.nitro.tools.NitroUtilsKt;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

import kotlin.Unit;

import re.AppEventKt;
import re.EventType;

public class RenderableEmptyCategoryView extends RenderableConstraintLayout
{
    public RenderableEmptyCategoryView(Context context) {
        super(context);
    }

    public RenderableEmptyCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableEmptyCategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    DynamicImageView mIconImageView;
    DynamicTextView mTitleTextView;
    DynamicTextView mDescriptionTextView;
    DynamicButton mActionButton;
    /**
     * Elapsed-realtime timestamp of the last accepted click; starting at 0 lets the first click
     * through once the device has been up for more than a second.
     */
    private long mLastClickTime = 0;

    private static final String BUTTON_GRADIENT = "buttonGradient";
    private static final String CLICK_TRACKING_CONFIG = "clickTrackingConfig";

    /**
     * @return the view with a button for action
     */
    public DynamicButton getActionButton()
    {
        return mActionButton;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The four child fields stay null until inflation finishes, so the setters and setData
        // need this to have run first.
        mIconImageView =  findViewById(R.id.empty_view_icon);
        mTitleTextView =  findViewById(R.id.empty_view_title);
        mDescriptionTextView =  findViewById(R.id.empty_view_description);
        mActionButton =  findViewById(R.id.empty_view_button);
    }

    public void setActionButtonTitle(String label)
    {
        mActionButton.setContent(label);
    }

    public void setBackground(String imageResName)
    {
       // Resolves the drawable by resource name and hands it to the Drawable overload of
       // setBackground.
       setBackground(Utils.getDrawableByName(imageResName));
    }

    @Override
    public void setData(HashMap<String, Object> dataMap)
    {
        DynamicViewContainerHelper.applySectionContents(this, dataMap);

        if(dataMap.containsKey("buttonClickUrl")) {
            if(dataMap.containsKey(BUTTON_GRADIENT)) {
                NitroUtilsKt.setGradientBackgroundFromMap(mActionButton, (HashMap) dataMap.get(BUTTON_GRADIENT));
            }

            mActionButton.setOnClickListener((view) -> {
                // Ignore clicks within a second of the previous one
                long now = SystemClock.elapsedRealtime();
                // Example: a last accepted click at 5000 ms and a tap at 5600 ms give 600, which
                // is under 1000, so the tap is dropped; a tap at 6100 ms passes and becomes the
                // new reference.
                if(now - mLastClickTime < 1000)
                    return;
                else
                    mLastClickTime = SystemClock.elapsedRealtime();

                // This is read from dataMap at click time, not when setData ran; the event is sent
                // only when both the category and title keys exist.
                HashMap clickTrackingConfig = (HashMap) dataMap.get(CLICK_TRACKING_CONFIG);
                if(clickTrackingConfig != null && clickTrackingConfig.containsKey("eventCategory") && clickTrackingConfig.containsKey("eventTitle")) {

                    AnalyticsExtensionsKt.publish(AppEventKt.buildEvent(
                            EventType.Event,
                            null,
                            String.valueOf(clickTrackingConfig.get("eventCategory")),
                            String.valueOf(clickTrackingConfig.get("eventTitle")),
                            null,
                            (bundle) -> Unit.INSTANCE), 1);
                }

                // Runs after any analytics publish, so tracking goes out before the click is
                // handled.
                Library.handleClick(this.getContext(), mActionButton, "buttonClickUrl", dataMap);
            });
        } else {
            mActionButton.setVisibility(GONE);
        }
    }

    public void setDescription(String content)
    {
        mDescriptionTextView.setContent(content);
    }

    public void setIcon(String imageResId)
    {
        mIconImageView.setContent(imageResId);
    }

    public void setTitle(String content)
    {
        mTitleTextView.setContent(content);
    }
}
