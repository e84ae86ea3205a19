package com.quaravex.nitro.templates;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;
import com.quaravex.nitro.rendering.DynamicRenderer;

import java.util.HashMap;

/**
 * Renderable cell layout with a left and a right action button.
 */
public class RenderableCellActionButtons extends RenderableConstraintLayout {

    public static final String LEFT_BUTTON_CLICK_URL = "leftButtonClickUrl";
    public static final String RIGHT_BUTTON_CLICK_URL = "rightButtonClickUrl";

    /**
     * None of the constructors call _init, which is empty in any case.
     */
    public RenderableCellActionButtons(Context context) {
        super(context);
    }

    public RenderableCellActionButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableCellActionButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void _init() {
    }

    /**
     * Right button view instance.
     */
    private DynamicButton mRightActionButton;

    /**
     * Left button view instance.
     */
    private DynamicButton mLeftActionButton;

    @Override
    public DynamicViewInfo getDynamicViewInfo() {
        return super.getDynamicViewInfo();
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return super.getRenderDelegate();
    }

    @Override
    public void initDynamicRenderer() {
        super.initDynamicRenderer();
    }


    /**
     * Used for view set up during inflation.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both buttons stay null until inflation finishes. The title setters and setData rely on
        // them.
        mLeftActionButton = findViewById(R.id.leftActionButton);
        mRightActionButton = findViewById(R.id.rightActionButton);
    }

    /**
     * Used by Renderer, providing button`s view attributes and click behaviour.
     *
     * @param stringObjectHashMap the data of both buttons
     */
    @Override
    public void setData(HashMap<String, Object> stringObjectHashMap) {
        DynamicViewContainerHelper.applySectionContents(this, stringObjectHashMap);

        // The right button is configured before the left one. Both receive the same full data map.
        setButtonClickAction(stringObjectHashMap, RIGHT_BUTTON_CLICK_URL, mRightActionButton);
        setButtonClickAction(stringObjectHashMap, LEFT_BUTTON_CLICK_URL, mLeftActionButton);
    }

    /**
     * Configures the click behaviour of a button from its "action" click URL in the data.
     *
     * @param data   The buttons' data.
     * @param key    The key of the button's click URL in the data (left or right).
     * @param button The action button to set the click behaviour on.
     */
    private void setButtonClickAction(HashMap<String, Object> data, String key, DynamicButton button) {
        button.setOnClickListener(null);
        if (data.containsKey(key)) {
            // A key mapped to null parses as the text "null", which has no scheme, so no listener
            // is set.
            Uri dynamicUri = Uri.parse(String.valueOf(data.get(key)));
            if ("action".equals(dynamicUri.getScheme())) {
                button.setOnClickListener(view -> Library.handleClick(getContext(), dynamicUri.getHost(), button, data));
            }
        }
    }

    /**
     * Method used by the renderer, setting the title of the right action button.
     *
     * @param title String with the button title
     */
    public void setRightActionButtonTitle(String title) {
        // Requires the layout to be inflated, since the button is looked up in onFinishInflate.
        mRightActionButton.setContent(title);
    }

    /**
     * Method used by the renderer, setting the title of the left action button.
     *
     * @param title String with the button title
     */
    public void setLeftActionButtonTitle(String title) {
        mLeftActionButton.setContent(title);
    }
}
