/*
 * Loads one page of wallet articles for a given article type and turns each item into a
 * TrackViewModel. buildRequestUrl reads articleType plus the "offset" and "limit" extras (both 0
 * if absent) and builds the query. For tracks it drops articleType when a compatibility resource
 * flag is on. processHttpResponse picks a parsing branch by the same articleType:
 * track/audiobook_chapter, album, or audiobook. Each branch fills "list" and
 * RESULT_NUMBER_OF_ALL_ITEMS and returns -1; any other type stores nothing and returns 0. A 204
 * reply is read as an empty page.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.models.view.PriceViewModel;
import com.quaravex.android.app.music.models.view.SingleType;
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

public class GetPagedWalletIntentService extends AbstractRestApiIntentService {

    // Intent names, both incoming and outgoing.
    public static final String PARAM_ARTICLE_TYPE = "articleType";

    /**
     * Bundle key for the reply's numberOfAllItems value, stored next to the page in "list"; it is
     * 0 when the reply lacks it.
     */
    public static final String RESULT_NUMBER_OF_ALL_ITEMS = "numberOfAllItems";

    // Package name.
    public static final String NAME = GetPagedWalletIntentService.class.getName();

    // Paths etc.
    public static final String PATH = "/api/wallet/articles";
    /**
     * Example: offset 20, limit 10 and type album give offset=20&limit=10&articleType=album.
     */
    public static final String QUERY_STRING_FORMAT = "offset=%1$d&limit=%2$d&articleType=%3$s";
    /**
     * Same paging parameters without articleType; used only for tracks when the compatibility flag
     * is set.
     */
    public static final String QUERY_STRING_FORMAT_COMPATIBILITY = "offset=%1$d&limit=%2$d";

    public GetPagedWalletIntentService() {
        super(NAME);
    }

    /**
     * Sets only the article type; callers must add the "offset" and "limit" extras themselves, or
     * buildRequestUrl uses 0 for both.
     */
    public static Intent newIntent(Context context, String articleType) {

        Intent intent = new Intent(context, GetPagedWalletIntentService.class);
        intent.putExtra(PARAM_ARTICLE_TYPE, articleType);

        return intent;
    }

    @Override
    protected RestApiRequest buildRequestUrl(Intent intent, Bundle response) {

        String articleType = intent.getStringExtra(PARAM_ARTICLE_TYPE);
        int offset = intent.getIntExtra("offset", 0);
        int limit = intent.getIntExtra("limit", 0);

        URLBuilder urlBuilder = URLBuilder.defaultRESTApiURLBuilder().setPath(PATH);
        // The match ignores case, so "Track" also qualifies. The boolean resource is read on each
        // request.
        if (articleType.equalsIgnoreCase("track")
                && getResources().getBoolean(R.bool.audio_books_wallet_transition_compatibility_enabled)) {
            // Compatibility for audio books.
            urlBuilder.setQuery(String.format(QUERY_STRING_FORMAT_COMPATIBILITY, offset, limit));
        } else {
            urlBuilder.setQuery(String.format(QUERY_STRING_FORMAT, offset, limit, articleType));
        }

        URL url = urlBuilder.build();
        RestApiRequest restApiRequest = new RestApiRequest(url, RestApiRequestType.GET, true);

        return restApiRequest;
    }

    @Override
    protected int processHttpResponse(HttpResponse httpResponse, Intent intent, Bundle response) throws JSONException {

        String articleType = intent.getStringExtra(PARAM_ARTICLE_TYPE);

        String responseAsString = httpResponse.getResponse();
        // A 204 has no body and stands for an empty page. A missing "items" array gives an empty
        // list. A missing count gives 0.
        JSONObject jsonResponse = httpResponse.getStatusCode() == GetWalletIntentService.HTTP_STATUS_CODE_WALLET_RETURNED_NO_ITEMS
                ? new JSONObject() : new JSONObject(responseAsString);
        JSONArray jsonWalletItems = jsonResponse.optJSONArray("items");
        int numberOfAllItems = jsonResponse.optInt("numberOfAllItems");

        // Tracks and audiobook chapters share one parser that reads a duration and can set either
        // single type; the album and audiobook branches read track counts instead.
        if (articleType.equalsIgnoreCase("track")
                || articleType.equalsIgnoreCase("audiobook_chapter")) {

            ArrayList<TrackViewModel> walletItems = new ArrayList<TrackViewModel>();

            if (jsonWalletItems != null) {

                for (int i = 0; i < jsonWalletItems.length(); i++) {

                    // getJSONObject throws JSONException for an element that is not an object,
                    // which aborts the whole page rather than skipping one item.
                    JSONObject jsonWalletItem = jsonWalletItems.getJSONObject(i);

                    // Lower-cased with Locale.ROOT so the result does not depend on the device's
                    // default locale.
                    String walletItemType = jsonWalletItem.optString("walletItemType").toLowerCase(Locale.ROOT);

                    TrackViewModel trackViewModel = new TrackViewModel();
                    trackViewModel.setId(jsonWalletItem.optLong("articleId"));
                    trackViewModel.setArtistName(jsonWalletItem.optString("artistName"));
                    trackViewModel.setAlbumId(jsonWalletItem.optLong("albumId"));
                    trackViewModel.setLength(jsonWalletItem.optLong("durationInSecs"));
                    trackViewModel.setAlbumTitle(jsonWalletItem.optString("albumTitle"));
                    trackViewModel.setTitle(jsonWalletItem.optString("articleTitle"));
                    // Run through encodeUri so spaces and similar characters are percent-encoded
                    // while the URL's separators stay as they are.
                    final String thumbnailUrl = encodeUri(jsonWalletItem.optString("thumbnailURL"));
                    trackViewModel.setImageUrl(thumbnailUrl);

                    final JSONObject priceObject = jsonWalletItem.optJSONObject("price");
                    // A missing or non-object price leaves the model's price unset.
                    if (priceObject != null) {
                        trackViewModel.setPrice(PriceViewModel.parseJSON(priceObject));
                    }

                    // A walletItemType matching neither name leaves the single type unset.
                    if (SingleType.TRACK.equalsName(walletItemType)) {
                        trackViewModel.setSingleType(SingleType.TRACK);
                    }
                    else if (SingleType.AUDIO_BOOK_CHAPTER.equalsName(walletItemType)) {
                        trackViewModel.setSingleType(SingleType.AUDIO_BOOK_CHAPTER);
                    }

                    // Read from the item itself, so each item carries its own value.
                    trackViewModel.setBundleOnly(jsonWalletItem.optBoolean("bundleOnly"));

                    walletItems.add(trackViewModel);
                }
            }

            response.putInt(RESULT_NUMBER_OF_ALL_ITEMS, numberOfAllItems);
            response.putParcelableArrayList("list", walletItems);

            // Each handled type returns -1 from its own branch, so only an unrecognised
            // articleType reaches the final return 0.
            return -1;
        }
        else if (articleType.equalsIgnoreCase("album")) {

            ArrayList<TrackViewModel> walletItems = new ArrayList<TrackViewModel>();

            if (jsonWalletItems != null) {

                for (int i = 0; i < jsonWalletItems.length(); i++) {

                    JSONObject jsonWalletItem = jsonWalletItems.getJSONObject(i);

                    String walletItemType = jsonWalletItem.optString("walletItemType").toLowerCase(Locale.ROOT);

                    TrackViewModel trackViewModel = new TrackViewModel();
                    trackViewModel.setId(jsonWalletItem.optLong("articleId"));
                    trackViewModel.setArtistName(jsonWalletItem.optString("artistName"));
                    trackViewModel.setAlbumId(jsonWalletItem.optLong("albumId"));
                    // Albums store a track count instead of the duration read in the track branch.
                    trackViewModel.setNumberOfTracks(jsonWalletItem.optInt("nrOfTracks"));
                    trackViewModel.setAlbumTitle(jsonWalletItem.optString("albumTitle"));
                    trackViewModel.setTitle(jsonWalletItem.optString("articleTitle"));
                    final String thumbnailUrl = encodeUri(jsonWalletItem.optString("thumbnailURL"));
                    trackViewModel.setImageUrl(thumbnailUrl);
                    // isAlbumPurchasable is false when the key is absent.
                    trackViewModel.setAlbumPurchasable(jsonWalletItem.optBoolean("isAlbumPurchasable"));

                    final JSONObject priceObject = jsonWalletItem.optJSONObject("price");

                    // A missing or zero nrOfTracks falls back to the size of collectionArticles.
                    // For example, 0 with a 12-element array gives 12, while 0 with no array stays
                    // 0.
                    if (trackViewModel.getNumberOfTracks() == 0) {
                        JSONArray collectionArticles = jsonWalletItem.optJSONArray("collectionArticles");
                        if (collectionArticles != null) {
                            trackViewModel.setNumberOfTracks(collectionArticles.length());
                        }
                    }

                    if (priceObject != null) {
                        trackViewModel.setPrice(PriceViewModel.parseJSON(priceObject));
                    }

                    // Only ALBUM is assigned here; any other walletItemType leaves the single type
                    // unset.
                    if (SingleType.ALBUM.equalsName(walletItemType)) {
                        trackViewModel.setSingleType(SingleType.ALBUM);
                    }

                    walletItems.add(trackViewModel);
                }
            }

            response.putInt(RESULT_NUMBER_OF_ALL_ITEMS, numberOfAllItems);
            // Both bundle entries are written even for an empty page, so the caller always gets a
            // count and a list.
            response.putParcelableArrayList("list", walletItems);

            return -1;
        }
        else if (articleType.equalsIgnoreCase("audiobook")) {

            ArrayList<TrackViewModel> walletItems = new ArrayList<TrackViewModel>();

            if (jsonWalletItems != null) {

                for (int i = 0; i < jsonWalletItems.length(); i++) {

                    JSONObject jsonWalletItem = jsonWalletItems.getJSONObject(i);

                    String walletItemType = jsonWalletItem.optString("walletItemType").toLowerCase(Locale.ROOT);

                    TrackViewModel trackViewModel = new TrackViewModel();
                    trackViewModel.setId(jsonWalletItem.optLong("articleId"));
                    trackViewModel.setArtistName(jsonWalletItem.optString("artistName"));
                    trackViewModel.setAlbumId(jsonWalletItem.optLong("albumId"));
                    trackViewModel.setNumberOfTracks(jsonWalletItem.optInt("nrOfTracks"));
                    trackViewModel.setAlbumTitle(jsonWalletItem.optString("albumTitle"));
                    trackViewModel.setTitle(jsonWalletItem.optString("articleTitle"));
                    final String thumbnailUrl = encodeUri(jsonWalletItem.optString("thumbnailURL"));
                    trackViewModel.setImageUrl(thumbnailUrl);
                    trackViewModel.setAlbumPurchasable(jsonWalletItem.optBoolean("isAlbumPurchasable"));

                    final JSONObject priceObject = jsonWalletItem.optJSONObject("price");

                    if (trackViewModel.getNumberOfTracks() == 0) {
                        JSONArray collectionArticles = jsonWalletItem.optJSONArray("collectionArticles");
                        if (collectionArticles != null) {
                            trackViewModel.setNumberOfTracks(collectionArticles.length());
                        }
                    }

                    if (priceObject != null) {
                        trackViewModel.setPrice(PriceViewModel.parseJSON(priceObject));
                    }

                    // Only AUDIO_BOOK is assigned; other walletItemType values leave the single
                    // type unset.
                    if (SingleType.AUDIO_BOOK.equalsName(walletItemType)) {
                        trackViewModel.setSingleType(SingleType.AUDIO_BOOK);
                    }

                    walletItems.add(trackViewModel);
                }
            }

            response.putInt(RESULT_NUMBER_OF_ALL_ITEMS, numberOfAllItems);
            response.putParcelableArrayList("list", walletItems);

            return -1;
        }

        // Reached only for an article type no branch handles; the bundle gets neither a list nor a
        // count.
        return 0;
    }

    @Override
    protected void processException(Exception exception, Intent intent, Bundle response) {

        String errorMessage;

        // Exact-class checks send subclasses to the else branch; all three branches log the same
        // scoped message with the exception.
        if (JSONException.class.equals(exception.getClass())) {
            errorMessage = getNameScopedOnHandleIntentString();
            Logger.error(errorMessage, exception);
        } else if (IOException.class.equals(exception.getClass())) {
            errorMessage = getNameScopedOnHandleIntentString();
            Logger.error(errorMessage, exception);
        } else {
            errorMessage = getNameScopedOnHandleIntentString();
            Logger.error(errorMessage, exception);
        }
    }

    // Encodes the URL while leaving URL-reserved characters intact.
    private String encodeUri(String unEncodedUri) {
        // A null argument comes back unchanged; Uri.encode is only called on a non-null string.
        if (unEncodedUri == null) {
            return unEncodedUri;
        }
        else {
            // Characters in this set stay as they are, on top of the letters, digits and
            // unreserved marks Uri.encode never touches. Everything else is percent-encoded, e.g.
            // a space becomes %20. Keeping % lets an existing %20 pass through without being
            // encoded again.
            final String allowedChars = "@#&=*+-_.,:!?()/~'%";
            return Uri.encode(unEncodedUri, allowedChars);
        }
    }
}
