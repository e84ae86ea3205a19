/*
 * The contract for template views: content comes in through setContent, and translation falls back
 * to DynamicViewHelper.
 */
package com.quaravex.nitro.templates;

import com.quaravex.nitro.interfaces.ConfigurableView;

public interface DynamicView extends ConfigurableView {
    default String getTranslatedStringById(int id) {
        return DynamicViewHelper.translateStringById(this, id);
    }
    void setContent(Object content);
}
