/*
 * Asks the delivery API for the download link of one article, optionally inside a collection, and
 * returns it in resultData with the caller's DownloadRequest. buildRequestUrl composes the GET URL
 * from the wallet, article and collection ids and forwards the DownloadRequest.
 * processHttpResponse treats a 307 reply as success and reads the link from the response body. Any
 * other status code is reported under RESULT_ERROR.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.asynctasks.DownloadRequest;
import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;

public class DeliveryIntentService extends AbstractRestApiIntentService {

    public static final String NAME = DeliveryIntentService.class.getName();

    public static final String PATH = "/api/delivery/download/";

    /**
     * Example: walletId 5, articleId 77 and collectionId 9 give path /api/delivery/download/5 with
     * query clientType=APP&articleId=77&collectionId=9. Without a collection, only the first
     * format is used.
     */
    public static final String QUERY_STRING_FORMAT = "clientType=APP&articleId=%1$d";
    public static final String HIERARCHICAL_QUERY_STRING_FORMAT = "clientType=APP&articleId=%1$d&collectionId=%2$d";

    /**
     * Serves both as the incoming extra key and as the outgoing resultData key, so the request is
     * handed back to the receiver.
     */
    public static final String IN_OUT_DOWNLOAD_REQUEST = "downloadRequest";

    public static final String RESULT_DELIVERY_URL = "deliveryUrl";
    public static final String RESULT_ERROR = "error";

    public static final String PARAM_WALLET_ID = "walletId";
    public static final String PARAM_ARTICLE_ID = "articleId";
    public static final String PARAM_COLLECTION_ID = "collectionId";

    public static Intent newIntent(Context context, long walletId, long articleId, DownloadRequest downloadRequest) {
        Intent intent = new Intent(context, DeliveryIntentService.class);
        intent.putExtra(PARAM_WALLET_ID, walletId);
        intent.putExtra(PARAM_ARTICLE_ID, articleId);
        intent.putExtra(IN_OUT_DOWNLOAD_REQUEST, downloadRequest);
        return intent;
    }

    /**
     * Adds the collection id on top of the shorter form; a collectionId of 0 is treated the same
     * as none.
     */
    public static Intent newIntent(Context context, long walletId, long articleId, long collectionId, DownloadRequest downloadRequest) {
        Intent intent = newIntent(context, walletId, articleId, downloadRequest);
        intent.putExtra(PARAM_COLLECTION_ID, collectionId);
        return intent;
    }

    public DeliveryIntentService() {
        super(NAME);
    }

    // HTTP Response codes for delivery API
    public static final int HTTP_STATUS_CODE_URL_TO_THE_ARTICLE_RETURNED = 307; // not really error
    public static final int HTTP_STATUS_CODE_USER_NOT_LOGGED_IN = 403;
    public static final int HTTP_STATUS_CODE_ARTICLE_HAS_NO_MORE_VALID_LICENSE = 402;
    public static final int HTTP_STATUS_CODE_NO_ARTICLE_EXISTS_FOR_THE_SPECIFIED_ID = 404;

    @Override
    protected RestApiRequest buildRequestUrl(Intent intent, Bundle resultData) {
        long walletId = intent.getLongExtra(PARAM_WALLET_ID, 0L);
        long articleId = intent.getLongExtra(PARAM_ARTICLE_ID, 0L);
        long collectionId = intent.getLongExtra(PARAM_COLLECTION_ID, 0L);

        // just put the parcelable in resultData to pass it to next service task
        resultData.putParcelable(IN_OUT_DOWNLOAD_REQUEST, (DownloadRequest) intent.getParcelableExtra(IN_OUT_DOWNLOAD_REQUEST));

        URL url = null;

        // 0 is both the default for a missing extra and the signal to leave collectionId out of
        // the query.
        if (collectionId == 0L) {
            url = URLBuilder.defaultRESTApiURLBuilder().setPath(PATH + walletId).setQuery(String.format(QUERY_STRING_FORMAT, articleId)).build();
        } else {
            url =
                URLBuilder.defaultRESTApiURLBuilder().setPath(PATH + walletId).setQuery(String.format(HIERARCHICAL_QUERY_STRING_FORMAT, articleId, collectionId)).build();
        }

        return new RestApiRequest(url, RestApiRequestType.GET, false);
    }

    @Override
    protected int processHttpResponse(HttpResponse r, Intent intent, Bundle resultData) throws JSONException {
        // -1 on success, 0 on error
        int errorCode = -1;
        // Only 307 counts as success; a 200 or any other code stores that code under RESULT_ERROR
        // and returns 0.
        if (r.getStatusCode() == HTTP_STATUS_CODE_URL_TO_THE_ARTICLE_RETURNED) {
            String deliveryURL = r.getResponse();
            resultData.putString(RESULT_DELIVERY_URL, deliveryURL);
        }else{
            resultData.putInt(RESULT_ERROR, r.getStatusCode());
            errorCode = 0;
        }
        return errorCode;
    }

    @Override
    protected void processException(Exception e, Intent intent, Bundle resultData) {
        // Both branches log the exception under the service's scoped name.
        if (IOException.class.equals(e.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        } else {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        }

    }
}
