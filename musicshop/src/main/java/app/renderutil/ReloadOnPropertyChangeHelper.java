/*
 * Tracks a set of settings properties whose changes should reload a handler's view, using the
 * handler's map from Property to a status number. setupReloadProperties parses a JSON parameter,
 * fills the map and registers one change observer per property name, and each observer calls
 * handlePropertyCallback. Status 0 means the property had no value at setup and 1 that it has a
 * value or has changed. Status 2 means the whole group has already reached all-1 once:
 * onPropertyChanged promotes every entry to 2 at that point.
 */
package app.renderutil;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.interfaces.ReloadOnPropertyChangeHandler;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public final class ReloadOnPropertyChangeHelper {
    public static void onPropertyChanged(ReloadOnPropertyChangeHandler
            handler, Property property) {
        Map<Property, Integer> changedProperties =
                handler.getReloadChangeProperties();
        // Null is used as a pure check: nothing is marked and no reload event is sent, but a map
        // whose values are all 1 is still promoted to 2.
        if (property != null) {
            changedProperties.put(property, 1);
        }

        boolean shouldReload = true;
        // An empty map counts as ready. Example: with {A:1, B:0}, a change to B sets B to 1, every
        // value is now 1, both become 2 and a reload event is sent.
        for (Integer reloadValue : changedProperties.values()) {
            if (reloadValue.intValue() != 1) {
                shouldReload = false;
                break;
            }
        }

        if (!shouldReload) {
            return;
        }

        // Only the values of existing keys are replaced, so the key set keeps its size while it is
        // being iterated.
        for (Property nextProperty : changedProperties.keySet()) {
            changedProperties.put(nextProperty, Integer.valueOf(2));
        }
        if (property != null) {
            handler.sendReloadEvent();
        }
    }

    public static void onViewReloadKeyChanged(ReloadOnPropertyChangeHandler handler, String newKey) {
        //Do nothing
    }

    public static void postReloadFragmentEvent(
            ReloadOnPropertyChangeHandler handler) {
        NitroEvent nitroEvent = new NitroEvent("reload_fragment");
        nitroEvent.setExtraData(handler.getRenderDelegate());
        EventBus.getDefault().post(nitroEvent);
    }

    public static void setupReloadProperties(
            ReloadOnPropertyChangeHandler handler, String reloadParam) {
        if (TextUtils.isEmpty(reloadParam)) {
            return;
        }

        // Expected shape, e.g. {"refresh":"volume, quality","id":"player"}: refresh lists property
        // names separated by commas, and id becomes the view reload key.
        JsonObject jsonObject = new Gson().fromJson(reloadParam, JsonObject.class);
        if (jsonObject == null) {
            return;
        }

        if (!jsonObject.has("refresh")) {
            return;
        }

        String reloadProperties = jsonObject.get("refresh").getAsString();
        if (jsonObject.has("id")) {
            String reloadKey = jsonObject.get("id").getAsString();
            handler.setViewReloadKey(reloadKey);
        }

        String[] properties = reloadProperties.split(",");
        if (handler.getReloadChangeProperties() == null) {
            handler.setReloadChangeProperties(new HashMap<Property, Integer>());
        }

        final Map<Property, Integer> changedProperties =
                handler.getReloadChangeProperties();
        for (String property : properties) {
            try {
                final Property propertyField = Utils.getPropertyField(
                        NitroApplication.getInstance().getSettingsManager(),
                        property.trim());

                // Existing entries keep their status, so running setup again does not reset
                // progress already made.
                if (!changedProperties.containsKey(propertyField)) {
                    if (propertyField.getValue() == null) {
                        changedProperties.put(propertyField, 0);
                    } else {
                        changedProperties.put(propertyField, 1);
                    }
                }

                propertyField.addChangeObserver(
                        handler, o ->
                                handlePropertyCallback(
                                        handler, changedProperties,
                                        propertyField, o));
            } catch (NoSuchFieldException
                    | ClassCastException
                    | IllegalAccessException e) {
                // A name that cannot be resolved is logged and skipped; the remaining names are
                // still registered.
                NitroLogger
                        .logWarningFormat("Failed to get the reflected fields %s",
                                e.toString());
            }
        }
        handler.handleReloadWithAndCondition(null);
    }

    public static void handlePropertyCallback(
            ReloadOnPropertyChangeHandler handler,
            Map changedProperties,
            Property o, Object value_) {
        Integer status = (Integer)changedProperties.get(o);
        // Once the group has reached 2, any later change reloads at once; before that, the
        // handler's all-properties condition decides.
        if (status.intValue() == 2) {
            handler.sendReloadEvent();
        } else {
            handler.handleReloadWithAndCondition(o);
        }
    }

    public static boolean hasReloadChangeProperties(
            ReloadOnPropertyChangeHandler handler) {
        return handler.getReloadChangeProperties() != null &&
                !handler.getReloadChangeProperties().isEmpty();
    }
}
