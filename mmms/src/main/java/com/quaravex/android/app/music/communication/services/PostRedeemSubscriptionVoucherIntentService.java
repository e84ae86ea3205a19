/*
 * Redeems a subscription voucher with a POST to the voucher path, followed by the code and
 * clientType=APP. On status 200, the creditCount field of the JSON body goes into the result
 * bundle as a string and the result is RESULT_OK. Any other status is stored as an int under
 * RESULT_ERROR and the result is RESULT_CANCELED.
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
import org.json.JSONObject;

/**
 * Makes an HTTP Post Request to redeem a subscription voucher.
 */
public class PostRedeemSubscriptionVoucherIntentService extends AbstractRestApiIntentService {

    /**
     * The fully qualified class name, passed to the superclass constructor.
     */
    public static final String NAME = PostRedeemSubscriptionVoucherIntentService.class.getName();

    public static final String PARAM_VOUCHER_CODE = "voucherCode";

    public static final String RESULT_CREDIT_COUNT = "creditCount";

    /**
     * Holds the raw HTTP status code, so callers compare it with the HTTP_STATUS_CODE constants
     * below.
     */
    public static final String RESULT_ERROR = "error";

    public static final String PATH = "/api/voucher/redeemSubscriptionVoucher/";

    public static final int HTTP_STATUS_CODE_SUBSCRIPTION_REDEEMED_SUCCESSFULLY = 200;
    /**
     * Only the 200 constant is checked in this class; these name status values that may come back
     * under RESULT_ERROR.
     */
    public static final int HTTP_STATUS_CODE_VOUCHER_NOT_FOUND = 404;
    public static final int HTTP_STATUS_CODE_VOUCHER_WAS_REDEEMED_AND_AN_ERROR_OCCURED_AFTERWARDS = 438;

    public static final int HTTP_STATUS_CODE_VOUCHER_NOT_SUPPORTED = 432;
    public static final int HTTP_STATUS_CODE_CAMPAIGN_ENDED = 433;
    public static final int HTTP_STATUS_CODE_CAMPAIGN_NOT_STARTED = 434;
    public static final int HTTP_STATUS_CODE_VOUCHER_ALREADY_USED = 435;
    public static final int HTTP_STATUS_CODE_VOUCHER_EXPIRED = 436;
    public static final int HTTP_STATUS_CODE_SUBSCRIPTION_ALREADY_OWNED = 437;

    public PostRedeemSubscriptionVoucherIntentService () {
        super(NAME);
    }

    public static Intent newIntent(final Context context, final String voucherCode) {
        final Intent intent = new Intent(context, PostRedeemSubscriptionVoucherIntentService.class);

        intent.putExtra(PARAM_VOUCHER_CODE, voucherCode);

        return intent;
    }

    @Override
    protected RestApiRequest buildRequestUrl (final Intent input, final Bundle resultBundle) {

        // The code is appended as the last path segment, so code ABC123 gives
        // /api/voucher/redeemSubscriptionVoucher/ABC123?clientType=APP.
        final String voucherCode = input.getStringExtra(PARAM_VOUCHER_CODE);

        final URL url = URLBuilder.defaultRESTApiURLBuilder()
                .setPath(PATH + voucherCode)
                .setQuery("clientType=APP")
                .build();

        return new RestApiRequest(url, RestApiRequestType.POST, false);
    }

    @Override
    protected void processException(final Exception e, final Intent input, final Bundle resultBundle) {
        if (IOException.class.equals(e.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        } else {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        }
    }

    @Override
    protected int processHttpResponse(final HttpResponse response, final Intent input,
                                      final Bundle resultBundle) throws JSONException {
        switch (response.getStatusCode()) {
            case HTTP_STATUS_CODE_SUBSCRIPTION_REDEEMED_SUCCESSFULLY:
                final String responseAsString = response.getResponse();
                // A body that is not a JSON object throws JSONException out of this method. A
                // missing creditCount key does not throw, because optString is used.
                final JSONObject jsonObject = new JSONObject(responseAsString);

                resultBundle.putString(RESULT_CREDIT_COUNT, jsonObject
                        .optString("creditCount"));

                return Activity.RESULT_OK;

            default:
                // For example, status 435 stores 435 under RESULT_ERROR and returns
                // RESULT_CANCELED.
                resultBundle.putInt(RESULT_ERROR,response.getStatusCode());
                return Activity.RESULT_CANCELED;
        }
    }
}
