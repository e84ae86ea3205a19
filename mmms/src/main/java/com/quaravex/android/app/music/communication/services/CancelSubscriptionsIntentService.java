/*
 * Cancels a subscription by sending a DELETE to PATH followed by the subscription id, with
 * clientType=APP as the query. It reports RESULT_OK whenever a response arrives, and
 * RESULT_CANCELED only when the request throws.
 */
package com.quaravex.android.app.music.communication.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;

public class CancelSubscriptionsIntentService extends AbstractRestApiIntentService {
    /**
     * Sender string that result receivers see for this service.
     */
    public static final String NAME = "CancelSubscriptionsIntentService";

    public static final String PATH = "/api/purchase/subscription/cancel/";
    public static final String REQUEST_CHANNEL = "clientType=APP";

    public static final String PARAM_SUBSCRIPTION_ID = "subscriptionId";

    public static Intent newIntent(Context context, long subscriptionId) {
        Intent intent = new Intent(context, CancelSubscriptionsIntentService.class);
        intent.putExtra(PARAM_SUBSCRIPTION_ID, subscriptionId);

        return intent;
    }

    public CancelSubscriptionsIntentService() {
        super(NAME);
    }

    @Override
    protected RestApiRequest buildRequestUrl(Intent intent, Bundle resultData) {
        // Without the extra the id defaults to 0, giving the path
        // /api/purchase/subscription/cancel/0.
        long subscriptionId = intent.getLongExtra(PARAM_SUBSCRIPTION_ID, 0);
        URL requestUrl = URLBuilder.defaultRESTApiURLBuilder()
                .setPath(PATH + subscriptionId)
                .setQuery(REQUEST_CHANNEL)
                .build();

        // performRequest reads the cache flag only for GET, so true has no effect on this DELETE.
        return new RestApiRequest(requestUrl, RestApiRequestType.DELETE, true);
    }

    @Override
    protected int processHttpResponse(HttpResponse httpResponse, Intent intent, Bundle resultData) throws JSONException {
        // The status code is not inspected, so a 404 or 500 reply still yields RESULT_OK.
        return Activity.RESULT_OK;
    }

    @Override
    protected void processException(Exception ex, Intent intent, Bundle resultData) {
        // Both branches only log; the caller receives RESULT_CANCELED with no extra data.
        if (IOException.class.equals(ex.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), ex);
        } else {
            Logger.error(getNameScopedOnHandleIntentString(), ex);
        }
    }
}
