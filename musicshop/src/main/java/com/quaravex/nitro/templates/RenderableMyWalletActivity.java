/*
 * Shows a screen built from the structure named by the structure_my_wallet_id resource. onCreate
 * adds a back button, sets an inflated RenderableFrameLayout as the content view and initializes
 * the dynamic renderer. It then loads the structure URL with custom service params. renderURL does
 * nothing here.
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

public class RenderableMyWalletActivity extends RenderableActivity {

    @Override
    public void renderURL(String url, HashMap hashMap) {

    }

    @Override
    protected String getScreenTitle() {
        return LocalizationManager.getInstance().getTranslatedStringById(R.string.my_wallet_activity_title);
    }

    /**
     * Returns a one-element list holding the same structure id string that onCreate uses to build
     * its URL.
     */
    public ArrayList<String> getStructureIds() {
        return new ArrayList<String>() {{
            add(Utils.getStringFromAppContext(R.string.structure_my_wallet_id));
        }};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Not using activity layout for myWallet, using RenderableFrameLayout
        super.onCreate(savedInstanceState);
        showBackButton();

        // The layout is found by resource name and inflated with no parent. It becomes the whole
        // content view before the renderer is initialized.
        RenderableFrameLayout renderableFrameLayout = (RenderableFrameLayout) LayoutInflater.from(this).inflate(Utils.getLayoutResourceId("renderable_frame_layout"), null, false);
        setContentView(renderableFrameLayout);

        initDynamicRenderer();

        // The params for the "structure" service carry omitCache set to the string "true" and are
        // passed with the refresh below.
        Object customParams = APIManager.getCustomParamsForService("structure", new HashMap<String, String>() {
            {
                put("omitCache", "true");
            }
        });

        String swimLaneUrl = Utils.buildStructureUrl("structureref", getString(R.string.structure_my_wallet_id));
        // The Boolean result from the completion callback is ignored.
        refreshWithURL(swimLaneUrl, true, aBoolean -> {

        }, customParams);
    }
}
