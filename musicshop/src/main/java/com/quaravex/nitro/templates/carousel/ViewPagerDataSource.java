/*
 * Contract through which the carousel exposes its items, item total and item click URL.
 */
package com.quaravex.nitro.templates.carousel;

import com.google.gson.JsonObject;

interface ViewPagerDataSource {

    String getItemClickUrl();

    int getItemCount();

    JsonObject getItemAt(int index);
}
