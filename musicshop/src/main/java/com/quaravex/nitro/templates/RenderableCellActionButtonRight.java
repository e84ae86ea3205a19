/*
 * Wraps a single dynamic button in a renderable cell whose clicks can be blocked. Each constructor
 * registers the view with the event bus. Both "can_execute_action" events and the
 * "canExecuteAction" data key write one shared flag, which is read when the button is clicked.
 * Allowed clicks go to Library.handleClick, and blocked ones post "could_not_execute_action". The
 * button is looked up in onFinishInflate, so setData and setEnabled must come after inflation.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Renderable cell layout with an action button on the right.
 */
public class RenderableCellActionButtonRight extends RenderableConstraintLayout {

    /**
     * Starts true, so clicks work until an event or the data says otherwise; the last write wins.
     */
    private boolean canExecuteAction = true;

    public RenderableCellActionButtonRight(Context context) {
        super(context);
        _init();

    }

    public RenderableCellActionButtonRight(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();

    }

    public RenderableCellActionButtonRight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    private void _init() {
        Utils.registerEventBus(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCanExecuteEvent(NitroEvent event) {
        if ("can_execute_action".equals(event.getEventType())) {
            // The extra data must be a non-null Boolean; anything else fails at this cast.
            canExecuteAction = (boolean) event.getExtraData();
        }
    }

    /**
     * Internal view implementing the dynamic button behaviour.
     */
    private DynamicButton mDynamicButton;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mDynamicButton = findViewById(R.id.button_action);
    }

    /**
     * Used by Renderer, providing button`s view attributes and click behaviour.
     *
     * @param buttonData the button's data
     */
    @Override
    public void setData(HashMap<String, Object> buttonData) {
        // nothing to set up without data
        if (buttonData == null) return;
        DynamicViewContainerHelper.applySectionContents(this, buttonData);

        if (buttonData.containsKey("canExecuteAction")) {
            // Only a present key changes the flag; without it, the value from an earlier event or
            // setData stays.
            canExecuteAction = Utils.toBoolean(buttonData.get("canExecuteAction"));
        }

        // Each setData replaces the listener. The flag is checked at click time, so later events
        // apply without rebinding.
        mDynamicButton.setOnClickListener(view -> {
            // This is only written to in the fallback branch, and only when "articleData" is a
            // map that is present.
            HashMap clickParams = (HashMap) buttonData.get("articleData");

            if (canExecuteAction) {
                if (buttonData.containsKey("buttonClickUrl")) {
                    Library.handleClick(getContext(), this, "buttonClickUrl", buttonData);
                } else {
                    if (clickParams != null) {
                        // The map belongs to buttonData, so handleClick sees this flag through the
                        // data it is given.
                        clickParams.put("checkFooters", true);
                    }
                    Library.handleClick(getContext(), "renderableCellActionButtonRight", this, buttonData);
                }
            } else {
                EventBus.getDefault().post(new NitroEvent("could_not_execute_action"));
            }
        });
    }

    public static final String CHECK_FOOTERS = "checkFooters";

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mDynamicButton.setEnabled(enabled);
    }
}
