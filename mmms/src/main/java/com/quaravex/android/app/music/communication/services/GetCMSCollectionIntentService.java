/*
 * Loads one CMS collection page from the REST API and turns its items into view models whose shape
 * depends on the page type passed in the intent. buildRequestUrl builds
 * /api/cms/collection/{pageId} with offset and limit query parameters. processHttpResponse reads
 * the page type from the intent again and dispatches to one of five parsers: list, grid, tile,
 * navigation menu or teaser popup. Each parser stores an ArrayList in the result bundle, under
 * "grid" for grid pages and "list" for the rest, and returns -1; an unknown page type stores
 * nothing and returns 0.
 */
package com.quaravex.android.app.music.communication.services;

import static com.quaravex.android.app.music.models.view.SingleType.ALBUM;
import static com.quaravex.android.app.music.models.view.SingleType.ARTIST;
import static com.quaravex.android.app.music.models.view.SingleType.AUDIO_BOOK;
import static com.quaravex.android.app.music.models.view.SingleType.TEASER;
import static com.quaravex.android.app.music.models.view.SingleType.TRACK;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.models.view.GenreViewModel;
import com.quaravex.android.app.music.models.view.NavigationDrawerMenuItemViewModel;
import com.quaravex.android.app.music.models.view.PageType;
import com.quaravex.android.app.music.models.view.PriceViewModel;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TeaserContentType;
import com.quaravex.android.app.music.models.view.TeaserPopupItemViewModel;
import com.quaravex.android.app.music.models.view.TileGroupViewModel;
import com.quaravex.android.app.music.models.view.TileViewModel;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCMSCollectionIntentService extends AbstractRestApiIntentService {

    public static final String NAME = GetCMSCollectionIntentService.class.getName();

    /**
     * Despite its name, this is the JSON key read from the collection root; its value becomes the
     * default campaign id given to navigation-menu and teaser-popup items.
     */
    public static final String DEFAULT_CAMPAIGN_ID = "campaignId";
    public static final String PARAM_PAGE_ID = "pageId";
    /**
     * Stored as the PageType's toString so that processHttpResponse can compare strings; a null
     * pageType makes newIntent fail with a NullPointerException.
     */
    public static final String PARAM_PAGE_TYPE = "pageType";

    /**
     * With page id 42 the formatted path is /api/cms/collection/42.
     */
    public static final String PATH = "/api/cms/collection/%1$d";

    public static final String QUERY_STRING_FORMAT = "offset=%1$d&limit=%2$d";

    public static Intent newIntent(Context context, long pageId, PageType pageType) {
        Intent intent = new Intent(context, GetCMSCollectionIntentService.class);
        intent.putExtra(PARAM_PAGE_ID, pageId);
        intent.putExtra(PARAM_PAGE_TYPE, pageType.toString());
        return intent;
    }

    public GetCMSCollectionIntentService() {
        super(NAME);
    }

    @Override
    protected RestApiRequest buildRequestUrl(Intent intent, Bundle resultData) {

        long pageId = intent.getLongExtra(PARAM_PAGE_ID, 0);
        // newIntent does not set these paging extras, so they default to 0; offset is read again
        // in processHttpResponse to number tiles.
        int offset = intent.getIntExtra("offset", 0);
        int limit = intent.getIntExtra("limit", 0);

        URL url = URLBuilder.defaultRESTApiURLBuilder()
                .setPath(String.format(PATH, pageId))
                .setQuery(String.format(QUERY_STRING_FORMAT, offset, limit))
                .build();

        return new RestApiRequest(url, RestApiRequestType.GET, true);
    }

    @Override
    protected int processHttpResponse(HttpResponse httpResponse, Intent intent, Bundle bundle) throws JSONException {

        int RESULT;
        int offset = intent.getIntExtra("offset", 0);

        String response = httpResponse.getResponse();
        JSONObject jsonCollection = new JSONObject(response);
        // null when the key is absent or JSON null, otherwise its string value.
        String defaultCampaignId = jsonCollection.isNull(DEFAULT_CAMPAIGN_ID) ? null : jsonCollection.optString(DEFAULT_CAMPAIGN_ID);

        JSONArray jsonItems;

        String pageType = intent.getStringExtra(PARAM_PAGE_TYPE);
        // A missing page type falls back to list parsing.
        if (pageType == null) {
            //TODO error handling
            pageType = PageType.LIST.toString();
        }

        jsonItems = jsonCollection.optJSONArray("items"); // may be null

        if (PageType.LIST.toString().equals(pageType)) {

            ArrayList<TrackViewModel> items = new ArrayList<>();


            if (jsonItems != null) {
                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);

                    // The type is lower-cased before matching, and items of any other type, such
                    // as artists or teasers, are dropped from list pages.
                    String collectionItemType = jsonItem.optString("collectionItemType").toLowerCase(Locale.ROOT);

                    if (ALBUM.equalsName(collectionItemType) ||
                            TRACK.equalsName(collectionItemType) ||
                            AUDIO_BOOK.equalsName(collectionItemType)) {

                        TrackViewModel list_item = new TrackViewModel();

                        list_item.setId(jsonItem.optLong("mapiId"));
                        list_item.setArtistId(jsonItem.optLong("artistMapiId"));
                        list_item.setArtistName(jsonItem.optString("artistName"));
                        list_item.setAlbumId(jsonItem.optLong("albumMapiId"));


                        list_item.setLength(jsonItem.optLong("durationInSecs"));
                        list_item.setNumberOfTracks(jsonItem.optInt("nrOfTracks"));


                        list_item.setAlbumTitle(jsonItem.optString("albumTitle"));
                        list_item.setTitle(jsonItem.optString("caption"));


                        // The opt getters turn missing fields into 0 or empty strings, so a sparse
                        // item still produces an entry.
                        list_item.setImageUrl(encodeUri(jsonItem.optString("thumbnailURL")));

                        // parse Price

                        JSONObject jsonPrice = jsonItem.optJSONObject("price");

                        if (jsonPrice != null) {
                            list_item.setPrice(
                                    PriceViewModel.parseJSON(jsonPrice)
                            );
                        }


                        // Sets the SingleType that matches the item type already checked above, so
                        // exactly one branch applies.
                        if (ALBUM.equalsName(collectionItemType)) {
                            list_item.setSingleType(ALBUM);
                        } else if (TRACK.equalsName(collectionItemType)) {
                            list_item.setSingleType(TRACK);
                        } else if (AUDIO_BOOK.equalsName(collectionItemType)) {
                            list_item.setSingleType(AUDIO_BOOK);
                        }

                        list_item.setBundleOnly(jsonCollection.optBoolean("bundleOnly"));

                        items.add(list_item);
                    }
                }
            }

            bundle.putParcelableArrayList("list", items);

            RESULT = -1;

        } else if (PageType.GRID.toString().equals(pageType)) {
            ArrayList<GenreViewModel> items = new ArrayList<>();

            if (jsonItems != null) {
                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);

                    GenreViewModel list_item = new GenreViewModel();
                    // Genre ids are the item's position within this response, starting at 0, and
                    // are not adjusted by the offset.
                    list_item.setId(i);
                    list_item.setTitle(jsonItem.optString("caption"));
                    list_item.setSearchKeyword(jsonItem.optString("genreId"));//todo - once we will support urls, handle them here

                    list_item.setImageUrl(encodeUri(jsonItem.optString("thumbnailURL")));

                    items.add(list_item);
                }
            }

            bundle.putParcelableArrayList("grid", items);

            RESULT = -1;

        }

        // Tiles are packed into groups by weight
        else if (PageType.TILE.toString().equals(pageType)) {

            ArrayList<TileGroupViewModel> items = new ArrayList<>();

            // This is the weight budget per group. Artists and teasers weigh 8, tracks 6, and
            // albums, audio books and unrecognised types 1. A group closes once its remaining
            // space reaches 0 or below, or once it holds four tiles.
            int maxTileWeight = 8;

            int spaceLeftInGroup = maxTileWeight;
            int i = 0;
            if (jsonItems != null) {
                for (int indexJsonItem = 0; indexJsonItem < jsonItems.length(); indexJsonItem++) {

                    // A full budget means the previous group was closed or none exists yet, so a
                    // new group opens. This is true on the first item, so items is never empty
                    // when its last group is read below.
                    if (spaceLeftInGroup == maxTileWeight) {
                        items.add(new TileGroupViewModel());
                    }

                    JSONObject jsonItem = jsonItems.getJSONObject(indexJsonItem);

                    // A missing type defaults to ALBUM's string form; unrecognised types keep
                    // ALBUM with weight 1 and no price.
                    String singleTypeString = jsonItem.optString("collectionItemType", ALBUM.toString()).toLowerCase(Locale.US);

                    SingleType actualSingleType = ALBUM;
                    JSONObject jsonPrice = null;

                    TileViewModel tile = new TileViewModel();

                    tile.setId(jsonItem.optLong("mapiId"));

                    // i counts every item in this response, so with an offset of 20 the tiles get
                    // source indexes 20, 21, 22 and so on.
                    tile.setDataSourceIndex(offset + i);
                    i++;

                    tile.setTitle(jsonItem.optString("caption"));
                    tile.setImageUrl(encodeUri(jsonItem.optString("thumbnailURL")));

                    int weight = 1;

                    // TODO : by time we support bundle

                    if (ARTIST.equalsName(singleTypeString)) {
                        weight = maxTileWeight;
                        actualSingleType = ARTIST;
                    } else if (TRACK.equalsName(singleTypeString)) {
                        weight = 6;
                        actualSingleType = TRACK;
                        jsonPrice = jsonItem.optJSONObject("price");

                        tile.setArtistId(jsonItem.optLong("artistMapiId"));

                        tile.setAlbumId(jsonItem.optLong("albumMapiId"));
                    } else if (ALBUM.equalsName(singleTypeString)) {
                        weight = 1;
                        actualSingleType = ALBUM;
                        jsonPrice = jsonItem.optJSONObject("price");

                        tile.setArtistId(jsonItem.optLong("artistMapiId"));

                    } else if (AUDIO_BOOK.equalsName(singleTypeString)) {
                        weight = 1;
                        actualSingleType = AUDIO_BOOK;
                        jsonPrice = jsonItem.optJSONObject("price");

                        tile.setArtistId(jsonItem.optLong("artistMapiId"));
                    } else if (TEASER.equalsName(singleTypeString)) {
                        weight = maxTileWeight;
                        actualSingleType = TEASER;

                        tile.setContentType( TeaserContentType.resolveFromValue(jsonItem.optString("contentType").toLowerCase(Locale.ROOT)) );
                        tile.setUrl(jsonItem.optString("appUrl"));
                        tile.setCategoryId(jsonItem.optLong("categoryId"));
                        tile.setGenreId(jsonItem.optString("genreId"));
                        tile.setCampaignId(jsonItem.optString("campaignId"));
                    }


                    // parse Price
                    if (jsonPrice != null) {
                        tile.setPrice(
                                PriceViewModel.parseJSON(jsonPrice)
                        );
                    }

                    tile.setSingleType(actualSingleType);
                    tile.setWeight(weight);

                    // TODO : respect bundles

                    if (actualSingleType == TRACK && items.get(items.size() - 1).getTiles().size() == 3) {
                        TileGroupViewModel tileGroup = new TileGroupViewModel();
                        items.add(tileGroup);
                        tileGroup.getTiles().add(tile);

                        spaceLeftInGroup = maxTileWeight - weight;
                    } else {
                        // The tile always joins the current group, even if its weight exceeds the
                        // space left. For example, an artist after one album drives the space to
                        // -1, shares that group, and the group then closes.
                        spaceLeftInGroup = spaceLeftInGroup - weight;
                        items.get(items.size() - 1).getTiles().add(tile);
                        if (spaceLeftInGroup <= 0 || items.get(items.size() - 1).getTiles().size() == 4) {
                            spaceLeftInGroup = maxTileWeight;
                        }
                    }

                }
            }

            bundle.putParcelableArrayList("list", items);

            RESULT = -1;
        }
        //Navigation Drawer Menu list
        else if (PageType.NAVMENU.toString().equals(pageType)) {
            ArrayList<NavigationDrawerMenuItemViewModel> result = new ArrayList<>();
            if (jsonItems != null) {
                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);

                    // Only teaser items become drawer entries; items without a type default to
                    // ALBUM's string form and are skipped.
                    String itemType = jsonItem.optString("collectionItemType", ALBUM.toString()).toLowerCase(Locale.US);

                    if(TEASER.equalsName(itemType)){
                        NavigationDrawerMenuItemViewModel navigationDrawerMenuItem = new NavigationDrawerMenuItemViewModel();
                        navigationDrawerMenuItem.setCommonItem(false);
                        navigationDrawerMenuItem.setMapiId(jsonItem.optLong("mapiId"));
                        navigationDrawerMenuItem.setContentType(NavigationDrawerMenuItemViewModel.DrawerItemContentType.resolveFromValue(jsonItem.optString("contentType").toLowerCase(Locale.ROOT)));
                        navigationDrawerMenuItem.setTitle(jsonItem.optString("caption"));
                        navigationDrawerMenuItem.setCategoryId(jsonItem.optLong("categoryId"));
                        navigationDrawerMenuItem.setGenreId(jsonItem.optString("genreId"));
                        navigationDrawerMenuItem.setUrl(jsonItem.optString("appUrl"));
                        navigationDrawerMenuItem.setIconUrl(encodeUri(jsonItem.optString("thumbnailURL")));
                        // A missing or JSON-null campaign id stays null, while every entry also
                        // gets the collection's default campaign id.
                        navigationDrawerMenuItem.setCampaignId(jsonItem.isNull("campaignId") ? null : jsonItem.optString("campaignId"));
                        navigationDrawerMenuItem.setDefaultCampaignId(defaultCampaignId);

                        result.add(navigationDrawerMenuItem);
                    }
                }
            }
            bundle.putParcelableArrayList("list", result);
            RESULT = -1;

        }

        // Teaser Popup
        else if (PageType.TEASERPOPUP.toString().equals(pageType)) {
            ArrayList<TeaserPopupItemViewModel> result = new ArrayList<>();
            if (jsonItems != null) {
                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);

                    String itemType = jsonItem.optString("collectionItemType", ALBUM.toString()).toLowerCase(Locale.US);

                    // Uses the same teaser-only filter and campaign-id handling as the navigation
                    // menu, but produces popup item models.
                    if(TEASER.equalsName(itemType)){
                        TeaserPopupItemViewModel teaserPopupItemViewModel = new TeaserPopupItemViewModel();

                        teaserPopupItemViewModel.setMapiId(jsonItem.optLong("mapiId"));
                        teaserPopupItemViewModel.setCaption(jsonItem.optString("caption"));
                        teaserPopupItemViewModel.setThumbnailURL(encodeUri(jsonItem.optString("thumbnailURL")));
                        teaserPopupItemViewModel.setCategoryId(jsonItem.optLong("categoryId"));
                        teaserPopupItemViewModel.setGenreId(jsonItem.optString("genreId"));
                        teaserPopupItemViewModel.setUrl(jsonItem.optString("appUrl"));
                        teaserPopupItemViewModel.setCampaignId(jsonItem.isNull("campaignId") ? null : jsonItem.optString("campaignId"));
                        teaserPopupItemViewModel.setDefaultCampaignId(defaultCampaignId);
                        teaserPopupItemViewModel.setContentType(TeaserContentType.resolveFromValue(jsonItem.optString("contentType").toLowerCase(Locale.ROOT)));
                        result.add(teaserPopupItemViewModel);
                    }
                }
            }
            bundle.putParcelableArrayList("list", result);
            RESULT = -1;

        } else {
            // An unrecognised page type puts nothing in the bundle and returns 0 instead of -1.
            RESULT = 0;
        }

        return RESULT;
    }

    @Override
    protected void processException(Exception e, Intent intent, Bundle resultData) {
        // Every branch logs the same way and writes nothing into the result data.
        if (JSONException.class.equals(e.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        } else if (IOException.class.equals(e.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        } else {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        }
    }

    /**
     * Uri.encode leaves letters, digits and the listed characters alone and percent-encodes
     * everything else as UTF-8, so "cover art.jpg" becomes "cover%20art.jpg". Because '%' is in
     * the allowed set, existing escapes are not encoded again.
     */
    private String encodeUri(String imageUrl){
        if (imageUrl != null) {
            imageUrl = Uri.encode(imageUrl, "@#&=*+-_.,:!?()/~'%");
        }
        return imageUrl;
    }
}
