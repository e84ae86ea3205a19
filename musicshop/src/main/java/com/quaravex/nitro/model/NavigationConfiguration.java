/*
 * Mutable holder for a Gson JsonArray of navigation items. The array is kept and returned by
 * reference, so callers share it and can change it.
 */
package com.quaravex.nitro.model;

import com.google.gson.JsonArray;

public class NavigationConfiguration {

    private JsonArray mNavigationItems;

    public NavigationConfiguration(JsonArray navigationItems) {
        mNavigationItems = navigationItems;
    }

    public JsonArray getNavigationItems() {
        return mNavigationItems;
    }

    public void setNavigationItems(JsonArray mNavigationItems) {
        this.mNavigationItems = mNavigationItems;
    }
}
