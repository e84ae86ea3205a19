/*
 * Shows the purchase history screen. After the base setup it adds a back button, installs an
 * inflated renderable frame layout as the content view, and initialises the dynamic renderer. It
 * then requests the purchase-history structure with an omitCache flag set.
 */
package com.quaravex.nitro.templates;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class RenderablePurchaseHistoryActivity extends RenderableActivity {

    @Override
    protected String getScreenTitle() {
        return LocalizationManager
                .getInstance()
                .getTranslatedStringById(R.string.purchase_history_activity_title);
    }

    /**
     * The list holds a single entry read from the app's string resources, the same structure id
     * that onCreate requests below.
     */
    public ArrayList<String> getStructureIds() {
        return new ArrayList<String>() {{
            add(Utils.getStringFromAppContext(R.string.structure_purchase_history_id));
        }};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackButton();

        setContentView(
                (RenderableFrameLayout) LayoutInflater
                .from(this)
                .inflate(Utils.getLayoutResourceId("renderable_frame_layout"), null, false));


        // The renderer is initialised after the content view is set and before the request whose
        // result it will show.
        initDynamicRenderer();
        // The result callback is a no-op. The structure service params carry omitCache as the
        // string "true".
        refreshWithURL(Utils.buildStructureUrl("structureref",
                        getString(R.string.structure_purchase_history_id)), true, result -> {},
                APIManager.getCustomParamsForService("structure", new HashMap<String, String>() {{
                    put("omitCache", "true");
                }}));
    }

    /**
     * Left empty, so calls to renderURL on this screen do nothing.
     */
    @Override
    public void renderURL(String url, HashMap params) {}
}
