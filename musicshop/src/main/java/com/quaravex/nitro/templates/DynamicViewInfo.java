/*
 * Caches each template's layout resource id and tag list in a static map keyed by template name.
 * The first getViewInfo call for a name resolves the id and inflates the layout once. If the
 * inflated root is a DynamicViewContainer, its getTags result is kept; later calls return the
 * cached entry without inflating again.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class DynamicViewInfo {

    /**
     * Static, so entries stay for as long as the class is loaded; no shown code removes them.
     */
    static private HashMap<String,DynamicViewInfo> mLookup = new HashMap<>();
    public ArrayList<String> tagInfo = new ArrayList<>();
    public String templateName;
    public int resourceId;

    private DynamicViewInfo(Context context, String templateName, ViewGroup root){
        this.templateName = templateName;
        this.resourceId = Utils.getLayoutResourceId(templateName);

        // attachToRoot is false: root only supplies layout parameters, and the inflated copy is
        // used to read its tags and then dropped.
        ViewGroup content = (ViewGroup)LayoutInflater.from(context).inflate(resourceId, root, false);
        if(content instanceof DynamicViewContainer){
            // Layouts whose root is not a container keep the empty tagInfo list.
            tagInfo = ((DynamicViewContainer)content).getTags();
        }
    }

    /**
     * The cache is keyed by name only, so a later call with another context or root gets the entry
     * built by the first call.
     */
    public static DynamicViewInfo getViewInfo(Context context, String templateName, ViewGroup root){
        DynamicViewInfo info = mLookup.get(templateName);
        if (info != null) {
            return info;
        }
        info = new DynamicViewInfo(context, templateName, root);
        mLookup.put(templateName,info);
        return info;
    }

    public static DynamicViewInfo getViewInfo(Context context, DynamicViewContainer container, ViewGroup root){
        return getViewInfo(context,container.getTemplateName(),root);
    }

    /**
     * Builds the same data from a container's template name, inflating with no parent.
     */
    private DynamicViewInfo(Context context, DynamicViewContainer container){
        this.templateName = container.getTemplateName();
        this.resourceId = Utils.getLayoutResourceId(templateName);
        ViewGroup content = (ViewGroup)LayoutInflater.from(context).inflate(resourceId,null);
        if(content instanceof DynamicViewContainer){
            tagInfo = ((DynamicViewContainer)content).getTags();
        }
    }
}
