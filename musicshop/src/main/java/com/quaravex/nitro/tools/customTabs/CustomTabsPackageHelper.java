package com.quaravex.nitro.tools.customTabs;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Picks the package that serves Custom Tabs: the default browser when it supports them, otherwise
 * the first installed provider; null when there is none.
 */
class CustomTabsPackageHelper {

    static String getPackageNameToUse(Context context) {
        return CustomTabsClient.getPackageName(context, null);
    }
}
