/*
 * Shows a category or genre screen built from a remote structure. onCreate inflates the layout and
 * sets the root query params. When mData exists, it then builds the request params and a structure
 * URL and fetches it, setting the title once rendering calls back. A new intent restarts the
 * activity rather than reusing it.
 */
package com.quaravex.nitro.templates;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class RenderableCategoryDetailsActivity extends RenderableActivity {

    private static final String CATEGORY_TITLE_KEY = "title";

    private void fetchStructure(HashMap<String, String> queryParams, String structureURL) {
        RenderCallback callback = result -> setTitle(getScreenTitle());
        refreshWithURL(structureURL, true, callback, queryParams);
    }

    @Override
    protected String getScreenTitle() {
        // Without data, the inherited title is used; otherwise the overload is given "title" and
        // "name".
        if (mData == null) {
            return super.getScreenTitle();
        }

        return getScreenTitle(CATEGORY_TITLE_KEY, "name");
    }

    @Override
    protected String getTrackingPageTitleKeyInData() {
        return CATEGORY_TITLE_KEY;
    }

    @Override
    protected String getTrackingEventValueKeyInData() {
        return CATEGORY_TITLE_KEY;
    }

    /**
     * A no-op here, so this screen loads only through fetchStructure in onCreate.
     */
    @Override
    public void renderURL(String structureURL, HashMap structureQueryParamsMap) {
        // Deliberately empty
    }

    public ArrayList<String> getStructureIds() {
        return new ArrayList<String>(){
            {
                add(Utils.getStringFromAppContext(R.string.structure_category_details_id));
                add(Utils.getStringFromAppContext(R.string.structure_genre_id));
            }
        };
    }


    protected String getStructureUrl() {

        HashMap rootParams = mData;

        // An explicit "structureref" wins. Otherwise, an id that Utils.isInteger accepts, such as
        // "42", selects the category details structure, and any other id selects the genre
        // structure.
        boolean isNumericId =  Utils.isInteger(rootParams.get("id")) ? true : false;

        return rootParams.containsKey("structureref") ?
                Utils.buildStructureUrl("structureref", String.valueOf(rootParams.get("structureref"))) :
                isNumericId ?
                        //the category/details structure is used for numeric ids
                        Utils.buildStructureUrl("structureref", getString(R.string.structure_category_details_id)) :
                        Utils.buildStructureUrl("structureref", getString(R.string.structure_genre_id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showBackButton();

        RenderableFrameLayout rootView = (RenderableFrameLayout) LayoutInflater.from(this).inflate(Utils.getLayoutResourceId("renderable_frame_layout"), null, false);
        setContentView(rootView);

        initDynamicRenderer();


        // Runs before the null check, so the root params are set even without data.
        setRootQueryParams(getStructureQueryParams(mData));

        // The request params below read mData's "id", so nothing is fetched without data.
        if (mData == null) {
            return;
        }

        HashMap<String, String> mNestedParamsHttpHashMap = APIManager.getCustomParamsForService(
                "structure",
                new HashMap<String, String>() {
                    {
                        put("id", String.valueOf(mData.get("id")));
                        put("offset", "0");
                        put("limit", String.valueOf(Utils.getPaginationSize(NitroApplication.getInstance().getSettingsManager().getDefaultColumnCount())));

                        //override default values with the structure query params of the data
                        if (getStructureQueryParams() != null) {
                            // Applied after the defaults so the data's params replace them, e.g. a
                            // "limit" in the data overrides the computed page size.
                            putAll(getStructureQueryParams(mData));
                        }
                    }
                }
        );

        fetchStructure(mNestedParamsHttpHashMap, getStructureUrl());
    }

    @Override
    protected void onNewIntent(Intent e) {
        super.onNewIntent(e);
        // Finishing and restarting sends the new intent through onCreate, so its data is read
        // afresh.
        finish();
        startActivity(e);
    }
}
