/*
 * An AppCompatButton whose text and look are set through DynamicView calls rather than fixed
 * attributes. setContent turns a value into localized text and decides visibility from its string
 * form. Every layout setter passes the button and its raw value straight to a ViewAttributes
 * static helper, so the button keeps no fields of its own.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import app.renderutil.ViewAttributes;

import com.quaravex.nitro.tools.NitroUtilsKt;
import com.quaravex.nitro.tools.Utils;

/**
 * Button whose text and layout attributes are driven through the DynamicView interface.
 */
public class DynamicButton extends AppCompatButton implements DynamicView {

    /**
     * The three constructors match AppCompatButton's, so the button can be built in code or
     * inflated from layout XML with or without a default style; each then runs _init.
     */
    public DynamicButton(Context context) {
        super(context);
        _init();
    }

    public DynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public DynamicButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init();
    }

    private void _init() {
    }

    @Override
    public void setContent(Object value) {
        // Null leaves both the text and the visibility as they were.
        if (value != null) {
            // Visibility follows the string form of the value, so an empty string hides the button
            // while a number such as 0 ("0") shows it.
            setVisibility(TextUtils.isEmpty(String.valueOf(value)) ? View.GONE : View.VISIBLE);
            // Integer values go through localize; every other type goes through the string lookup.
            if (value instanceof Integer) {
                // For an Integer such as 5 the button is shown, because "5" is not empty, and its
                // text is whatever localize returns for 5.
                setText(NitroUtilsKt.localize(value));
            } else {
                setText(Utils.getLocalizedString(value));
            }
        }
    }

    @Override
    public String getTranslatedStringById(int resId) {
        // Uses the shared helper so every dynamic view translates ids the same way.
        return DynamicViewHelper.translateStringById(this, resId);
    }

    @Override
    public void setAnimateLayoutChanges(String value) {
        // Each setter from here down forwards this view and its value unchanged to one
        // ViewAttributes helper; nothing is checked or converted in this class, so empty or null
        // strings reach the helper as they are.
        ViewAttributes.setLayoutTransition(this, value);
    }

    @Override
    public void setBackgroundColor(String value) {
        // This String overload sits beside the inherited View.setBackgroundColor(int); the
        // argument type picks one at compile time, and only the String form goes through
        // ViewAttributes.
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
        // Overloads View.setElevation(float), which a numeric argument still reaches directly.
        ViewAttributes.setElevation(this, value);
    }

    @Override
    public void setGradientBackground(String value) {
        ViewAttributes.setGradientBackground(this, value);
    }

    @Override
    public void setHeight(String height) {
        // Overloads TextView.setHeight(int), which stays reachable for callers passing pixels.
        ViewAttributes.setHeight(this, height);
    }

    @Override
    public void setMarginBottom(String value) {
        ViewAttributes.setMarginBottom(this, value);
    }

    @Override
    public void setMarginLeft(String value) {
        // Left is sent to the start-margin helper and right to the end-margin helper, not to left-
        // or right-specific ones.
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
        // A single int sets padding through setPaddingAll; the four-argument View.setPadding is
        // still inherited and bypasses ViewAttributes.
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
        // The int overloads for left and right go to the start and end helpers, while the String
        // overloads go to setPaddingLeft and setPaddingRight.
        ViewAttributes.setPaddingStart(this, value);
    }

    @Override
    public void setPaddingLeft(String right) {
        ViewAttributes.setPaddingLeft(this, right);
    }

    @Override
    public void setPaddingRight(int value) {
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
        // Overloads TextView.setWidth(int) just as setHeight does.
        ViewAttributes.setWidth(this, width);
    }
}
