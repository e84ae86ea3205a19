/*
 * Describes a template container that takes a data map, lists the tags found in its layout and
 * returns the DynamicViews that carry a tag under a given root.
 */
package com.quaravex.nitro.templates;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public interface DynamicViewContainer {
    public static final String MULTIPLE_VIEWS_PER_TAG = "multipleViewsPerTag";
    public String getTemplateName();

    public void setData(HashMap<String, Object> data);

    public ArrayList<String> getTags();

    /**
     * The no-argument getTags is what DynamicViewInfo reads from a freshly inflated template.
     */
    public ArrayList<String> getTags(ViewGroup root);

    public ArrayList<DynamicView> getViewsByTag(ViewGroup root, String tag);

    public DynamicViewInfo getDynamicViewInfo();
}
