package com.quaravex.nitro.templates;

import com.google.gson.JsonElement;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.tools.Utils;

/**
 * DynamicView helper class
 */
public final class DynamicViewHelper {

    /**
     * _obj is not used; the result depends only on _resId and the current LocalizationManager.
     */
    public static String translateStringById(final DynamicView _obj,
                                             final int _resId) {
        return LocalizationManager.getInstance().getTranslatedStringById(_resId);
    }

    /**
     * Checks run in a fixed order. null stays null, then the primitive and array cases apply, and any
     * other element goes through Utils.toMap before setContent.
     */
    public static void setContentFromJson(final DynamicView _obj,
                                          final JsonElement _data) {
        Object mappedJson = null;

        if (_data == null || _data.isJsonNull()) {
            mappedJson = null;
        } else if (_data.isJsonPrimitive()) {
            mappedJson = _data.getAsString();
        } else if (_data.isJsonArray()) {
            mappedJson = Utils.toMapList(_data.getAsJsonArray());
        } else {
            mappedJson = Utils.toMap(_data.getAsJsonObject());
        }

        _obj.setContent(mappedJson);
    }
}
