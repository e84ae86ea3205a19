/*
 * applyCheckedTag looks up the checked button by id inside the group, and a cleared selection,
 * reported as -1, leaves both the group tag and the property untouched.
 */
package com.quaravex.nitro.templates;

import android.view.View;
import android.widget.RadioGroup;

import com.quaravex.nitro.tools.Property;

/**
 * Copies the tag of the checked radio button to its group and, when ready, to the property
 */
public final class RadioGroupTagHelper {

    public static void applyCheckedTag(final OnGroupCheckedChangeListener _obj,
                                final RadioGroup _group,
                                final int _checkedId,
                                final boolean _isReady,
                                final Property _property) {
        if (_checkedId != -1) {
            final View radioButton = _group.findViewById(_checkedId);

            if (radioButton != null && radioButton.getTag() instanceof String
                    && _isReady
                    && _property != null) {
                _property.setValue(radioButton.getTag());
            }

            // The group tag is copied whatever its type, unlike the property.
            _group.setTag(radioButton.getTag());
        }
    }
}
