/*
 * A check box whose label and visibility come from setContent and whose layout is set through
 * string or int values forwarded to ViewAttributes static helpers. setContent hides the box only
 * for an empty string, then localizes string labels with Utils.localize. The class keeps no fields
 * of its own; each call works only from its argument.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.renderutil.ViewAttributes;

import com.quaravex.nitro.tools.Utils;

/**
 * Check box whose label and layout attributes are driven through the DynamicView interface.
 */
public class DynamicCheckBox extends AppCompatCheckBox implements DynamicView {

    /**
     * The constructors only pass through to AppCompatCheckBox, so the box can come from code or
     * from layout XML.
     */
    public DynamicCheckBox(Context context) {
        super(context);
    }

    public DynamicCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setContent(Object value) {
        // Only an empty string hides the box; null and non-string values leave it visible.
        setVisibility("".equals(value) ? View.GONE : View.VISIBLE);
        // Non-string values leave the current label unchanged.
        if (value instanceof String) {
            // An empty string also reaches this line, so the hidden box still gets the localized
            // form of "" as its label.
            setText(Utils.localize((String) value));
        }
    }

    @Override
    public String getTranslatedStringById(int resId) {
        // Uses the shared helper so every dynamic view translates ids the same way.
        return DynamicViewHelper.translateStringById(this, resId);
    }

    @Override
    public void setAnimateLayoutChanges(String value) {
        // Setters from here on do no checks of their own; each hands this view and the raw value
        // to a single ViewAttributes helper.
        ViewAttributes.setLayoutTransition(this, value);
    }

    @Override
    public void setBackgroundColor(String value) {
        // Overloads the inherited View.setBackgroundColor(int); only this String form is routed
        // through ViewAttributes.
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
        // Overloads View.setElevation(float), which remains callable with a number.
        ViewAttributes.setElevation(this, value);
    }

    @Override
    public void setGradientBackground(String value) {
        ViewAttributes.setGradientBackground(this, value);
    }

    @Override
    public void setHeight(String height) {
        // Overloads TextView.setHeight(int); a pixel int still calls the platform method.
        ViewAttributes.setHeight(this, height);
    }

    @Override
    public void setMarginBottom(String value) {
        ViewAttributes.setMarginBottom(this, value);
    }

    @Override
    public void setMarginLeft(String value) {
        // Left and right margins go to the start and end helpers.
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

    @Override
    public void setPadding(int value) {
        // One int is passed to setPaddingAll; the String overload below goes to
        // ViewAttributes.setPadding instead.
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

    @Override
    public void setPaddingLeft(int value) {
        // Int left padding goes to the start helper, but the String overload below goes to
        // setPaddingLeft.
        ViewAttributes.setPaddingStart(this, value);
    }

    @Override
    public void setPaddingLeft(String right) {
        ViewAttributes.setPaddingLeft(this, right);
    }

    @Override
    public void setPaddingRight(int value) {
        // Likewise int right padding goes to the end helper and the String form to
        // setPaddingRight.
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
        // Overloads TextView.setWidth(int) in the same way.
        ViewAttributes.setWidth(this, width);
    }
}
