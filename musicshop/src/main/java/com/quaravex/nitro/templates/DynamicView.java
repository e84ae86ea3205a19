package com.quaravex.nitro.templates;

import com.quaravex.nitro.interfaces.ConfigurableView;

/**
 * View that takes its data through setContent and resolves translated strings by id.
 */
public interface DynamicView extends ConfigurableView {
    String getTranslatedStringById(int id);
    void setContent(Object content);
}
