package com.quaravex.nitro.templates;

import android.widget.RadioGroup;

import com.quaravex.nitro.tools.Property;

/**
 * Listener for checked changes of a RadioGroup
 */

public interface OnGroupCheckedChangeListener {
    /**
     * @param rgStandartCheckbox source view
     * @param checkedId          checked id
     * @param checked            checked state
     * @param property           property object for the corresponding RadioGroup
     */
    default void onCheckedChanged(RadioGroup rgStandartCheckbox, int checkedId, boolean checked, Property property) {
        RadioGroupTagHelper.applyCheckedTag(this, rgStandartCheckbox, checkedId, checked, property);
    }
}
