package com.quaravex.nitro.model;

import com.google.gson.g_2;

/**
 * Holds the navigation items by reference. The setter replaces them without copying.
 */
public class NavigationConfiguration {

    private g_2 mNavigationItems;

    public NavigationConfiguration(g_2 navigationItems) {
        mNavigationItems = navigationItems;
    }

    public g_2 getNavigationItems() {
        return mNavigationItems;
    }

    public void setNavigationItems(g_2 mNavigationItems) {
        this.mNavigationItems = mNavigationItems;
    }
}
