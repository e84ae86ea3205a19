/*
 * Declares how an object reloads on Property changes: which properties it watches, each mapped to
 * an integer, whether it always reloads, and how it sends a reload event.
 */
package com.quaravex.nitro.interfaces;

import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.tools.Property;

import java.util.HashMap;
import java.util.Map;

public interface ReloadOnPropertyChangeHandler {

    /**
     * Interface fields are implicitly public static final, so the explicit final here changes
     * nothing.
     */
    final String RELOAD_KEY_ID = "id";
    final String RELOAD_REFRESH_PROPERTIES_KEY = "refresh";

    // Reserved reload phases.
    int RELOAD_INITIAL_PHASE = 0;
    int RELOAD_AND_CONDITION_PHASE = 1;
    int RELOAD_OR_CONDITION_PHASE = 2;

    void setReloadOnChange(String reloadOnChange);

    void setReloadChangeProperties(HashMap<Property, Integer> reloadChangeProperties);

    Map<Property, Integer> getReloadChangeProperties();

    void setAlwaysReload(String alwaysReload);

    boolean isAlwaysReload();

    void setViewReloadKey(String viewReloadKey);

    boolean shouldReload();

    void handleReloadWithAndCondition(Property key);

    void sendReloadEvent();

    DynamicRenderer getRenderDelegate();
}
