/*
 * Shows recommendations for one article identified by the id in mData. After the base setup it
 * adds a back button, sets the renderable layout, and initialises the renderer. It then derives
 * root query params from mData, builds structure params from the article id, a page-size limit and
 * any extra structure query params, and requests the recommendation structure.
 */
package com.quaravex.nitro.templates;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class RenderableRecommendationDetailsActivity extends RenderableActivity {

    public ArrayList<String> getStructureIds() {
        return new ArrayList<String>() {{
            add(Utils.getStringFromAppContext(R.string.structure_recommendation_id));
        }};
    }

    @Override
    protected String getTrackingPageTitleKeyInData() {
        return "id";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackButton();

        setContentView(
                (RenderableFrameLayout) LayoutInflater
                        .from(this)
                        .inflate(Utils.getLayoutResourceId("renderable_frame_layout"), null, false));

        initDynamicRenderer();
        setRootQueryParams(getStructureQueryParams(mData));

        HashMap params = APIManager.getCustomParamsForService("structure", new HashMap<String, String>() {{
            // String.valueOf turns a missing id into the text "null" instead of throwing.
            put("articleId", String.valueOf(mData.get("id")));
            // The limit is the pagination size for the settings' default column count.
            put("limit", String.valueOf(Utils.getPaginationSize(
                NitroApplication.getInstance().getSettingsManager().getDefaultColumnCount())));
            // These params are added last, so any key they share with articleId or limit
            // overwrites it.
            if (getStructureQueryParams() != null) {
                putAll(getStructureQueryParams());
            }
        }});

        // The result callback is a no-op. The prepared params go with the request.
        refreshWithURL(Utils.buildStructureUrl("structureref",
                getString(R.string.structure_recommendation_id)), true, result -> {}, params);
    }

    @Override
    public void renderURL(String url, HashMap params) {}
}
