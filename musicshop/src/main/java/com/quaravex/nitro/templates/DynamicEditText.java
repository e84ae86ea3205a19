/*
 * An edit text that is set up from a key-value description and implements the DynamicView setters
 * by delegating to ViewAttributes. setContent shows the view only when data is non-null, and it
 * accepts either a JSON string, which Utils parses into a map, or a HashMap; both paths end in
 * setData. setData reads three optional keys: inputType picks a text or numeric password input,
 * hint is looked up as a translated string by name, and maxLength installs a length filter. The
 * other overrides pass their values straight on to ViewAttributes, and several of them map left
 * and right to start and end.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import app.renderutil.ViewAttributes;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

public class DynamicEditText extends AppCompatEditText implements DynamicView {
    public static final String INPUT_TYPE = "inputType";
    public static final String HINT = "hint";
    public static final String MAX_LENGTH = "maxLength";
    public static final String INPUT_TYPE_NUMBER_PASSWORD = "numberPassword";
    public static final String INPUT_TYPE_TEXT_PASSWORD = "textPassword";

    public DynamicEditText(Context context) {
        super(context);
    }

    public DynamicEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void setData(HashMap data) {
        if (data.containsKey(INPUT_TYPE)) {
            // String.valueOf also turns non-string values, including null, into text, so a null
            // value becomes "null" and matches no case.
            String inputType = String.valueOf(data.get(INPUT_TYPE));
            // Any value other than the two password constants leaves the current input type
            // unchanged; for example "textPassword" gives TYPE_CLASS_TEXT combined with
            // TYPE_TEXT_VARIATION_PASSWORD.
            switch (inputType) {
                case INPUT_TYPE_TEXT_PASSWORD:
                    setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;

                case INPUT_TYPE_NUMBER_PASSWORD:
                    setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    break;
            }

        }
        // The hint value is a string resource name, not the hint text itself, and it is resolved
        // through the localization manager.
        if (data.containsKey(HINT)) {
            setHint(NitroApplication.getInstance().getLocalizationManager()
                    .getTranslatedStringByName(String.valueOf(data.get(HINT))));
        }
        if (data.containsKey(MAX_LENGTH)) {
            // setFilters replaces any existing input filters with this single one.
            setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(Integer.valueOf(String.valueOf(data.get(MAX_LENGTH)))) });
        }
    }

    @Override
    public void setContent(Object data) {
        // Visibility is set before the null check, so a null payload hides the view and skips all
        // configuration.
        setVisibility(Utils.visibilityFromBoolean(data != null));

        if (data == null) {
            return;
        }

        // A String and a HashMap exclude each other, so at most one branch runs; data of any other
        // type shows the view but configures nothing.
        if (data instanceof String) {
            setData(Utils.parseJsonToMap((String) data));
        }

        if (data instanceof HashMap) {
            setData((HashMap) data);
        }
    }

    @Override
    public String getTranslatedStringById(int resId) {
        // Translation is delegated to the shared DynamicViewHelper.
        return DynamicViewHelper.translateStringById(this, resId);
    }

    @Override
    public void setAnimateLayoutChanges(String value) {
        ViewAttributes.setLayoutTransition(this, value);
    }

    @Override
    public void setBackgroundColor(String value) {
        ViewAttributes.setBackgroundColor(this, value);
    }

    @Override
    public void setBackgroundResourceName(String value) {
        ViewAttributes.setBackgroundDrawable(this, value);
    }

    @Override
    public void setCollapseMode(String value) {
        ViewAttributes.setCollapseMode(this, value);
    }

    @Override
    public void setCoordinatorBehavior(String value) {
        ViewAttributes.setBehavior(this, value);
    }

    @Override
    public void setDimenHeight(String id) {
        ViewAttributes.setHeightDimen(this, id);
    }

    @Override
    public void setDimenPaddingEnd(String id) {
        ViewAttributes.setPaddingEndDimen(this, id);
    }

    @Override
    public void setDimenPaddingStart(String id) {
        ViewAttributes.setPaddingStartDimen(this, id);
    }

    @Override
    public void setDimenWidth(String id) {
        ViewAttributes.setWidthDimen(this, id);
    }

    @Override
    public void setElevation(String value) {
        ViewAttributes.setElevation(this, value);
    }

    @Override
    public void setGradientBackground(String value) {
        ViewAttributes.setGradientBackground(this, value);
    }

    @Override
    public void setHeight(String height) {
        ViewAttributes.setHeight(this, height);
    }

    @Override
    public void setMarginBottom(String value) {
        ViewAttributes.setMarginBottom(this, value);
    }

    /**
     * The left margin is passed to the start-side helper, and setMarginRight likewise goes to the
     * end side.
     */
    @Override
    public void setMarginLeft(String value) {
        ViewAttributes.setMarginStart(this, value);
    }

    @Override
    public void setMarginRight(String value) {
        ViewAttributes.setMarginEnd(this, value);
    }

    @Override
    public void setMarginTop(String value) {
        ViewAttributes.setMarginTop(this, value);
    }

    /**
     * The int overload goes to the all-sides padding helper, while the String overload below uses
     * the general padding helper.
     */
    @Override
    public void setPadding(int value) {
        ViewAttributes.setPaddingAll(this, value);
    }

    @Override
    public void setPadding(String right) {
        ViewAttributes.setPadding(this, right);
    }

    @Override
    public void setPaddingBottom(int value) {
        ViewAttributes.setPaddingBottom(this, value);
    }

    @Override
    public void setPaddingBottom(String right) {
        ViewAttributes.setPaddingBottom(this, right);
    }

    /**
     * The int overload passes left to the start-side helper, but the String overload below passes
     * it to the left-side helper.
     */
    @Override
    public void setPaddingLeft(int value) {
        ViewAttributes.setPaddingStart(this, value);
    }

    @Override
    public void setPaddingLeft(String right) {
        ViewAttributes.setPaddingLeft(this, right);
    }

    @Override
    public void setPaddingRight(int value) {
        // As with left, the int right value goes to the end-side helper and the String overload
        // goes to the right-side helper.
        ViewAttributes.setPaddingEnd(this, value);
    }

    @Override
    public void setPaddingRight(String right) {
        ViewAttributes.setPaddingRight(this, right);
    }

    @Override
    public void setPaddingTop(int value) {
        ViewAttributes.setPaddingTop(this, value);
    }

    @Override
    public void setPaddingTop(String right) {
        ViewAttributes.setPaddingTop(this, right);
    }

    @Override
    public void setScrollFlags(String value) {
        ViewAttributes.setScrollFlags(this, value);
    }

    @Override
    public void setWidth(String width) {
        ViewAttributes.setWidth(this, width);
    }
}
