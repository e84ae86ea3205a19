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

/**
 *
 * Intent Service for POST request which sends the received campaignId to backend.
 *
 */
public class PostCampaignIdIntentService extends AbstractRestApiIntentService {

    public static final String NAME = "PostCampaignIdIntentService";

    /**
     * The campaign id is appended right after the trailing slash. For example, "abc" gives
     * "/api/purchase/setCampaignId/abc".
     */
    public static final String PATH = "/api/purchase/setCampaignId/";

    public static final String PARAM_CAMPAIGN_ID = "campaignId";

    public static final String PARAM_DEEPLINK_CAMPAIGN_ID = "cc";

    /**
     *
     * This method creates the new intent for {@link PostCampaignIdIntentService}.
     *
     * @param context of the application.
     * @param campaignId of the current purchasing campaign.
     * @return new intent for PostCampaignIdIntentService with the required params.
     */
    public static Intent newIntent (final Context context, final String campaignId) {
        final Intent intent = new Intent(context, PostCampaignIdIntentService.class);

        intent.putExtra(PARAM_CAMPAIGN_ID, campaignId);

        return intent;
    }

    /**
     * This constructor creates a new PostCampaignIdIntentService object with the specific name.
     */
    public PostCampaignIdIntentService() {super(NAME);}

    /**
     * Sent as POST with caching off. A missing campaign id extra is concatenated as the text
     * "null".
     */
    @Override
    protected RestApiRequest buildRequestUrl(Intent intent, Bundle resultBundle) {

        final String campaignID = intent.getStringExtra(PARAM_CAMPAIGN_ID);

        final URL url = URLBuilder.defaultRESTApiURLBuilder()
                .setPath(PATH + campaignID)
                .build();

        return new RestApiRequest(url, RestApiRequestType.POST, false);
    }

    @Override
    protected void processException(final Exception e, final Intent intent,
                                    final Bundle resultBundle) {
        if (IOException.class.equals(e.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        } else {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        }
    }

    /**
     * Every response that reaches here counts as success, whatever its status. The body is not
     * read, and resultBundle stays empty.
     */
    @Override
    protected int processHttpResponse(HttpResponse response, Intent input, Bundle resultBundle) throws JSONException {
        return Activity.RESULT_OK;
    }
}
