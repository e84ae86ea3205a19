/*
 * Fetches the caption text for a category with an uncached GET to PATH plus the category id, and
 * returns it under RESULT_CAPTION. Only a 200 reply whose body is a JSON string yields RESULT_OK.
 * Any other status gives RESULT_CANCELED without a caption.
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
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONTokener;

public class CaptionForCategoryIntentService extends AbstractRestApiIntentService {
    /**
     * This value, not the class name, is the sender string that result receivers see for this
     * service.
     */
    public static final String NAME = "CaptionForCollectionIntentService";

    public static final String PATH = "/api/content/captionForCategory/";

    public static final String PARAM_CATEGORY_ID = "categoryId";

    public static final String RESULT_CAPTION = "caption";

    public static Intent newIntent(Context context, long categoryId) {
        Intent intent = new Intent(context, CaptionForCategoryIntentService.class);
        intent.putExtra(PARAM_CATEGORY_ID, categoryId);

        return intent;
    }

    public CaptionForCategoryIntentService() {
        super(NAME);
    }

    @Override
    protected RestApiRequest buildRequestUrl(Intent intent, Bundle resultData) {
        // Without the extra the id is 0, so the path ends in /0.
        long categoryId = intent.getLongExtra(PARAM_CATEGORY_ID, 0);
        URL requestUrl = URLBuilder.defaultRESTApiURLBuilder()
                .setPath(PATH + categoryId)
                .build();

        return new RestApiRequest(requestUrl, RestApiRequestType.GET, false);
    }

    @Override
    protected int processHttpResponse(HttpResponse httpResponse, Intent intent, Bundle resultData) throws JSONException {
        int result = Activity.RESULT_CANCELED;

        int statusCode = httpResponse.getStatusCode();
        String response = httpResponse.getResponse();

        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                // The body must be a single JSON string value: a body of "Top hits", quotes
                // included, yields Top hits. A JSON object or number fails the cast and malformed
                // JSON throws JSONException; both reach the catch in onHandleIntent and end as
                // RESULT_CANCELED.
                String caption = (String) new JSONTokener(response).nextValue();

                resultData.putString(RESULT_CAPTION, caption);

                result = Activity.RESULT_OK;
                break;
        }

        return result;
    }

    @Override
    protected void processException(Exception ex, Intent intent, Bundle resultData) {
        // Both branches only log, and resultData carries no caption.
        if (IOException.class.equals(ex.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), ex);
        } else {
            Logger.error(getNameScopedOnHandleIntentString(), ex);
        }
    }
}
