/*
 * Fetches the CMS page list from a fixed REST path and turns each known top-level section object
 * of the JSON reply into a PageViewModel. Each section gets its own display type. The models go
 * back in the response bundle under "list". buildRequestUrl supplies a parameterless GET,
 * processHttpResponse builds and stores the list, and processException only logs. Sections are
 * checked in a fixed order, so the list runs highlights, topTracks, topAlbums, newTracks,
 * newAlbums, teasers, genres, navMenuItems, teaserPopups, with absent sections skipped.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.models.view.PageType;
import com.quaravex.android.app.music.models.view.PageViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCMSIntentService extends AbstractRestApiIntentService {

    /* Static. */

    public static final String NAME = GetCMSIntentService.class.getSimpleName();

    /**
     * Carries no extras, because the request URL never varies.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, GetCMSIntentService.class);
    }

    public static final String PATH = "/api/cms/";

    public GetCMSIntentService() {
        super(NAME);
    }

    /**
     * Copies the fields every section shares from one section object; optLong and optString fall
     * back to 0 and an empty string for missing keys. The JSON "title" fills both the label and
     * the title of the page. Only the highlights section passes true for autoSelectPaymentOption.
     */
    private PageViewModel createPageViewModel(JSONObject json, PageType pageType, boolean autoSelectPaymentOption) {
        long id = json.optLong("id");
        String label = json.optString("title");
        String campaignId = json.optString("campaignId");
        long releaseId = json.optLong("releaseId");

        PageViewModel page = new PageViewModel();
        page.setId(id);
        page.setLabel(label);
        page.setPageType(pageType);
        page.setCampaignId(campaignId);
        page.setAutoSelectPaymentOption(autoSelectPaymentOption);
        page.setTitle(label);
        page.setReleaseId(releaseId);

        return page;
    }

    @Override
    protected RestApiRequest buildRequestUrl(Intent intent, Bundle response) {
        URL url = URLBuilder.defaultRESTApiURLBuilder().setPath(PATH).build();
        RestApiRequest restApiRequest = new RestApiRequest(url, RestApiRequestType.GET, true);
        return restApiRequest;
    }

    @Override
    protected int processHttpResponse(HttpResponse httpResponse, Intent intent, Bundle response) throws JSONException {
        PageViewModel page;

        String responseAsString = httpResponse.getResponse();

        // A body that is not a JSON object throws JSONException here, before anything is put into
        // the bundle.
        JSONObject jsonObject = new JSONObject(responseAsString);
        ArrayList<PageViewModel> pages = new ArrayList<PageViewModel>();
        JSONObject pageObject;

        // highlights
        pageObject = jsonObject.optJSONObject("highlights");
        // optJSONObject returns null both for a missing key and for a value that is not an object,
        // so either case simply leaves that section out of the list.
        if (pageObject != null) {
            // Highlights are the only tile page and the only one created with auto-selection of a
            // payment option.
            page = createPageViewModel(pageObject, PageType.TILE, true);
            pages.add(page);
        }
        // topTracks
        pageObject = jsonObject.optJSONObject("topTracks");
        if (pageObject != null) {
            page = createPageViewModel(pageObject, PageType.LIST, false);
            pages.add(page);
        }
        // topAlbums
        pageObject = jsonObject.optJSONObject("topAlbums");
        if (pageObject != null) {
            page = createPageViewModel(pageObject, PageType.LIST, false);
            pages.add(page);
        }
        // newTracks
        pageObject = jsonObject.optJSONObject("newTracks");
        if (pageObject != null) {
            page = createPageViewModel(pageObject, PageType.LIST, false);
            pages.add(page);
        }
        // newAlbums
        pageObject = jsonObject.optJSONObject("newAlbums");
        if (pageObject != null) {
            page = createPageViewModel(pageObject, PageType.LIST, false);
            pages.add(page);
        }
        // teasers
        pageObject = jsonObject.optJSONObject("teasers");
        if (pageObject != null) {
            page = createPageViewModel(pageObject, PageType.LIST, false);
            pages.add(page);
        }
        // genres
        pageObject = jsonObject.optJSONObject("genres");
        if (pageObject != null) {
            // Genres are the only grid page; navMenuItems and teaserPopups below each get their
            // own page type.
            page = createPageViewModel(pageObject, PageType.GRID, false);
            pages.add(page);
        }
        // navMenuItems
        pageObject = jsonObject.optJSONObject("navMenuItems");
        if (pageObject != null) {
            page = createPageViewModel(pageObject, PageType.NAVMENU, false);
            pages.add(page);
        }
        // teaserPopups
        pageObject = jsonObject.optJSONObject("teaserPopups");
        if (pageObject != null) {
            page = createPageViewModel(pageObject, PageType.TEASERPOPUP, false);
            pages.add(page);
        }

        // The list is stored even when no section matched, so a reader of "list" gets an empty
        // list rather than a missing key.
        response.putParcelableArrayList("list", pages);

        // Returns -1 whatever the reply contained.
        return -1;
    }

    @Override
    protected void processException(Exception exception, Intent intent, Bundle response) {

        String errorMessage;
        // The comparisons test the exact class, so subclasses of JSONException or IOException land
        // in the else branch; every branch logs the same scoped message with the exception.
        if (JSONException.class.equals(exception.getClass())) {
            errorMessage = getNameScopedOnHandleIntentString();
            Logger.error(errorMessage, exception);
        }
        else if (IOException.class.equals(exception.getClass())) {
            errorMessage = getNameScopedOnHandleIntentString();
            Logger.error(errorMessage, exception);
        }
        else {
            errorMessage = getNameScopedOnHandleIntentString();
            Logger.error(errorMessage, exception);
        }
    }
}
