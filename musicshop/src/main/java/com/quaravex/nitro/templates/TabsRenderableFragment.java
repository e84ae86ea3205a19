package com.quaravex.nitro.templates;

import android.os.Bundle;

import com.google.gson.JsonElement;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

/**
 * A RenderableFragment created only through newInstance. It stops receiving EventBus events once
 * created.
 */
public class TabsRenderableFragment extends RenderableFragment {
    public static TabsRenderableFragment newInstance(final String rootName,
                                                     final String structureName,
                                                     final JsonElement data,
                                                     HashMap<String, String> propertyQueryParams) {
        // Uses the "id" member of data as the structure id when data is non-null and holds a
        // non-null "id". Otherwise it passes "", which is stored because it is not null. Render
        // request query params are always null here.
        return newInstance(rootName, structureName,
                ((data != null && data.getAsJsonObject().has("id") && data.getAsJsonObject().get("id") != null
                        && !data.getAsJsonObject().get("id").isJsonNull())
                        ? data.getAsJsonObject().get("id").getAsString() :
                        ""), data,
                propertyQueryParams, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // se elimina la suscripción al EventBus solo para este fragment.
        Utils.unregisterEventBus(this);
    }

    /**
     * Static initializer for Tabs Renderable Fragment.
     *
     * @param _root_name             Name of the root structure.
     * @param _structure_name        Name of the structure.
     * @param _structure_id          Id of the structure.
     * @param _data                  JSON data for the structure.
     * @param _query_params          Render request query parameters
     * @param _property_query_params Property query parameters
     * @return instance of TabsRenderableFragment class
     */
    public static TabsRenderableFragment newInstance(final String _root_name,
                                                     final String _structure_name,
                                                     final String _structure_id,
                                                     final JsonElement _data,
                                                     HashMap<String, String> _query_params,
                                                     HashMap<String, String> _property_query_params) {

        final TabsRenderableFragment fragment = new TabsRenderableFragment();
        final Bundle args = new Bundle();

        // root_name is stored even when null. Every other key is left out of the bundle when its
        // value is null, so readers see it as absent.
        args.putString("root_name", _root_name);
        if (_data != null) {
            // The bundle holds the string returned by saveJsonToFile, not the JsonElement itself.
            args.putString("json", RenderableFragment.saveJsonToFile(_data));
        }
        if (_structure_name != null) {
            args.putString("structure_name", _structure_name);
        }
        if (_structure_id != null) {
            args.putString("structure_id", _structure_id);
        }
        if (_query_params != null) {
            args.putSerializable("renderRequestQueryParam", _query_params);
        }
        if (_property_query_params != null) {
            args.putSerializable("propertyQueryParams", _property_query_params);
        }

        fragment.setArguments(args);

        return fragment;
    }
}
